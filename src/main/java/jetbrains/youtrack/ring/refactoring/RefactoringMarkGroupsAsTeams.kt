/*
 * Fetches Hub project teams matching a query that excludes the Global project, wraps each in
 * RingTeam and resolves and syncs it. markApplied runs only when every team gets through without
 * an exception. Any exception is caught and logged as a warning instead.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.jetpass.client.accounts.ProjectTeamClient
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.sync.RingTeam
import mu.KLogging
import org.springframework.stereotype.Component

@Component
class RefactoringMarkGroupsAsTeams : XdRefactoring() {
    companion object : KLogging()

    override fun getName(): String {
        return "Mark Hub team groups as such and merge duplicates"
    }

    override fun apply(meta: XdApplicationMetaData) {
        try {
            val filter = ProjectTeamClient.filter()
            filter.query("not project: Global")
            // Caps the single requested page at 1000 teams; teams beyond that are not processed in
            // this run.
            filter.top(1000)
            val projectTeamPage = hubClient.accountsClient.projectTeamClient.getProjectTeamPage(filter, null)
            // Teams are handled one after another in page order, and a throw in one skips all that
            // follow.
            projectTeamPage.projectteams.forEach { team ->
                RingTeam(team).resolveAndSync()
            }

            markApplied()
        } catch (e: Exception) {
            logger.warn("Failed to override default admin username", e)
        }
    }
}
