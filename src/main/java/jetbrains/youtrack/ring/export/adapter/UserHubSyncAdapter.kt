/*
 * Exports local users to Hub and keeps each one linked through its hubUuid. add first tries a
 * plain create through doExport. On a 409 conflict it looks up a Hub user by login and links to
 * that user through linkUserWithHub. On a 403 it marks the user banned and tries the create once
 * more. bulkExport hands the users to HubUserExporter together with this adapter and the same DTO
 * builder, then syncs the guest user. update pushes a freshly built DTO, and remove is always
 * refused.
 */
package jetbrains.youtrack.ring.export.adapter

import javax.ws.rs.WebApplicationException

import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.persistent.security
import jetbrains.jetpass.client.accounts.UserClient
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.HubUserExporter
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.export.dto.HubDtoBuilder
import jetbrains.youtrack.ring.export.userDetailJsonBuilder
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.persistence.persistentLog
import jetbrains.youtrack.ring.sync.RingUser

import kotlinx.dnq.toXd

import mu.KLogging

class UserHubSyncAdapter(private val dtoBuilder: HubDtoBuilder<XdUser, UserJSON>) : XdEntityHubSyncAdapter<XdUser>() {
    companion object : KLogging()

    private val userClient: UserClient
        get() = hubClient.accountsClient.userClient

    //do not change add-remove logic
    override fun add(user: XdUser): HubExportResult {
        // Set on each catch path that does not return, so the final failure result reports
        // whichever exception ended the attempt.
        val exception: Exception
        try {
            //for all users
            return doExport(user)
        } catch (e: WebApplicationException) {
            exception = e
            if (e.response.status == 409) {
                // if user is already exported, try to link it to new or existing one
                val userJson = UserClient.filter().apply { query("login: ${user.login}") }.let {
                    userClient
                            .getUserPage(it, null) //TODO: check for cases when we need to page this
                            .items
                            .firstOrNull()
                }

                if (userJson != null) {
                    // A 409 with no matching login falls through to the failure result below.
                    return linkUserWithHub(user, userJson.id!!)
                }
            } else if (e.response.status == 403) {
                logger.warn("Got 403 from Hub on user export, will try once again with user ${user.login} banned")
                // The local user is banned before the retry. If the retry throws as well, that
                // exception escapes add, because it comes from inside a catch block, and the user
                // stays banned locally.
                user.banned = true
                return doExport(user)
            }
        } catch (e: Exception) {
            exception = e
        }

        return FailureExportResult("Following user cannot be exported to hub: " + user.login, exception)
    }

    /**
     * Any failure here goes back to add, which uses the HTTP status to choose between linking,
     * retrying and failing.
     */
    private fun doExport(user: XdUser): SuccessExportResult {
        val userJson = dtoBuilder.build(user)
        userJson.details = userDetailJsonBuilder.getUserDetails(user)
        val json = userClient.createUser(userJson, null)
        val ringId = json.id
        // The Hub id is stored on the user before the non-null check below and before the sync is
        // triggered.
        user.hubUuid = ringId
        ringApi.syncNow()
        return SuccessExportResult(ringId!!, "User ${user.login} exported into Hub")
    }

    fun linkUserWithHub(user: XdUser, ringId: String): HubExportResult {
        try {
            val dto = dtoBuilder.build(user)
            // Root users, and all users on hosted installations, keep their local banned flag. For
            // everyone else Hub's ban state replaces the local one, so the update sends back the
            // ban state Hub already has.
            if (!user.root && !ConfigurationUtil.isYoutrackHosted()) {
                // getting info about user from hub
                user.banned = ringApi.userDAO.get(ringId)!!.isBanned!!
            }
            dto.banned = user.banned
            ringApi.userDAO.update(ringId, dto)
        } catch (e: Exception) {
            // no operation => just link
            persistentLog.warn("Got an error while linking user with Hub. His/her local data will be discarded.", e)
        }

        // The link is stored even when reading from or updating Hub failed above, so this method
        // always returns a success result.
        user.hubUuid = ringId
        return SuccessExportResult(ringId, "User ${user.login} linked with an existing Hub user")
    }

    override fun bulkExport(items: Iterable<XdUser>) {
        val exporter = HubUserExporter(this, dtoBuilder)
        exporter.export(items)
        // The guest user is synced from its Hub id after every bulk export.
        security.guest.toXd<XdUser>().hubUuidNotNull.let { guestUuid ->
            RingUser(guestUuid).resolveAndSync()
        }
    }

    override fun update(user: XdUser) {
        userClient.updateUser(user.hubUuidNotNull, dtoBuilder.build(user))
    }

    override fun remove(user: XdUser) {
        // Removal is refused for every user, whatever its export state.
        throw UnsupportedOperationException("Hub users should be removed via Hub")
    }
}
