/*
 * Rebuilds the integration's Hub-side caches as a user-triggered maintenance job, recording the
 * run under the job's name in the Hub audit log. run sets three per-thread markers, delegates to
 * rebuildCaches and clears the markers in finally, while rebuildCaches reports its progress
 * through status.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.persistent.systemApplyEventMarker
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.ruleEngine
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.ring.HubReplicatingMarker
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.impl.hubSecurity
import jetbrains.youtrack.ring.ringAuditLog
import mu.KLogging
import org.springframework.stereotype.Component

@Component
@LocalScoped
class InvalidateRemoteCachesJob : HubIntegrationUserActionJob("Invalidate Hub caches job") {
    override val ordinal = 3
    override val uiName: String
        get() = localizer.localizedMsg("InvalidateRemoteCachesJob.Invalidate_caches")
    override val uiDescription: String
        get() = localizer.localizedMsg("InvalidateRemoteCachesJob.Clear_local_data_caches_and_reload_fresh_data_from_Hub")

    override fun run() {
        ringAuditLog.withActivity(name) {
            try {
                HubReplicatingMarker.suspendRingNotificationsForThread()
                ruleEngine.addIgnoreThread()
                systemApplyEventMarker.add()
                rebuildCaches()
            } catch (e: Exception) {
                // Any exception from rebuildCaches ends up here, so status shows this failure text
                // instead of Completed.
                status = "Cache rebuild failed, see logs for details"
                logger.warn("Failed to rebuild remote api cache", e)
            } finally {
                // Each marker set above is cleared here whatever the outcome, so none of them
                // outlives the job on this thread.
                HubReplicatingMarker.resumeRingNotificationsForThread()
                ruleEngine.removeIgnoreThread()
                systemApplyEventMarker.remove()
            }
        }
    }

    private fun rebuildCaches() {
        status = "Resyncing remote cache..."
        DnqUtils.getTransientStore().transactional {
            ringApi.invalidateAllCaches()
        }

        status = "Updating permission caches..."
        // When Hub security is already initialised, only its permission data is reloaded and
        // invalidated; otherwise the full Hub integration setup runs instead.
        if (hubSecurity.isInitComplete) {
            DnqUtils.getTransientStore().transactional {
                ringApi.permissionCache.init()
                hubSecurity.invalidate()
            }
        } else {
            ringConfig.initHubIntegration()
        }

        status = "Completed"
    }

    companion object : KLogging()
}
