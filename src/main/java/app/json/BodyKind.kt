package app.json

/** The body a Request sends: none, a url-encoded form, or JSON. */
enum class BodyKind { NONE, FORM, JSON }
