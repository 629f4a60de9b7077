/*
 * Resolves a Hub project team to a local user group and brings that group in line with the team.
 * The group is first looked up by its stored Hub id, then by a matching name, which links the two
 * by writing the id. The team's data then goes through a merger, or through an import path that
 * creates the group when the merge source is empty. The team's name is applied last, and only when
 * no other group holds it.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.charisma.main.isEmpty
import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.markAsTeam
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isEmpty
import mu.KLogging

class RingTeam(private val team: ProjectTeam) {
    fun resolveAndSync(): XdUserGroup {
        var localGroup = XdUserGroup.all()
            .filter { it.hubUuid.eq(team.id) }
            .firstOrNull()
        // This name query is used again after the merge to check for a name conflict.
        val findByName = XdUserGroup.all().filter { it.name.eq(team.name) }
        if (localGroup == null) {
            localGroup = findByName.firstOrNull()
            if (localGroup != null) {
                logger.info("User group ${team.name} has been mapped to Hub team of the same name")
                localGroup.hubUuid = team.id
            }
        }
        val teamIterable = MergeIterable.team(team)
        // This replaces the group found above; that lookup's lasting effect is the Hub id written
        // to a group matched by name.
        localGroup = if (teamIterable.isEmpty) createTeamGroup() else
            RingGroupMerger().merge(teamIterable).apply {
                hubUuid = team.id
                markAsTeam(team.project.id)
            }
        // The rename goes ahead when no group has the team's name or this group is one that has
        // it; otherwise the old name is kept so two groups don't share a name.
        if (findByName.isEmpty || findByName.contains(localGroup)) {
            localGroup.name = team.name
        } else {
            logger.info("User group ${localGroup.name} won't be assigned a new name from Hub (${team.name}) to avoid name conflict")
        }
        return localGroup
    }

    /**
     * The import spec pairs creation with a lookup by the same Hub id, which the import
     * synchronizer can use to find a group already imported.
     */
    private fun createTeamGroup() = hubImportSynchronizer.doImport(object : HubImportSynchronizer.ImportSpec<XdUserGroup>(team.id) {
        override fun doImport() = XdUserGroup.new(team.name) {
            hubUuid = team.id
            markAsTeam(team.project.id)
        }

        override fun findAlreadyImported(): XdUserGroup? =
                XdUserGroup.all().filter { it.hubUuid.eq(team.id) }.firstOrNull()
    })

    companion object : KLogging() {
        // These are the team fields to request: id, name, project id, and each alias's id and
        // action.
        val TEAM_PARTIAL: Partial<Partial.ProjectTeam> = Partial.projectTeam(
            Partial.ProjectTeam.ID,
            Partial.ProjectTeam.NAME,
            Partial.ProjectTeam.PROJECT(Partial.Project.ID),
            Partial.ProjectTeam.ALIASES(Partial.Alias.ID, Partial.Alias.ACTION)
        )
    }

}
