package app.json

/**
 * A fully-specified HTTP request, ready to send. [headers] is an ordered list so duplicates are represented.
 */
data class HttpCall(
    val method: String,
    val url: String,
    val headers: List<Pair<String, String>>,
    val body: String?,
    val contentType: String?,
    val insecure: Boolean,
)
