package app.json

/**
 * An [HttpCall] together with a label and a set of key/value [attributes].
 */
class HttpBatch(val call: HttpCall, val label: String, val attributes: Set<Pair<String, String>>)
