/*
 * Polls one request until its response yields a value that can be reused, and returns that value.
 * Each round sends the call through the transport, pulls the value at the request's path from a
 * successful body, and passes a ParamAttempt to the listener. The loop ends in one of three ways:
 * it returns when the attempt is done, it throws when stop mode or a fatal status forbids
 * retrying, or it throws when the deadline passes. Time and sleeping come from the injected clock
 * and sleeper. A thread interrupt ends the loop with a "stopped" error.
 */
package app.json

internal class PollingFetcher(
    private val transport: RequestHandler,
    private val sleeper: (Long) -> Unit,
    private val clock: () -> Long,
    private val listener: (ParamAttempt) -> Unit
) {
    class ResultDescriber {
        fun describe(reply: HttpReply) = reply.error ?: reply.status.toString()
    }

    fun pollUntilValue(profile: String, requestName: String, request: RequestSpec, batch: HttpBatch): String {
        val retry = request.retry
        // The interval is at least one second, so an intervalSeconds of 0 becomes 1000 ms.
        val intervalMs = retry.intervalSeconds.coerceAtLeast(1) * 1000L
        // The deadline is fixed once, before the first send; a timeoutSeconds of 0 still allows
        // 1000 ms.
        val deadline = clock() + retry.timeoutSeconds.coerceAtLeast(1) * 1000L
        var sent = 0
        while (true) {
            sent++
            val response = executeRequest(requestName, batch.call)
            val value: String? =
                if (response.isSuccess) JsonParser.getByPath(response.body, request.valuePath) else null
            val isDone = ParamResolver.canReuse(request, response, value)
            val attempt = ParamAttempt(
                profile = profile,
                key = requestName,
                attempt = sent,
                method = request.method,
                url = batch.label,
                reply = response,
                value = value,
                done = isDone
            )
            // The listener sees every attempt, including the last one, before any failure below is
            // thrown.
            listener(attempt)

            if (isDone) {
                // If the attempt is done but has no value, the call fails instead of returning
                // null.
                if (value == null) failResponse(requestName, batch.label, request, response)
                return value
            }
            if (retry.stopMode == StopMode.ALWAYS || response.status in ParamResolver.fatalStatuses()) {
                failResponse(requestName, batch.label, request, response)
            }
            val remaining = deadline - clock()
            if (remaining <= 0) failTimeout(requestName, request, batch, attempt)
            // The sleep is capped by the time left. With a 1000 ms interval and 300 ms remaining,
            // it sleeps 300 ms, sends once more, and then times out if that send doesn't finish
            // the poll.
            sleepFor(requestName, minOf(intervalMs, remaining))
        }
    }

    fun executeRequest(requestName: String, call: HttpCall): HttpReply {
        checkNotStopped(requestName)
        // The interrupt flag is checked both before and after the transport call, so a stop
        // requested during the call ends the poll at once.
        return transport.handle(call).also { checkNotStopped(requestName) }
    }

    private fun failResponse(requestName: String, label: String, request: RequestSpec, reply: HttpReply): Nothing {
        // Messages are chosen in order: a transport error first, then a non-success status, and
        // otherwise a missing value at the path.
        if (reply.error != null) error("@$requestName: ${request.method} $label failed: ${reply.error}.")
        if (!reply.isSuccess) error("@$requestName: ${request.method} $label returned ${describer.describe(reply)}.")
        error(
            "@$requestName: the response from ${request.method} $label has no \"${request.valuePath}\". " +
                    "Test the request in Profiles › Params and pick the value again."
        )
    }

    private fun failTimeout(requestName: String, request: RequestSpec, batch: HttpBatch, attempt: ParamAttempt): Nothing {
        // Secret values are never put in the message; in that case it shows the error or status
        // instead.
        val shown = attempt.value?.takeUnless { request.isSecret }?.let { "\"$it\"" }
            ?: describer.describe(attempt.reply)
        val expected =
            if (request.retry.stopMode == StopMode.WHEN_VALUE_EQUALS) "\"${request.retry.expected}\"" else "a value"
        error(
            "@$requestName: still $shown after ${request.retry.timeoutSeconds} s, expected $expected " +
                    "(${request.method} ${batch.label})."
        )
    }

    private fun sleepFor(requestName: String, millis: Long) {
        try {
            sleeper(millis)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that the sleeper consumed, so callers can still see the
            // stop.
            Thread.currentThread().interrupt()
            error("@$requestName: stopped")
        }
    }

    private fun checkNotStopped(requestName: String) {
        if (Thread.currentThread().isInterrupted) error("@$requestName: stopped")
    }

    companion object {
        private val describer = ResultDescriber()
    }
}
