/*
 * Finds Hub users matching a name query and, for each one created after a fixed cutoff, copies its
 * login into its name and sends the user back through the same user client. Any exception from the
 * query or an update is logged as a warning, and markApplied is then skipped.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.client.accounts.UserClient
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.ring.client.hubClient
import mu.KLogging
import org.springframework.stereotype.Component

@Component
class RefactoringFixDefaultAdminAccount : XdRefactoring() {
    companion object : KLogging()

    override fun getName(): String {
        return "Fix default admin account (JPS-4145)"
    }

    override fun apply(meta: XdApplicationMetaData) {
        try {
            val filter = UserClient.filter()
            filter.query("name: default_admin_name")
            // Only ID, login and creation time are requested. creationTime is dereferenced with !!
            // below, so a user returned without it throws, and the catch ends the whole run.
            val partial = Partial.user(
                    Partial.User.ID,
                    Partial.User.LOGIN,
                    Partial.User.CREATION_TIME
            )
            val client = hubClient.accountsClient.userClient
            // Only the single page returned here is processed; no further pages are requested.
            val userPage = client.getUserPage(filter, partial)
            userPage.items.forEach { user ->
                val creationTime = user.creationTime!!
                // only accounts created after 2016-09-01 are affected
                if (creationTime.timeInMillis > 1472688000000) {
                    if (log.isInfoEnabled) {
                        log.info("Fixing default admin username for user ${user.login!!}")
                    }
                    user.name = user.login
                    // Each update is sent on its own, so users updated before a later failure are
                    // not reverted by the catch.
                    client.updateUser(user.id!!, user)
                }
            }

            // Reached only when the query and every update complete without throwing.
            markApplied()
        } catch (e: Exception) {
            logger.warn("Failed to override default admin username", e)
        }
    }
}
