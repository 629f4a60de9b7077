// Stand-in for the host's switch of the application locale; translators are told in their order.
package jetbrains.charisma.installation

import java.util.Locale
import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.l10n.ITranslator

object localizationService {
    fun changeLocale(locale: Locale) {
        val old = ApplicationMetaDataImpl.getLocale()
        xdApplicationMetaData.localeTag = locale.toLanguageTag()
        ServiceLocator.context.getBeansOfType(ITranslator::class.java).values.sortedBy { it.getOrdinal() }
            .forEach { it.toLocale(old, locale) }
    }
}
