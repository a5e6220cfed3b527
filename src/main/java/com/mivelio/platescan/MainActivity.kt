/*
 * Runs the plate-photo intake UI, passing camera and gallery results to the view model and sending
 * submissions and feedback through an API client built from stored preferences. onCreate restores
 * country and region from AppPrefs only on a fresh start, then hands the view model and prefs to
 * Root. Root owns the photo launchers and the dialog flag. On submit it writes the current country
 * and region back to prefs before calling vm.submit, so the next fresh start shows them again.
 */
package com.mivelio.platescan

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import com.mivelio.platescan.ui.AboutDialog
import com.mivelio.platescan.ui.PlateScanTheme
import com.mivelio.platescan.ui.Screens
import java.io.File

/**
 * Hosts the intake screens: capture or pick a plate photo and submit it through [IntakeApi].
 */
class MainActivity : ComponentActivity() {

    /**
     * Scoped to the activity by viewModels(), so the same instance outlives configuration changes;
     * that is what lets onCreate skip seeding then.
     */
    private val vm: IntakeViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val prefs = AppPrefs(applicationContext)
        // Seeded from the values saved by the last submit, unless the view model survived a
        // configuration change with the user's edits.
        if (lastNonConfigurationInstance == null) {
            vm.country = prefs.lastCountry
            vm.region = prefs.lastRegion
        }

        setContent {
            PlateScanTheme {
                Root(vm = vm, prefs = prefs)
            }
        }
    }

    @Composable
    private fun Root(vm: IntakeViewModel, prefs: AppPrefs) {
        val context = LocalContext.current
        var pendingUri by rememberSaveable { mutableStateOf<Uri?>(null) }
        // Plain remember, unlike pendingUri, so an open about dialog closes when the activity is
        // recreated.
        var showAbout by remember { mutableStateOf(false) }

        // TakePicture reports only success, so the photo is read from pendingUri, which onCapture
        // sets before launching and which survives recreation; on failure or cancel nothing is
        // read.
        val takePicture = rememberLauncherForActivityResult(
            ActivityResultContracts.TakePicture(),
        ) { ok -> pendingUri?.let { uri -> if (ok) vm.onPhoto(context.contentResolver, uri) } }

        // The picker returns null when the user cancels, so then onPhoto is not called.
        val pickImage = rememberLauncherForActivityResult(
            ActivityResultContracts.PickVisualMedia(),
        ) { uri -> uri?.let { vm.onPhoto(context.contentResolver, it) } }

        // A lambda, not a value: each submit or feedback builds a new IntakeApi from the prefs as
        // they are at that moment.
        val api = { IntakeApi(prefs.baseUrl, prefs.deviceToken, prefs.tunnelKey) }

        // For each capture, a millisecond timestamp gives a new file name in the captures folder.
        // mkdirs does nothing if the folder already exists. FileProvider.getUriForFile throws
        // unless a provider with the authority packageName plus ".files" covers that folder.
        Screens(
            vm = vm,
            onCapture = {
                val dir = File(context.cacheDir, "captures").apply { mkdirs() }
                val file = File(dir, "capture-${System.currentTimeMillis()}.jpg")
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
                pendingUri = uri
                takePicture.launch(uri)
            },
            onPickFromGallery = {
                pickImage.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            },
            onSubmit = {
                prefs.lastCountry = vm.country
                prefs.lastRegion = vm.region
                vm.submit(api())
            },
            onFeedback = { correct, plate -> vm.sendFeedback(api(), correct, plate) },
            onAbout = { showAbout = true },
        )

        // The dialog's dismiss callback clears the flag, which removes the dialog on the next
        // recomposition.
        if (showAbout) AboutDialog(prefs) { showAbout = false }
    }
}
