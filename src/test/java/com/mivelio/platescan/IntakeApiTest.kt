/*
 * Runs IntakeApi against a local TestServer. Each test sets server.replies for the path it calls,
 * then reads server.requests or the parsed result. The three tests cover the headers and JSON body
 * of a submit, how status results are cleaned up, and how error replies become ApiException with a
 * status and message.
 */
package com.mivelio.platescan

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IntakeApiTest {
    private val server = TestServer()
    /**
     * A one-space tunnel key counts as blank, which lets the first test check that no tunnel
     * header is sent.
     */
    private val api = IntakeApi(server.url, "token-1", tunnelKey = " ")

    @After fun stop() = server.close()

    @Test
    fun submitSendsHeadersAndBodyAndDefaultsThePollHint() = runBlocking {
        // This reply has no poll_after_s, so the 3 in the expected Submission is the client's own
        // default.
        server.replies["POST /v1/submissions"] = 200 to """{"id":"s9"}"""
        val sub = api.submit(byteArrayOf(1, 2, 3), "DE", "BY", "car", ownOrAuthorized = true, training = false)
        assertEquals(IntakeApi.Submission("s9", 3), sub)
        val req = server.requests.single()
        assertEquals("token-1", req.headers["x-device-token"])
        assertFalse("blank tunnel key is not sent", "x-asl-tunnel-key" in req.headers)
        // The five top-level fields and both nested consent flags are joined into one string, so a
        // single assertion shows every mismatch at once.
        val body = req.body!!
        val consent = body.getJSONObject("consent")
        assertEquals(
            "AQID DE BY car token-1 true false",
            listOf("image_b64", "country", "region", "vehicle_type", "device_token").joinToString(" ") { body.getString(it) } +
                " ${consent.getBoolean("own_or_authorized")} ${consent.getBoolean("training")}",
        )
    }

    @Test
    fun statusParsesAMissingPlateAndCandidates() = runBlocking {
        server.replies["GET /v1/submissions/s1"] = 200 to
            """{"status":"done","result":{"plate":null,"candidates":["AB1"," ",""]}}"""
        // A JSON null plate becomes Kotlin null, and blank or empty candidates are dropped,
        // leaving only AB1.
        val result = api.status("s1").result!!
        assertNull(result.plate)
        assertEquals(listOf("AB1"), result.candidates)
        // A blank plate also reads as null, and a result with no candidates field gives an empty
        // list rather than null.
        server.replies["GET /v1/submissions/s1"] = 200 to """{"status":"done","result":{"plate":" "}}"""
        val blank = api.status("s1").result!!
        assertNull(blank.plate)
        assertEquals(emptyList<String>(), blank.candidates)
    }

    @Test
    fun errorBodiesGiveTheServersErrorOrTheHttpCode() = runBlocking {
        // A JSON error field becomes the message; an empty body or one that isn't JSON falls back
        // to "HTTP" plus the status code.
        for ((reply, message) in listOf(
            (400 to """{"error":"Bad photo"}""") to "Bad photo",
            (502 to "") to "HTTP 502",
            (500 to "<html>oops</html>") to "HTTP 500",
        )) {
            server.replies["GET /v1/submissions/s1"] = reply
            // The cast fails the test if status returns normally or throws any other kind of
            // exception.
            val e = runCatching { api.status("s1") }.exceptionOrNull() as IntakeApi.ApiException
            assertEquals(reply.first, e.status)
            assertEquals(message, e.message)
        }
    }
}
