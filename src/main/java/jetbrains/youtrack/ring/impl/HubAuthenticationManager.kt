/*
 * Authenticates logins against the hub and builds login and logout URLs that go through the local
 * /oauth endpoint. Each public entry point first checks, inside a transient-store transaction,
 * that ring integration is enabled, and throws otherwise. authorize tries a permanent token as a
 * bearer header, then a credential login through hubClient, and maps the returned hub user id to a
 * local entity, syncing the user if missing. The logout builder reuses the login builder with
 * renew set.
 */
package jetbrains.youtrack.ring.impl

import com.intellij.hub.auth.OAuthException
import jetbrains.charisma.authentication.BaseAuthenticationManager
import jetbrains.charisma.authentication.IAuthenticationManager
import jetbrains.charisma.authentication.LoginContext
import jetbrains.charisma.main.securityNavigator
import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.charisma.persistent.systemApplyEventMarker
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.ruleEngine
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.ring.HubReplicatingMarker
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.maintenance.eventIssueListener
import jetbrains.youtrack.ring.sync.RingUser
import mu.KLogging
import org.apache.http.client.utils.URIBuilder
import org.springframework.stereotype.Component
import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL
import webr.framework.controller.BaseApplication

@Component("hubAuthenticationManager")
class HubAuthenticationManager : BaseAuthenticationManager() {
  override fun authorize(context: LoginContext): Entity? {
    assertRingIntegrationIsEnabled()
    // permanent tokens are resolved directly as bearer auth headers
    if (context.password.startsWith("perm:")) {
      try {
        return hubUuidResolver.resolveUserByAuthHeader("Bearer " + context.password)
      } catch (e: Exception) {
        logger.warn("Rest login attempt failed for user [${context.login}]", e)
      }

    }
    val remoteUserId = try {
      hubClient.login(context)
    } catch (e: OAuthException) {
      val message = "Rest login attempt failed: ${e.message}"
      // Wrong credentials are an ordinary user error and are logged at info; other OAuth failures
      // are logged at warn.
      if (message.contains("Invalid resource owner credentials")) {
        logger.info(message)
      } else {
        logger.warn(message)
      }
      null
    } catch (t: Throwable) {
      logger.warn("Rest login attempt failed for user [${context.login}]", t)
      null
    }

    if (remoteUserId != null) {
      try {
        // While the user is resolved or synced, ring notifications, the rule engine, the event
        // marker and the issue listener are switched off for this thread, so the sync does not
        // fire them. The finally block switches them back on even if the sync throws, and flush
        // commits before that happens.
        HubReplicatingMarker.suspendRingNotificationsForThread()
        ruleEngine.addIgnoreThread()
        systemApplyEventMarker.add()
        eventIssueListener.addIgnoreThread()
        val resolved = RingUser(remoteUserId).resolveOrSyncIfMissing()?.entity
        flush()
        return resolved
      } finally {
        HubReplicatingMarker.resumeRingNotificationsForThread()
        ruleEngine.removeIgnoreThread()
        systemApplyEventMarker.remove()
        eventIssueListener.removeIgnoreThread()
      }
    } else {
      return null
    }
  }

  override fun getLogin(): IAuthenticationManager.LoginUrlBuilder {
    assertRingIntegrationIsEnabled()
    return object : BaseAuthenticationManager.LoginUrlBuilder(this) {
      override fun url(): String {
        // Example: with context path /youtrack and no returnTo, the state is /youtrack/, so the
        // URL becomes /youtrack/oauth?state= followed by that value, with #renew appended when
        // renew is set.
        val relativeUrl = if (returnTo == null || returnTo.isEmpty()) {
          BaseApplication.getRequest().contextPath + "/"
        } else {
          getRelativeUrl(returnTo)
        }
        try {
          val uriBuilder = URIBuilder(BaseApplication.getRequest().contextPath + "/oauth")
          uriBuilder.addParameter("state", relativeUrl)
          val message = this.message
          if (message != null) {
            uriBuilder.addParameter("message", message)
          }
          if (renew) {
            uriBuilder.setFragment("renew")
          }
          val result = uriBuilder.build().toString()
          return if (result.startsWith("/")) result else "/" + result
        } catch (e: URISyntaxException) {
          throw RuntimeException(e)
        }

      }
    }
  }

  override fun getLogout(): IAuthenticationManager.LogoutUrlBuilder {
    assertRingIntegrationIsEnabled()
    return object : BaseAuthenticationManager.LogoutUrlBuilder(this) {
      override fun url(): String {
        val afterLoginUrl = securityNavigator.getAfterLoginUrl()
        return if (afterLoginUrl == null)
          login.renew().url()
        else
          login.renew().returnTo(afterLoginUrl).url()
      }
    }
  }

  fun getRelativeUrl(absoluteUrl: String?): String? {
    if (absoluteUrl == null || absoluteUrl.startsWith("/")) {
      return absoluteUrl
    } else {
      try {
        val url = URL(absoluteUrl)
        val query = url.query
        return if (!query.isNullOrEmpty()) "${url.path}?$query" else url.path
      } catch (e: MalformedURLException) {
        throw RuntimeException(e)
      }

    }
  }

  private fun assertRingIntegrationIsEnabled() {
    DnqUtils.getTransientStore().transactional {
      if (!ringConfig.isEnabled) {
        throw IllegalStateException("Ring integration is not active")
      }
    }
  }
  companion object : KLogging()
}
