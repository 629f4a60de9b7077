/*
 * Runs the incremental Hub export as a user-started maintenance job inside an audit-log activity
 * named after the job. Its ordinal of 1 places it before jobs with higher ordinals.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.charisma.main.LocalScoped
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.ring.ringAuditLog
import jetbrains.youtrack.ring.sync.getIncrementalHubExporter
import org.springframework.stereotype.Component

@Component
@LocalScoped
class HubExportJob : HubIntegrationUserActionJob("Hub export job") {
    override val ordinal = 1
    override val uiName: String
        get() = localizer.localizedMsg("HubExportJob.Export")
    override val uiDescription: String
        get() = localizer.localizedMsg("HubExportJob.Export_YouTrack_data_that_is_not_in_Hub_yet")

    override fun run() {
        ringAuditLog.withActivity(name) {
            // If export throws, this status is left as set here until the runner's catch replaces
            // it with the failure text.
            status = "Exporting data into Hub..."
            getIncrementalHubExporter().export()
            status = "Completed"
        }
    }
}
