/*
 * Reconciles favorite (pinned) projects between YouTrack users and their Hub accounts, in a
 * direction set by whether Hub is embedded. Both directions page through Hub users 250 at a time
 * via processPages and match each one to a local user by Hub id. With embedded Hub, a background
 * job makes each Hub user's favorites equal the local pins. Otherwise, local pins are added for
 * Hub favorites and none are removed.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.jetpass.client.accounts.UserClient
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.pinnedProjects
import jetbrains.youtrack.persistent.setPinned
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.sync.RingUser
import jetbrains.youtrack.ring.sync.hubUserResolver
import jetbrains.youtrack.ring.sync.hubUuidCache
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import mu.KLogging
import javax.ws.rs.WebApplicationException
import org.springframework.stereotype.Component

@Component("refactoringSyncProjectPinStatus")
open class RefactoringSyncProjectPinStatus : XdRefactoring() {
    companion object : KLogging()

    /**
     * Calls process once per non-empty page and stops at the first empty one. The logged count is
     * the offset reached, so it reports 500 after a second page even if that page held only 10
     * users.
     */
    private fun processPages(process: (UserClient.Page) -> Unit) {
        var skip = 0
        val batchSize = 250

        val filter = UserClient.filter()
        filter.top(batchSize)
        while (true) {
            filter.skip(skip)
            val page = hubClient.accountsClient.userClient.getUserPage(filter, RingUser.SYNC_PARTIAL)
            if (page.users.size <= 0)
                break

            process(page)

            skip += batchSize
            logger.info("Updating favorite projects. $skip users processed")
            filter.skip(skip)
        }
    }

    override fun apply(meta: XdApplicationMetaData) {
        if (ringConfig.hasEmbeddedHub()) {
            migrateYouTrackPinToHub()
        } else {
            migrateHubFavoriteToYouTrack()
        }
        // markApplied is called here after either branch returns, not inside the background job.
        markApplied()
    }

    private fun migrateHubFavoriteToYouTrack() {
        processPages { page ->
            for (hubUser in page.users) {

                val localUser = XdUser.filter { it.hubUuid.eq(hubUser.id) }.firstOrNull() ?: continue
                // Maps each Hub project id to the local pinned project. Entries that Hub also
                // lists are removed, so only Hub favorites not yet pinned reach setPinned, and
                // leftover local pins are never unpinned.
                val pinned = localUser.pinnedProjects.asIterable().associateByTo(LinkedHashMap()) { hubUuidCache.getProjectId(it.entity) }
                hubUser.favoriteProjects?.forEach {
                    val result = pinned.remove(it.id!!)
                    if (result == null) {
                        // Every local project that hubUuidCache gives for the Hub id is pinned.
                        // For example, with local pins on h1 and Hub favorites h1 and h2, only the
                        // projects for h2 get pinned.
                        for (localProject in hubUuidCache.getProjects(it.id!!)) {
                            setPinned(localProject.toXd(), true, localUser)
                        }
                    }
                }
            }
        }
    }

    private fun migrateYouTrackPinToHub() {


        startJob(this, Runnable {
            // The elapsed time that updateUserBatch returns is not used here.
            processPages { page ->
                updateUserBatch(page)
            }
        })
    }

    /**
     * Makes Hub's favorites equal the local pins. A pin missing from the map is added, each pin is
     * then dropped from the map, and whatever remains is removed from Hub. For example, pins {p1,
     * p2} against Hub {p2, p3} add p1 and remove p3. Users with no local match or a null favorite
     * list are skipped, and the method returns the elapsed milliseconds.
     */
    private fun updateUserBatch(batch: UserClient.Page): Long {
        val startTime = System.currentTimeMillis()

        for (user in batch.users) {
            val id = user.id!!
            val ytUser = hubUserResolver.resolve(id) ?: continue
            val pinned = ytUser.pinnedProjects.toList()
            val favorite = user.favoriteProjects?.associateBy { it.id!! }?.toMutableMap() ?: continue
            try {
                val client = hubClient.accountsClient.userClient.getFavoriteprojectsClient(id)
                for (project in pinned) {
                    val hubProjectId = hubUuidCache.getProjectId(project.entity)
                    if (!favorite.containsKey(hubProjectId))
                        client.addFavoriteProject(ProjectJSON().apply { this.id = hubProjectId }, null)
                    favorite.remove(hubProjectId)
                }
                for (projectId in favorite.keys) {
                    client.removeFavoriteProject(projectId)
                }
            } catch (e: WebApplicationException) {
                // Only WebApplicationException is caught per user. A 404 is logged as a broken
                // mapping, other statuses are logged, and the loop moves on to the next user.
                when {
                    e.response.status == 404 -> logger.warn("Unable to post user ${ytUser.login} to Hub due to broken mapping")
                    else -> logger.warn("Unable to post user ${ytUser.login} to Hub, skipping", e)
                }
            }
        }

        return System.currentTimeMillis() - startTime
    }
}
