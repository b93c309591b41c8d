/*
 * Executes one HttpCall synchronously and turns every outcome, failures included, into an
 * HttpReply. handle asks buildRequest for an Outcome, which reports a bad URL, header or method as
 * a Failure instead of throwing, and only a Prepared request is sent. Two lazily built clients
 * share the configured timeout, and the trust-all one is picked only when call.insecure is set.
 * Error replies carry status -1, an empty body and the elapsed milliseconds.
 */
package app.json

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** Performs the HTTP call via [HttpClient]. Thread-safe. */
class HttpExecutor(private val timeout: Duration = Duration.ofSeconds(30)) : RequestHandler {

    /**
     * Built on first use, so a process that makes no insecure call never creates the trust-all
     * client.
     */
    private val defaultClient: HttpClient by lazy { newClient(insecure = false) }
    private val insecureClient: HttpClient by lazy { newClient(insecure = true) }

    override fun handle(call: HttpCall): HttpReply {
        // Elapsed time is measured from here, so it covers request building as well as the network
        // exchange.
        val started = System.currentTimeMillis()
        val built = buildRequest(call)
        if (built is Outcome.Failure) return errorReply(started, built.message)

        return try {
            val client = if (call.insecure) insecureClient else defaultClient
            val resp = client.send(
                (built as Outcome.Prepared).request, HttpResponse.BodyHandlers.ofString(),
            )
            HttpReply(resp.statusCode(), resp.body() ?: "", System.currentTimeMillis() - started)
        } catch (e: IOException) {
            // The message is the exception's simple class name, followed by ": " and its text only
            // when it has one.
            errorReply(started, e.javaClass.simpleName + (if (e.message != null) ": ${e.message}" else ""))
        } catch (e: InterruptedException) {
            // Catching the exception cleared the interrupt flag; restoring it lets callers up the
            // stack still see the interruption.
            Thread.currentThread().interrupt()
            errorReply(started, "interrupted")
        }
    }

    private sealed interface Outcome {
        class Prepared(val request: HttpRequest) : Outcome
        class Failure(val message: String) : Outcome
    }

    /** Turn an [HttpCall] into an [HttpRequest], folding the Content-Type into a missing header. */
    private fun buildRequest(call: HttpCall): Outcome {
        // A scheme other than http or https fails the require with the same exception as bad
        // syntax. A null scheme equals neither string, so a URI without a scheme also reports
        // "invalid URL".
        val uri = try {
            URI.create(call.url).also {
                require(it.scheme.equals("http", ignoreCase = true) ||
                    it.scheme.equals("https", ignoreCase = true))
            }
        } catch (e: IllegalArgumentException) {
            return Outcome.Failure("invalid URL")
        }
        val builder = try {
            HttpRequest.newBuilder(uri).timeout(timeout)
        } catch (e: IllegalArgumentException) {
            return Outcome.Failure("invalid URL")
        }

        // Content-Type: add the default only when no explicit Content-Type header is present.
        val headers = call.headers.toMutableList()
        // The name match ignores case, so an existing "content-type: text/plain" header wins over
        // a contentType of "application/json".
        if (call.contentType != null && headers.none { it.first.equals("Content-Type", true) }) {
            headers += "Content-Type" to call.contentType
        }
        // header() adds rather than replaces, so repeated names are all sent; the first name or
        // value the builder rejects ends the build.
        for ((name, value) in headers) {
            try {
                builder.header(name, value)
            } catch (e: IllegalArgumentException) {
                return Outcome.Failure("invalid header '${name.take(MAX_ERROR_FRAGMENT)}'")
            }
        }

        // ofString encodes the body as UTF-8; a null body sends none at all.
        val publisher = if (call.body != null) {
            HttpRequest.BodyPublishers.ofString(call.body)
        } else {
            HttpRequest.BodyPublishers.noBody()
        }
        return try {
            // The method is uppercased first, so "get" is sent as "GET".
            Outcome.Prepared(builder.method(call.method.uppercase(), publisher).build())
        } catch (e: IllegalArgumentException) {
            // Invalid method; the echoed name is capped in length.
            Outcome.Failure("invalid method '${call.method.take(MAX_ERROR_FRAGMENT)}'")
        }
    }

    /** Build a client with the given TLS posture; redirects are surfaced, never followed. */
    private fun newClient(insecure: Boolean): HttpClient {
        // The same Duration bounds connecting here and each request in buildRequest; a 3xx reply
        // comes back to the caller as-is.
        val builder = HttpClient.newBuilder()
            .connectTimeout(timeout)
            .followRedirects(HttpClient.Redirect.NEVER)
        if (insecure) builder.sslContext(TrustAllSsl.createTrustAllContext())
        return builder.build()
    }

    companion object {
        /** Longest echo of caller-controlled text (a method or header name) kept in an error message. */
        private const val MAX_ERROR_FRAGMENT = 64

        /**
         * -1 marks a reply that never got an HTTP status.
         */
        private fun errorReply(started: Long, message: String) =
            HttpReply(-1, "", System.currentTimeMillis() - started, message)
    }
}
