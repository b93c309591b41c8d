package app.json

/** A parameter identified by its profile and key. */
data class ParamNode(val profile: String, val key: String)
