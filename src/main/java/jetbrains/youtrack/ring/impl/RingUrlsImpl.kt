/*
 * Builds links into Hub for users, avatars, groups and project creation, plus a local link to the
 * admin setup page. Most links start from base(), which reads the configured Hub URL from
 * ringSettings. When Hub is embedded, an absolute URL is cut down to its path and query so that
 * links stay relative to this server. Every base()-derived method throws IllegalStateException
 * while no Hub URL is configured.
 */
package jetbrains.youtrack.ring.impl

import java.net.URL
import javax.ws.rs.core.UriBuilder
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.RingUrls
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.charisma.persistent.notificationsConfig
import kotlinx.dnq.toXd
import webr.framework.controller.BaseApplication
import webr.framework.url.UrlUtil.Url
import org.springframework.stereotype.Service

@Service("ringUrls")
class RingUrlsImpl : RingUrls {
    override fun getHubUrl(): String = base().build().toString()

    /**
     * An embedded Hub is reached under the application's context path plus admin/hub. A null or
     * empty context path becomes "/", which gives /admin/hub/users/{uuid}. The {id} template is
     * filled from the user's Hub UUID by build.
     */
    override fun getHubUserUrl(user: Entity): String {
        return (if (ringConfig.hasEmbeddedHub()) {
            var basePath = BaseApplication.getFullContextPath()
            if (basePath == null || basePath.isEmpty()) {
                basePath = "/"
            }
            UriBuilder.fromPath(basePath).path("admin").path("hub")
        } else {
            base()
        })
                .path("users").path("{id}")
                .build(user.toXd<XdUser>().hubUuidNotNull)
                .toString()
    }

    /**
     * The size is always requested as 48. A user without a Hub UUID gets the default avatar, so a
     * base of /hub yields /hub/api/rest/avatar/default?s=48.
     */
    override fun getHubUserAvatarUrl(user: Entity): String {
        val uuid = user.hubUuid
        if (uuid == null) {
            return base().path("api").path("rest").path("avatar").path("default")
                    .queryParam("s", "48").build().toString()
        } else {
            return base().path("api").path("rest").path("avatar").path("{id}")
                    .queryParam("s", "48").build(uuid).toString()
        }
    }

    /**
     * In the embedded case the avatar path is relative, so the protocol, host and port are taken
     * from the notifications base URL; the path of that base URL is not used. A port of -1 means
     * no explicit port was given, so it is left out. baseUrl!! throws if no base URL is set.
     */
    override fun getAbsoluteHubUserAvatarUrl(user: Entity): String {
        return if (ringConfig.hasEmbeddedHub()) {
            val notificationConfig = XdNotificationsConfig.wrap(notificationsConfig)
            val baseUrl = notificationConfig.baseUrl!!

            val url = URL(baseUrl)
            val portPart = if (url.port == -1) "" else ":${url.port}"
            "${url.protocol}://${url.host}$portPart${getHubUserAvatarUrl(user)}"
        } else {
            getHubUserAvatarUrl(user)
        }
    }

    override fun getHubGroupsUrl() = base().path("groups").build().toString()

    override fun getHubGroupUrl(group: Entity) =
            base().path("groups").path("{id}").build(group.toXd<XdUserGroup>().hubUuidNotNull).toString()

    override fun getRingSetupPageUrl(): String {
        // Built as a local URL from admin and ring only, so it does not depend on a configured Hub
        // URL.
        val url = Url()
        url.setIsLocal()
        url.addPathElements("admin", "ring")
        return url.toString()
    }

    override fun getCreateHubProjectUrl() = base().path("projects").path("new").build().toString()

    private fun base(): UriBuilder {
        val url = ringSettings.url
        if (url != null) {
            return UriBuilder.fromPath(getRelativeHubUrl(url))
        } else {
            throw IllegalStateException("No Hub URL configured yet")
        }
    }

    /**
     * Only an embedded Hub with a URL not starting with "/" is rewritten. For example, an absolute
     * URL with path /hub and query x=1 becomes /hub?x=1, and an empty query is dropped. All other
     * values are returned unchanged. URL throws MalformedURLException on text it cannot parse.
     */
    private fun getRelativeHubUrl(absoluteUrl: String): String {
        if (ringConfig.hasEmbeddedHub() && !absoluteUrl.startsWith("/")) {
            val url = URL(absoluteUrl)

            val query = url.query
            if (query != null && query.isNotEmpty()) {
                return url.path + "?" + query
            }
            return url.path
        }
        return absoluteUrl
    }

}
