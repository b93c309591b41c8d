package app.json

/** The result of executing an [HttpCall]. An I/O failure is reported as a non-null [error] with status -1. */
data class HttpReply(
    val status: Int,
    val body: String,
    val millis: Long,
    val error: String? = null,
) {
    val isSuccess: Boolean get() = status in 200..299
}
