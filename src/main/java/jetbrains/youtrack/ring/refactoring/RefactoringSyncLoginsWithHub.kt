/*
 * Synchronizes user logins between YouTrack and Hub, in a direction set by a configuration
 * parameter. Without the parameter, a background job walks local users in offset-paged batches,
 * normalizes each login locally and sends it to Hub, and sleeps after each batch. With the
 * parameter, all Hub users are paged into an id-to-login map, and then every matching local user
 * takes its Hub login. Either way, markApplied is reached only if the loop ends without an
 * escaping exception.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.client.accounts.UserClient
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.hubUuid
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.drop
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.size
import kotlinx.dnq.query.take
import mu.KLogging
import javax.ws.rs.WebApplicationException
import org.springframework.stereotype.Component

@Component
class RefactoringSyncLoginsWithHub : XdRefactoring() {

    /**
     * The companion supplies the logger used throughout.
     */
    companion object : KLogging()

    /**
     * Number of local users fetched by each drop/take query in the push path.
     */
    private val BATCH_SIZE = 500

    override fun getName() = "Sync and normalize user login field between Youtrack and Hub"

    /**
     * A null parameter selects the push to Hub, and any set value selects the pull from Hub.
     */
    override fun apply(meta: XdApplicationMetaData) {
        if (ConfigurationParameter.getParameter("jetbrains.youtrack.ring.syncLoginsFromHub") == null) {
            postOurLoginsToHub()
        } else {
            updateOurLoginsFromHub()
        }
    }

    private fun postOurLoginsToHub() {
        // The push runs inside a job that catches every exception and only logs it, so a failure
        // leaves the refactoring unapplied.
        startJob(this, Runnable {
            try {
                var processed = 0
                val users = UserImpl.all().asQuery(XdUser)
                var nextBatch = users.drop(processed).take(BATCH_SIZE)
                do {
                    val batchUpdateTime = updateUserBatch(nextBatch)
                    processed += nextBatch.size()
                    logger.info("Updating user logins in Hub. $processed users processed")
                    // The pause equals the batch's own duration: a batch that took 800 ms is
                    // followed by 800 ms of sleep.
                    Thread.sleep(batchUpdateTime)
                    // Offset paging: processed grows by the real batch size, and the loop ends on the
                    // first empty batch.
                    nextBatch = users.drop(processed).take(BATCH_SIZE)
                } while (nextBatch.isNotEmpty)
                logger.info("Hub logins update completed: $processed users processed")
                markApplied()

            } catch (exception: Exception) {
                logger.warn("", exception)
            }
        })
    }

    /**
     * Returns the milliseconds spent on the batch, which the caller uses as its pause.
     */
    private fun updateUserBatch(batch: XdQuery<XdUser>): Long {
        val startTime = System.currentTimeMillis()

        for (xdUser in batch.asIterable()) {
            val id = xdUser.hubUuid
            // Without a Hub id the user can't be addressed in Hub, so it is logged and left
            // untouched, and fixLogin is not run either.
            if (id == null) {
                logger.warn("Unable to post login ${xdUser.login} to Hub. No Hub mapping found to update the user.")
                continue
            }
            xdUser.fixLogin()
            // The login is read after fixLogin so that Hub receives the value fixLogin leaves, and
            // the DTO carries only that field.
            val login = xdUser.login

            val user = UserJSON()
            user.login = login

            try {
                hubClient.accountsClient.userClient.updateUser(id, user)
            } catch (e: WebApplicationException) {
                when {
                    e.response.status == 409 -> logger.warn("Unable to post login $login to Hub as it's not unique, skipping ")
                    // A 403 is rethrown, so it leaves the batch loop and ends the whole job before
                    // markApplied.
                    e.response.status == 403 -> {
                        logger.warn("Unable to post login $login to Hub (forbidden)")
                        throw e
                    }
                    e.response.status == 404 -> {
                        logger.warn("Unable to post login $login to Hub due to broken mapping")
                        // A 404 means the stored Hub id matches no Hub user, so the local mapping
                        // is cleared.
                        xdUser.hubUuid = null
                    }
                    else -> logger.warn("Unable to post login $login to Hub, skipping", e)
                }
            } catch (e: DataAccessException) {
                logger.warn("Unable to post login $login to Hub, skipping", e)
            }

        }

        return System.currentTimeMillis() - startTime
    }

    private fun updateOurLoginsFromHub() {
        var skip = 0
        val batchSize = 250

        val filter = UserClient.filter()
        // Pages advance by 250 through offsets 0, 250, 500 and so on, up to the first empty page.
        filter.top(batchSize)
        filter.skip(skip)
        // Only ID and LOGIN are requested, and the !! below throws if a user lacks either.
        var userPage = hubClient.accountsClient.userClient.getUserPage(filter, Partial.user(Partial.User.ID, Partial.User.LOGIN))

        val ringUsers = HashMap<String, String>()
        while (userPage.users.size > 0) {
            for (user in userPage.users) {
                val id = user.id!!
                val login = user.login!!
                ringUsers[id] = login
            }
            skip += batchSize
            filter.skip(skip)
            userPage = hubClient.accountsClient.userClient.getUserPage(filter, Partial.user(Partial.User.ID, Partial.User.LOGIN))
        }

        for (xdUser in UserImpl.all().asQuery(XdUser).asIterable()) {
            // A user with no Hub id, or with an id missing from the map, gets null and is skipped.
            val hubLogin = ringUsers[xdUser.hubUuid]
            val ytLogin = xdUser.login
            if (hubLogin == null) {
                logger.info("No hub login found for user $ytLogin, skipping")
                continue
            }

            try {
                xdUser.login = hubLogin
                // Flushing per user confines a uniqueness failure to that user, and the catch
                // restores the old login so the rejected value is not carried into later flushes.
                flush()
            } catch (e: ConstraintsValidationException) {
                logger.warn("Failed to update login from Hub. '$hubLogin' is not unique, skipping.")
                xdUser.login = ytLogin
            }
        }

        markApplied()
    }



}
