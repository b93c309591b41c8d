package app.json

/**
 * The references a request's strings hold: `@profile.key` and `@key`. Names are letters,
 * digits and underscores; an `@` right after one of those (an e-mail address) is no reference.
 */
object TemplatePatterns {
    private const val START = "(?<![A-Za-z0-9_])@"
    private const val NAME = "([A-Za-z0-9_]+)"

    /** `@profile.key`: group 1 is the profile, group 2 the key. */
    fun profileKeyPattern(): Regex = Regex("$START$NAME\\.$NAME")

    /** `@key`: group 1 is the key. */
    fun keyPattern(): Regex = Regex("$START$NAME")
}
