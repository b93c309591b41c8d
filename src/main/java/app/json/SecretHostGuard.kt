package app.json

import java.net.URI

class SecretHostGuard(
    private val secretHosts: (profile: String, name: String) -> Set<String>?
) {
    fun checkHosts(paramName: String, call: HttpCall, secrets: Set<Pair<String, String>>) {
        if (secrets.isEmpty()) return
        val uri = runCatching { URI(call.url) }.getOrNull()
        // For example, "Example.COM." becomes "example.com", and "[::1]" becomes "::1".
        val host = uri?.host?.lowercase()?.removePrefix("[")?.removeSuffix("]")?.trimEnd('.')
        if (uri == null || host == null) {
            error("@$paramName: its URL has no host, so it can't carry the secret @${secrets.first().second}.")
        }
        // A call counts as insecure if it has the insecure flag or uses the http scheme.
        val isInsecure = call.insecure || uri.scheme.equals("http", ignoreCase = true)
        secrets.forEach { secretRef ->
            checkSecretHost(paramName, host, isInsecure, secretRef.first, secretRef.second)
        }
    }

    /** Checks [host] against the allowed hosts of the secret [name] of
     *  [profile]: it must be listed, and insecure transport is only allowed
     *  for loopback or an explicit http:// entry. */
    private fun checkSecretHost(
        paramName: String,
        host: String,
        isInsecure: Boolean,
        profile: String,
        name: String
    ) {
        val where = "in Profiles › Params › @$name (Hosts), or set ${SecretNames.hostsEnvName(profile, name)}"
        val who = "the secret @$name of profile \"$profile\""
        val hosts = secretHosts(profile, name)
            ?: error("@$paramName would send $who, which has no allowed hosts. Add the hosts it may go to $where.")
        val isHttp = hosts.contains("http://$host")
        if (host !in hosts && !isHttp) {
            error(
                "@$paramName would send $who to $host, which isn't one of its hosts (${hosts.joinToString(", ")}). " +
                        "If $host is right, add it $where."
            )
        }
        if (isInsecure && !isHttp && !isLoopback(host)) {
            error(
                "@$paramName would send $who to $host over plain http or without certificate checks. " +
                        "Use https, or allow it by writing http://$host $where."
            )
        }
    }

    private fun isLoopback(host: String): Boolean =
        host == "localhost" || host == "::1" || loopbackPattern.matches(host)

    companion object {
        // Matches 127 followed by three dotted groups of one to three digits; it doesn't check
        // that each group is at most 255.
        private val loopbackPattern = Regex("""^127(\.\d{1,3}){3}$""")
    }
}
