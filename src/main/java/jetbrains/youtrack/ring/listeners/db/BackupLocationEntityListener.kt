/*
 * Pushes the database backup location to the bundle platform whenever it changes. An entity
 * adapter is registered for databaseBackupConfig on start and removed on stop. Its synchronous
 * update hook checks whether backupLocation changed and whether the bundle should be notified,
 * then posts the new value. Errors from the post are only logged and do not propagate into the
 * update.
 */
package jetbrains.youtrack.ring.listeners.db

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.charisma.persistent.databaseBackupConfig
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.EntityAdapter
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy
import jetbrains.xodus.lang.get
import jetbrains.youtrack.api.application.AppLifecycleListenerAdapter
import jetbrains.youtrack.ring.listeners.bundleRestClient
import mu.KLogging
import org.apache.commons.io.IOUtils
import org.springframework.stereotype.Service

/**
 * Listens to backup location changes
 */
@Service
class BackupLocationEntityListener : AppLifecycleListenerAdapter() {
    companion object : KLogging()

    private val adapter = object : EntityAdapter<TransientEntity>() {
        override fun updatedSync(old: TransientEntity, current: TransientEntity) {
            // Both conditions are needed, so edits to other fields and setups with no bundle to
            // notify send no request.
            if (EntityOperations.hasChanges(old, "backupLocation") && bundleRestClient.shouldNotifyBundle) {
                notifyBundlePlatformAboutBaseUrlChange(current["backupLocation"] as String)
            }
        }
    }

    private fun notifyBundlePlatformAboutBaseUrlChange(location: String) {
        try {
            val response = bundleRestClient.post("bundle.backups-dir", location)
            // Any status other than 200 counts as a failure, and the response body is read and
            // logged as it is.
            if (response.statusLine.statusCode == 200) {
                logger.info("New backup location [$location] propagated to bundle")
            } else {
                logger.info("Failed to post backup location [${location}] to bundle: " +
                        IOUtils.readLines(response.entity.content))
            }
        } catch (e: Exception) {
            logger.warn("Can't propagate backup location to bundle", e)
        }
    }

    override fun start() {
        // If no multiplexer instance exists yet, nothing is registered and the adapter never
        // fires.
        EventsMultiplexerLegacy.getInstance()?.addListener(databaseBackupConfig, adapter)
    }

    override fun stop() {
        EventsMultiplexerLegacy.removeListenerSafe(databaseBackupConfig, adapter)
    }
}
