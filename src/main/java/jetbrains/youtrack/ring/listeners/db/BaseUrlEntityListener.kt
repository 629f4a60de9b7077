/*
 * Reacts to changes of the base URL stored in the notifications configuration. On start an entity
 * adapter is attached to notificationsConfig, and on stop it is detached. When baseUrl changes and
 * Ring is enabled, the adapter re-runs the YouTrack and Hub service updates. Independently, it
 * posts the new URL to the bundle platform if the bundle should be notified. Bundle errors are
 * logged rather than rethrown.
 */
package jetbrains.youtrack.ring.listeners.db

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.charisma.persistent.notificationsConfig
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.EntityAdapter
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy
import jetbrains.youtrack.api.application.AppLifecycleListenerAdapter
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.ring.listeners.bundleRestClient
import jetbrains.youtrack.ring.sync.hubService
import jetbrains.youtrack.ring.sync.youtrackService
import mu.KLogging
import org.apache.commons.io.IOUtils
import org.springframework.stereotype.Component

/**
 * Listens to base url changes
 */
@Component
class BaseUrlEntityListener : AppLifecycleListenerAdapter() {
    companion object : KLogging()

    private val adapter = object : EntityAdapter<TransientEntity>() {
        override fun updatedSync(old: TransientEntity, current: TransientEntity) {
            // The two checks are separate, so the Ring sync and the bundle notification each
            // happen regardless of the other.
            if (EntityOperations.hasChanges(old, "baseUrl") && ringConfig.isEnabled) {
                youtrackService.update()
                hubService.update()
            }
            if (EntityOperations.hasChanges(old, "baseUrl") && bundleRestClient.shouldNotifyBundle) {
                // The raw entity is wrapped so that baseUrl is read through the typed
                // XdNotificationsConfig accessor.
                notifyBundlePlatformAboutBaseUrlChange(XdNotificationsConfig.wrap(current).baseUrl!!)
            }
        }
    }

    private fun notifyBundlePlatformAboutBaseUrlChange(newBaseUrl: String) {
        try {
            val response = bundleRestClient.post("bundle.base-url", newBaseUrl, true)
            // A non-200 reply is logged with its body, and exceptions from the request land in the
            // catch below.
            if (response.statusLine.statusCode == 200) {
                logger.info("New Base url [$newBaseUrl] propagated to bundle")
            } else {
                logger.info("Failed to post base url [${newBaseUrl}] to bundle: " +
                        IOUtils.readLines(response.entity.content))
            }
        } catch (e: Exception) {
            logger.warn("Can't propagate base url change to bundle", e)
        }
    }

    override fun start() {
        EventsMultiplexerLegacy.getInstance()?.addListener(notificationsConfig, adapter)
    }

    override fun stop() {
        EventsMultiplexerLegacy.removeListenerSafe(notificationsConfig, adapter)
    }
}
