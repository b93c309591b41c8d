package app.json

/**
 * Resolves one [ParamProfile]'s value with a [ParamResolver], collecting every
 * request attempt made along the way.
 */
object ParamRequestRunner {

    /**
     * Resolve [name] for [profile]. [onAttempt] fires per request so a UI can
     * stream results.
     */
    fun execute(
        profiles: List<ParamProfile>,
        store: ParamStore,
        secretNames: SecretNames,
        profile: ParamProfile,
        name: String,
        http: RunContext = HttpExecutor(),
        delayMs: (Long) -> Unit = Thread::sleep,
        onAttempt: (ParamAttempt) -> Unit = {},
    ): Resolution {
        val attempts = mutableListOf<ParamAttempt>()
        val result = ParamResolver(
            profiles = profiles,
            store = store,
            secretNames = secretNames,
            http = http,
            delayMs = delayMs,
            onAttempt = { attempts += it; onAttempt(it) },
        ).use { runCatching { it.resolveValue(profile, name) } }
        // Body of the last request for [name] that got a response, also when
        // resolution failed.
        val lastBody = attempts.lastOrNull { it.profile == name && it.response.status >= 0 }?.response?.body
        return Resolution(attempts, result.getOrNull(), result.exceptionOrNull()?.message, lastBody)
    }
}
