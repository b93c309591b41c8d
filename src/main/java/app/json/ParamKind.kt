package app.json

/** Where a Param's value comes from: the Profile, this machine's secret store, or a Request. */
enum class ParamKind { PROFILE, SECRET, REQUEST }
