package app.json

/**
 * The README's example: polls a URL as a Request param until the value at a path is set,
 * printing each attempt as it happens. Args: URL [value path].
 */
fun main(args: Array<String>) {
    // Exits with the usage text when no URL is given; the value path is optional and defaults to
    // empty.
    val url = args.getOrNull(0) ?: error("usage: Example URL [value path]")
    // Polls once a second until the value at the path is set, giving up after 5 seconds.
    val request = RequestSpec(
        url = url,
        valuePath = args.getOrElse(1) { "" },
        retry = RetrySpec(StopMode.WHEN_VALUE_SET, intervalSeconds = 1, timeoutSeconds = 5),
    )
    val profile = ParamSpec("local", emptyMap())
    // The listener prints each attempt as it is made.
    val result = ParamRequestRunner.execute(
        profiles = listOf(profile),
        store = RequestCatalog(requestsByName = mapOf("value" to request)),
        secretNames = ParamSecretStore(serviceName = null),
        profile = profile,
        name = "value",
    ) { a ->
        println("#${a.attempt} ${a.method} ${a.url} → ${a.reply.error ?: a.reply.status} value=${a.value}")
    }
    println(result.value ?: "error: ${result.error}")
}
