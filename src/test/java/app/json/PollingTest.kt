/*
 * Drives ParamResolver and ParamRequestRunner against TestServer replies that change with each
 * call, checking how a Request Param polls by its RetrySpec, which replies canReuse accepts, the
 * messages for rejections, missing values, secret values and I/O failures, and the attempts the
 * runner streams. The clock passed to the resolver moves only by the amounts the resolver sleeps,
 * so timeouts are reached without real waiting.
 */
package app.json

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PollingTest {
    private val profile = ParamSpec("p", emptyMap())
    private val secrets = ParamSecretStore(null, { null })
    /**
     * Polls every 2 s for up to 5 s until the value equals ready.
     */
    private val waitForReady = RetrySpec(StopMode.WHEN_VALUE_EQUALS, "ready", intervalSeconds = 2, timeoutSeconds = 5)

    /** Answers [status] with "pending" until its [ready]th call, then "ready". */
    private fun server(ready: Int = Int.MAX_VALUE, status: Int = 200): TestServer {
        // The counter lives in the closure, so each server returned here counts its own calls; the
        // default ready never arrives.
        var calls = 0
        return TestServer { status to """{"state":"${if (++calls >= ready) "ready" else "pending"}"}""" }
    }

    /** Resolves @status with a clock that moves only when the resolver sleeps; the failure message, or the value. */
    private fun resolve(request: RequestSpec): String {
        // sleeper adds each requested delay to now and clock reads it back, so elapsed time is
        // exactly the total slept.
        var now = 0L
        val catalog = RequestCatalog(requestsByName = mapOf("status" to request))
        return ParamResolver(listOf(profile), catalog, secrets, sleeper = { now += it }, clock = { now }).use { resolver ->
            runCatching { resolver.resolveValue(profile, "status") }.fold({ it }, { it.message!! })
        }
    }

    @Test
    fun `polls until the value is ready, and reports the last value after the timeout`() {
        server(ready = 3).use { s ->
            assertEquals("ready", resolve(RequestSpec("${s.url}/s", valuePath = "state", retry = waitForReady)))
            // The third reply is ready, so polling stops after three calls.
            assertEquals(3, s.seen.size)
        }
        server().use { s ->
            assertEquals("@status: still \"pending\" after 5 s, expected \"ready\" (GET ${s.url}/s).",
                resolve(RequestSpec("${s.url}/s", valuePath = "state", retry = waitForReady)))
            // A value that never becomes ready takes four calls within the 5 s timeout, and the
            // message quotes the last value seen.
            assertEquals(4, s.seen.size)
        }
    }

    @Test
    fun `each stop mode decides when a reply is used`() {
        val ok = HttpReply(200, "", 1)
        fun reuse(mode: StopMode, reply: HttpReply, value: String?) =
            ParamResolver.canReuse(RequestSpec("u", retry = RetrySpec(mode, "ready")), reply, value)
        // ALWAYS accepts any reply, even a 500 with no value; WHEN_VALUE_SET needs a non-empty
        // value from a reply that isn't a 500; WHEN_VALUE_EQUALS needs the value to equal
        // expected.
        assertTrue(reuse(StopMode.ALWAYS, HttpReply(500, "", 1), null))
        assertTrue(reuse(StopMode.WHEN_VALUE_SET, ok, "x"))
        assertFalse(reuse(StopMode.WHEN_VALUE_SET, ok, ""))
        assertFalse(reuse(StopMode.WHEN_VALUE_SET, HttpReply(500, "", 1), "x"))
        assertTrue(reuse(StopMode.WHEN_VALUE_EQUALS, ok, "ready"))
        assertFalse(reuse(StopMode.WHEN_VALUE_EQUALS, ok, "pending"))
    }

    @Test
    fun `an auth rejection, an I-O error, a missing value and a secret value end with their messages`() {
        server(status = 401).use { s ->
            assertEquals("@status: GET ${s.url}/s returned 401.", resolve(RequestSpec("${s.url}/s", valuePath = "state", retry = waitForReady)))
            // A 401 ends the polling after one call.
            assertEquals(1, s.seen.size)
        }
        server().use { s ->
            assertEquals("@status: the response from GET ${s.url}/s has no \"nope\". Test the request in Profiles › Params and pick the value again.",
                resolve(RequestSpec("${s.url}/s", valuePath = "nope")))
            // With isSecret set, the timeout message shows the last status, 200, instead of the
            // value.
            assertEquals("@status: still 200 after 5 s, expected \"ready\" (GET ${s.url}/s).",
                resolve(RequestSpec("${s.url}/s", valuePath = "state", isSecret = true, retry = waitForReady)))
        }
        val closed = server().use { it.url }
        // A closed server's URL fails with a ConnectException, reported with the method and URL.
        assertTrue(resolve(RequestSpec("$closed/s")).startsWith("@status: GET $closed/s failed: ConnectException"))
    }

    @Test
    fun `the Params editor streams each attempt and gets the last body of its key`() {
        var statusCalls = 0
        // /token returns a token, /gone a 404, and any other path pending on its first call and
        // ready from the second.
        TestServer {
            when {
                it.path.startsWith("/token") -> 200 to """{"token":"t"}"""
                it.path.startsWith("/gone") -> 404 to "gone"
                else -> 200 to """{"state":"${if (++statusCalls >= 2) "ready" else "pending"}"}"""
            }
        }.use { s ->
            val catalog = RequestCatalog(requestsByName = mapOf(
                "token" to RequestSpec("${s.url}/token", valuePath = "token"),
                "status" to RequestSpec("${s.url}/s?t=@token", valuePath = "state", retry = waitForReady),
                "gone" to RequestSpec("${s.url}/gone?t=@token"),
            ))
            val streamed = mutableListOf<String>()
            // delayMs = {} skips the waits, and the callback gets each attempt as it happens,
            // including those of the token Request that status depends on.
            val ready = ParamRequestRunner.execute(listOf(profile), catalog, secrets, profile, "status", delayMs = {}) {
                streamed += "${it.key}#${it.attempt}"
            }
            assertEquals(listOf("token#1", "status#1", "status#2"), streamed)
            // The result's attempts are the same ones, in the same order, as those streamed.
            assertEquals(streamed, ready.attempts.map { "${it.key}#${it.attempt}" })
            // lastBody is the last reply body of the requested key itself, not of its dependency.
            assertEquals(Triple("ready", null, """{"state":"ready"}"""), Triple(ready.value, ready.error, ready.lastBody))
            val gone = ParamRequestRunner.execute(listOf(profile), catalog, secrets, profile, "gone")
            // A 404 ends with no value, an error naming the URL with @token already replaced, and
            // the reply body kept as lastBody.
            assertEquals(Triple(null, "@gone: GET ${s.url}/gone?t=t returned 404.", "gone"), Triple(gone.value, gone.error, gone.lastBody))
        }
    }
}
