package app.json

/** An awaited Request value, or null, and a [detail] of its reply (status and time, or the error). */
data class AwaitedValue(val value: String?, val detail: String)
