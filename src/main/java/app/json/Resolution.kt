package app.json

/** The outcome of testing one Param: every attempt, the value or the error, and the last reply body for its key. */
data class Resolution(
    val attempts: List<ParamAttempt>,
    val value: String?,
    val error: String?,
    val lastBody: String?,
)
