/*
 * Checks HttpExecutor.handle against a local TestServer: each test builds an HttpCall through the
 * call helper, sends it, and compares the reply's status, body or error with what the server
 * recorded in seen. Bad input and connection failures are expected back as a reply with status -1
 * and an error text, not as thrown exceptions.
 */
package app.json

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HttpExecutorTest {
    private val http = HttpExecutor()

    /**
     * Content-Type is set to application/json only when a body is given, so a call without a body
     * carries none; certificate checks stay on.
     */
    private fun call(url: String, method: String = "GET", headers: List<Pair<String, String>> = emptyList(), body: String? = null) =
        http.handle(HttpCall(method, url, headers, body, if (body != null) "application/json" else null, insecure = false))

    @Test
    fun `sends method, headers, body and the default Content-Type`() {
        TestServer { 201 to "made" }.use { server ->
            val reply = call("${server.url}/items", "post", listOf("X-Id" to "7"), """{"a":1}""")
            assertEquals(201 to "made", reply.status to reply.body)
            val seen = server.seen.single()
            assertEquals(listOf("POST", "/items", "7", "application/json", """{"a":1}"""),
                listOf(seen.method, seen.path, seen.headers.getFirst("X-Id"), seen.headers.getFirst("Content-Type"), seen.body))
        }
    }

    @Test
    fun `keeps an explicit Content-Type and returns a redirect without following it`() {
        // Only /old redirects, and every reply echoes the Content-Type headers the server
        // received, so the body shows whether a default replaced the given one.
        TestServer { seen ->
            if (seen.path == "/old") seen.responseHeaders.add("Location", "/new")
            (if (seen.path == "/old") 302 else 200) to seen.headers["Content-Type"].toString()
        }.use { server ->
            val reply = call("${server.url}/old", "POST", listOf("content-type" to "text/plain"), "x")
            // A body of [text/plain] and one recorded request show that the lower-case header was
            // kept and the 302 was not followed.
            assertEquals(302 to "[text/plain]", reply.status to reply.body)
            assertEquals(1, server.seen.size)
        }
    }

    @Test
    fun `a bad URL, method or header and an I-O failure come back as status -1`() {
        // The server is closed before use, so its URL names a port nothing listens on, which gives
        // the ConnectException below.
        val closed = TestServer { 200 to "" }.use { it.url }
        assertEquals("invalid URL", call("ftp://example.com/").error)
        assertEquals("invalid method 'GE T'", call("$closed/", "GE T").error)
        assertEquals("invalid header 'Bad Name'", call("$closed/", headers = listOf("Bad Name" to "v")).error)
        val failed = call("$closed/")
        assertEquals(-1, failed.status)
        assertEquals(true, failed.error!!.startsWith("ConnectException"), failed.error)
    }
}
