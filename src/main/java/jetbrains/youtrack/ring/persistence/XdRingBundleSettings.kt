/*
 * Keeps installation settings for a bundle distribution as a persistent entity stored under the
 * name "RingBundleSettings". The companion holds the configuration-parameter keys and a type check
 * for bundle installs. getOrCreate reuses the first stored entity, or creates one if none exists.
 * updateFromConfigurationProperties then copies the current configuration values into that
 * entity's properties.
 */
package jetbrains.youtrack.ring.persistence

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.persistent.databaseSettingsFactory
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.gaprest.transientEntityStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdStringProp

class XdRingBundleSettings(entity: Entity) : XdEntity(entity) {
  companion object : XdNaturalEntityType<XdRingBundleSettings>("RingBundleSettings", LegacyStoreContainer) {
    val BUNDLE_CONFIGURATOR_TOKEN = "bundle.backend-api-token"
    val BUNDLE_INSTALLATION_DIR = "jetbrains.youtrack.installation-dir"
    val BUNDLE_INSTALLATION_TYPE = "jetbrains.youtrack.installation-type"
    val DISABLE_BUNDLED_HUB = "jetbrains.youtrack.disableBundledHub"
    val BUNDLE_LISTEN_ADDRESS = "jetbrains.youtrack.standalone.host"
    val BUNDLE_LISTEN_PORT = "jetbrains.youtrack.standalone.port"
    val BUNDLE_LOGS_DIR = "jetbrains.youtrack.logDir"
    val BUNDLE_TEMP_DIR = "temp-dir"
    val BUNDLE_HUB_LOGS_DIR = "service.hub.logs-dir"
    val BUNDLE_HUB_TEMP_DIR = "service.hub.temp-dir"

    fun isBundleDistribution(): Boolean {
      val current = ConfigurationParameter.getParameter(BUNDLE_INSTALLATION_TYPE)
      // The match ignores case, so "bundle" counts, while a missing parameter (null) returns
      // false.
      return "BUNDLE".equals(current, true)
    }

    @JvmStatic
    fun getOrCreate(): XdRingBundleSettings {
      // If more than one entity exists, whichever the query yields first is returned and the rest
      // are ignored.
      return all()
        .firstOrNull() ?: new()
    }
  }

  var embeddedHubDisabled by xdBooleanProp()
  var bundleInstallationDir by xdStringProp()
  var bundleInstallationType by xdStringProp()
  var bundleListenPort by xdStringProp()
  var bundleListenAddress by xdStringProp()
  var youtrackBackupsLocation by xdStringProp()
  var youtrackLogsLocation by xdStringProp()
  var youtrackTempLocation by xdStringProp()
  var hubLogsLocation by xdStringProp()
  var hubTempLocation by xdStringProp()

  // Nothing is written when the database environment is read-only.
  fun updateFromConfigurationProperties() {
    val config = transientEntityStore.persistentStore.environment.environmentConfig
    if (config.envIsReadonly) return
    bundleListenPort = ConfigurationParameter.getParameter(BUNDLE_LISTEN_PORT)
    bundleListenAddress = ConfigurationParameter.getParameter(BUNDLE_LISTEN_ADDRESS)
    bundleInstallationDir = ConfigurationParameter.getParameter(BUNDLE_INSTALLATION_DIR)
    // A missing installation type is stored as "WAR" rather than null, so this property is never
    // left empty by this method.
    bundleInstallationType = ConfigurationParameter.getParameter(BUNDLE_INSTALLATION_TYPE) ?: "WAR"
    // Only the exact lowercase string "true" disables the embedded hub; "TRUE", "yes" or a missing
    // parameter all give false.
    embeddedHubDisabled = ConfigurationParameter.getParameter(DISABLE_BUNDLED_HUB) == "true"
    youtrackBackupsLocation = databaseSettingsFactory.resolveBackupLocation()
    youtrackLogsLocation = ConfigurationParameter.getParameter(BUNDLE_LOGS_DIR)
    youtrackTempLocation = ConfigurationParameter.getParameter(BUNDLE_TEMP_DIR)
    // Without the hub logs key, the servlet container's catalina.base system property is used, and
    // that can itself be null.
    hubLogsLocation = ConfigurationParameter.getParameter(BUNDLE_HUB_LOGS_DIR) ?: System.getProperty("catalina.base")
    hubTempLocation = ConfigurationParameter.getParameter(BUNDLE_HUB_TEMP_DIR)
  }
}
