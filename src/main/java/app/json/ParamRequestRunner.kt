package app.json

/**
 * Resolves one [ParamSpec]'s value with a [ParamResolver], collecting every
 * request attempt made along the way.
 */
object ParamRequestRunner {

    /**
     * Resolve [name] for [profile]. [onAttempt] fires per request so a UI can
     * stream results.
     */
    fun execute(
        profiles: List<ParamSpec>,
        store: RequestCatalog,
        secretNames: SecretNames,
        profile: ParamSpec,
        name: String,
        http: RequestHandler = HttpExecutor(),
        delayMs: (Long) -> Unit = Thread::sleep,
        onAttempt: (ParamAttempt) -> Unit = {},
    ): Resolution {
        val attempts = mutableListOf<ParamAttempt>()
        val result = ParamResolver(
            profiles = profiles,
            paramStore = store,
            secretStore = secretNames,
            context = http,
            sleeper = delayMs,
            onResult = { attempts += it; onAttempt(it) },
        ).use { runCatching { it.resolveValue(profile, name) } }
        // Body of the last request for [name] that got a response, also when
        // resolution failed.
        val lastBody = attempts.lastOrNull { it.key == name && it.reply.status >= 0 }?.reply?.body
        return Resolution(attempts, result.getOrNull(), result.exceptionOrNull()?.message, lastBody)
    }
}
