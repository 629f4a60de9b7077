/*
 * Represents the embedded Hub itself as a RingService. It always reports itself as registered,
 * refuses registration, uses hubServiceUuid as both uuid and key, and throws from its secret
 * getter. On update, and only with an embedded Hub, it sends Hub user and group URI patterns built
 * from the frontend parameter, a home URL built from the notifications base URL, and a fixed name.
 * If the service can then be read back, it adds the root user group to its header-visible groups.
 */
package jetbrains.youtrack.ring.sync.service

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.persistent.notificationsConfig
import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.impl.hubServiceUuid
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component
class HubService : RingService {

    override fun isRegistered() = true

    override fun register() {
        throw UnsupportedOperationException("Hub service cannot be registered from Youtrack")
    }

    override fun update() {
        if (ringConfig.hasEmbeddedHub()) {
            val baseUrl = notificationsConfig.toXd<XdNotificationsConfig>().baseUrl

            val serviceToUpdate = ServiceJSON()
            val frontendUrl = ConfigurationParameter.getParameter("jetbrains.jetpass.frontend")
            // The URI patterns are only set when the frontend parameter is present and non-empty,
            // so Hub receives no pattern fields otherwise.
            if (!frontendUrl.isNullOrEmpty()) {
                serviceToUpdate.userUriPattern = "$frontendUrl/users/:id"
                serviceToUpdate.groupUriPattern = "$frontendUrl/groups/:id"
            }
            if (baseUrl != null) {
                if (ConfigurationUtil.isYoutrackHosted()) {
                    serviceToUpdate.homeUrl = baseUrl.replace("/youtrack", "/hub")
                } else {
                    serviceToUpdate.homeUrl = "$baseUrl/hub"
                }
            }
            serviceToUpdate.name = "YouTrack Administration"

            client.updateService(uuid, serviceToUpdate)
            val allUsers = UserGroupJSON(ringApi.userGroupDAO.rootUserGroup)
            val service = ringApi.serviceDAO.get(uuid)
            // Header visibility is only set when the lookup by uuid returns a service.
            if(service != null) {
                client.getHeadervisiblegroupsClient(uuid).addHeaderVisibleGroup(allUsers, null)
            }
        }
    }

    override val uuid: String get() = hubServiceUuid

    override val key: String get() = hubServiceUuid

    override val secret: Nothing get() = throw UnsupportedOperationException("Hub service secret is not accessible")
}
