package app.json

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Helpers for JSON request bodies: validation, collecting their strings and rewriting
 *  string leaves and keys. Parsing goes through [JsonParser].
 */
object JsonBodies {

    /** Null when [body] is blank or a well-formed JSON object; otherwise a one-line
     *  message describing the problem. */
    fun validateBody(body: String): String? {
        if (body.isBlank()) return null
        val root = JsonParser.parseOrNull(body) ?: return "That isn't valid JSON yet."
        if (root !is JsonObject) return "The body must be one JSON object: { … }"
        return if (root.isWellFormed()) null else "That isn't valid JSON yet."
    }

    /** Every object key and string leaf in [body], in document order. A blank body gives
     *  an empty list; content that doesn't parse comes back whole as the only entry. */
    fun collectStrings(body: String): List<String> {
        if (body.isBlank()) return emptyList()
        val root = JsonParser.parseOrNull(body) ?: return listOf(body)
        return buildList { root.gatherStrings(this) }
    }

    private fun JsonElement.gatherStrings(out: MutableList<String>) {
        when (this) {
            is JsonObject -> forEach { (key, value) ->
                out += key
                value.gatherStrings(out)
            }
            is JsonArray -> forEach { it.gatherStrings(out) }
            is JsonPrimitive -> if (isString) out += content
        }
    }

    /** Rewrites every string leaf and key with [transform]. Returns [body] unchanged when
     *  it doesn't parse or when the transform changes nothing; otherwise the rewritten
     *  tree serialised compactly. */
    fun transformStrings(body: String, transform: (String) -> String): String {
        val root = JsonParser.parseOrNull(body) ?: return body
        val rewritten = root.transformed(transform)
        return if (rewritten == root) body else rewritten.toString()
    }

    private fun JsonElement.transformed(transform: (String) -> String): JsonElement =
        when (this) {
            is JsonObject -> JsonObject(entries.associate { (key, value) -> transform(key) to value.transformed(transform) })
            is JsonArray -> JsonArray(map { it.transformed(transform) })
            is JsonPrimitive ->
                if (isString) JsonPrimitive(transform(content)) else this
        }

    /** True when every object key is non-blank and every primitive is a string, `true`,
     *  `false`, `null` or a number accepted by [JsonParser.matchesNumber]. Objects and
     *  arrays are checked recursively. */
    fun JsonElement.isWellFormed(): Boolean =
        when (this) {
            is JsonObject -> all { (key, value) -> key.isNotBlank() && value.isWellFormed() }
            is JsonArray -> all { it.isWellFormed() }
            is JsonNull -> true
            is JsonPrimitive -> when {
                isString -> true
                content == "true" || content == "false" -> true
                else -> JsonParser.matchesNumber(content)
            }
        }

    /**
     * Resolves the string leaves accepted by [isFormula]: a leaf that starts with `=`
     * (after trimming) becomes the value [JsonParser.parseLiteral] reads from [transform]
     * of the rest; any other accepted leaf becomes [transform] of its content. Every
     * object key passes through [transform]. A blank body counts as `{}`.
     *
     * Null when [body] fails [validateBody] or doesn't parse; otherwise the resolved
     * tree serialised compactly.
     */
    fun resolveFormulas(
        body: String,
        isFormula: (String) -> Boolean,
        transform: (String) -> String,
    ): String? {
        if (validateBody(body) != null) return null
        val root = JsonParser.parseOrNull(body.ifBlank { "{}" }) ?: return null
        val resolved = root.formulaResolved(isFormula, transform)
        return resolved.toString()
    }

    /** The tree walk behind [resolveFormulas]. */
    private fun JsonElement.formulaResolved(
        isFormula: (String) -> Boolean,
        transform: (String) -> String,
    ): JsonElement =
        when (this) {
            is JsonObject -> JsonObject(entries.associate { (key, value) ->
                transform(key) to value.formulaResolved(isFormula, transform)
            })
            is JsonArray -> JsonArray(map { it.formulaResolved(isFormula, transform) })
            is JsonPrimitive -> {
                if (isString && isFormula(content)) {
                    val trimmed = content.trim()
                    if (trimmed.startsWith("=")) {
                        JsonParser.parseLiteral(transform(trimmed.removePrefix("=")))
                    } else {
                        JsonPrimitive(transform(content))
                    }
                } else {
                    this
                }
            }
        }
}
