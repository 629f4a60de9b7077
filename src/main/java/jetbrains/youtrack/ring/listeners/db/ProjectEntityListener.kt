/*
 * Mirrors YouTrack project lifecycle events into Hub through the project adapter. On creation it
 * exports the project and refreshes the UUID cache. If the export succeeded, it then looks up the
 * matching Hub projects to sync their teams and copy their icons back into YouTrack. Updates and
 * removals only forward the current or removed project. areChangesInterestingForHub names the
 * fields whose edits count as relevant to Hub.
 */
package jetbrains.youtrack.ring.listeners.db

import com.intellij.hub.core.data.uri.DataURI
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.client.accounts.ProjectClient
import jetbrains.youtrack.persistent.XdPersistentFile
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.impl.hubSecurity
import jetbrains.youtrack.ring.listeners.teamToAssigneeListener
import jetbrains.youtrack.ring.sync.RingTeam
import jetbrains.youtrack.ring.sync.hubUuidCache
import kotlinx.dnq.util.hasChanges
import mu.KLogging
import java.io.ByteArrayInputStream

class ProjectEntityListener : HubReplicatingXdEntityAdapter<XdProject>() {
    companion object : KLogging()

    override fun added(added: XdProject) {
        val projectAdapter = hubAdapterFactory.projectAdapter
        val projectExportResult = projectAdapter.export(added)
        /**
         * The cache is recalculated even when the export reports an error; only the Hub lookup
         * below depends on success.
         */
        hubUuidCache.recalculate()
        if (!projectExportResult.hasError()) {
            val hubProjects = hubClient.accountsClient.projectClient.getProjectPage(
                    ProjectClient.filter().apply {
                        // Finds Hub projects that hold this project as a resource, requesting just
                        // the team id and the icon.
                        query("resource: ${added.hubUuid}")
                    },
                    Partial.project(
                            Partial.Project.TEAM(Partial.ProjectTeam.ID),
                            Partial.Project.ICON
                    )
            ).projects

            for (project in hubProjects) {
                project.team?.id?.let {
                    // The !! throws if Hub returns no team for an id it has just reported.
                    val team = hubClient.accountsClient.projectTeamClient.getProjectTeam(it, RingTeam.TEAM_PARTIAL)!!
                    teamToAssigneeListener.hubTeamCreated(RingTeam(team).resolveAndSync().entity)
                }
                project.icon?.let { icon ->
                    val uri = DataURI(icon)
                    added.icon = XdPersistentFile.new {
                        content = ByteArrayInputStream(uri.content)
                        name = "project.img"
                        mimeType = uri.mimeType
                    }
                }
            }
        }
    }

    override fun updated(old: XdProject, current: XdProject) {
        hubAdapterFactory.projectAdapter.update(current)
    }

    override fun removed(removed: XdProject) {
        hubAdapterFactory.projectAdapter.remove(removed)
        // Unlike updated, removal also invalidates cached Hub security data and rebuilds the UUID
        // cache.
        hubSecurity.invalidate()
        hubUuidCache.recalculate()
    }

    override fun areChangesInterestingForHub(old: XdProject, current: XdProject): Boolean {
        // Any change to a field outside this list yields false.
        return old hasChanges XdProject::shortName ||
                old hasChanges XdProject::name ||
                old hasChanges XdProject::icon ||
                old hasChanges XdProject::description ||
                old hasChanges XdProject::archived ||
                old hasChanges XdProject::leader
    }
}
