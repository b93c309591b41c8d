package app.json

import java.util.UUID

/**
 * One run of the param engine.
 *
 * Owns a [ParamResolver] and its own scope of [ParamRegistry]; [close]
 * releases both, together with the request references this session created.
 */
class ParamSession internal constructor(
    private val engine: ParamResolver
) : ValueProvider {
    /**
     * The scope is opened when the session is built and is closed last in close(), after the
     * engine.
     */
    private val scope: ParamRegistry.Scope = ParamRegistry.beginScope()

    /**
     * Keeps the first 12 characters of a random UUID: 8 hex digits, the hyphen, then 3 more, for
     * example "3f2a9c1e-7b4".
     */
    val sessionId: String = UUID.randomUUID().toString().take(12)

    override val knownKeys: Set<String> = engine.paramStore.keys()

    override fun isSecret(key: String): Boolean = engine.paramStore.kindOf(key) == ParamKind.SECRET

    override fun resolve(param: ParamSpec, key: String): String = engine.resolveValue(param, key)

    override fun waitForValue(param: ParamSpec, key: String): String {
        // Only Request keys can be waited on. Any other kind fails, and the message names that
        // kind.
        if (engine.paramStore.kindOf(key) != ParamKind.REQUEST) error("waitForValue needs a Request key; @$key is a ${engine.paramStore.kindOf(key).name.lowercase()}.")
        return RequestReference.createReference(this, param.name, key)
    }

    override fun storeValue(key: String, value: String) {
        scope.acquire(key, value)
    }

    override fun close() {
        // Request references made with this session are released before the engine and the scope
        // are closed.
        RequestReference.releaseRun(this)
        engine.close()
        scope.close()
    }

    /** Runs the request-producing param [key] of profile [profileName] and
     *  returns its attempt. */
    fun requestValue(profileName: String, key: String): ParamAttempt {
        val param = engine.findProfile(profileName) ?: error("No param profile \"$profileName\".")
        return engine.readResult(param, key)
    }

    companion object {
        /** Builds a session; by default requests go through [HttpExecutor]. */
        fun create(
            list: List<ParamSpec>,
            requests: RequestCatalog,
            secretNames: SecretNames,
            context: RequestHandler = HttpExecutor(),
            onResult: (ParamAttempt) -> Unit = {}
        ): ParamSession = ParamSession(ParamResolver(list, requests, secretNames, context, onResult = onResult))
    }
}
