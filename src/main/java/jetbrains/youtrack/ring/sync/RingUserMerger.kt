/*
 * Picks one user from a group of local accounts and folds the others into it. Root or the guest
 * user wins if present; otherwise the winner is the user with most reported issues among those not
 * flagged for deletion. Every other user is then merged or deleted with the target as successor,
 * according to its marker, and the target's own marker is cleared.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.charisma.service.userService
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.size
import mu.KLogging

class RingUserMerger {
    fun merge(all: Iterable<XdUser>): XdUser {
        val holyCow: XdUser? = findHolyCow(all)

        return if (holyCow != null) {
            performMerge(holyCow, all.minus(holyCow))
        } else {
            // At least one user must lack the delete marker, or last() throws; ties keep input
            // order, so issue counts 3, 5, 5 pick the second 5.
            val bestMatch = findOptimalMergeTarget(all)

            performMerge(bestMatch, all.minus(bestMatch))
        }
    }

    /** Merges users into a single chosen user. */
    private fun performMerge(
        target: XdUser,
        victims: Iterable<XdUser>
    ): XdUser {

        // The merge marker is checked first, so a user carrying both markers is merged.
        victims.forEach { user ->
            if (user.shouldBeMerged()) {
                logger.info("Merging user ${user.login} into ${target.login}")
                userService.merge(user.entity, target.entity)
            } else if (user.shouldBeDeleted()) {
                logger.info("Removing user ${user.login} with a successor ${target.login}")
                userService.deleteWithSuccessor(user.entity, target.entity)
            } else {
                logger.warn("User ${user.login} has been selected for merge, but has no active merge marker")
            }
        }

        target.clearMergeMarker()

        return target
    }

    /** @return `root` or `guest` if found in [users] */
    private fun findHolyCow(users: Iterable<XdUser>): XdUser? = users.firstOrNull { it.isGuest || it.root }

    /** Finds the user with most reported issues. Used to determine the merge target. */
    private fun findOptimalMergeTarget(users: Iterable<XdUser>) =
        users
            .filter { !it.shouldBeDeleted() }
            .sortedBy { user -> XdIssue.all().filter { it.reporter eq user }.size() }
            .last()

    companion object : KLogging()
}
