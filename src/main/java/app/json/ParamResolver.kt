package app.json

import ge.devtool.app.storage.SecretRedaction
import ge.devtool.app.storage.SecretRedactor
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException

/**
 * Resolves Params for one call:
 * - `Profile` is read from the Profile's values.
 * - `Secret` is read from this machine's secret store ([secretStore]).
 * - `Request` runs the Param's own Request and polls until its value is ready.
 *
 * Each Request Param is fetched at most once per Profile; every other caller waits
 * for the same value. Secret values and secret Request values are recorded with the
 * redactor, and failure messages are redacted before they are thrown.
 */
class ParamResolver(
    profiles: List<ParamSpec>,
    /** The saved Params; [resolveParamFor] looks up each Param's kind in it. */
    val paramStore: RequestCatalog,
    /** The per-machine secret store: a Secret Param's value and host binding for a Profile. */
    private val secretStore: SecretNames,
    /** How Request Params' HTTP calls are sent. */
    private val context: RequestHandler = HttpExecutor(),
    private val sleeper: (Long) -> Unit = { ms -> Thread.sleep(ms) },
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val redactor: SecretRedactor.Live = SecretRedaction.open(),
    /** Reports each polling Param attempt while this one call runs. */
    private val onResult: (ParamAttempt) -> Unit = {},
) : AutoCloseable {
    // If two Profiles share a name, the last one in the list wins.
    private val profilesByName: Map<String, ParamSpec> = profiles.associateBy { it.name }
    // One future per (Profile, Param) pair, so a Request Param is fetched once per Profile however
    // many callers ask for it. readResolved removes entries so their next use fetches again.
    private val sharedParams = ConcurrentHashMap<ParamNode, CompletableFuture<String>>()
    /** Finds Request dependencies and loops. */
    private val chainResolver: ValueResolver = ValueResolver(paramStore)

    /** The Profile rows each Request Param's call used, filled in as it resolves. */
    private val uses = ConcurrentHashMap<ParamNode, Set<Pair<String, String>>>()

    /** Builds the HTTP call of a Request Param; Params inside it resolve through [resolveParamFor]. */
    private val requestBuilder = RequestBuilder(
        store = paramStore,
        paramProfiles = profilesByName,
        referenceFinder = chainResolver,
        // Route an inner resolve through [resolveParamFor] so recursion stays on ONE method.
        valueResolver = { spec, k, ch -> resolveParamFor(spec, k, ch) },
        hostSetFor = { p, k -> secretStore.hostSetFor(p, k) },
        secretPairs = { p, k -> uses[ParamNode(p, k)] ?: emptySet() },
    )

    /** Sends a Request Param's calls and polls until its value is ready. */
    private val runner: PollingFetcher = PollingFetcher(context, sleeper, clock, onResult)

    fun findProfile(name: String): ParamSpec? = profilesByName[name]

    override fun close() {
        redactor.close()
    }

    /**
     * Resolves one Param for [profile]: a Profile value, a stored Secret, or a
     * Request Param. A failure is thrown with its message redacted.
     */
    fun resolveValue(
        profile: ParamSpec,
        paramName: String,
    ): String {
        return try {
            // A loop is reported before any Request is built or sent.
            checkNoLoop(profile, paramName)
            resolveParamFor(profile, paramName, emptyList())
        } catch (error: IllegalStateException) {
            // Only IllegalStateException, which error() and check() throw, is caught and redacted.
            // Other exceptions pass through unchanged.
            throw IllegalStateException(redactor.redact(error.message ?: ""))
        }
    }

    /**
     * Runs this Request Param's own Request on [profile] and returns its result.
     * A failure is thrown with its message redacted.
     */
    fun readResult(
        profile: ParamSpec,
        paramName: String,
    ): ParamAttempt {
        return try {
            val request = paramStore.requestsByName[paramName]
                ?: error("@$paramName isn't a Request key, so it can't be read again.")
            checkNoLoop(profile, paramName)
            readResolved(profile, paramName, request)
        } catch (error: IllegalStateException) {
            throw IllegalStateException(redactor.redact(error.message ?: ""))
        }
    }

    /**
     * [readResult]'s body. On an auth rejection the Request's dependencies are
     * fetched again and the Request runs once more.
     */
    private fun readResolved(
        profile: ParamSpec,
        paramName: String,
        request: RequestSpec,
    ): ParamAttempt {
        val first = runRequest(profile, paramName, request)
        if (first.reply.status !in AUTH_STATUSES) return first
        // An auth failure usually means a login Token it depends on got stale: drop the
        // shared values of its dependencies, then replay the Request once.
        chainResolver.collectDependencies(request, profile.name).forEach(sharedParams::remove)
        val retried = runRequest(profile, paramName, request)
        if (retried.reply.status in AUTH_STATUSES) {
            // The replay got another auth rejection: the Profile's values are wrong.
            error("@$paramName: ${request.method} ${retried.url} returned ${retried.reply.status} again after its own requests ran again. Check the credentials it uses in Profiles › Params.")
        }
        return retried
    }

    /** Runs a `Request` Param's own Request once. */
    private fun runRequest(
        profile: ParamSpec,
        paramName: String,
        request: RequestSpec,
    ): ParamAttempt {
        // The call starts its chain with this Param. It never goes through sharedParams, so every
        // run sends a fresh Request.
        val call = requestBuilder.build(profile, paramName, request, chain = listOf(paramName))
        val reply = runner.executeRequest(paramName, call.call)
        // Null when the reply failed or the body has nothing at valuePath.
        val value = if (reply.isSuccess) JsonParser.getByPath(reply.body, request.valuePath) else null
        if (value != null && request.isSecret) redactor.mask(value)
        return ParamAttempt(
            profile = profile.name,
            key = paramName,
            attempt = 1,
            method = request.method,
            url = call.label,
            reply = reply,
            value = value,
            done = true,
        )
    }

    /** Refuses a Param whose Request chain leads back to itself. */
    private fun checkNoLoop(
        profile: ParamSpec,
        paramName: String,
    ) {
        val loop = chainResolver.findLoop(profile, paramName)
            ?: return
        error("${loop.joinToString(" → ") { "@$it" }} is a loop: a request can't use itself.")
    }

    /**
     * Resolves one Param for this call's Profile. `chain` holds the Params that
     * led here, for failure messages and for nested resolves.
     */
    private fun resolveParamFor(
        profile: ParamSpec,
        paramName: String,
        chain: List<String>,
    ): String =
        when (paramStore.kindOf(paramName)) {
            // An empty Profile value counts as missing.
            ParamKind.PROFILE -> profile.values[paramName]?.takeIf { it.isNotEmpty() }
                ?: error("Param profile \"${profile.name}\" has no value for \"$paramName\"${describeChain(chain)}.")
            ParamKind.SECRET -> readSecret(profile, paramName, chain)
            ParamKind.REQUEST -> resolveShared(profile, paramName, chain)
        }

    /**
     * A Secret Param's value for this Profile from this machine's secret store;
     * absent is an error. It is recorded for redaction; a line break is refused.
     */
    private fun readSecret(
        profile: ParamSpec,
        paramName: String,
        chain: List<String>,
    ): String {
        val value = secretStore.valueFor(profile.name, paramName) ?: error(
            "@$paramName${describeChain(chain)} is a secret that isn't set for profile \"${profile.name}\" on this " +
                "machine. Set it in Profiles › Params, or set the environment variable " +
                "${SecretNames.secretEnvName(profile.name, paramName)}.",
        )
        if (value.contains('\n') || value.contains('\r')) {
            error(
                "@$paramName${describeChain(chain)}: the secret of profile \"${profile.name}\" has a line break in " +
                    "it. Set it again as one line.",
            )
        }
        redactor.mask(value)
        return value
    }

    /**
     * A `Request` Param resolved ONCE per Profile. Its first caller becomes
     * the leader that fetches and stores the value; every other caller awaits
     * the same value.
     */
    private fun resolveShared(
        profile: ParamSpec,
        paramName: String,
        chain: List<String>,
    ): String {
        val key = ParamNode(profile.name, paramName)
        val future = CompletableFuture<String>()
        // putIfAbsent lets only one caller install its future; that caller becomes the leader.
        // Every later caller gets the leader's future back, and its own fresh future is dropped.
        val leader = sharedParams.putIfAbsent(key, future)
        if (leader == null) return fetchAndComplete(profile, paramName, future, chain)
        return try {
            leader.get()
        } catch (e: ExecutionException) {
            // Only the leader's message is kept here; redaction happens once, in resolveValue or
            // readResult.
            throw IllegalStateException(e.cause?.message ?: "@$paramName failed")
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that get() cleared, so callers further up still see the
            // interrupt.
            Thread.currentThread().interrupt()
            throw IllegalStateException("@$paramName: stopped")
        }
    }

    /** Runs a Request Param once and releases every waiting caller. */
    private fun fetchAndComplete(
        profile: ParamSpec,
        paramName: String,
        future: CompletableFuture<String>,
        chain: List<String>,
    ): String =
        try {
            val request = paramStore.requestsByName.getValue(paramName)
            val call = requestBuilder.build(profile, paramName, request, chain = chain + paramName)
            // Recorded before polling starts, so secretPairs can already see this Param's Profile
            // rows while it runs.
            uses[ParamNode(profile.name, paramName)] = call.secrets
            val value = runner.pollUntilValue(profile.name, paramName, request, call)
            // The value is masked before the future completes, so the redactor knows it before any
            // waiting caller receives it.
            if (request.isSecret) redactor.mask(value)
            future.complete(value)
            value
        } catch (error: RuntimeException) {
            future.completeExceptionally(error)
            throw error
        } finally {
            // This covers throwables that aren't RuntimeException, so waiting callers never block
            // forever on a future that was never completed.
            if (!future.isDone) future.completeExceptionally(IllegalStateException("@$paramName failed"))
        }

    /** The " (used by @a → @b)" suffix a Request failure message carries, or "". */
    private fun describeChain(chain: List<String>): String =
        if (chain.isEmpty()) "" else " (used by ${chain.joinToString(" → ") { "@$it" }})"

    companion object {
        /** Auth rejections a Request Param's Request can earn with its own login Token: signals stale credentials. */
        val AUTH_STATUSES = setOf(401, 403)

        /** Statuses that end polling at once: waiting doesn't change an auth rejection. */
        fun fatalStatuses(): Set<Int> = AUTH_STATUSES

        /** Whether the Param's value can be used, following its own stop condition. */
        fun canReuse(request: RequestSpec, reply: HttpReply, value: String?): Boolean =
            when (request.retry.stopMode) {
                StopMode.ALWAYS -> true
                // A successful reply whose value is "" or null is not reusable under
                // WHEN_VALUE_SET.
                StopMode.WHEN_VALUE_SET -> reply.isSuccess && !value.isNullOrEmpty()
                StopMode.WHEN_VALUE_EQUALS -> reply.isSuccess && value == request.retry.expected
            }
    }
}
