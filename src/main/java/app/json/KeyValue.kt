package app.json

/** A header or form-field row; a list of them keeps order and duplicates. */
data class KeyValue(val key: String, val value: String)
