package app.json

/** How a Request Param polls: its [stopMode], the [expected] value, and the interval and timeout in seconds. */
data class RetrySpec(
    val stopMode: StopMode = StopMode.ALWAYS,
    val expected: String = "",
    val intervalSeconds: Int = 1,
    val timeoutSeconds: Int = 30,
)
