/*
 * Answers project-team questions by combining local UserGroup queries with Hub lookups made
 * through ringApi. A project team is stored locally as a UserGroup that carries a TEAM_FOR_PROJECT
 * value, and each group is linked to Hub through HUB_ID. resolveTeam prefers the local copy and
 * asks Hub only when integration is enabled and no local group matches.
 */
package jetbrains.youtrack.ring.impl

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyEqual
import jetbrains.exodus.query.PropertyNotNull
import jetbrains.exodus.query.UnaryNot
import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.ring.RingTeamApi
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.ring.HUB_ID
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.TEAM_FOR_PROJECT
import jetbrains.youtrack.ring.teamGroup
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.ring.sync.RingTeam
import jetbrains.youtrack.ring.sync.hubUuidCache
import jetbrains.charisma.ring.ringDataStore
import kotlinx.dnq.toXd
import mu.KLogging
import org.springframework.stereotype.Component

@Component("ringTeamApi")
class RingTeamApiImpl : RingTeamApi {
    companion object : KLogging()

    /**
     * Only membership in the Hub team's user set yields true. A user without a Hub UUID (logged as
     * a warning), a project unknown to Hub, or a project with no team all yield false.
     */
    override fun isTeamMember(user: Entity, project: Entity): Boolean {
        val hubUserId = user.hubUuid
        if (hubUserId != null) {
            val team = ringApi.projectDAO[ringDataStore.getProjectRingId(project)]?.team
            if (team != null) {
                return team.users.contains(ringApi.userDAO[hubUserId])
            }
        } else {
            logger.warn("User $user is not exported to Hub")
        }
        return false
    }

    /**
     * Looks up a UserGroup whose HUB_ID equals uuid. If none exists and Hub is enabled, it fetches
     * the team from Hub and syncs it into a local group. When Hub is disabled, the local result is
     * returned as is. team!! throws if Hub has no team with this uuid.
     */
    override fun resolveTeam(uuid: String): Entity {
        var group = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", PropertyEqual(HUB_ID, uuid)))
        if (ringConfig.isEnabled && EntityOperations.equals(group, null)) {
            val team: ProjectTeam? = ringApi.projectTeamDAO[uuid]
            group = RingTeam(team!!).resolveAndSync().entity
        }
        return group
    }

    override fun getProjectTeam(project: Entity) = project.toXd<XdProject>().teamGroup?.entity

    override fun getProjectTeamAsQuery(project: Entity): Iterable<Entity> {
        // A null or empty project id gives an empty UserGroup query instead of matching
        // TEAM_FOR_PROJECT against an empty value.
        val id = hubUuidCache.getProjectId(project)
        return if (id.isNullOrEmpty()) QueryOperations.empty("UserGroup") else QueryOperations.query("UserGroup", PropertyEqual(TEAM_FOR_PROJECT, id))
    }

    /**
     * Keeps only the groups that have no TEAM_FOR_PROJECT value, so project team groups are
     * removed from the given set.
     */
    override fun excludeTeamGroups(groups: Iterable<Entity>): Iterable<Entity> =
            QueryOperations.query(groups, "UserGroup",
                    UnaryNot(
                            PropertyNotNull(TEAM_FOR_PROJECT)))
}
