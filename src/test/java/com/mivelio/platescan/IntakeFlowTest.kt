/*
 * Runs whole user journeys on MainActivity under Robolectric. Widgets are found by their visible
 * text, and camera and picker intents are answered by hand through Robolectric's activity shadow.
 * Before launch, each test points the saved reader URL at a fresh TestServer and sets DE as the
 * last country, so every request lands locally. Afterwards server.requests shows exactly what the
 * app sent. The await, choose and submit helpers from TestServer.kt advance the main looper, so
 * polling can proceed while a test waits for text.
 */
package com.mivelio.platescan

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The jobs run as a user runs them: MainActivity driven by its texts against a [TestServer]. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IntakeFlowTest {
    /**
     * This rule is empty because ActivityScenario launches the activity, not the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Shares its preferences store with any other AppPrefs on this application context.
     */
    private val prefs = AppPrefs(context)
    private val server = TestServer()
    private lateinit var activity: MainActivity
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun launch() {
        // Written before launch, so both values are already stored when MainActivity starts.
        prefs.baseUrl = server.url
        prefs.lastCountry = "DE"
        // The shadow calls need the activity instance, which is captured here; recreate replaces
        // it, so takePhoto captures it again.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    @After
    fun stop() {
        scenario.close()
        server.close()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Writes a small 64 x 32 JPEG, by default to one shared cache path; takePhoto passes the path
     * the camera was asked to fill.
     */
    private fun jpeg(file: File = File(context.cacheDir, "photo.jpg")) = file.apply {
        outputStream().use { Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** Chooses a photo and submits it with the opt-in ticked. */
    private fun submitPhoto() {
        compose.choose(activity, jpeg())
        compose.await("Read my plate")
        compose.submit()
    }

    @Test
    fun takePhoto() {
        click("Take a photo")
        // No camera runs here: the started intent is taken from the shadow, and its result is
        // delivered by hand later.
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val uri = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("${context.packageName}.files", uri.authority)
        assertTrue(uri.path!!.matches(Regex("/captures/capture-\\d+\\.jpg")))
        // A File child path that starts with a slash still resolves under cacheDir, so a real
        // photo waits at the capture path.
        jpeg(File(context.cacheDir, uri.path!!))
        scenario.recreate().onActivity { activity = it } // rotated while the camera is open
        // The result has no data intent, as with a camera that writes to EXTRA_OUTPUT, so the
        // recreated activity must still know the capture Uri.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        compose.await("Read my plate")
    }

    @Test
    fun aFileThatIsNotAnImageStaysOnCapture() {
        // The text file is accepted by the picker but fails decoding, so its error must appear
        // while the capture buttons remain.
        compose.choose(activity, File(context.cacheDir, "notes.txt").apply { writeText("not a photo") })
        compose.await("not a photo")
        compose.onNodeWithText("Take a photo").assertExists()
    }

    @Test
    fun submitReadAndCorrectThePlate() {
        compose.choose(activity, jpeg())
        compose.await("Read my plate")
        // DE is the last country set in launch.
        compose.onNodeWithText("DE").assertExists()
        compose.onNodeWithText("Region code (optional)").performTextReplacement("BY")
        click("Read my plate")
        // With the opt-in still unticked, tapping must show this prompt instead of going on to the
        // result.
        compose.onNodeWithText("Please tick the opt-in", substring = true).assertExists()
        compose.submit()
        compose.await("ABC123")
        // After the read, the stored country and region are the ones that were submitted.
        assertEquals("DE BY", "${prefs.lastCountry} ${prefs.lastRegion}")
        val submit = server.requests.first()
        // The device token must travel both as a header and in the body, matching the stored one.
        assertEquals(prefs.deviceToken, submit.headers["x-device-token"])
        assertEquals(prefs.deviceToken, submit.body!!.getString("device_token"))
        click("No")
        compose.onNodeWithText("Plate").performTextReplacement("ABC128")
        click("Send")
        compose.await("your answer was sent. Plate: ABC128")
        // s1 comes from the server's default submit reply, so feedback goes to that submission's
        // own path.
        assertEquals("POST /v1/submissions/s1/feedback", server.requests.last().line)
        assertEquals("""{"correct":false,"plate":"ABC128"}""", server.requests.last().body.toString())
        click("Read another plate")
        compose.onNodeWithText("Take a photo").assertExists()
    }

    @Test
    fun noPlateReadShowsCandidatesAndSkipLeavesTheQuestion() {
        // The plate is null, but review, ambiguous, the candidates and the message must each show
        // up as text.
        server.replies["GET /v1/submissions/s1"] = 200 to """{"status":"done","result":{"plate":null,
            "review":true,"ambiguous":true,"candidates":["AB1","A81"],"message":"Hard to read."}}"""
        submitPhoto()
        compose.await("No plate read")
        listOf("Hard to read.", "It could also be: AB1, A81", "Confidence: low", "checked by a person")
            .forEach { compose.onNodeWithText(it, substring = true).assertExists() }
        click("Skip")
        compose.onNodeWithText("Is this right?").assertDoesNotExist()
    }

    @Test
    fun failuresLandOnTheFailedScreen() {
        // A 503 with an empty body must lead to the busy message on the failed screen.
        server.replies["POST /v1/submissions"] = 503 to ""
        submitPhoto()
        compose.await("The reader is busy right now")
        click("Try again")
        server.replies["POST /v1/submissions"] = 201 to """{"id":"s1"}"""
        // A failed status ends polling with the server's error text shown on screen.
        server.replies["GET /v1/submissions/s1"] = 200 to """{"status":"failed","error":"Plate out of frame."}"""
        // Read my plate is tapped without ticking again, so Try again keeps the photo and the
        // opt-in.
        click("Read my plate")
        compose.await("Plate out of frame.")
        click("Start over")
        compose.onNodeWithText("Take a photo").assertExists()
    }

    @Test
    fun aboutSavesTheReaderSettingsAndResets() {
        compose.onNodeWithContentDescription("About").performClick()
        compose.onNodeWithText("PlateScan 0.1.0").assertExists()
        compose.onNodeWithText("Tunnel key", substring = true).performTextReplacement("key-7")
        // The dialog scrolls, so Save is brought into view before the click.
        compose.onNodeWithText("Save").performScrollTo().performClick()
        click("Close")
        submitPhoto()
        compose.await("ABC123")
        // The key saved in About must reach the next submit as the tunnel header.
        assertEquals("key-7", server.requests.first().headers["x-asl-tunnel-key"])
        click("Yes")
        compose.await("Plate: ABC123")
        // Answering Yes sends correct true with a null plate.
        assertEquals("""{"correct":true,"plate":null}""", server.requests.last().body.toString())
        click("Read another plate")
        compose.onNodeWithContentDescription("About").performClick()
        // Reset must restore the built-in base URL both in the dialog field and in the stored
        // setting.
        compose.onNodeWithText("Reset").performScrollTo().performClick()
        compose.onNodeWithText(BuildConfig.INTAKE_BASE_URL).assertExists()
        assertEquals(BuildConfig.INTAKE_BASE_URL, prefs.baseUrl)
    }
}
