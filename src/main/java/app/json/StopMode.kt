package app.json

/** When a Request Param's polling stops: at the first reply, once a value is set, or once it equals the expected one. */
enum class StopMode { ALWAYS, WHEN_VALUE_SET, WHEN_VALUE_EQUALS }
