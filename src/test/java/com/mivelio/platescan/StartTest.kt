/*
 * Launches MainActivity once and checks that the capture screen offers its three entry points. The
 * screen is then dumped twice through show, which prints the texts and saves a picture. Without a
 * photo property the run ends after the first dump. With one, it picks that file, ticks the
 * opt-in, submits, and waits for the result screen before the second dump. The reader URL printed
 * is whatever ends up stored, from the property or from earlier runs.
 */
package com.mivelio.platescan

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as the README says: `-DreaderUrl=...` is written into its settings, then
 * MainActivity is launched; its texts are printed and a screenshot saved as target/start.png.
 * With `-Dphoto=FILE`, that photo is chosen in the picker and read, and target/result.png saved.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun startsOnCaptureScreen() {
        val prefs = AppPrefs(ApplicationProvider.getApplicationContext())
        // The setting changes only when the property is set; otherwise the stored value, or the
        // built-in default, is what gets printed and used.
        System.getProperty("readerUrl")?.let { prefs.baseUrl = it }
        println("Reader URL: ${prefs.baseUrl}")
        // use closes the scenario even when an assertion fails or the early return leaves the
        // block.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("Take a photo").assertExists()
            compose.onNodeWithText("Choose from photos").assertExists()
            compose.onNodeWithContentDescription("About").assertExists()
            show(scenario, "start")
            // Because use is inline, this return exits startsOnCaptureScreen itself, and the test
            // passes with only the start screenshot.
            val photo = System.getProperty("photo") ?: return
            scenario.onActivity { compose.choose(it, File(photo)) }
            compose.await("Read my plate")
            compose.submit()
            // Allows up to 120 s instead of the default 10 s for the reader's answer.
            compose.await("Read another plate", 120_000)
            show(scenario, "result")
        }
    }

    /**
     * Draws the window's decor view into a bitmap of its own size; the target directory, relative
     * to the working directory, must already exist for the PNG to be written.
     */
    private fun show(scenario: ActivityScenario<MainActivity>, name: String) {
        compose.printTexts()
        val png = File("target/$name.png")
        scenario.onActivity {
            val view = it.window.decorView
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(shot))
            png.outputStream().use { out -> shot.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
        println("Screenshot: ${png.absolutePath}")
    }
}
