/*
 * Maps an incoming Authorization header to a local user. A Bearer token that validates to a user
 * id is resolved through RingUser inside a transient-store transaction. A token without a user id
 * is treated as a service client, whose account is looked up or else imported from Hub. Importing
 * first asks Hub for the service's home URL and trusted flag and stops when the service is missing
 * or flagged untrusted. It then hands creation to hubImportSynchronizer together with a fallback
 * lookup.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.charisma.persistence.user.ExternalServiceUserImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.client.FieldPartial
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.persistent.XdExternalServiceUser
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.ring.HubReplicatingMarker
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.toXd
import mu.KLogging
import org.springframework.stereotype.Service

@Service
class RingUserResolver {
    companion object : KLogging()

    /**
     * Returns null without calling the validator when the header is null or empty, Ring is
     * disabled, or the scheme is not Bearer; the checks run in that order.
     */
    fun resolveByAuthHeader(authorizationHeader: String?): XdUser? = when {
        authorizationHeader.isNullOrEmpty() -> null
        !ringConfig.isEnabled -> null
        !authorizationHeader.startsWith("Bearer ") -> null
        else -> ringApi.requestValidator.getUserId(authorizationHeader).let {
            when {
                // An empty user id is handled like a null one and falls through to the
                // service-account path.
                it != null && it.isNotEmpty() -> resolve(it)
                else -> resolveServiceUser(authorizationHeader)
            }
        }
    }

    private fun resolveServiceUser(authorizationHeader: String): XdExternalServiceUser? =
            DnqUtils.getTransientStore().transactional {
                val accessToken = ringApi.requestValidator.getAccessToken(authorizationHeader)
                val serviceId = accessToken.client
                findServiceUser(serviceId) ?: importServiceUser(serviceId)?.toXd<XdExternalServiceUser>()
            }

    private fun importServiceUser(serviceId: String): Entity? {
        val service = hubClient.accountsClient.serviceClient.getService(serviceId,
                FieldPartial(Partial.Service.HOME_URL, Partial.Service.TRUSTED))
        if (service == null) {
            logger.warn("Failed to get info about service $serviceId")
            return null
        }

        // Compared with false rather than negated, so a null trusted flag does not stop the
        // import.
        if (service.isTrusted == false) {
            logger.warn("Login attempt from an untrusted service $serviceId")
            return null
        }

        return hubImportSynchronizer.doImport(object : HubImportSynchronizer.ImportSpec<Entity>(serviceId) {
            override fun doImport(): Entity = ExternalServiceUserImpl.constructor(serviceId, service.homeUrl)

            // Looks the account up again by service id and throws instead of returning null when
            // none exists.
            override fun findAlreadyImported(): Entity = findServiceUser(serviceId)?.entity
                    ?: throw IllegalStateException("Failed to create service account from Hub, giving up")
        })
    }

    private fun findServiceUser(serviceId: String) =
            XdExternalServiceUser.all().filter { it.serviceId eq serviceId }.firstOrNull()

    fun resolve(uuid: String): XdUser? {
        // Notifications stay suspended for this thread only while the uuid is resolved or synced,
        // and the finally block resumes them even if resolution throws.
        HubReplicatingMarker.suspendRingNotificationsForThread()
        return try {
            DnqUtils.getTransientStore().transactional { RingUser(uuid).resolveOrSyncIfMissing() }
        } finally {
            HubReplicatingMarker.resumeRingNotificationsForThread()
        }
    }
}
