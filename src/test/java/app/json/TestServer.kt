package app.json

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** A JDK HttpServer on 127.0.0.1, port 0, for tests: [reply] answers each request, [seen] records them. */
class TestServer(private val reply: (Seen) -> Pair<Int, String>) : AutoCloseable {
    /** A request as the server saw it; [responseHeaders] may be set before replying. */
    class Seen(val method: String, val path: String, val headers: Headers, val body: String, val responseHeaders: Headers)

    /**
     * Copy-on-write because the handler adds on server threads while the test reads.
     */
    val seen = CopyOnWriteArrayList<Seen>()

    /**
     * Port 0 takes a free port; read it back through [url].
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val request = Seen(
                exchange.requestMethod, exchange.requestURI.toString(), exchange.requestHeaders,
                exchange.requestBody.readBytes().decodeToString(), exchange.responseHeaders,
            )
            seen += request
            val (status, body) = reply(request)
            val bytes = body.toByteArray()
            // Per HttpExchange, -1 sends no body, while 0 would mean chunked.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun count(path: String): Int = seen.count { it.path.startsWith(path) }

    /**
     * Stops at once; later connections fail, which the tests use for I/O errors.
     */
    override fun close() = server.stop(0)
}
