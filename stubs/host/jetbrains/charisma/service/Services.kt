// Stand-in for the host's user, group and profile services.
package jetbrains.charisma.service

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdProjectPin
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.persistent.XdUserProfile
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.toList

object userService {
    val root: Entity get() = XdUser.filter { it.root eq true }.first().entity
    val guest: Entity get() = XdUser.filter { it.isGuest eq true }.first().entity

    /** Moves the user's groups, roles, pins and references to [to], then deletes the user. */
    fun merge(from: Entity, to: Entity) {
        val source = XdUser.wrap(from)
        val target = XdUser.wrap(to)
        source.groups.toList().forEach { if (!target.groups.toList().contains(it)) target.groups.add(it) }
        source.roles.toList().forEach { target.roles.add(it) }
        XdProjectPin.all().asSequence().filter { it.user == source }.forEach { it.user = target }
        deleteWithSuccessor(from, to)
    }

    /** Hands the user's issues and projects to [successor], then deletes the user. */
    fun deleteWithSuccessor(user: Entity, successor: Entity) {
        val source = XdUser.wrap(user)
        val target = XdUser.wrap(successor)
        XdIssue.all().asSequence().filter { it.reporter == source }.forEach { it.reporter = target }
        XdProject.all().asSequence().filter { it.leader == source }.forEach { it.leader = target }
        source.delete()
    }
}

object userGroupService {
    /** Moves the group's members and roles to [to], then deletes the group. */
    fun merge(from: Entity, to: Entity) {
        val source = XdUserGroup.wrap(from)
        val target = XdUserGroup.wrap(to)
        source.users.toList().forEach { if (!target.users.toList().contains(it)) target.users.add(it) }
        source.groupRoles.toList().forEach { target.groupRoles.add(it) }
        source.delete()
    }

    /** Nothing in this host refers to a group but its members and roles, so no reference needs the successor. */
    fun deleteWithSuccessor(group: Entity, successor: Entity) = XdUserGroup.wrap(group).delete()

    fun hasUsages(group: Entity): Boolean = XdUserGroup.wrap(group).let { it.users.isNotEmpty || it.groupRoles.isNotEmpty }
}

object userProfileService {
    fun getGeneralUserProfile(user: Entity): XdUserProfile = XdUser.wrap(user).profile
}
