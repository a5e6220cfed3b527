/*
 * Runs a photo intake screen as Compose-observable state that the UI reads and only this class
 * writes, apart from the form fields. onPhoto prepares a picked image off the main thread and
 * moves to DETAILS. submit then uploads it with the form fields and polls the reader until it
 * reports a result, a failure or a time limit. sendFeedback reports whether the plate that was
 * read is correct. These three set busy and clear errorText before launching work in
 * viewModelScope, and startOver clears every result field to return to CAPTURE.
 */
package com.mivelio.platescan

import android.content.ContentResolver
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The intake flow as a state machine: CAPTURE → DETAILS → SUBMITTING →
 * RESULT, with FAILED reachable from SUBMITTING for transport/poll failures.
 */
class IntakeViewModel : ViewModel() {

    enum class Stage { CAPTURE, DETAILS, SUBMITTING, RESULT, FAILED }

    var stage by mutableStateOf(Stage.CAPTURE)
        private set

    /** The intake-ready photo, set after CAPTURE. */
    var prepared by mutableStateOf<ImagePrep.Prepared?>(null)
        private set

    /**
     * True while onPhoto, submit or sendFeedback work runs; each of them resets it when its
     * coroutine finishes, whether it succeeds or fails.
     */
    var busy by mutableStateOf(false)
        private set

    var progressText by mutableStateOf("")
        private set

    var errorText by mutableStateOf<String?>(null)
        private set

    // Form inputs.
    var country by mutableStateOf("US")
    var region by mutableStateOf("")
    var vehicleType by mutableStateOf("")
    var attested by mutableStateOf(false)

    /**
     * Set as soon as the upload returns, before polling starts; sendFeedback does nothing while
     * this is null.
     */
    var submissionId by mutableStateOf<String?>(null)
        private set
    var result by mutableStateOf<IntakeApi.ReadResult?>(null)
        private set
    var feedbackSent by mutableStateOf(false)
        private set
    /**
     * Holds the read plate when the user confirms it, otherwise the plate the user typed.
     */
    var feedbackLabel by mutableStateOf<String?>(null)
        private set

    fun onPhoto(resolver: ContentResolver, uri: Uri) {
        busy = true
        errorText = null
        viewModelScope.launch {
            // runCatching turns any throw from preparation into a Result, so a bad image becomes
            // errorText instead of ending the coroutine.
            val outcome = withContext(Dispatchers.Default) {
                runCatching { ImagePrep.prepare(resolver, uri) }
            }
            busy = false
            outcome
                .onSuccess {
                    prepared = it
                    stage = Stage.DETAILS
                }
                .onFailure { errorText = it.message ?: "Could not read that photo." }
        }
    }

    fun back() {
        errorText = null
        stage = when (stage) {
            Stage.DETAILS -> Stage.CAPTURE
            // A failed submission keeps the prepared photo, so going back lands on DETAILS for a
            // retry without capturing again; CAPTURE, SUBMITTING and RESULT stay unchanged.
            Stage.FAILED -> if (prepared != null) Stage.DETAILS else Stage.CAPTURE
            else -> stage
        }
    }

    fun startOver() {
        prepared = null
        submissionId = null
        result = null
        feedbackSent = false
        feedbackLabel = null
        errorText = null
        progressText = ""
        stage = Stage.CAPTURE
    }

    fun submit(api: IntakeApi) {
        // Without a photo this silently does nothing; without the opt-in it only sets errorText,
        // leaving stage and busy untouched.
        val photo = prepared ?: return
        if (!attested) {
            errorText = "Please tick the opt-in. Nothing is processed without it."
            return
        }
        busy = true
        errorText = null
        stage = Stage.SUBMITTING
        progressText = "Uploading…"
        viewModelScope.launch {
            try {
                // The single opt-in checkbox is sent as both the ownership flag and the training
                // flag.
                val sub = api.submit(
                    jpeg = photo.jpeg,
                    country = country,
                    region = region,
                    vehicleType = vehicleType,
                    ownOrAuthorized = attested,
                    training = attested,
                )
                submissionId = sub.id
                progressText = "Reading…"
                // Poll with small backoff until done/failed or ~3 minutes.
                var waitSeconds = sub.pollAfterSeconds.coerceIn(1, 10)
                // Wall-clock limit of three minutes, checked only after a status that is neither
                // done nor failed.
                val deadline = System.currentTimeMillis() + 180_000L
                // The server's hint is clamped to 1–10 seconds, so 30 becomes 10 and 0 becomes 1.
                delay(waitSeconds * 1000L)
                var status = api.status(sub.id)
                while (true) {
                    when (status.status) {
                        "done" -> {
                            result = status.result
                            stage = Stage.RESULT
                            return@launch
                        }
                        "failed" -> {
                            errorText = status.error
                                ?: "The reader could not process this photo."
                            stage = Stage.FAILED
                            return@launch
                        }
                        "processing" -> progressText = "Reading…"
                        else -> progressText = "Waiting for the reader…"
                    }
                    // Because this check follows the status handling, a done reply fetched just
                    // after the deadline still counts.
                    if (System.currentTimeMillis() > deadline) {
                        errorText = "The reader is taking too long. Please try again later."
                        stage = Stage.FAILED
                        return@launch
                    }
                    // Each round waits one second longer, capped at 8: a start of 3 gives 3, 4, …,
                    // 8, 8, while a start of 10 drops to 8.
                    waitSeconds = (waitSeconds + 1).coerceAtMost(8)
                    delay(waitSeconds * 1000L)
                    status = api.status(sub.id)
                }
            } catch (e: IntakeApi.ApiException) {
                // Caught before the general handler so that HTTP status codes get specific
                // wording.
                errorText = friendly(e)
                stage = Stage.FAILED
            } catch (e: Exception) {
                // Any other failure lands on the FAILED stage.
                errorText = "Could not reach the reader (${e.javaClass.simpleName}). " +
                    "Check the connection and try again."
                stage = Stage.FAILED
            } finally {
                busy = false
            }
        }
    }

    fun sendFeedback(api: IntakeApi, correct: Boolean, plate: String?) {
        val id = submissionId ?: return
        busy = true
        errorText = null
        viewModelScope.launch {
            try {
                api.feedback(id, correct, plate)
                feedbackSent = true
                feedbackLabel = if (correct) result?.plate else plate
            } catch (e: IntakeApi.ApiException) {
                errorText = friendly(e)
            } catch (e: Exception) {
                errorText = "Could not send your answer. Try again."
            } finally {
                busy = false
            }
        }
    }

    /**
     * Statuses 413, 429 and 503 get fixed wording; any other status uses the exception message, or
     * names the code when the message is null.
     */
    private fun friendly(e: IntakeApi.ApiException): String = when (e.status) {
        413 -> "That photo is too large for the reader."
        429 -> "Too many photos in a short time. Please wait a little."
        503 -> "The reader is busy right now. Please try again shortly."
        else -> e.message ?: "Request failed (${e.status})."
    }
}
