/*
 * Exports local users to Hub and records the Hub id that comes back for each one. Users that are
 * already exported are skipped. A user whose login already exists in Hub is linked to that Hub id,
 * using a map of Hub logins to ids that is preloaded before the loop. All other users are posted
 * in batches of at most MAX_BATCH_SIZE. After the batches, if a default Hub admin exists and the
 * root user was not exported when the call began, the root user is merged with that admin.
 */
package jetbrains.youtrack.ring.export

import javax.ws.rs.WebApplicationException

import jetbrains.charisma.service.userService
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.adapter.UserHubSyncAdapter
import jetbrains.youtrack.ring.export.dto.HubDtoBuilder
import jetbrains.youtrack.ring.impl.hubSecurity
import jetbrains.youtrack.ring.persistence.persistentLog

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.client.accounts.UserClient
import jetbrains.jetpass.importing.client.ImportClient
import jetbrains.jetpass.importing.client.UsersImportClient
import jetbrains.jetpass.importing.dto.json.UserBundleJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.jetpass.rest.dto.VcsUserNameJSON

import jetbrains.teamsys.dnq.runtime.util.DnqUtils

import kotlinx.dnq.toXd

import mu.KLogging

class HubUserExporter(val adapter: UserHubSyncAdapter, val dtoBuilder: HubDtoBuilder<XdUser, UserJSON>) {

    private val importClient: UsersImportClient = ImportClient(hubClient.accountsClientWithLongTimeouts).usersImportClient
    private val userClient: UserClient = hubClient.accountsClientWithLongTimeouts.userClient
    /**
     * Maps Hub login to Hub id. It is filled by preloadRingUsers and never cleared, so entries
     * stay for later export calls.
     */
    private val ringUsers = HashMap<String, String>()

    fun export(items: Iterable<XdUser>) {
        val users = items.filterNot(adapter::isExported)
        // Banning extra users and preloading Hub logins happen only when there is at least one
        // user left to export.
        if (users.isNotEmpty()) {
            hubSecurity.banExtraUsers()
            preloadRingUsers()
        }
        try {
            val defaultAdmin = getDefaultHubAdmin()
            // This is evaluated before any user in this call is linked or exported, so it reflects
            // the root user's state at entry.
            val firstExport = defaultAdmin != null && !adapter.isExported(hubSecurity.root.toXd())
            val batch = ArrayList<XdUser>(MAX_BATCH_SIZE)
            users.forEach { user ->
                when {
                    ringUsers.containsKey(user.login) -> {
                        val ringId = ringUsers[user.login]
                        // containsKey has just matched, and preloadRingUsers stores only non-null
                        // ids.
                        adapter.linkUserWithHub(user, ringId!!)
                    }
                    else -> {
                        // The batch is sent only when full. For example, 600 new users go out as
                        // 250 and 250 here, and the last 100 go out after the loop.
                        if (batch.size == MAX_BATCH_SIZE) {
                            exportBatch(batch)
                            batch.clear()
                        }
                        batch.add(user)
                    }
                }
            }
            if (batch.size > 0) {
                exportBatch(batch)
            }
            if (firstExport) {
                mergeYouTrackRootWithHubAdmin()
            }
        } catch (e: Exception) {
            persistentLog.warn("Unable to export users into hub", e)
        }
    }

    private fun exportBatch(items: List<XdUser>) {
        val bundle = UserBundleJSON()
        val jsonList = ArrayList<UserJSON>(items.size)
        val forExport = ArrayList<XdUser>(items.size)
        items.forEach { user ->
            val userDto = dtoBuilder.build(user).apply {
                details = userDetailJsonBuilder.getUserDetails(user)
            }
            jsonList.add(userDto)
            forExport.add(user)
        }
        bundle.users = jsonList
        try {
            // Results are matched to users by position. Each call to next() pairs with the user at
            // the same index in forExport.
            val result = importClient.post(bundle).items!!.iterator()
            DnqUtils.getTransientStore().transactional {
                for (user in forExport) {
                    with(result.next()) {
                        // A result without an id is logged, and the loop moves on to the next
                        // user.
                        if (id == null) {
                            persistentLog.warn("Can't export user ${user.login} to Hub. Error message: $message")
                            return@with
                        }
                        persistentLog.info("Exported user ${user.login} with UUID $id")
                        user.hubUuid = id
                    }
                }
                flush()
            }
        } catch (e: WebApplicationException) {
            logger.warn("Batch user export failed: ${e.response.readEntity(String::class.java)}", e)
        }
    }

    private fun preloadRingUsers() {
        val partial = Partial.user(Partial.User.ID, Partial.User.LOGIN)
        val filter = UserClient.filter()
        val top = 1000
        var skip = 0
        filter.top(top)
        // Users are fetched in pages of 1000 until an empty page comes back. For example, 2500
        // users need requests at skip 0, 1000, 2000 and 3000.
        do {
            filter.skip(skip)
            val users = userClient.getUserPage(filter, partial).items
            skip += top
            users.forEach { user ->
                ringUsers[user.login!!] = user.id!!
            }
        } while (users.isNotEmpty())
    }

    private fun mergeYouTrackRootWithHubAdmin() {
        // The admin is looked up again instead of reusing the value found in export.
        val defaultAdmin = getDefaultHubAdmin()
        if (defaultAdmin != null) {
            logger.debug("Merging YT root with Hub admin...")
            val user = userService.root.toXd<XdUser>()
            val userJson = UserJSON().apply {
                id = user.hubUuid
            }
            // The root user's Hub record and the default admin are merged into one user, which
            // keeps the root user's login, name, email and jabber account.
            val mergedUser = ringApi.userDAO.merge(listOf(userJson, defaultAdmin),
                    user.login,
                    user.fullName,
                    user.email,
                    user.jabberAccountName,
                    false
            )
            user.hubUuid = mergedUser.id

            // With an embedded Hub, placeholder VCS names are removed and the admin's first
            // details entry is deleted.
            if (ringConfig.hasEmbeddedHub()) {
                cleanupVcsUserNames(mergedUser)
                defaultAdmin.details?.iterator()?.let { details ->
                    if (details.hasNext()) {
                        ringApi.userDetailsDAO.delete(details.next().id)
                    }
                }
            }

            logger.info("YouTrack root has been merged with Hub admin. Id: ${mergedUser.id}")
        }
    }

    private fun cleanupVcsUserNames(mergedUser: User) {
        try {
            //cleanup vcs details
            val vcsUserNames = ArrayList<VcsUserNameJSON>()
            mergedUser.vcsUserNames.forEach { vcsName ->
                if (vcsName != null && vcsName.name != "default_admin_login") vcsUserNames.add(VcsUserNameJSON(vcsName))
            }
            val json = UserJSON()
            json.id = mergedUser.id
            json.vcsUserNames = vcsUserNames
            hubClient.accountsClient.userClient.updateUser(mergedUser.id, json)
        } catch (e: Exception) {
            logger.warn("Failed to cleanup vcs user names after merge", e)
        }

    }

    private fun getDefaultHubAdmin(): UserJSON? {
        // Only the id and the details ids are requested. The result is the first matching user, or
        // null if there is none.
        val filter = UserClient.filter().also { it.query("name: default_admin_name") }
        val partial = Partial.user(Partial.User.ID, Partial.User.DETAILS(Partial.Details.ID))
        val result = userClient.getUserPage(filter, partial)
        val items = result.items
        return if (items.isEmpty()) null else items[0]
    }

    companion object : KLogging() {
        private const val MAX_BATCH_SIZE = 250
    }
}
