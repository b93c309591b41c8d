/*
 * Resolves a secret value and an allowed-host set for each tool parameter, checking environment
 * variables first and then a key-value store scoped by the service name. Values read back have
 * trailing whitespace trimmed, and an empty result counts as absent. With no service name, store
 * writes and deletes do nothing and store reads yield null. The has-checks look only at the
 * environment.
 */
package app.json

class ParamSecretStore(
  private val serviceName: String?,
  private val envReader: (String) -> String? = System::getenv,
  private val store: KeyValueStore = SecretStoreAdapter
) : SecretNames {

  override fun valueFor(toolName: String, paramName: String): String? {
    // Trimming first lets a whitespace-only variable count as empty, so the lookup falls through
    // to the store.
    val envValue = envReader(SecretNames.secretEnvName(toolName, paramName))?.trimEnd()
    if (!envValue.isNullOrEmpty()) return envValue

    val service = serviceName ?: return null
    return store.get(buildSecretKey(service, toolName, paramName))?.trimEnd()?.takeIf { it.isNotEmpty() }
  }

  override fun hostSetFor(toolName: String, paramName: String): Set<String>? {
    val envName = SecretNames.hostsEnvName(toolName, paramName)
    val envRaw = envReader(envName)
    // A malformed environment host list is an error, rethrown with the variable name prefixed,
    // unlike store failures below.
    val fromEnv = try {
      SecretNames.parseHostList(envRaw)
    } catch (error: IllegalArgumentException) {
      throw IllegalStateException("$envName: ${error.message}", error)
    }
    if (fromEnv != null) return fromEnv

    val service = serviceName
    // Store lookup and parsing failures both fall back to null
    return runCatching {
      val rawHosts = if (service != null) store.get(buildSecretHostsKey(service, toolName, paramName)) else null
      SecretNames.parseHostList(rawHosts)
    }.getOrNull()
  }

  fun setSecret(toolName: String, paramName: String, value: String) {
    val service = serviceName ?: return
    store.put(buildSecretKey(service, toolName, paramName), value)
  }

  fun deleteSecret(toolName: String, paramName: String) {
    val service = serviceName ?: return
    store.remove(buildSecretKey(service, toolName, paramName))
  }

  fun setSecretValues(toolName: String, paramName: String, rawHosts: String) {
    val service = serviceName ?: return

    // Hosts are normalized through the parser before storing, and a null parse removes the stored
    // entry; parser exceptions propagate to the caller.
    val hosts = SecretNames.parseHostList(rawHosts)
    if (hosts == null) {
      store.remove(buildSecretHostsKey(service, toolName, paramName))
    } else {
      store.put(buildSecretHostsKey(service, toolName, paramName), hosts.joinToString(", "))
    }
  }

  /**
   * Unlike valueFor, this returns the raw stored value untrimmed and ignores the environment.
   */
  fun getStoredSecret(toolName: String, paramName: String): String? {
    val service = serviceName ?: return null
    return store.get(buildSecretKey(service, toolName, paramName))
  }

  fun hasSecret(toolName: String, paramName: String): Boolean =
    envReader(SecretNames.secretEnvName(toolName, paramName))?.trimEnd()?.isNotEmpty() == true

  fun hasSecretHosts(toolName: String, paramName: String): Boolean =
    !envReader(SecretNames.hostsEnvName(toolName, paramName)).isNullOrBlank()

  companion object {
    // Service "svc", tool "git", param "token" gives "param-secret/svc/git/token"; the hosts key's
    // separate prefix keeps the two apart.
    fun buildSecretKey(serviceName: String, toolName: String, paramName: String): String =
      "param-secret/$serviceName/$toolName/$paramName"

    fun buildSecretHostsKey(serviceName: String, toolName: String, paramName: String): String =
      "param-secret-hosts/$serviceName/$toolName/$paramName"
  }
}
