package app.json

/** One attempt in a verification run. */
data class ParamAttempt(
    val profile: String,
    val key: String,
    val attempt: Int,
    val method: String,
    val url: String,
    /** The HTTP reply of this attempt. */
    val reply: HttpReply,
    /** The extracted value, or null. */
    val value: String?,
    val done: Boolean,
)
