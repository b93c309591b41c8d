/*
 * Covers JsonBodies and JsonParser: formula resolution in request bodies, body validation,
 * collecting and rewriting a body's strings, dotted-path lookup in a reply, and literal parsing.
 * The resolve lambda replaces each @key of values by plain text replacement, so a test can see
 * exactly what was substituted.
 */
package app.json

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JsonTest {
    private val reply = """{"data":{"token":"t1","none":null},"items":[{"id":7},{"id":8}]}"""
    private val values = mapOf("@num" to "42", "@name" to "Bob", "@flag" to "true", "@list" to "[1, 2]")
    private val resolve = { s: String -> values.entries.fold(s) { acc, (k, v) -> acc.replace(k, v) } }

    @Test
    fun `resolves formulas and references in a JSON body`() {
        // A string starting with = after leading spaces is parsed as a literal once the predicate
        // accepts it: "=@num" gives 42 and " =@flag" gives true. "=x" and "=null" hold no @, so
        // the predicate turns them down and they stay strings. "@name" as a key or plain value is
        // only text-replaced.
        val body = """{"n":"=@num","f":" =@flag","l":"=@list","s":"@name","@name":"plain","e":"=x","k":[1,"=null"]}"""
        assertEquals(
            """{"n":42,"f":true,"l":[1,2],"s":"Bob","Bob":"plain","e":"=x","k":[1,"=null"]}""",
            JsonBodies.resolveFormulas(body, { it.contains('@') }, resolve),
        )
        // A blank body resolves to {}, and a body that isn't an object, such as [1], gives null.
        assertEquals("{}", JsonBodies.resolveFormulas(" ", { true }, resolve))
        assertNull(JsonBodies.resolveFormulas("[1]", { true }, resolve))
    }

    @Test
    fun `validates a body as one well-formed JSON object`() {
        // Null means no error, so an empty body passes.
        assertNull(JsonBodies.validateBody(""))
        assertNull(JsonBodies.validateBody("""{"a":[1,-2.5e3,true,null,"x"]}"""))
        assertEquals("That isn't valid JSON yet.", JsonBodies.validateBody("""{"a":"""))
        // A key made of one space is rejected as invalid, as is an unfinished object.
        assertEquals("That isn't valid JSON yet.", JsonBodies.validateBody("""{"a":{" ":1}}"""))
        assertEquals("The body must be one JSON object: { … }", JsonBodies.validateBody("[1]"))
    }

    @Test
    fun `collects and transforms the strings of a body`() {
        // Keys and string values are collected in document order and numbers are skipped; text
        // that isn't JSON comes back whole as one string, and a blank body gives none.
        assertEquals(listOf("a", "x", "b", "y"), JsonBodies.collectStrings("""{"a":"x","b":[1,"y"]}"""))
        assertEquals(listOf("{oops"), JsonBodies.collectStrings("{oops"))
        assertEquals(emptyList<String>(), JsonBodies.collectStrings(" "))
        assertEquals("""{"A":["X",1]}""", JsonBodies.transformStrings("""{"a": ["x", 1]}""", String::uppercase))
        // When no string changes, as trim leaves "a" alone, the text comes back with its own
        // spacing; once one changes, the result is compact JSON.
        assertEquals("""{"a": 1}""", JsonBodies.transformStrings("""{"a": 1}""", String::trim))
    }

    @Test
    fun `reads a value by its dotted path`() {
        assertEquals("t1", JsonParser.getByPath(reply, "data.token"))
        // A numeric segment indexes an array: items.1.id is the second item's id, 8.
        assertEquals("8", JsonParser.getByPath(reply, "items.1.id"))
    }

    @Test
    fun `a path that leads nowhere reads as null, a container as pretty JSON`() {
        // A JSON null, a missing key, an index past the end, a non-numeric index into an array and
        // a step past a primitive each give null.
        listOf("data.none", "data.missing", "items.2.id", "items.x", "data.token.more").forEach {
            assertNull(JsonParser.getByPath(reply, it), it)
        }
        assertNull(JsonParser.getByPath("{oops", "a"))
        // A blank path returns the whole reply, and a path ending at an object gives it
        // pretty-printed with a four-space indent.
        assertEquals(reply, JsonParser.getByPath(reply, " "))
        assertEquals("{\n    \"id\": 7\n}", JsonParser.getByPath(reply, "items.0"))
    }

    @Test
    fun `parses each kind of literal`() {
        assertEquals(JsonPrimitive("q"), JsonParser.parseLiteral(" \"q\" "))
        assertEquals(JsonPrimitive(false), JsonParser.parseLiteral("false"))
        assertEquals(JsonNull, JsonParser.parseLiteral("null"))
        assertEquals("-1.5E+3", JsonParser.parseLiteral("-1.5E+3").toString())
        // A leading zero isn't a valid JSON number, so "01" stays a string; a malformed object and
        // an array holding an empty key also fall back to their raw text as a string.
        assertEquals(JsonPrimitive("01"), JsonParser.parseLiteral("01"))
        assertTrue(JsonParser.parseLiteral("""{"a":1}""") is JsonObject)
        assertEquals(JsonPrimitive("{bad"), JsonParser.parseLiteral("{bad"))
        assertEquals(JsonPrimitive("""[{"":1}]"""), JsonParser.parseLiteral("""[{"":1}]"""))
        // matchesNumber needs digits after a decimal point: 0.5 matches and 1. does not.
        assertTrue(JsonParser.matchesNumber("0.5") && !JsonParser.matchesNumber("1."))
    }
}
