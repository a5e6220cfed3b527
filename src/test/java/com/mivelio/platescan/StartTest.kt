package com.mivelio.platescan

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as the README says: `-DreaderUrl=...` is written into its settings first, then
 * MainActivity is launched; the screen's texts are printed and a screenshot saved under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun startsOnCaptureScreen() {
        val prefs = AppPrefs(ApplicationProvider.getApplicationContext())
        System.getProperty("readerUrl")?.let { prefs.baseUrl = it }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("Take a photo").assertExists()
            compose.onNodeWithText("Choose from photos").assertExists()
            compose.onNodeWithContentDescription("About").assertExists()
            println("Reader URL: ${prefs.baseUrl}")
            compose.onRoot(useUnmergedTree = true).printTexts()
            val png = File("target/start.png")
            scenario.onActivity {
                val view = it.window.decorView
                val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(shot))
                png.outputStream().use { out -> shot.compress(Bitmap.CompressFormat.PNG, 100, out) }
            }
            println("Screenshot: ${png.absolutePath}")
        }
    }
}

fun SemanticsNodeInteraction.printTexts() {
    fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.children.forEach(::walk)
    }
    walk(fetchSemanticsNode())
}
