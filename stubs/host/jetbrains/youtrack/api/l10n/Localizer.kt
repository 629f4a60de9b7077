// Stand-in for the host's localizer: messages come from the module's messages.properties on the classpath.
package jetbrains.youtrack.api.l10n

import java.text.MessageFormat
import java.util.Locale
import java.util.Properties

class SupportedLocale(val locale: Locale)

interface ITranslator {
    fun toLocale(fromLocale: Locale, toLocale: Locale)
    fun getOrdinal(): Int
}

object Localizer {
    private val messages = Properties().apply {
        Localizer::class.java.classLoader.getResourceAsStream("jetbrains/youtrack/ring/messages.properties")?.use { load(it.reader(Charsets.UTF_8)) }
    }
    val supportedLocales: List<SupportedLocale> =
        listOf("en", "de", "fr", "es", "ru", "ja").map { SupportedLocale(Locale.forLanguageTag(it)) }

    /** The message under the key ({0}, {1}... filled from [args]), or the key itself when there is none. */
    fun localizedMsg(key: String, vararg args: Any?): String =
        (messages.getProperty(key) ?: key).let { if (args.isEmpty()) it else MessageFormat.format(it, *args) }
}

val localizer: Localizer get() = Localizer
