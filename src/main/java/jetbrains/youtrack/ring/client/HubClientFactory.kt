/*
 * Keeps one shared HubClients instance in line with the stored Hub connection settings. start
 * registers a listener on XdRingSettings and builds the clients, and after that any change to the
 * enabled flag, service id, secret or url rebuilds them inside a transient-store transaction.
 * Callers read the current instance or call testConnection, which rebuilds when there is no
 * instance or the last outcome failed. stop only unregisters the listener and leaves the current
 * clients in place.
 */
package jetbrains.youtrack.ring.client

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.main.addLocalListener
import jetbrains.charisma.main.removeLocalListener
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.ring.persistence.XdRingSettings
import jetbrains.youtrack.ring.persistence.ringSettings
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.util.hasChanges
import mu.KLogging
import org.springframework.stereotype.Service

@Service
@LocalScoped
open class HubClientFactory {

    /**
     * Volatile so readers on other threads see the instance that the synchronized rebuild last
     * published.
     */
    @Volatile
    open var clients: HubClients? = null
        protected set

    private val ringSettingsListener = RingSettingsListener()

    fun start() {
        XdRingSettings.addLocalListener(ringSettingsListener)
        updateClients()
    }

    fun stop() = XdRingSettings.removeLocalListener(ringSettingsListener)

    open val lastConnectionTestResult: ConnectionTestResult
        get() = if (clients == null) ConnectionTestResult.NOT_YET_DEFINED else clients!!.connectionTestResult

    open fun testConnection(): ConnectionTestResult {
        // reuse working clients, otherwise rebuild them and report the connect outcome
        val result = if (clients != null && clients!!.connectionTestResult.isSuccessful) {
            clients!!.testConnection()
        } else {
            updateClients()
            clients!!.connectionTestResult
        }
        logger.trace("Checking connection to Hub: $result")
        return result
    }

    /**
     * Synchronized so that a settings change and a connection test cannot build clients at the
     * same time; the new instance is stored even when connect throws, so after a normal return
     * clients is non-null, which the !! in testConnection relies on.
     */
    @Synchronized private fun updateClients() {
        DnqUtils.getTransientStore().transactional {
            val hubClients = HubClients()
            try {
                hubClients.connect()
                logger.info("Hub client initialized (${ringSettings.url})")
            } catch (e: Exception) {
                logger.warn("Can't create Hub client for ${ringSettings.url}. Reason: ${e.message}", e)
            }
            clients = hubClients
        }

    }

    private inner class RingSettingsListener : XdEntityListener<XdRingSettings> {

        override fun updatedSync(old: XdRingSettings, current: XdRingSettings) {
            if (old.hasChanges(XdRingSettings::enabled)
                    || old.hasChanges(XdRingSettings::serviceId)
                    || old.hasChanges(XdRingSettings::secret)
                    || old.hasChanges(XdRingSettings::url)) {
                logger.info("Rebuilding Hub clients with new connection settings")
                updateClients()
            }
        }
    }

    companion object : KLogging()
}
