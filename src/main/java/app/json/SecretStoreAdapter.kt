package app.json

import ge.devtool.app.storage.SecretStore

/**
 * [KeyValueStore] backed by the app's [SecretStore].
 */
object SecretStoreAdapter : KeyValueStore {
    /**
     * Reads pass straight through to SecretStore, so the adapter caches nothing.
     */
    override fun get(key: String): String? = SecretStore.get(key)

    override fun put(key: String, value: String) {
        // Writes map to SecretStore.set.
        SecretStore.set(key, value)
    }

    override fun remove(key: String) {
        // Removal maps to SecretStore.delete.
        SecretStore.delete(key)
    }
}
