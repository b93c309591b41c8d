package app.json

/**
 * An [HttpCall] together with a label and the [secrets] (profile, key) substituted into it.
 */
class HttpBatch(val call: HttpCall, val label: String, val secrets: Set<Pair<String, String>>)
