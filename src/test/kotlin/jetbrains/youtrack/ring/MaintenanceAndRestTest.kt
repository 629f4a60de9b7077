/*
 * Tests for the Hub maintenance jobs and the admin REST endpoints. Jobs are started through the
 * admin jobs endpoint by run(), which then polls until the runner has finished with the job. Host
 * data is changed with silently() so that a job has something to correct from Hub, or to export to
 * Hub. Other tests cover the export log and its quick fixes, the settings endpoint, which roles
 * may read or update jobs, and the POST token endpoint. Names carry the per-instance prefix u.
 */
package jetbrains.youtrack.ring

import com.google.gson.JsonElement
import java.time.Duration
import java.util.Locale
import javax.ws.rs.client.ClientRequestContext
import jetbrains.charisma.persistence.user.passwordHash
import jetbrains.charisma.persistent.xdAllUsersGroup
import jetbrains.jetpass.server.sha256
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.ring.HubClientFilter
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.persistent.XdUserProfile
import jetbrains.youtrack.ring.TestHosts.host
import jetbrains.youtrack.ring.TestHosts.hub
import jetbrains.youtrack.ring.TestHosts.sync
import jetbrains.youtrack.ring.TestHosts.tx
import jetbrains.youtrack.ring.client.HubClientFilterStack
import jetbrains.youtrack.ring.client.RemoteApiStatus
import jetbrains.youtrack.ring.client.hubApiStatus
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.maintenance.HubIntegrationUserActionJob
import jetbrains.youtrack.ring.maintenance.hubExportJob
import jetbrains.youtrack.ring.maintenance.hubMappingValidationJob
import jetbrains.youtrack.ring.maintenance.invalidateRemoteCachesJob
import jetbrains.youtrack.ring.maintenance.syncUsersWithHubJob
import jetbrains.youtrack.ring.persistence.XdExportMessage
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.rest.hubIntegrationJobRunner
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class MaintenanceAndRestTest {
    init { TestHosts.context }
    /**
     * Per-test prefix, built like the other test class's but starting with "h11".
     */
    private val u = "h11" + System.nanoTime().toString(36)
    private fun JsonElement.str(k: String) = asJsonObject[k].asString
    private fun user(login: String) = XdUser.all().asSequence().first { it.login == login }
    private fun group(name: String) = XdUserGroup.all().asSequence().first { it.name == name }

    /** Changes made in the host that its listeners do not hand over to Hub. */
    private fun <T> silently(block: () -> T): T {
        // Notifications are resumed in finally, so a throwing block does not leave the thread
        // silenced.
        HubReplicatingMarker.suspendRingNotificationsForThread()
        try { return tx(block) } finally { HubReplicatingMarker.resumeRingNotificationsForThread() }
    }

    /** A Hub user with a password, holding [role] in the global project if given. */
    private fun hubUser(login: String, role: String? = null): String = hub("POST", "users", """{"login":"$login","name":"Name $login",
        "details":[{"${'$'}type":"LoginuserdetailsJSON","login":"$login","password":{"hashedValue":"${sha256("pw")}"}}],
        "projectRoles":[${role?.let { """{"project":{"id":"0"},"role":{"id":"$it"}}""" } ?: ""}]}""").second.str("id")

    /** Runs a job as an administrator does (fetch it, update it) and waits until the runner is done with it. */
    private fun run(job: HubIntegrationUserActionJob): String {
        // The GET and the POST with an empty body must both return 200. The POST is what queues
        // the job.
        assertEquals(200, host("GET", "admin/hub/jobs/${job.uuid}").first)
        assertEquals(200, host("POST", "admin/hub/jobs/${job.uuid}", body = "{}").first)
        val end = System.currentTimeMillis() + 60_000
        // Waits while the job is still queued or is the runner's current job, compared by
        // identity. It checks the 60 s deadline on every pass and sleeps 50 ms between polls.
        while (job.status == "Queued" || hubIntegrationJobRunner.currentJob === job) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(50) }
        return job.status
    }

    /**
     * Export log entries as returned by the admin endpoint. The diagnostics test shows they are
     * newest first.
     */
    private fun log() = host("GET", "admin/hub/exportLog").second.asJsonArray.map { it.asJsonObject }

    @Test
    fun `sync job brings Hub's user data over the host's`() {
        hubUser("${u}s")
        // This Hub user has a locale the host does not know. After the sync the host expects
        // Locale.ENGLISH for it.
        hub("POST", "users", """{"login":"${u}l","profile":{"locale":{"name":"xx_YY","language":"xx","region":"YY"}}}""")
        sync()
        // A local-only change to the name. The sync job must overwrite it with Hub's "Name ..."
        // value.
        silently { user("${u}s").fullName = "stale" }
        assertTrue(run(syncUsersWithHubJob).endsWith(" users synced"))
        assertTrue(log().first().str("message").endsWith(" users synced with Hub"))
        assertEquals("Name ${u}s", tx { user("${u}s").fullName })
        assertEquals(Locale.ENGLISH, tx { user("${u}l").profile.locale })
    }

    @Test
    fun `sync job stops paging at a page that fails to load and syncs what it loaded`() {
        hubUser("${u}p")
        sync()
        silently { user("${u}p").fullName = "stale" }
        // Reflection reaches the private filter list of the shared filter stack, so a failing
        // filter can be added to real Hub requests.
        @Suppress("UNCHECKED_CAST")
        val filters = HubClientFilterStack::class.java.getDeclaredField("filters").apply { isAccessible = true }
            .get(ServiceLocator.getBean("hubClientFilterStack")) as MutableList<HubClientFilter>
        val down = object : HubClientFilter { // every page after the first fails
            // Fails any request whose query has skip starting with a nonzero digit. For example,
            // "skip=0" passes and "skip=100" throws, so only the first page loads.
            override fun handleRequest(request: ClientRequestContext) { if (Regex("skip=[1-9]") in request.uri.query.orEmpty()) throw IllegalStateException("Hub is down") }
        }
        filters.add(down)
        // The filter is removed in finally so later tests reach Hub normally. The timeout fails
        // the test if the job hangs instead of stopping after the failed page.
        try { assertTimeoutPreemptively(Duration.ofSeconds(60)) { syncUsersWithHubJob.run() } } finally { filters.remove(down) }
        // The user loaded before the failure is still updated.
        assertEquals("Name ${u}p", tx { user("${u}p").fullName })
    }

    @Test
    fun `export job exports what is not in Hub`() {
        // The group is created without replication, so it has no Hub id until the export job runs.
        silently { XdUserGroup.new("${u}E") }
        assertNull(tx { group("${u}E").hubUuid })
        assertEquals("Completed", run(hubExportJob))
        val id = tx { group("${u}E").hubUuid }!!
        assertEquals("${u}E", hub("GET", "usergroups/$id").second.str("name"))
    }

    @Test
    fun `invalidate job rebuilds the remote api`() {
        val before = ringApi.userDAO
        assertEquals("Completed", run(invalidateRemoteCachesJob))
        // After invalidation the API hands out a new userDAO instance, and the API status is back
        // to up and running.
        assertNotSame(before, ringApi.userDAO)
        assertEquals(RemoteApiStatus.UP_AND_RUNNING, hubApiStatus.get())
    }

    @Test
    fun `diagnostics log broken mappings newest first with quick fixes, a fix applied once`() {
        val sid = tx { ringSettings.serviceId }
        // A resource under the host's own service in Hub, matching no host entity. Validation must
        // report it as an orphan that has a quick fix.
        val res = hub("POST", "services/$sid/resources", """{"key":"${u}R","name":"${u}R"}""").second.str("id")
        // A user made without replication, so validation reports it as not exported.
        silently { XdUser.new { login = "${u}d"; password = passwordHash("pw"); profile = XdUserProfile.new(); xdAllUsersGroup.users.add(this) } }
        repeat(2) { assertEquals("Hub mapping validation job completed", run(hubMappingValidationJob)) } // the second fix replaces the first
        val log = log()
        // The timestamps must already be in descending order.
        assertEquals(log.map { it["timestamp"].asLong }.sortedDescending(), log.map { it["timestamp"].asLong })
        val msg = log.first { it.str("message") == "User ${u}d is not exported to hub" }
        assertTrue(msg["hasQuickFix"].asBoolean && msg["error"].asBoolean)
        // Posting quickFixApplied exports the user, adds "(quickfix applied)" to the message and
        // marks the entry as applied.
        val fixed = host("POST", "admin/hub/exportLog/${msg.str("id")}", body = """{"quickFixApplied":true}""").second
        assertEquals("User ${u}d is not exported to hub (quickfix applied)", fixed.str("message"))
        assertTrue(fixed.asJsonObject["quickFixApplied"].asBoolean)
        val hubId = tx { user("${u}d").hubUuid }!!
        assertEquals("${u}d", hub("GET", "users/$hubId").second.str("login"))
        // Applying the same fix again returns the same entry and keeps the user's Hub id, so the
        // fix takes effect once.
        assertEquals(fixed, host("POST", "admin/hub/exportLog/${msg.str("id")}", body = """{"quickFixApplied":true}""").second)
        assertEquals(hubId, tx { user("${u}d").hubUuid })
        tx {
            // last picks the newest of the orphan messages, since validation ran twice. Its quick
            // fix must delete the resource, so Hub then answers 404.
            val orphan = XdExportMessage.all().asSequence().last { it.message.startsWith("Resource ${u}R belongs to 'YouTrack'") }
            assertNotNull(orphan.quickfix)
            orphan.applyQuickFix()
        }
        assertEquals(404, hub("GET", "services/$sid/resources/$res").first)
    }

    @Test
    fun `settings show the integration's state and take an administrator's update`() {
        val s = host("GET", "admin/hub/settings").second
        assertEquals("Up and running", s.str("eventSyncStatus"))
        assertEquals("Hub permission management", s.str("permissionManagementStatus"))
        try {
            // The update is echoed and read back. The finally resets internalUrl to null, and the
            // jobs test expects the field to be absent after that.
            assertEquals("http://$u/", host("POST", "admin/hub/settings", body = """{"internalUrl":"http://$u/"}""").second.str("internalUrl"))
            assertEquals("http://$u/", host("GET", "admin/hub/settings").second.str("internalUrl"))
        } finally { host("POST", "admin/hub/settings", body = """{"internalUrl":null}""") }
    }

    @Test
    fun `jobs listed in order, an admin reader may look but not update, an unknown job is a bad request`() {
        val jobs = listOf(syncUsersWithHubJob, hubExportJob, hubMappingValidationJob, invalidateRemoteCachesJob)
        // The listing must give the jobs' ids in exactly this order.
        assertEquals(jobs.map { it.uuid }, host("GET", "admin/hub/jobs").second.asJsonArray.map { it.str("id") })
        val (status, error) = host("GET", "admin/hub/jobs/no$u")
        assertEquals(400, status)
        assertEquals("Failed to locate a job by id no$u", error.str("error"))
        // Passing null credentials gets 403.
        assertEquals(403, host("GET", "admin/hub/jobs", null).first)

        // Finds the admin read permission by key. The %20 is an encoded space in the query.
        val perm = hub("GET", "permissions?query=key:%20jetbrains.youtrack.admin_read_app").second.asJsonObject["items"].asJsonArray[0].str("id")
        // A role holding only admin read, granted globally to the r user, who then signs in as
        // "login:pw".
        val role = hub("POST", "roles", """{"name":"R$u","key":"r$u","permissions":[{"id":"$perm"}]}""").second.str("id")
        hubUser("${u}r", role)
        val reader = "${u}r:pw"
        assertEquals(jobs.size, host("GET", "admin/hub/jobs", reader).second.asJsonArray.size())
        assertEquals(200, host("GET", "admin/hub/settings", reader).first)
        val entry = host("GET", "admin/hub/exportLog", reader).second.asJsonArray[0]
        val was = invalidateRemoteCachesJob.status
        // An update request is refused with 403, and the job's status must stay as it was.
        assertEquals(403, host("POST", "admin/hub/jobs/${invalidateRemoteCachesJob.uuid}", reader, "{}").first)
        assertEquals(was, invalidateRemoteCachesJob.status)
        assertEquals(403, host("POST", "admin/hub/settings", reader, """{"internalUrl":"http://$u/"}""").first)
        // The refused settings update must leave internalUrl unset.
        assertFalse(host("GET", "admin/hub/settings").second.asJsonObject.has("internalUrl"))
        assertEquals(403, host("POST", "admin/hub/exportLog/${entry.str("id")}", reader, "{}").first)
    }

    @Test
    fun `POST token syncs the token's user, refuses a missing or invalid token, tells a guest`() {
        hubUser("${u}t")
        sync()
        silently { user("${u}t").fullName = "stale" }
        // A password-grant token for the t user, scoped to the Hub service id "0-0-0-0-0".
        val token = TestHosts.call("POST", "${TestHosts.hubUrl}/api/rest/oauth2/token?grant_type=password&username=${u}t&password=pw&scope=0-0-0-0-0",
            TestHosts.hubAdmin, null).second.str("accessToken")
        // A valid token authenticates and triggers a sync of that user, which replaces the stale
        // name.
        val (ok, body) = host("POST", "token", "Bearer $token")
        assertEquals(200 to "true", ok to body.str("authenticated"))
        assertEquals("User sync has revealed no issues", body.str("message"))
        assertEquals("Name ${u}t", tx { user("${u}t").fullName })

        // Without a header the endpoint returns 403 with a fixed message. A malformed token also
        // gets 403, with some non-blank message.
        val (missing, m) = host("POST", "token", null)
        assertEquals(403 to "Hub token is missing or invalid", missing to m.str("message"))
        assertEquals("false", m.str("authenticated"))
        val (invalid, i) = host("POST", "token", "Bearer nonsense$u")
        assertEquals(403 to "false", invalid to i.str("authenticated"))
        assertTrue(i.str("message").isNotBlank())

        // A permanent token of Hub's guest user authenticates, and the endpoint says so in its
        // message.
        val guest = hub("GET", "users?query=login:%20guest").second.asJsonObject["items"].asJsonArray[0].str("id")
        val perm = hub("POST", "users/$guest/permanenttokens").second.str("token")
        assertEquals("Authenticated as guest user", host("POST", "token", "Bearer $perm").second.str("message"))
    }
}
