/*
 * Looks up Hub services by application name, returning none unless the Ring integration is enabled
 * and the Hub API status is UP_AND_RUNNING. firstByType builds on allByType. For the Slack
 * integration name it accepts only the service whose key equals the stored konnector key, and
 * wraps that service so its secret comes from the local Slack integration service.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.jetpass.api.Service
import jetbrains.youtrack.api.ring.RingServiceDiscovery
import jetbrains.youtrack.config.getRingConfig
import jetbrains.youtrack.ring.client.RemoteApiStatus
import jetbrains.youtrack.ring.client.hubApiStatus
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.sync.getSlackIntegrationService
import org.springframework.stereotype.Component

@Component("ringServiceDiscovery")
class ServiceDiscoveryImpl : RingServiceDiscovery {
  override fun allByType(name: String): Iterable<Service> =
      if (!getRingConfig().isEnabled || hubApiStatus.get() != RemoteApiStatus.UP_AND_RUNNING) {
        emptyList()
      } else {
        // The match ignores case, so a name of "youtrack slack integration" also finds "YouTrack
        // Slack Integration".
        ringApi.serviceDAO.allItems.filter { it.applicationName.equals(name, true) }
      }

  override fun firstByType(name: String): Service? {
    val services = allByType(name)
    if (name == "YouTrack Slack Integration") {
      // Only the service registered under our konnector key counts; no fallback to another one
      return services.firstOrNull { it.key == ringSettings.konnectorKey }?.let {
        SecretAwareServiceDecorator(it, getSlackIntegrationService().secret) }
    }
    // For other names this takes the first match in Hub's order, or null when nothing matches.
    return services.firstOrNull()
  }

  // Reports the locally stored secret instead of the one known to Hub
  private class SecretAwareServiceDecorator(hubService: Service, val localSecret: String) : Service by hubService {
    /**
     * Every other Service member is delegated to hubService.
     */
    override fun getSecret(): String {
      return localSecret
    }
  }
}
