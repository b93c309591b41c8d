/*
 * Exercises ParamSession over a TestServer: resolving Request Params whose URLs, headers and
 * bodies hold profile, secret and literal references, the errors for bad references and loops,
 * references handed out by waitForValue and read back through RequestReference.resolver, the
 * replay after a 401, and ParamRegistry's scoped key mapping. Each session is closed through use
 * or close, and several checks run after close to show what ending a run takes away.
 */
package app.json

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ParamSessionTest {
    private val p = ParamSpec("p", mapOf("user" to "bob", "num" to "5"))
    private val q = ParamSpec("q", mapOf("user" to "ann"))
    /**
     * A store with no service name whose lookup finds nothing, for tests that use no secrets.
     */
    private val noSecrets = ParamSecretStore(null, { null })

    /**
     * Every refusal here is an IllegalStateException; this returns its message so it can be
     * compared exactly.
     */
    private fun message(block: () -> Unit) = assertThrows<IllegalStateException>(block).message!!

    @Test
    fun `resolves a Request param once, with a profile value, a secret and a literal in its body`() {
        TestServer { 200 to """{"token":"T"}""" }.use { s ->
            val login = RequestSpec("${s.url}/login", "POST", bodyKind = BodyKind.JSON,
                jsonBody = """{"user":"@user","pw":"@pw","n":"=@num"}""", valuePath = "token")
            val catalog = RequestCatalog(setOf("user", "num"), setOf("pw"), mapOf("token" to login))
            val secrets = ParamSecretStore(null, mapOf("DS_SECRET_P_PW" to "s3", "DS_SECRET_P_PW_HOSTS" to "127.0.0.1")::get)
            // token is read twice but the server records a single call, so a Request value is
            // fetched once per session; user comes straight from the profile.
            ParamSession.create(listOf(p), catalog, secrets).use { run ->
                assertEquals(listOf("T", "T", "bob"), listOf(run.resolve(p, "token"), run.resolve(p, "token"), run.resolve(p, "user")))
            }
            val seen = s.seen.single()
            // "=@num" becomes the number 5 in the sent body, @pw becomes the secret, and a JSON
            // body gets application/json.
            assertEquals("""{"user":"bob","pw":"s3","n":5}""" to "application/json", seen.body to seen.headers.getFirst("Content-Type"))
        }
    }

    @Test
    fun `references reach across profiles, leave e-mail addresses alone and refuse what they can't find`() {
        TestServer { 200 to """{"ok":"1"}""" }.use { s ->
            val catalog = RequestCatalog(setOf("user", "num"), requestsByName = mapOf(
                "who" to RequestSpec("${s.url}/who?u=@user&o=@q.user", headers = listOf(KeyValue("X-U", "@q.user"), KeyValue(" ", "@nope")), valuePath = "ok"),
                "form" to RequestSpec("${s.url}/form", "POST", bodyKind = BodyKind.FORM, valuePath = "ok",
                    formFields = listOf(KeyValue("u", "@user & co"), KeyValue("", "@nope"), KeyValue("u", "x"))),
                "json" to RequestSpec("${s.url}/json", "POST", bodyKind = BodyKind.JSON, jsonBody = """{"to":"bob@example.com"}""", valuePath = "ok"),
                "stranger" to RequestSpec("${s.url}/?u=@nobody.user"),
                "missing" to RequestSpec("${s.url}/?u=@nope"),
                "empty" to RequestSpec("${s.url}/?n=@q.num"),
                "a" to RequestSpec("${s.url}/?b=@b"),
                "b" to RequestSpec("${s.url}/?a=@a"),
            ))
            // who, form and json succeed even though each holds a row whose key is blank or empty
            // and whose value is the unknown @nope, so such rows are dropped before their values
            // are resolved.
            ParamSession.create(listOf(p, q), catalog, noSecrets).use { run ->
                listOf("who", "form", "json").forEach { assertEquals("1", run.resolve(p, it)) }
                // Each refusal names its cause: an unknown profile, a key not declared at all, a
                // declared key the referenced profile has no value for, and a Request that reaches
                // itself through another, shown as the chain @a → @b → @a.
                assertEquals("No param profile \"nobody\" (@nobody.user).", message { run.resolve(p, "stranger") })
                assertEquals("@nope in @missing isn't a key of profile \"p\".", message { run.resolve(p, "missing") })
                assertEquals("Param profile \"q\" has no value for \"num\" (used by @empty).", message { run.resolve(p, "empty") })
                assertEquals("@a → @b → @a is a loop: a request can't use itself.", message { run.resolve(p, "a") })
            }
            // The first three recorded calls are who, form and json, in that order.
            val (who, form, json) = s.seen.toList()
            // @q.user reads profile q's value, ann, while @user reads the current profile's, bob;
            // the blank-named header was not sent.
            assertEquals(listOf("/who?u=bob&o=ann", "ann", null), listOf(who.path, who.headers.getFirst("X-U"), who.headers.getFirst(" ")))
            // The form is url-encoded, so "bob & co" becomes bob+%26+co, and both u fields are
            // kept in order.
            assertEquals("u=bob+%26+co&u=x" to "application/x-www-form-urlencoded", form.body to form.headers.getFirst("Content-Type"))
            assertEquals("""{"to":"bob@example.com"}""", json.body)
        }
    }

    @Test
    fun `hands out a reference to a Request value and refuses it once the run has ended`() {
        TestServer { 200 to """{"token":"T"}""" }.use { s ->
            val catalog = RequestCatalog(requestsByName = mapOf("token" to RequestSpec("${s.url}/t", valuePath = "token")))
            val run = ParamSession.create(listOf(p), catalog, noSecrets)
            val reference = run.waitForValue(p, "token")
            // A reference has the form ds-param/<session id>/<profile>/<key>.
            assertEquals("ds-param/${run.sessionId}/p/token", reference)
            val awaited = RequestReference.resolver.resolve(reference)
            // The detail starts with the reply's status, 200.
            assertTrue(awaited.value == "T" && awaited.detail.startsWith("200 · "), awaited.toString())
            run.close()
            // After close the same reference is refused, so it is usable only while its session is
            // open.
            assertEquals("The run that set up \"$reference\" has ended.", message { RequestReference.resolver.resolve(reference) })
        }
    }

    @Test
    fun `refuses what isn't a Request reference`() {
        ParamSession.create(listOf(p), RequestCatalog(setOf("user")), noSecrets).use { run ->
            assertEquals("waitForValue needs a Request key; @user is a profile.", message { run.waitForValue(p, "user") })
            // A bare @token and a string without the key part are both turned down as references.
            assertTrue(message { RequestReference.resolver.resolve("@token") }.startsWith("waitForValue needs a Request key from Profiles"))
            assertEquals("Not a request reference: \"ds-param/x/p\".", message { RequestReference.resolver.resolve("ds-param/x/p") })
            // createReference builds a well-formed reference for a profile key, and reading it is
            // refused because only Request keys can be read again.
            val reference = RequestReference.createReference(run, "p", "user")
            assertEquals("@user isn't a Request key, so it can't be read again.", message { RequestReference.resolver.resolve(reference) })
        }
    }

    @Test
    fun `a 401 re-runs the Request's dependencies and replays it once`() {
        var logins = 0
        var rejections = 1
        // /login returns a new token on each call (t1, t2, …), and any other path answers 401
        // while rejections is above zero.
        TestServer {
            when {
                it.path == "/login" -> 200 to """{"token":"t${++logins}"}"""
                rejections-- > 0 -> 401 to ""
                else -> 200 to """{"v":"ok"}"""
            }
        }.use { s ->
            val catalog = RequestCatalog(requestsByName = mapOf(
                "token" to RequestSpec("${s.url}/login", valuePath = "token"),
                "data" to RequestSpec("${s.url}/data", headers = listOf(KeyValue("Authorization", "Bearer @token")), valuePath = "v"),
            ))
            ParamSession.create(listOf(p), catalog, noSecrets).use { run ->
                assertEquals("ok", run.requestValue("p", "data").value)
                // With one rejection, data went out with t1, got 401, token was fetched again and
                // data was replayed with t2, which succeeded.
                assertEquals(listOf("Bearer t1", "Bearer t2"), s.seen.filter { it.path == "/data" }.map { it.headers.getFirst("Authorization") })
                // With two rejections the replay fails too, and the second 401 ends in an error
                // rather than a further round.
                rejections = 2
                assertEquals("@data: GET ${s.url}/data returned 401 again after its own requests ran again. " +
                    "Check the credentials it uses in Profiles › Params.", message { run.requestValue("p", "data") })
            }
        }
    }

    @Test
    fun `maps an output key to its source name until the run ends`() {
        // storeValue maps session-out to source in ParamRegistry while the session is open; after
        // close the mapping is gone and resolve returns the key itself.
        val run = ParamSession.create(listOf(p), RequestCatalog(), noSecrets)
        run.storeValue("session-out", "source")
        assertEquals("source", ParamRegistry.resolve("session-out"))
        run.close()
        assertEquals("session-out", ParamRegistry.resolve("session-out"))
    }

    @Test
    fun `the registry counts scopes and ignores empty keys and acquires after close`() {
        // Each scope's acquire holds a key; a held key keeps its first value, so second from b and
        // again from a are ignored, and it stays mapped while any scope still holds it.
        val a = ParamRegistry.beginScope()
        val b = ParamRegistry.beginScope()
        a.acquire("shared", "first")
        b.acquire("shared", "second")
        a.acquire("shared", "again")
        a.close()
        assertEquals("first", ParamRegistry.resolve("shared"))
        // a is closed, so its acquire of late is ignored, and the empty key from b is ignored too;
        // an unmapped key resolves to itself, so "" gives "".
        a.acquire("late", "x")
        b.acquire("", "blank")
        assertEquals("late" to "", ParamRegistry.resolve("late") to ParamRegistry.resolve(""))
        b.close()
        // Once b, the last holder, closes, shared resolves to itself again.
        assertEquals("shared", ParamRegistry.resolve("shared"))
    }
}
