package ge.devtool.app.storage

import java.io.File
import java.util.Properties

/**
 * This machine's secret store: a plain properties file `.devtool/secrets.properties`
 * under the user's home, read and written on each call.
 */
object SecretStore {
    private val file: File
        get() = File(System.getProperty("user.home"), ".devtool/secrets.properties")

    @Synchronized
    fun get(key: String): String? = load().getProperty(key)

    @Synchronized
    fun set(key: String, value: String) {
        save(load().apply { setProperty(key, value) })
    }

    @Synchronized
    fun delete(key: String) {
        save(load().apply { remove(key) })
    }

    private fun load(): Properties = Properties().apply {
        val source = file
        if (source.isFile) source.reader(Charsets.UTF_8).use { load(it) }
    }

    private fun save(properties: Properties) {
        val target = file
        target.parentFile.mkdirs()
        target.writer(Charsets.UTF_8).use { properties.store(it, null) }
    }
}
