package app.json

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Plain JSON helpers shared with [JsonBodies]: parsing, navigation to a dotted path,
 * number matching and literal-to-element reading.
 */
object JsonParser {
    private val prettyJson = Json { prettyPrint = true }

    /** Parses [json] with the default parser; null when it doesn't parse. */
    fun parseOrNull(json: String): JsonElement? = try {
        Json.parseToJsonElement(json)
    } catch (_: SerializationException) {
        null
    } catch (_: IllegalArgumentException) {
        null
    }

    /**
     * Runs a dotted path (`id`, `data.token`, `items.0.id`) against [json]. Segments
     * name object keys, or array indexes when the position holds an array. A blank
     * path returns [json] unchanged; missing keys, non-numeric or out-of-range indexes,
     * segments against primitives, a JSON null result and malformed JSON all resolve
     * as null.
     */
    fun getByPath(json: String, path: String): String? {
        if (path.isBlank()) return json
        var element = parseOrNull(json) ?: return null
        for (segment in path.split('.')) {
            element = when (val current = element) {
                is JsonObject -> current[segment]
                is JsonArray -> segment.toIntOrNull()?.let(current::getOrNull)
                else -> null
            } ?: return null
        }
        // Primitives come back as their content, containers pretty-printed.
        if (element is JsonNull) return null
        val leaf = element as? JsonPrimitive
        return leaf?.contentOrNull ?: prettyJson.encodeToString(JsonElement.serializer(), element)
    }

    private val numberPattern = Regex("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")

    fun matchesNumber(text: String): Boolean = numberPattern.matches(text)

    /**
     * Reads [text] as a JSON value, ignoring surrounding whitespace:
     *
     *  - a double-quoted value becomes a string without its quotes;
     *  - `true`/`false` become booleans and `null` becomes JSON null;
     *  - text matching the number grammar becomes a number;
     *  - text starting with `{` or `[` that parses and passes
     *    [JsonBodies.isWellFormed] is used as is;
     *  - anything else becomes the original [text] as a string — never a throw.
     */
    fun parseLiteral(text: String): JsonElement {
        val trimmed = text.trim()
        return when {
            // A quoted value becomes a JSON string without its quotes.
            trimmed.length >= 2 && trimmed.startsWith('"') && trimmed.endsWith('"') ->
                JsonPrimitive(trimmed.substring(1, trimmed.length - 1))
            trimmed == "true" || trimmed == "false" -> JsonPrimitive(trimmed.toBoolean())
            trimmed == "null" -> JsonNull
            numberPattern.matches(trimmed) -> trimmed.toBigDecimalOrNull()
                ?.let { JsonPrimitive(it) }
                ?: JsonPrimitive(text)
            !trimmed.startsWith('{') && !trimmed.startsWith('[') -> JsonPrimitive(text)
            else -> parseOrNull(trimmed)?.takeIf { with(JsonBodies) { it.isWellFormed() } } ?: JsonPrimitive(text)
        }
    }

}
