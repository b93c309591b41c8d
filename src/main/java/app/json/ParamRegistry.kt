package app.json

/**
 * Maps output keys to the source names they were registered with. Registrations are
 * counted per [Scope] and released when the scope closes; [resolve] falls back to the
 * key itself when nothing is registered.
 */
object ParamRegistry {
    private val lock = Any()

    /** Output key to (source name, number of scopes holding it). */
    private val registry = hashMapOf<String, Pair<String, Int>>()

    fun resolve(key: String): String = synchronized(lock) { registry[key]?.first } ?: key

    /** Claims tracked by one scope; everything it acquired is released as a unit. */
    class Scope : AutoCloseable {
        private val keys = hashSetOf<String>()
        private var closed = false

        /** Claims [key] for this scope, registering [source] if the key is new. One
         *  claim per key per scope, so the count equals the number of scopes holding
         *  it. Empty keys and acquires after [close] are ignored. */
        fun acquire(key: String, source: String) {
            synchronized(lock) {
                if (closed || key.isEmpty() || !keys.add(key)) return
                val (name, count) = registry[key] ?: (source to 0)
                registry[key] = name to count + 1
            }
        }

        /** Releases every claim this scope holds; later acquires are ignored. */
        override fun close() = synchronized(lock) {
            closed = true
            keys.forEach { key ->
                val (name, count) = registry[key] ?: return@forEach
                if (count <= 1) registry.remove(key) else registry[key] = name to count - 1
            }
            keys.clear()
        }
    }

    /** A fresh, empty scope. The caller closes it when done. */
    fun beginScope(): Scope = Scope()
}
