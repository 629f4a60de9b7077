/*
 * Pulls user groups, project teams and users from Hub and reconciles each with local entities,
 * treating Hub as the source. run calls the three load-and-sync steps in that fixed order and then
 * invalidates Hub security. Each load helper pages through a Hub client with the same skip and top
 * scheme. Each sync step writes inside a transient-store transaction and updates status for the
 * UI.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.charisma.main.LocalScoped
import jetbrains.jetpass.client.accounts.ProjectTeamClient
import jetbrains.jetpass.client.accounts.UserClient
import jetbrains.jetpass.client.accounts.UserGroupClient
import jetbrains.jetpass.rest.dto.ProjectTeamJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.legacy.revert
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.impl.hubSecurity
import jetbrains.youtrack.ring.persistence.persistentLog
import jetbrains.youtrack.ring.sync.RingGroup
import jetbrains.youtrack.ring.sync.RingTeam
import jetbrains.youtrack.ring.sync.RingUser
import mu.KLogging
import org.springframework.stereotype.Component
import kotlin.math.max

@Component
@LocalScoped
class SyncUsersWithHubJob : HubIntegrationUserActionJob("Hub data sync job") {
    override val ordinal = 0
    override val uiName: String
        get() = localizer.localizedMsg("SyncUsersWithHubJob.Sync")
    override val uiDescription: String
        get() = localizer.localizedMsg("SyncUsersWithHubJob.Sync_user_accounts_and_groups_using_Hub_as_master")

    override fun run() {
        // One catch covers all steps, so an exception escaping any step, such as a failed first
        // page request, skips the remaining steps and the security invalidation.
        try {
            loadAndSyncGroups()
            loadAndSyncTeams()
            loadAndSyncUsers()
            hubSecurity.invalidate()
        } catch (e: Exception) {
            persistentLog.error("Failed to sync data with Hub", e)
        }
    }

    private fun loadAndSyncGroups() {
        status = "Syncing user groups"
        val ringGroups = loadGroups()
        // A failure while resolving groups is only logged, so teams and users still sync; the
        // count logged next is the number loaded, not the number saved.
        try {
            DnqUtils.getTransientStore().transactional {
                ringGroups.forEach { group -> RingGroup(group).resolve() }
            }
        } catch (e: Exception) {
            persistentLog.warn("Failed to sync user group list from Hub", e)
        }
        persistentLog.info("${ringGroups.size} user groups synchronized with Hub")
    }

    private fun loadGroups(): MutableCollection<UserGroupJSON> {
        var skip = 0
        val filter = UserGroupClient.filter()
        filter.top(RING_PAGE_SIZE)
        // Paging starts at offset zero and advances by RING_PAGE_SIZE until Hub returns an empty
        // page.
        filter.skip(skip)
        // This first request sits outside the try, so its failure propagates to run rather than
        // just ending the loop.
        var page: UserGroupClient.Page = getGroupClient().getUserGroupPage(filter, RingGroup.SYNC_PARTIAL)
        val ringUserGroups = HashSet<UserGroupJSON>()
        while (page.usergroups.isNotEmpty()) {
            ringUserGroups.addAll(page.usergroups)
            // A failed later page stops paging but keeps every group gathered so far, so the sync
            // proceeds with a partial list.
            try {
                skip += RING_PAGE_SIZE
                filter.skip(skip)
                page = getGroupClient().getUserGroupPage(filter, RingGroup.SYNC_PARTIAL)
            } catch (e: Throwable) {
                persistentLog.warn("Problems during loading user groups in youtrack (processed = ${skip - RING_PAGE_SIZE})", e)
                break
            }
        }
        return ringUserGroups
    }


    private fun loadAndSyncTeams() {
        status = "Syncing project teams"
        val projectTeams = loadTeams()
        try {
            DnqUtils.getTransientStore().transactional {
                projectTeams.forEach { team -> RingTeam(team).resolveAndSync() }
            }
        } catch (e: Exception) {
            persistentLog.warn("Failed to sync project team list from Hub", e)
        }
        persistentLog.info("${projectTeams.size} project teams synchronized with Hub")
    }

    private fun loadTeams(): MutableCollection<ProjectTeamJSON> {
        var skip = 0
        val filter = ProjectTeamClient.filter()
        // Teams of the Global project are filtered out on the Hub side, so they are never loaded
        // or synced.
        filter.query("not project: Global")
        filter.top(RING_PAGE_SIZE)
        filter.skip(skip)
        var page: ProjectTeamClient.Page = getTeamClient().getProjectTeamPage(filter, RingTeam.TEAM_PARTIAL)
        val hubTeams = HashSet<ProjectTeamJSON>()
        while (page.projectteams.isNotEmpty()) {
            hubTeams.addAll(page.projectteams)
            try {
                skip += RING_PAGE_SIZE
                filter.skip(skip)
                page = getTeamClient().getProjectTeamPage(filter, RingTeam.TEAM_PARTIAL)
            } catch (e: Throwable) {
                persistentLog.warn("Problems during loading project teams in youtrack (processed = ${skip - RING_PAGE_SIZE})", e)
                break
            }
        }
        return hubTeams
    }


    private fun loadAndSyncUsers() {
        status = "Loading users"
        val users = loadUsers()
        status = "Syncing users"
        syncUsers(users)
        persistentLog.info("${users.size} users synced with Hub")
    }

    private fun loadUsers(): MutableCollection<UserJSON> {
        var skip = 0
        val filter = UserClient.filter()
        filter.top(RING_PAGE_SIZE)
        filter.skip(skip)
        var page: UserClient.Page = getUserClient().getUserPage(filter, RingUser.SYNC_PARTIAL)
        val ringUsers = HashSet<UserJSON>()
        while (page.users.isNotEmpty()) {
            ringUsers.addAll(page.users)
            // The progress text is refreshed after each page and shows the running total of
            // distinct users collected.
            status = "${ringUsers.size} users loaded"
            try {
                skip += RING_PAGE_SIZE
                filter.skip(skip)
                page = getUserClient().getUserPage(filter, RingUser.SYNC_PARTIAL)
            } catch (e: Exception) {
                persistentLog.warn("Problems during loading users in youtrack (processed = ${skip - RING_PAGE_SIZE})", e)
                break
            }
        }
        return ringUsers
    }

    private fun syncUsers(ringUsers: Collection<UserJSON>) {
        var count = 0
        val total = ringUsers.size
        // Flush and report progress about a thousand times over the whole set
        val batchSize = max(1, ringUsers.size / 1000)
        // Worked numbers: 2500 users give a batchSize of 2, so a flush after every second user;
        // 500 users give 0, which max raises to 1, so every user is flushed on its own.
        DnqUtils.getTransientStore().transactional {
            for (json in ringUsers) {
                // An exception from resolving a single user is not caught here; it propagates out
                // of syncUsers to the handler in run.
                RingUser(json).resolveAndSyncWithLocale()
                count++
                if (count % batchSize == 0) {
                    logger.info("$count users out of $total synced with Hub")
                    try {
                        // A failed flush is reverted and logged, and the loop continues with the
                        // next user.
                        flush()
                    } catch (e: Exception) {
                        revert()
                        persistentLog.warn("Can't sync user with Hub: ${e.message}", e)
                    }
                    status = "$count users synced"
                }
            }
            try {
                // Users after the last full batch are written by this final flush, for example the
                // last 1 of 2501 users with a batchSize of 2.
                flush()
            } catch (e: Exception) {
                revert()
                persistentLog.warn("Can't sync user with Hub: ${e.message}", e)
            }
            status = "$total users synced"
        }
    }

    /**
     * All three clients come from the long-timeout accounts client and are looked up again on each
     * page request.
     */
    private fun getUserClient(): UserClient = hubClient.accountsClientWithLongTimeouts.userClient

    private fun getGroupClient(): UserGroupClient = hubClient.accountsClientWithLongTimeouts.userGroupClient

    private fun getTeamClient(): ProjectTeamClient = hubClient.accountsClientWithLongTimeouts.projectTeamClient

    companion object : KLogging() {
        /**
         * The page size is used both as the top limit and as the skip step in every loader.
         */
        private const val RING_PAGE_SIZE = 200
    }
}
