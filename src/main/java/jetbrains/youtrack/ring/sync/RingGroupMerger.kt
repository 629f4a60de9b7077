/*
 * Collapses several local user groups into one survivor. The public merge picks the target, and
 * then each other group is merged into it or deleted with it as successor, according to that
 * group's marker. The target's marker is cleared last.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.charisma.persistent.xdAllUsersGroup
import jetbrains.charisma.service.userGroupService
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.query.size
import mu.KLogging

class RingGroupMerger {

    companion object : KLogging()

    fun merge(localGroups: Iterable<XdUserGroup>): XdUserGroup {
        // The all-users group wins; otherwise the non-deleted group with the most users
        val target = if (localGroups.contains(xdAllUsersGroup)) {
            xdAllUsersGroup
        } else {
            // Among non-deleted groups the one with the most users wins, e.g. sizes 3 and 7 pick
            // the 7-user group; if every group is marked for deletion, last() throws.
            localGroups.filter { !it.shouldBeDeleted() }.sortedBy { it.users.size() }.last()
        }
        merge(target, localGroups - target)
        return target
    }

    private fun merge(target: XdUserGroup, victims: Iterable<XdUserGroup>) {
        for (it in victims) {
            when {
                it.shouldBeMerged() -> {
                    logger.info("Merging user group ${it.name} into ${target.name}")
                    userGroupService.merge(it.entity, target.entity)
                }
                it.shouldBeDeleted() -> {
                    logger.info("Deleting user group ${it.name} with ${target.name} as a successor")
                    userGroupService.deleteWithSuccessor(it.entity, target.entity)
                }
                else -> logger.warn("User group ${it.name} has been selected for merge, but has no active merge marker")
            }
        }
        target.clearMergeMarker()
    }
}
