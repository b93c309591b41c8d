package ge.devtool.app.storage

import java.util.concurrent.ConcurrentHashMap

/** Masks secret values in text that leaves the app. */
class SecretRedactor {
    /** The secret values recorded during one run; [close] forgets them. */
    class Live : AutoCloseable {
        private val values = ConcurrentHashMap.newKeySet<String>()

        /** Records [value] as a secret. */
        fun mask(value: String) {
            if (value.isNotEmpty()) values += value
        }

        /** [text] with every recorded value replaced by `••••`, the longest first. */
        fun redact(text: String): String =
            values.sortedByDescending { it.length }.fold(text) { acc, value -> acc.replace(value, "••••") }

        override fun close() {
            values.clear()
        }
    }
}
