/*
 * Tests how secrets are kept, looked up and guarded: ParamSecretStore reading environment-style
 * names before its file or key-value store, the host lists SecretNames parses, and SecretHostGuard
 * refusing to send a secret to a host off its list or over plain http or unchecked certificates.
 * Sessions from the session helper give @pw of profile p the value s3cret and limit it to the
 * hosts passed in.
 */
package app.json

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

class SecretsTest {
    private val profile = ParamSpec("p", emptyMap())

    /**
     * DS_SECRET_P_PW holds the secret and DS_SECRET_P_PW_HOSTS the hosts it may be sent to.
     */
    private fun session(server: TestServer, hosts: String, requests: Map<String, RequestSpec>) = ParamSession.create(
        listOf(profile),
        RequestCatalog(secretKeys = setOf("pw"), requestsByName = requests),
        ParamSecretStore(null, mapOf("DS_SECRET_P_PW" to "s3cret", "DS_SECRET_P_PW_HOSTS" to hosts)::get),
    )

    /**
     * Refusals are IllegalStateExceptions; this returns the message for comparison.
     */
    private fun message(block: () -> Unit) = assertThrows<IllegalStateException>(block).message!!

    @Test
    fun `a secret goes only to its hosts and never shows in a message`() {
        TestServer { if (it.path.startsWith("/login")) 200 to """{"token":"tok-123"}""" else 500 to "" }.use { server ->
            val requests = mapOf(
                "login" to RequestSpec("${server.url}/login?pw=@pw", valuePath = "token", isSecret = true),
                "data" to RequestSpec("${server.url}/data/@login"),
                "elsewhere" to RequestSpec("${server.url.replace("127.0.0.1", "localhost")}/?pw=@pw"),
            )
            session(server, "127.0.0.1", requests).use { run ->
                val refused = message { run.resolve(profile, "elsewhere") }
                assertTrue(refused.contains("would send the secret @pw of profile \"p\" to localhost, which isn't one of its hosts"), refused)
                // login is marked secret, so its value tok-123 is masked as •••• in data's error
                // message.
                assertEquals("@data: GET ${server.url}/data/•••• returned 500.", message { run.resolve(profile, "data") })
                // The secret itself was sent, unmasked, in the URL to the allowed host.
                assertEquals("/login?pw=s3cret", server.seen.first().path)
            }
        }
    }

    @Test
    fun `a Request value that used a secret inherits its hosts`() {
        TestServer { 200 to """{"token":"t"}""" }.use { server ->
            val requests = mapOf(
                "login" to RequestSpec("${server.url}/login?pw=@pw", valuePath = "token"),
                "data" to RequestSpec("${server.url.replace("127.0.0.1", "localhost")}/data/@login"),
            )
            // login used @pw, so data, which carries login's value, is held to pw's hosts and
            // refused for localhost even though login isn't marked secret.
            val refused = session(server, "127.0.0.1", requests).use { run -> message { run.resolve(profile, "data") } }
            assertTrue(refused.startsWith("@data would send the secret @pw of profile \"p\" to localhost"), refused)
        }
    }

    @Test
    fun `the host guard refuses no host and plain http but to loopback or an http entry`() {
        // The guard's host lookup returns the given set for any profile and key, and the checked
        // call carries @pw of profile p.
        fun check(url: String, hosts: Set<String>?, insecure: Boolean = false) = SecretHostGuard { _, _ -> hosts }
            .checkHosts("a", HttpCall("GET", url, emptyList(), null, null, insecure), setOf("p" to "pw"))
        // Refused: a URL with no host, a secret with no host list (the message names the setting
        // and the variable to fix it), plain http to a listed host, and a call that skips
        // certificate checks.
        assertTrue(message { check("file:///tmp/x", setOf("x")) }.contains("its URL has no host"))
        assertTrue(message { check("https://x.io/", null) }.contains("has no allowed hosts. Add the hosts it may go to " +
            "in Profiles › Params › @pw (Hosts), or set DS_SECRET_P_PW_HOSTS"))
        assertTrue(message { check("http://x.io/", setOf("x.io")) }.contains("over plain http"))
        assertTrue(message { check("https://x.io/", setOf("x.io"), insecure = true) }.contains("without certificate checks"))
        check("https://X.io./", setOf("x.io"))
        check("http://x.io/", setOf("http://x.io"))
        check("http://127.0.0.2:8080/", setOf("127.0.0.2"))
        check("http://[::1]/", setOf("::1"))
    }

