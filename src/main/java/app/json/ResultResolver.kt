package app.json

/** Resolves a reference made by [ValueProvider.waitForValue] to its awaited value. */
fun interface ResultResolver {
    fun resolve(reference: String): AwaitedValue
}
