package app.json

import java.util.concurrent.ConcurrentHashMap

/**
 * Turns a Request key into a reference that a run can hand around, and resolves
 * that reference later through the [ParamSession] that made it.
 */
object RequestReference {

    /** The Request reference of an awaited Request: [ds-param/{sessionId}/{profile}/{key}]. */
    fun createReference(
        session: ParamSession,
        profile: String,
        key: String,
    ): String {
        runs[session.sessionId] = session
        return "$PREFIX${session.sessionId}/$profile/$key"
    }

    /** Removes a session when the run ends. */
    fun releaseRun(session: ParamSession) {
        // The two-argument remove only removes the entry while it still maps to this session, so a
        // newer session registered under the same id stays.
        runs.remove(session.sessionId, session)
    }

    /** Resolves references made by [createReference]. */
    val resolver: ResultResolver = ResultResolver { reference -> awaitValue(reference) }

    private val runs = ConcurrentHashMap<String, ParamSession>()

    /** Resolves a reference to the awaited value; throws the message the run shows on the call. */
    private fun awaitValue(reference: String): AwaitedValue {
        check(reference.startsWith(PREFIX)) {
            "waitForValue needs a Request key from Profiles › Params, e.g. key: @orderStatus (got \"$reference\")."
        }
        // With limit = 3, a key may contain '/': "ds-param/s1/dev/a/b" gives ["s1", "dev", "a/b"].
        val parts = reference.removePrefix(PREFIX).split('/', limit = 3)
        check(parts.size == 3) { "Not a request reference: \"$reference\"." }
        val session = runs[parts[0]]
            ?: error("The run that set up \"$reference\" has ended.")
        val attempt = session.requestValue(parts[1], parts[2])
        // The reply's error text wins; otherwise the detail reads like "200 · 35 ms".
        return AwaitedValue(attempt.value, attempt.reply.error ?: "${attempt.reply.status} · ${attempt.reply.millis} ms")
    }

    private const val PREFIX = "ds-param/"
}
