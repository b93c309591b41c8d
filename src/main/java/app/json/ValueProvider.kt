package app.json

/** The Params of one run, as the rest of the app reads them. */
interface ValueProvider : AutoCloseable {
    val knownKeys: Set<String>

    fun isSecret(key: String): Boolean

    fun resolve(param: ParamSpec, key: String): String

    /** A reference to the Request [key]'s value that a run can hand around. */
    fun waitForValue(param: ParamSpec, key: String): String

    fun storeValue(key: String, value: String)
}
