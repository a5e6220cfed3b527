/*
 * Turns a photo Uri into upload-ready JPEG bytes. It reads the whole stream once, and those same
 * bytes feed both the bitmap decoder and the EXIF reader. A single Matrix collects the rotation
 * that the orientation tag asks for and then any shrink. One createBitmap pass applies both, and
 * the result is re-encoded at quality 90. A stream that can't be opened or decoded becomes an
 * IOException whose message is meant for the user.
 */
package com.mivelio.platescan

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException

/** Makes a photo intake-ready: upright, its longer side at most [MAX_SIDE] px, as JPEG. */
object ImagePrep {
    /** Small enough to upload, large enough to keep a plate legible. */
    private const val MAX_SIDE = 1600

    /**
     * Only the encoded bytes are kept; the bitmaps are dropped.
     */
    class Prepared(val jpeg: ByteArray)

    fun prepare(resolver: ContentResolver, uri: Uri): Prepared {
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IOException("Could not open that photo.")
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IOException("That file is not a photo.")
        val matrix = Matrix()
        /**
         * The decoded bitmap carries no orientation, so it is read from the raw bytes; a missing
         * tag counts as normal.
         */
        val orientation = ExifInterface(ByteArrayInputStream(bytes))
            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        /**
         * Only the three plain rotations are applied; any other orientation value leaves the
         * matrix untouched.
         */
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        }
        /**
         * Uses the longer side, which a quarter turn doesn't change. For example, 3200 x 1600
         * gives 0.5, while a 1200-px photo gives 1.33 and is left at its size, so images are never
         * enlarged.
         */
        val scale = MAX_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height)
        if (scale < 1f) matrix.postScale(scale, scale)
        /**
         * The rotation is posted before the scale; with a 90° turn, width and height swap in the
         * output.
         */
        val upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        val out = ByteArrayOutputStream()
        upright.compress(Bitmap.CompressFormat.JPEG, 90, out)
        return Prepared(out.toByteArray())
    }
}
