package app.json

/** A Request Param's own HTTP call, the dotted [valuePath] of its value in the reply, and how it polls. */
data class RequestSpec(
    val url: String,
    val method: String = "GET",
    val headers: List<KeyValue> = emptyList(),
    val bodyKind: BodyKind = BodyKind.NONE,
    val formFields: List<KeyValue> = emptyList(),
    val jsonBody: String = "",
    val valuePath: String = "",
    /** The value is a secret: masked in messages once it is read. */
    val isSecret: Boolean = false,
    /** Skip certificate checks. */
    val insecure: Boolean = false,
    val retry: RetrySpec = RetrySpec(),
)
