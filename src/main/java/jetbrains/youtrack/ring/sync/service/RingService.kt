/*
 * Common contract for services that YouTrack keeps registered in Hub. Implementers supply
 * identity, credentials, and register and update logic. The shared client, vendor constants and
 * icon helper are provided here.
 */
package jetbrains.youtrack.ring.sync.service

import com.intellij.hub.core.data.uri.DataURI
import jetbrains.charisma.main.applicationBuild
import jetbrains.charisma.main.applicationReleaseDateManager
import jetbrains.jetpass.client.accounts.ServiceClient
import jetbrains.youtrack.config.centralManager
import jetbrains.youtrack.ring.client.hubClient
import mu.KLogging
import java.util.Calendar

interface RingService {

    companion object {
        val VENDOR = "JetBrains"
        val VERSION = "${centralManager.appicationVersion}.$applicationBuild"
        val RELEASE_DATE: Calendar = applicationReleaseDateManager.releaseDateAsCaledar
    }

    val client: ServiceClient get() = hubClient.accountsClient.serviceClient

    val uuid: String
    val key: String
    val secret: String

    val youTrackIconDataUri: String?
        get() {
            var dataURI: String? = null
            try {
                // Any failure while loading or encoding the bundled SVG is logged and yields null
                // instead of propagating, so callers must accept a missing icon.
                val inputStream = javaClass.classLoader.getResourceAsStream("smartui/img/default/youtrack-sign.svg")
                dataURI = DataURI("image/svg+xml", inputStream).dataURI
            } catch (e: Exception) {
                KLogging().logger.warn("Can't fetch an icon for YouTrack Ring service", e)
            }

            return dataURI
        }

    fun isRegistered(): Boolean

    fun register()

    fun update()
}
