/*
 * These extensions link persistent entities, permissions and user groups to Hub identifiers, which
 * are stored as primitive properties. An entity keeps its Hub id in its own HUB_ID property. A
 * permission's id is kept on the shared ring settings entity, under a key built from the
 * permission's name. A user group becomes a project team when the project's Hub id is stored under
 * TEAM_FOR_PROJECT, and the team lookups query user groups by that same property.
 */
package jetbrains.youtrack.ring

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyEqual
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.sync.hubUuidCache

import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlinx.dnq.xdStringProp

val TEAM_FOR_PROJECT = "\$\$teamForProject\$\$"

val HUB_ID = "\$\$hubId\$\$"

var XdEntity.hubUuid: String? by xdStringProp(dbName = HUB_ID)

val XdEntity.hubUuidNotNull: String
    get() = hubUuid ?: throw IllegalArgumentException("${entity.type} $entityId is not associated with Hub")

val Entity.hubUuid: String?
    get() = PrimitiveAssociationSemantics.get(this, HUB_ID, String::class.java)?.toString()

/**
 * Every permission gets its own key on the single ringSettings entity, so reads and writes for one
 * permission leave the others alone.
 */
var Permission.hubUuid: String?
    get() = PrimitiveAssociationSemantics.get(ringSettings.entity, "\$\$permission_$name\$\$", String::class.java)?.toString()
    set(value) {
        PrimitiveAssociationSemantics.set(ringSettings.entity, "\$\$permission_$name\$\$", value, String::class.java)
    }

val Permission.hubUuidNotNull: String
    get() = hubUuid ?: throw IllegalArgumentException("Permission $name is not associated with hub")

fun XdUserGroup.markAsTeam(projectUuid: String) {
    PrimitiveAssociationSemantics.set(entity, TEAM_FOR_PROJECT, projectUuid)
}

fun XdUserGroup.isTeam(): Boolean {
    // Only whether a value exists is checked, so any stored project id counts as a team and the id
    // itself is ignored.
    return PrimitiveAssociationSemantics.get(entity, TEAM_FOR_PROJECT, String::class.java, null) != null
}

val XdProject.teamGroup: XdUserGroup?
    get() {
        val projectId = hubUuidCache.getProjectId(entity)
        // A missing or empty project id returns null at once, with no user-group query.
        return if (projectId.isNullOrEmpty()) {
            null
        } else DnqUtils.cast(QueryOperations.getFirst(QueryOperations.query("UserGroup", PropertyEqual(TEAM_FOR_PROJECT, projectId))), "UserGroup")?.toXd<XdUserGroup>()
    }

fun XdUserGroup.Companion.findTeamByProjectUuid(uuid: String): XdUserGroup? {
    // This returns the first match only, because nothing here stops several groups from being
    // marked as the same project's team.
    return QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", PropertyEqual(TEAM_FOR_PROJECT, uuid)))?.let { XdUserGroup.wrap(it) }
}
