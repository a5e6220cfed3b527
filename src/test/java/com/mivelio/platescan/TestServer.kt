/*
 * Gives the tests a local intake server and a few ComposeTestRule helpers. The server listens on a
 * free loopback port, answers each request from a prefix-keyed reply map, and records every
 * request. Tests change replies before the call they want to shape and inspect requests
 * afterwards. The helpers wait while advancing the main looper, answer the photo picker, tick and
 * submit, and print the screen's texts.
 */
package com.mivelio.platescan

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** An intake server on 127.0.0.1 for the tests: answers from [replies], records each request. */
class TestServer : AutoCloseable {
    class Request(val line: String, val headers: Map<String, String?>, val body: JSONObject?)

    /**
     * Filled on the server's handler thread and read on the test thread, so it uses a thread-safe
     * list.
     */
    val requests = CopyOnWriteArrayList<Request>()

    /** Reply (code, body) by "METHOD path prefix"; the longest matching key wins. */
    val replies = mutableMapOf(
        "POST /v1/submissions" to (201 to """{"id":"s1","poll_after_s":1}"""),
        "GET /v1/submissions/s1" to (200 to """{"status":"done","result":{"plate":"ABC123"}}"""),
        "POST /v1/submissions/s1/feedback" to (200 to "{}"),
    )

    /**
     * Port 0 picks any free port, which is read back into url; a backlog of 0 means the system
     * default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val line = "${ex.requestMethod} ${ex.requestURI.path}"
            val text = ex.requestBody.readBytes().decodeToString()
            // Header names are lowercased so tests can look them up in one spelling, and only the
            // first value of each is kept.
            val headers = ex.requestHeaders.keys.associate { it.lowercase() to ex.requestHeaders.getFirst(it) }
            // An empty body is recorded as null; any other body must parse as a JSON object.
            requests += Request(line, headers, text.takeIf { it.isNotEmpty() }?.let(::JSONObject))
            // Each request must match at least one key. For example, "POST
            // /v1/submissions/s1/feedback" starts with both POST keys, and the longer feedback key
            // wins.
            val (code, body) = replies.filterKeys(line::startsWith).maxBy { it.key.length }.value
            val bytes = body.toByteArray()
            // -1 tells HttpServer there is no body at all, whereas 0 would mean a chunked reply.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}

/** Waits for a text, letting the main looper's clock run: the view model's polls wait on it. */
fun ComposeTestRule.await(text: String, millis: Long = 10_000) = waitUntil(millis) {
    // Each pass moves the clock on by 200 ms before looking for the text, which only has to appear
    // as part of a longer one.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}

/** Chooses a file in the photo picker, its result delivered as the host delivers it. */
fun ComposeTestRule.choose(activity: Activity, file: File) {
    onNodeWithText("Choose from photos").performClick()
    val shadow = shadowOf(activity)
    // The picker's started intent is answered with RESULT_OK and a file Uri as its data.
    shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

/** Ticks the opt-in and taps "Read my plate". */
fun ComposeTestRule.submit() {
    // The opt-in is found by the start of its label, matched as a substring.
    onNodeWithText("This is my own vehicle", substring = true).performClick()
    onNodeWithText("Read my plate").performClick()
}

fun ComposeTestRule.printTexts() {
    // Walks the unmerged tree depth first, so texts merged into a button or row are still printed
    // one by one.
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.children.forEach(::walk)
    }
    walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
}
