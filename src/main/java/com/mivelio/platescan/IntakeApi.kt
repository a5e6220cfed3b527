/*
 * Wraps a JSON-over-HTTP intake service. submit turns a JPEG and consent details into a JSON body
 * and returns a submission id. status reads that submission and maps its optional result object
 * into ReadResult, and feedback posts a correctness verdict for it. All three run on
 * Dispatchers.IO and go through request, which sends the device token and optional tunnel key
 * headers, throws ApiException on any non-2xx code and returns the parsed response body.
 */
package com.mivelio.platescan

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the intake service: POST /v1/submissions, GET /v1/submissions/{id},
 * POST /v1/submissions/{id}/feedback.
 */
class IntakeApi(
    private val baseUrl: String,
    private val deviceToken: String,
    /** Sent as the X-ASL-Tunnel-Key header when not blank. */
    private val tunnelKey: String = "",
) {
    /**
     * status is the HTTP code. message is the server's non-blank error field, or "HTTP <code>"
     * when there is none.
     */
    class ApiException(val status: Int, message: String) : Exception(message)

    data class Submission(val id: String, val pollAfterSeconds: Int)

    /** Mirrors the `result` object of the submission status response. */
    data class ReadResult(
        val plate: String?,
        val decision: String,
        val review: Boolean,
        val confidenceBand: String,
        val ambiguous: Boolean,
        val candidates: List<String>,
        val message: String,
        val thumbPngBase64: String?,
        val engineVersion: String,
    )

    data class Status(
        val status: String,
        val result: ReadResult?,
        val error: String?,
        val feedbackGiven: Boolean,
    )

    /**
     * NO_WRAP keeps the Base64 image free of line breaks inside the JSON string. The device token
     * goes both in the body and in the X-Device-Token header.
     */
    suspend fun submit(
        jpeg: ByteArray,
        country: String,
        region: String,
        vehicleType: String,
        ownOrAuthorized: Boolean,
        training: Boolean,
    ): Submission = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("image_b64", Base64.encodeToString(jpeg, Base64.NO_WRAP))
            .put("content_type", "image/jpeg")
            .put("country", country)
            .put("region", region)
            .put("vehicle_type", vehicleType)
            .put(
                "consent",
                JSONObject()
                    .put("version", "contrib-2026-09-08.1")
                    .put("own_or_authorized", ownOrAuthorized)
                    .put("training", training),
            )
            .put("device_token", deviceToken)
            .put("app_version", "0.1.0")
        val json = request("POST", "/v1/submissions", body)
        /**
         * getString throws if the response has no id, while a missing poll_after_s falls back to
         * 3.
         */
        Submission(id = json.getString("id"), pollAfterSeconds = json.optInt("poll_after_s", 3))
    }

    suspend fun status(id: String): Status = withContext(Dispatchers.IO) {
        val json = request("GET", "/v1/submissions/$id", null)
        val result = json.optJSONObject("result")
        // Blank or missing error becomes null. feedbackGiven is true whenever the response has a
        // feedback object, whatever its contents.
        Status(
            status = json.getString("status"),
            result = result?.let {
                // The isNull check stops a JSON null plate from passing through optString as text,
                // and a blank plate also becomes null. A missing decision reads as UNREADABLE and
                // a missing band as low.
                ReadResult(
                    plate = it.optString("plate").takeIf { p -> p.isNotBlank() && !it.isNull("plate") },
                    decision = it.optString("decision", "UNREADABLE"),
                    review = it.optBoolean("review", false),
                    confidenceBand = it.optString("confidence_band", "low"),
                    ambiguous = it.optBoolean("ambiguous", false),
                    candidates = it.optJSONArray("candidates").toStringList(),
                    message = it.optString("message", ""),
                    thumbPngBase64 = it.optString("thumb_png_b64").takeIf { t -> t.isNotBlank() },
                    engineVersion = it.optString("engine_version", ""),
                )
            },
            error = json.optString("error").takeIf { it.isNotBlank() },
            feedbackGiven = json.optJSONObject("feedback") != null,
        )
    }

    /** Reports whether the read was correct, with the corrected plate if one is given. */
    suspend fun feedback(id: String, correct: Boolean, plate: String?) {
        withContext(Dispatchers.IO) {
            // JSONObject.NULL is needed because put with a plain null removes the key, so the body
            // still sends an explicit "plate": null.
            val body = JSONObject().put("correct", correct).put(
                "plate",
                if (plate == null) JSONObject.NULL else plate,
            )
            // The response body is ignored, but a non-2xx reply still throws through request.
            request("POST", "/v1/submissions/$id/feedback", body)
        }
    }

    private fun request(method: String, path: String, body: JSONObject?): JSONObject {
        // baseUrl and path are joined by plain concatenation, so a trailing slash on baseUrl gives
        // a double slash.
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("X-Device-Token", deviceToken)
            if (tunnelKey.isNotBlank()) conn.setRequestProperty("X-ASL-Tunnel-Key", tunnelKey)
            if (body != null) {
                val bytes = body.toString().toByteArray(StandardCharsets.UTF_8)
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                // The length is the UTF-8 byte count rather than the character count, so multibyte
                // text still matches Content-Length.
                conn.setFixedLengthStreamingMode(bytes.size)
                conn.outputStream.use { it.write(bytes) }
            }
            val code = conn.responseCode
            // errorStream can be null when the server sends no body, hence the safe call and the
            // "" fallback.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { it.readBytes().toString(StandardCharsets.UTF_8) } ?: ""
            if (code !in 200..299) {
                // For example, a 404 with body {"error":"not found"} gives "not found", while a
                // non-JSON body or a blank error gives "HTTP 404".
                val msg = runCatching { JSONObject(text).optString("error") }.getOrNull()
                    ?.ifBlank { null } ?: "HTTP $code"
                throw ApiException(code, msg)
            }
            // An empty 2xx body parses as an empty object instead of failing.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            // The finally block disconnects after both a normal return and a thrown ApiException.
            conn.disconnect()
        }
    }

    /**
     * A missing array gives an empty list, and blank entries are dropped.
     */
    private fun JSONArray?.toStringList(): List<String> =
        if (this == null) emptyList()
        else (0 until length()).map { optString(it) }.filter { it.isNotBlank() }
}
