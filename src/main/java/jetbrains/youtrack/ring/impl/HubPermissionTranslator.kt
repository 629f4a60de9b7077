/*
 * When the locale changes and ring integration is enabled, sends every Permission that the hub
 * permission adapter marks as exported back through adapter.update; when integration is disabled
 * it does nothing.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.ring.export.hubAdapterFactory
import org.springframework.stereotype.Component
import java.util.Locale

@Component
class HubPermissionTranslator : ITranslator {
  override fun toLocale(fromLocale: Locale, toLocale: Locale) {
    if (ringConfig.isEnabled) {
      val adapter = hubAdapterFactory.getPermissionAdapter()
      for (permission in Permission.values().filter { adapter.isExported(it) }) {
        adapter.update(permission)
      }
    }
  }

  override fun getOrdinal(): Int {
    return 200
  }
}
