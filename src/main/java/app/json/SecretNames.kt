package app.json

/** Secret env-var names and the hosts they're allowed to reach. */
interface SecretNames {
    fun valueFor(profile: String, key: String): String?

    /** Hosts this secret is allowed to reach, or `null` when none are set. */
    fun hostSetFor(profile: String, key: String): Set<String>? = null

    companion object {
        /**
         * Env var a secret is exposed as. `profile` keeps same-keyed secrets in
         * different profiles from colliding.
         */
        fun secretEnvName(profile: String, key: String): String =
            "DS_SECRET_${profile.toEnvKey()}_${key.toEnvKey()}"

        /** Env var carrying a secret's allowed hosts, beside [secretEnvName]. */
        fun hostsEnvName(profile: String, key: String): String =
            "${secretEnvName(profile, key)}_HOSTS"

        /**
         * Split a comma/space/newline host list into normalized host patterns.
         * Blank entries are skipped; the result is `null` when [raw] is `null` or
         * lists no host. Accepts a real host or one in an `http://` / `https://`
         * URL (dropping port and path); rejects wildcards and anything with a
         * `user@` part.
         */
        fun parseHostList(raw: String?): Set<String>? {
            if (raw == null) return null
            val hosts =
                raw.split(',', ' ', '\n').filter { it.isNotBlank() }
                    .map { normalizeHost(it) }.toSet()
            return hosts.ifEmpty { null }
        }

        /** The first validation failure in [raw]'s list, phrased for a field
         *  hint, or `null` if it parses. */
        fun hostError(raw: String): String? =
            runCatching { parseHostList(raw) }.exceptionOrNull()?.message

        private fun normalizeHost(entry: String): String {
            val raw = entry.trim().lowercase()
            val schemeSep = raw.indexOf("://")
            val scheme = if (schemeSep > 0) raw.substring(0, schemeSep) else ""
            val rest = if (scheme.isNotEmpty()) raw.substring(schemeSep + 3) else raw
            require(scheme.isEmpty() || scheme == "http" || scheme == "https") {
                "\"$entry\": only http:// or https:// before a host"
            }
            val authority = rest.substringBefore('/').substringBefore('?').substringBefore('#')
            require('@' !in authority) {
                "\"$entry\": write the host only, without a user name"
            }
            val host = (if (authority.startsWith("[")) {
                authority.removePrefix("[").substringBefore(']')
            } else authority.substringBefore(':')).trimEnd('.')
            require(host.isNotEmpty() && host.none { it == '*' || it.isWhitespace() }) {
                throw IllegalArgumentException("\"$entry\" isn't a host name (no wildcards)")
            }
            return if (scheme == "http") "http://$host" else host
        }

        private fun String.toEnvKey(): String = uppercase().replace(Regex("[^A-Z0-9]"), "_")
    }
}
