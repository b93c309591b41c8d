package ge.devtool.app.storage

/** Opens the redactor of one run. */
object SecretRedaction {
    fun open(): SecretRedactor.Live = SecretRedactor.Live()
}