    @Test
    fun `stores secrets and hosts in the file store, the environment first`(@TempDir home: File) {
        // user.home is pointed at a temp directory so the file store writes there, and the finally
        // block puts it back.
        val realHome = System.getProperty("user.home")
        System.setProperty("user.home", home.path)
        try {
            val env = mutableMapOf<String, String>()
            // Each step uses a new store, so the values read below come from the file, not from an
            // earlier object.
            ParamSecretStore("svc", env::get).setSecret("p", "k", "stored")
            ParamSecretStore("svc", env::get).setSecretValues("p", "k", "https://API.x.io/v1 http://localhost:8080")
            val store = ParamSecretStore("svc", env::get)
            assertEquals("stored", store.valueFor("p", "k"))
            assertEquals(setOf("api.x.io", "http://localhost"), store.hostSetFor("p", "k"))
            assertEquals("stored", store.getStoredSecret("p", "k"))
            // The file key is param-secret/<service>/<profile>/<key>.
            assertTrue(File(home, ".devtool/secrets.properties").readText().contains("param-secret/svc/p/k=stored"))
            // hasSecret and hasSecretHosts stay false for file values and turn true only once the
            // environment supplies them.
            assertFalse(store.hasSecret("p", "k") || store.hasSecretHosts("p", "k"))
            env["DS_SECRET_P_K"] = "from-env "
            env["DS_SECRET_P_K_HOSTS"] = "env.io"
            // The environment wins over the file, and its value is trimmed: "from-env " reads as
            // from-env.
            assertEquals("from-env" to setOf("env.io"), store.valueFor("p", "k") to store.hostSetFor("p", "k"))
            assertTrue(store.hasSecret("p", "k") && store.hasSecretHosts("p", "k"))
            env.clear()
            store.deleteSecret("p", "k")
            store.setSecretValues("p", "k", " ")
            // After the delete and a blank host list, both read as null.
            assertEquals(null to null, store.valueFor("p", "k") to store.hostSetFor("p", "k"))
        } finally {
            System.setProperty("user.home", realHome)
        }
    }

    @Test
    fun `secret store edge cases`() {
        val map = mutableMapOf<String, String>()
        val kv = object : KeyValueStore {
            override fun get(key: String) = map[key]
            override fun put(key: String, value: String) { map[key] = value }
            override fun remove(key: String) { map.remove(key) }
        }
        // With no service name the store writes nothing and reads nothing, which leaves map empty.
        ParamSecretStore(null, { null }, kv).apply {
            setSecret("p", "k", "v")
            setSecretValues("p", "k", "x.io")
            assertEquals(null to null, valueFor("p", "k") to getStoredSecret("p", "k"))
        }
        assertTrue(map.isEmpty())
        // A stored list with a wildcard reads as no hosts, while a bad environment list throws a
        // message naming its variable.
        map[ParamSecretStore.buildSecretHostsKey("svc", "p", "k")] = "*.x.io"
        assertNull(ParamSecretStore("svc", { null }, kv).hostSetFor("p", "k"))
        val bad = message { ParamSecretStore("svc", mapOf("DS_SECRET_P_K_HOSTS" to "u@x.io")::get, kv).hostSetFor("p", "k") }
        assertEquals("DS_SECRET_P_K_HOSTS: \"u@x.io\": write the host only, without a user name", bad)
    }

    @Test
    fun `checks a host list and names its variables`() {
        assertEquals(setOf("api.x.io", "http://h.io", "::1", "10.0.0.1"),
            SecretNames.parseHostList(" https://API.x.io:8443/v1?q, http://h.io/\n[::1]:80  10.0.0.1.,"))
        // A list of only separators, or null, gives null rather than an empty set.
        assertNull(SecretNames.parseHostList(" ,\n "))
        assertNull(SecretNames.parseHostList(null))
        // hostError returns null for a good list and a message for a bad entry.
        assertNull(SecretNames.hostError("x.io, localhost"))
        assertEquals("\"ftp://x.io\": only http:// or https:// before a host", SecretNames.hostError("ftp://x.io"))
        assertEquals("\"*.x.io\" isn't a host name (no wildcards)", SecretNames.hostError("*.x.io"))
        // The variable name is upper-cased, with - and . turned into _.
        assertEquals("DS_SECRET_MY_PROFILE_API_KEY_HOSTS", SecretNames.hostsEnvName("my-profile", "api.key"))
    }
}
