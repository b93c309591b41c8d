package app.json

/** A profile: its [name] and its own Param values. */
data class ParamSpec(val name: String, val values: Map<String, String>)
