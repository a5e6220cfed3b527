/*
 * Checks under Robolectric with native graphics that prepare both obeys the EXIF tag and shrinks.
 * A landscape JPEG whose pixels are never turned, only tagged ROTATE_90, must come back portrait
 * at the expected size, with the colour of its left half now at the top.
 */
package com.mivelio.platescan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImagePrepTest {
    @Test
    fun aLargeRotatedPhotoComesOutSmallerAndUpright() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val file = File(context.cacheDir, "big.jpg")
        // 3200 x 1600, left half red: turned 90° clockwise, red ends on top.
        val bitmap = Bitmap.createBitmap(3200, 1600, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.BLUE)
            Canvas(this).drawRect(0f, 0f, 1600f, 1600f, Paint().apply { color = Color.RED })
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The tag is written into the saved file afterwards, so the stored pixels stay landscape
        // and only EXIF asks for the turn.
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val jpeg = ImagePrep.prepare(context.contentResolver, Uri.fromFile(file)).jpeg
        val out = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // 3200 x 1600 scaled by 1600 / 3200 = 0.5 is 1600 x 800, and the quarter turn makes it 800
        // x 1600.
        assertEquals(800 to 1600, out.width to out.height)
        // The samples sit well inside each half (y 200 of the top 800 rows, y 1400 of the bottom),
        // away from the JPEG-blurred seam at y 800.
        val top = out.getPixel(400, 200)
        val bottom = out.getPixel(400, 1400)
        // The thresholds are loose because the pixels have been through lossy JPEG twice.
        assertTrue(Color.red(top) > 200 && Color.blue(top) < 60 && Color.blue(bottom) > 200)
    }
}
