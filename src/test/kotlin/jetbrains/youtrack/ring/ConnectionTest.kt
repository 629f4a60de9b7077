/*
 * Integration tests of the Hub connection against a test Hub and host set up through TestHosts.
 * They cover the status at startup, a distinct diagnosis for each broken connection setting,
 * settings taken from system properties, service registration on init, recovery of the remote API
 * after a failed start, and when the event sync runs or skips. Each test reads TestHosts.context
 * before anything else. Tests that break settings or store flags restore them in finally blocks,
 * so later tests again see a working connection.
 */
package jetbrains.youtrack.ring

import java.net.URLEncoder
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.ring.RingTelemetry
import jetbrains.youtrack.config.persistentDataEnvironment
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.ring.TestHosts.hub
import jetbrains.youtrack.ring.TestHosts.tx
import jetbrains.youtrack.ring.client.RemoteApiStatus
import jetbrains.youtrack.ring.client.hubApiStatus
import jetbrains.youtrack.ring.client.hubClientFactory
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.events.hubRemoteApiSyncService
import jetbrains.youtrack.ring.impl.HubSecurityImpl
import jetbrains.youtrack.ring.impl.hubSecurity
import jetbrains.youtrack.ring.persistence.XdRingSettings
import jetbrains.youtrack.ring.persistence.ringSettings
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConnectionTest {
    /**
     * Port 0 lets the system pick a free port, and the socket is closed at once, so this URL
     * points at a local port where nothing listens.
     */
    private val deadUrl = "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort }
    /**
     * Read afresh from the telemetry bean on every access, so it reflects the settings in force at
     * that moment.
     */
    private val status get() = (ServiceLocator.getBean("ringTelemetry") as RingTelemetry).hubIntegrationStatus

    /** Changes the stored settings as the settings REST does, runs [check], and puts the connection fields back. */
    private fun <T> withSettings(change: XdRingSettings.() -> Unit, check: () -> T): T {
        // The four fields are saved as one untyped list and cast back by position in the finally
        // block, so the order here must match the restore.
        val saved = tx { ringSettings.run { listOf(url, serviceId, secret, enabled) } }
        try {
            tx { ringSettings.change() }
            return check()
        } finally {
            tx { ringSettings.run { url = saved[0] as String?; serviceId = saved[1] as String?; secret = saved[2] as String?; enabled = saved[3] as Boolean } }
        }
    }

    private fun hasGroup(name: String) = tx { XdUserGroup.all().asSequence().any { it.name == name } }

    @Test
    fun `the module comes up against Hub`() {
        TestHosts.context
        // The remote API status and the settings REST answer are both checked, so the bean state
        // and what the administrator sees agree.
        assertEquals(RemoteApiStatus.UP_AND_RUNNING, hubApiStatus.get())
        val (status, settings) = TestHosts.host("GET", "admin/hub/settings")
        assertEquals(200, status)
        assertEquals(true, settings.asJsonObject["connectionTestIsSuccessful"].asBoolean)
        assertEquals("Active and working", settings.asJsonObject["integrationStatus"].asString)
    }

    @Test
    fun `each broken connection setting gives its own result and a change rebuilds the clients`() {
        TestHosts.context
        // Each change is applied on its own through withSettings, which restores the settings
        // before the next change. For every change the last connection test must fail, and the
        // telemetry text is captured.
        val results = listOf<XdRingSettings.() -> Unit>(
            { url = "" }, { url = "https://hub.jetbrains.com" }, { url = "http://${"x".repeat(64)}.invalid" /* no name service asked: a label over 63 characters */ }, { url = deadUrl },
            { serviceId = "no-such-service" }, { secret = "wrong" }
        ).map { change -> withSettings(change) { assertFalse(hubClientFactory.lastConnectionTestResult.isSuccessful); status } }
        // Only four texts are pinned exactly; the over-long host label and the dead port are
        // checked only for being distinct from the rest.
        assertEquals("Empty Hub URL", results[0])
        assertEquals("Connection to this Hub instance is not allowed", results[1])
        assertEquals("YouTrack is not registered in Hub", results[4])
        assertEquals("YouTrack is registered in Hub but its service ID and secret do not match", results[5])
        // Equal sizes mean no two broken settings produced the same status; on failure the message
        // lists all six.
        assertEquals(results.size, results.toSet().size, results.toString())
        // Once the last change is undone, the status is back to working.
        assertEquals("Active and working", status)

        // Setting konnectorSecret and then clearing it must keep the same clients object, while
        // disabling the integration must give new clients. The check runs inside withSettings,
        // while the integration is off.
        val clients = hubClientFactory.clients
        tx { ringSettings.konnectorSecret = "other-field" }
        tx { ringSettings.konnectorSecret = null }
        assertSame(clients, hubClientFactory.clients)
        withSettings({ enabled = false }) { assertNotSame(clients, hubClientFactory.clients) }
    }

    @Test
    fun `settings follow the configuration properties`() {
        TestHosts.context
        // The names, in order: enabled flag, URL, default service id and explicit service id; the
        // values below follow this order.
        val names = listOf(XdRingSettings.RING_ENABLED, "jetbrains.youtrack.ring.url", XdRingSettings.RING_DEFAULT_SERVICE_ID, XdRingSettings.RING_SERVICE_ID)
        val saved = names.map { System.getProperty(it) }
        fun set(name: String, value: String?) = if (value == null) System.clearProperty(name) else System.setProperty(name, value)
        tx {
            val s = ringSettings
            val before = listOf(s.url, s.serviceId, s.secret, s.enabled)
            try {
                s.serviceId = null
                // Enabled becomes "yes", the URL gets a trailing slash, the default id is set and
                // the explicit id is cleared; serviceId was nulled first so the default can apply.
                listOf("yes", "${TestHosts.hubUrl}/", "default-id", null).forEachIndexed { i, v -> set(names[i], v) }
                s.updateFromConfigurationProperties()
                // The trailing slash is dropped, the default id fills the empty serviceId, the
                // secret is untouched, and "yes" does not count as true, so enabled is false.
                assertEquals(listOf(TestHosts.hubUrl, "default-id", before[2], false), listOf(s.url, s.serviceId, s.secret, s.enabled))
                set(XdRingSettings.RING_SERVICE_ID, "explicit-id")
                set(XdRingSettings.RING_ENABLED, "TRUE")
                s.updateFromConfigurationProperties()
                // An explicit id wins over the default, and "TRUE" counts as true, so the flag
                // check ignores case.
                assertEquals(listOf("explicit-id", true), listOf(s.serviceId, s.enabled))
                set(XdRingSettings.RING_SERVICE_ID, null)
                set(XdRingSettings.RING_DEFAULT_SERVICE_ID, "other-default")
                s.updateFromConfigurationProperties()
                // With the explicit property cleared and a new default set, the stored id stays: a
                // default does not replace an existing serviceId.
                assertEquals("explicit-id", s.serviceId)
            } finally {
                // Properties that were unset before are cleared again rather than set to null.
                names.forEachIndexed { i, n -> set(n, saved[i]) }
                // The secret is left alone, since the first check showed the refresh keeps it.
                s.url = before[0] as String?; s.serviceId = before[1] as String?; s.enabled = before[3] as Boolean
            }
        }
    }

    @Test
    fun `the host's services register in Hub and update on the next start`() {
        TestHosts.context
        val id = tx { ringSettings.serviceId }!!
        val homeUrl = "http://localhost:${TestHosts.hostPort}"
        // After startup the Hub service record points at the host's own local URL.
        assertEquals(homeUrl, hub("GET", "services/$id").second.asJsonObject["homeUrl"].asString)
        // Moves the Hub record's homeUrl elsewhere, so the second init must correct it.
        hub("POST", "services/$id", """{"homeUrl":"http://elsewhere"}""")
        val konnectorKey = tx { ringSettings.konnectorKey }!!
        // Creates a Hub service under the konnector key and stores its id, standing as a leftover
        // that init should remove.
        val orphan = hub("POST", "services", """{"name":"Slack leftover","key":"$konnectorKey"}""").second.asJsonObject["id"].asString
        tx { ringSettings.konnectorServiceId = orphan }

        ringConfig.initHubIntegration()
        // Re-init keeps the existing service id, puts the homeUrl back, leaves exactly one mobile
        // service, deletes the leftover (404) and clears its stored id.
        assertEquals(id, tx { ringSettings.serviceId })
        assertEquals(homeUrl, hub("GET", "services/$id").second.asJsonObject["homeUrl"].asString)
        val mobile = hub("GET", "services?query=" + URLEncoder.encode("key: <youtrack-mobile-service-key>", "UTF-8")).second.asJsonObject
        assertEquals(1, mobile["total"].asInt)
        assertEquals(404, hub("GET", "services/$orphan").first)
        assertEquals(null, tx { ringSettings.konnectorServiceId })
    }

    @Test
    fun `the remote API fails to start without Hub and comes back with its listeners`() {
        TestHosts.context
        withSettings({ url = deadUrl }) {
            // With Hub unreachable, the first use of the remote API throws and the status records
            // the failed start.
            assertThrows(IllegalStateException::class.java) { tx { ringApi.invalidateAllCaches() } }
            assertEquals(RemoteApiStatus.FAILED_TO_START, hubApiStatus.get())
        }
        // After the settings are restored, the next use creates the API again, since a failed lazy
        // creation is retried on the next lookup.
        tx { ringApi.invalidateAllCaches() }
        assertEquals(RemoteApiStatus.UP_AND_RUNNING, hubApiStatus.get())
        val name = "Conn group ${System.nanoTime()}"
        // A group created in Hub reaching the local store after a sync shows that listeners were
        // attached again.
        hub("POST", "usergroups", """{"name":"$name"}""")
        TestHosts.sync()
        assertTrue(hasGroup(name))
    }

    @Test
    fun `the event sync waits for Hub, re-initialises and skips a read-only or closed store`() {
        TestHosts.context
        val name = "Conn sync ${System.nanoTime()}"
        // Reaches the private initComplete flag by reflection to mimic an uninitialised start.
        val initComplete = HubSecurityImpl::class.java.getDeclaredField("initComplete").apply { isAccessible = true }
        withSettings({ url = deadUrl }) {
            hub("POST", "usergroups", """{"name":"$name"}""")
            initComplete.setBoolean(hubSecurity, false) // as after a start with Hub unreachable
            // The sync must still want to run while initialisation is incomplete, so it can finish
            // it once Hub returns.
            assertTrue(hubRemoteApiSyncService.shouldExecute())
            // With Hub down, the sync neither imports the new group nor completes initialisation.
            TestHosts.sync()
            assertFalse(hasGroup(name))
            assertFalse(hubSecurity.isInitComplete)
        }
        // Once Hub is reachable, one sync completes initialisation, imports the group and leaves
        // no pending events.
        TestHosts.sync()
        assertTrue(hubSecurity.isInitComplete)
        assertTrue(hasGroup(name))
        assertEquals(0, hubRemoteApiSyncService.pendingEventsCount)

        val env = persistentDataEnvironment
        try {
            // A read-only store and a closed store each stop the sync from running; the finally
            // puts both flags back.
            env.environmentConfig.envIsReadonly = true
            assertFalse(hubRemoteApiSyncService.shouldExecute())
            env.environmentConfig.envIsReadonly = false
            env.isOpen = false
            assertFalse(hubRemoteApiSyncService.shouldExecute())
        } finally {
            env.environmentConfig.envIsReadonly = false
            env.isOpen = true
        }
    }
}
