/*
 * Tests that local changes reach Hub. Each test writes through tx, and the replication listeners
 * have sent the change by the time tx returns. The assertions then read Hub back over its REST API
 * with hub and the get, query and ids helpers. Names carry the suffix n, so repeated runs against
 * the same Hub do not collide. quiet creates entities that Hub never hears of, which the export
 * job test then sends in bulk, and embedded switches the installation type to BUNDLE around a
 * block. Tests that change shared settings put the old values back in finally blocks.
 */
package jetbrains.youtrack.ring

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.KeyStore
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import jetbrains.charisma.main.principalManager
import jetbrains.charisma.persistence.user.passwordHash
import jetbrains.charisma.persistent.XdDatabaseBackupConfig
import jetbrains.charisma.persistent.notificationsConfig
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.charisma.ssl.keystore.trustStorage
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdPersistentFile
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.persistent.XdUserProfile
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.persistent.security.XdUserRole
import jetbrains.youtrack.persistent.setPinned
import jetbrains.youtrack.ring.TestHosts.hub
import jetbrains.youtrack.ring.TestHosts.tx
import jetbrains.youtrack.ring.persistence.XdExportMessage
import jetbrains.youtrack.ring.persistence.XdMessageSeverity
import jetbrains.youtrack.ring.persistence.XdRingBundleSettings
import jetbrains.youtrack.ring.persistence.ringSettings
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.first
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class HostToHubTest {
    /**
     * The suffix is the current nanoTime written in base 36, which keeps it short. The also block
     * reads TestHosts.context once, discarding it, before any test calls hub or tx.
     */
    private val n = java.lang.Long.toString(System.nanoTime(), 36).also { TestHosts.context }

    /**
     * hub returns the status and the parsed body as a pair. get demands 200, puts the path and
     * body in the failure message, and hands back the body as an object.
     */
    private fun get(path: String): JsonObject = hub("GET", path).let { assertEquals(200, it.first, "$path: ${it.second}"); it.second.asJsonObject }
    /**
     * The query expression is URL-encoded into the query parameter, and only the elements of the
     * items array are returned.
     */
    private fun query(c: String, q: String) = get("$c?query=" + URLEncoder.encode(q, "UTF-8"))["items"].asJsonArray.map { it.asJsonObject }
    /**
     * Collects the id of each object in an array field, such as a user's groups.
     */
    private fun ids(o: JsonObject, field: String) = o[field].asJsonArray.map { it.asJsonObject["id"].asString }
    /**
     * Reads only the total count of Hub events, which later serves as the mark passed to
     * events?after=.
     */
    private fun events() = get("events?top=0")["total"].asInt
    /**
     * Null while the entity has not been sent to Hub, which several tests assert.
     */
    private fun id(e: XdEntity) = tx { e.hubUuid }
    /**
     * Must run inside a transaction. The login doubles as the full name, a fresh profile is
     * attached, and init runs with the new user as receiver, so it can set flags or join groups.
     */
    private fun user(login: String, init: XdUser.() -> Unit = {}) = XdUser.new { this.login = login; fullName = login; profile = XdUserProfile.new(); init() }
    /**
     * first throws if Hub returns no public settings.
     */
    private fun publicSettings() = query("settings", "type: public").first()

    /** Made as if Hub had been off: the listeners send nothing. */
    private fun <T> quiet(block: () -> T): T {
        // Suspension is per thread, so only transactions on this thread go unreplicated. Resuming
        // in finally keeps a throwing block from leaving the thread silent for later transactions.
        HubReplicatingMarker.suspendRingNotificationsForThread()
        try { return tx(block) } finally { HubReplicatingMarker.resumeRingNotificationsForThread() }
    }

    /** Hub embedded in a bundle installation. */
    private fun embedded(block: () -> Unit) {
        // The current type is read in its own transaction so it can be written back after the
        // block, even if the block throws.
        val type = tx { XdRingBundleSettings.getOrCreate().bundleInstallationType }
        tx { XdRingBundleSettings.getOrCreate().bundleInstallationType = "BUNDLE" }
        try { block() } finally { tx { XdRingBundleSettings.getOrCreate().bundleInstallationType = type } }
    }

    /**
     * Everything is created while quiet, so only the export job can send it. The test checks that
     * each kind arrived, and that a second run adds no events and no new problem messages.
     */
    @Test
    fun `the export job sends what Hub lacks, and a second run adds nothing`() {
        // A Hub user with the same login as the local user link$n exists beforehand, so the export
        // must link to it rather than create another. This is checked below as hubUser equal to
        // linked.
        val hubUser = hub("POST", "users", """{"login":"link$n","name":"Linked"}""").second.asJsonObject["id"].asString
        // The first entry of the JDK cacerts store is loaded with a null password, which skips the
        // store's integrity check.
        val cert = KeyStore.getInstance("PKCS12").apply { File(System.getProperty("java.home"), "lib/security/cacerts").inputStream().use { load(it, null) } }
            .let { ks -> ks.getCertificate(ks.aliases().nextElement()) }
        // The list order is relied on: five entries are destructured below, and the certificate is
        // read by index 5.
        val made = quiet {
            val role = XdRole.new { name = "Role$n" }.apply { addPermission(Permission.READ_ISSUE) }
            val project = XdProject.new { name = "Proj$n"; shortName = "P$n" }
            val group = XdUserGroup.new("Group$n") { groupRoles.add(XdUserRole.new { this.role = role; projects.add(project) }) }
            listOf(role, project, group, user("u$n") { group.users.add(this) }, user("link$n"), trustStorage.addTrustedCert(cert.encoded.inputStream(), "cert$n", null))
        }
        // A lambda, so it reads the export messages anew on each call. INFO messages are left out,
        // and known holds the problems that existed before the export.
        val problems = { tx { XdExportMessage.all().toList().filter { it.severity != XdMessageSeverity.INFO }.map { it.message } } }
        val known = problems()
        // The job runs directly on this thread, so its sends are done when run returns.
        val export = ServiceLocator.getBean("hubExportJob") as Runnable
        export.run()
        val h = tx { made.map { it.hubUuid } }
        // List destructuring only reaches component5, hence h[5] for the certificate.
        val (role, resource, group, user, linked) = h
        // The export also gives every permission a Hub id, which the role check below depends on.
        assertTrue(tx { Permission.values().all { it.hubUuid != null } })
        assertEquals(listOf(Permission.READ_ISSUE.key), get("roles/$role")["permissions"].asJsonArray.map { it.asJsonObject["key"].asString })
        assertEquals("P$n", get("resources/$resource")["project"].asJsonObject["key"].asString)
        assertEquals(role, get("usergroups/$group")["projectRoles"].asJsonArray.single().asJsonObject["role"].asJsonObject["id"].asString)
        // The filter keeps only the group under test, so other memberships of the user do not
        // matter.
        assertEquals(listOf(group), ids(get("users/$user"), "groups").filter { it == group })
        assertEquals(hubUser, linked)
        assertEquals("cert$n", get("certificates/${h[5]}")["name"].asString)
        // The root user is exported as well and must carry a MERGE alias; the built-in
        // authorization module takes the application's own hubUuid.
        val root = get("users/" + tx { XdUser.filter { it.root eq true }.first().hubUuid })
        assertEquals("root", root["login"].asString)
        assertTrue("MERGE" in root["aliases"].toString(), "$root")
        assertEquals(tx { xdApplicationMetaData.hubUuid }, query("authmodules", "type: {Build-in Authorization}").single()["id"].asString)
        val defaultRoles = get("services/" + tx { ringSettings.serviceId })["defaultRoles"].asJsonArray.map { it.asJsonObject["key"].asString }
        assertTrue(defaultRoles.containsAll(listOf("system-admin", "project-admin", "developer", "observer")), "$defaultRoles")

        // The mark is taken after the first export, so only events of the second run count, and
        // none of them may be an addition.
        val mark = events()
        export.run()
        assertEquals(emptyList<Any>(), get("events?after=$mark")["items"].asJsonArray.filter { it.asJsonObject["type"].asString == "added" })
        assertEquals(known, problems())
    }

    /**
     * Hub's name is changed directly between the two local transactions. Because it survives the
     * later local update, only changed fields can have been sent.
     */
    @Test
    fun `a user is created, then sent only its changed fields, its new password and its group removals`() {
        // The user, its password and its group membership are made in one transaction and reach
        // Hub together.
        val (u, g) = tx { val g = XdUserGroup.new("Members$n"); user("user$n") { password = passwordHash("one"); g.users.add(this) } to g }
        // !! throws if creation did not reach Hub.
        val hubId = id(u)!!
        assertEquals(listOf(id(g)), ids(get("users/$hubId"), "groups").filter { it == id(g) })
        hub("POST", "users/$hubId", """{"name":"Hub $n"}""")
        tx { u.email = "a$n@example.com"; u.password = passwordHash("two"); g.users.remove(u) }
        val hubUser = get("users/$hubId")
        assertEquals("Hub $n", hubUser["name"].asString)
        assertEquals("a$n@example.com", hubUser["profile"].asJsonObject["email"].asJsonObject["email"].asString)
        assertEquals(emptyList<String>(), ids(hubUser, "groups").filter { it == id(g) })
        // Logging into Hub as user$n with the new password returns 200, so the new password was
        // sent.
        assertEquals(200, TestHosts.call("GET", "${TestHosts.hubUrl}/api/rest/users?top=0", "user$n:two", null).first)
    }

    @Test
    fun `system and service users are never sent to Hub`() {
        val users = tx { listOf(user("sys$n") { isSystem = true }, user("svc$n") { isService = true }) }
        // The second transaction covers the update path as well as creation.
        tx { users.forEach { it.fullName = "Changed" } }
        assertEquals(listOf(null, null), users.map { id(it) })
        assertEquals(emptyList<Any>(), query("users", "login: sys$n or login: svc$n"))
    }

    @Test
    fun `a group is created, renamed and removed in Hub, a team group never`() {
        // markAsTeam makes the second group a team group, which is neither created nor renamed in
        // Hub.
        val (g, team) = tx { XdUserGroup.new("Group$n") to XdUserGroup.new("Team$n") { markAsTeam("no-project") } }
        val hubId = id(g)!!
        tx { g.name = "Renamed$n"; team.name = "Team2$n" }
        assertEquals("Renamed$n", get("usergroups/$hubId")["name"].asString)
        // Deleting the local group removes it in Hub, so the GET then gets 404.
        tx { g.delete() }
        assertEquals(404, hub("GET", "usergroups/$hubId").first)
        assertNull(id(team))
        assertEquals(emptyList<Any>(), query("usergroups", "name: {Team$n} or name: {Team2$n}"))
    }

    @Test
    fun `a project is linked to the Hub project of its key, team and icon come back, rename and removal follow`() {
        val icon = "data:image/png;base64,iVBORw0KGgo="
        // The Hub project with key K$n exists before the local project with that short name. The
        // new local project's resource is therefore attached to it instead of to a new project.
        val hubProject = hub("POST", "projects", """{"key":"K$n","name":"Hub $n","icon":"$icon"}""").second.asJsonObject["id"].asString
        val p = tx { XdProject.new { name = "Local $n"; shortName = "K$n" } }
        val resource = id(p)!!
        assertEquals(hubProject, get("resources/$resource")["project"].asJsonObject["id"].asString)
        // The icon set in Hub is copied back to the local project, and a local team group is found
        // by the Hub project's id.
        assertNotNull(tx { p.icon })
        assertNotNull(tx { XdUserGroup.findTeamByProjectUuid(hubProject) })
        tx { p.name = "Renamed $n" }
        assertEquals("Renamed $n", get("resources/$resource")["name"].asString)
        tx { p.delete() }
        assertEquals(404, hub("GET", "resources/$resource").first)
    }

    @Test
    fun `a pinned project becomes a Hub favourite and unpinning removes it`() {
        val (u, p) = tx { user("pin$n") to XdProject.new { name = "Pinned $n"; shortName = "PIN$n" } }
        // Favourites hold Hub project ids, not resource ids, so the project id is read from the
        // resource first.
        val project = get("resources/${id(p)}")["project"].asJsonObject["id"].asString
        tx { setPinned(p, true, u) }
        assertEquals(listOf(project), ids(get("users/${id(u)}"), "favoriteProjects"))
        tx { setPinned(p, false, u) }
        assertEquals(emptyList<String>(), ids(get("users/${id(u)}"), "favoriteProjects"))
    }

    @Test
    fun `notification settings reach Hub, SMTP stays on while Hub requires email verification`() = embedded {
        val config = tx { notificationsConfig.toXd<XdNotificationsConfig>() }
        val publicId = publicSettings()["id"].asString
        try {
            tx { config.enableSmtp = true; config.smtpHost = "mail$n.example.com"; config.smtpPort = 2525 }
            val smtp = query("settings", "type: smtp").single()
            assertEquals("mail$n.example.com", smtp["host"].asString)
            assertEquals(true, smtp["enabled"].asBoolean)
            // Once Hub requires email verification, disabling SMTP locally throws and the flag
            // keeps its value.
            hub("POST", "settings/$publicId", """{"emailVerificationRequired":true}""")
            assertThrows<LocalizedLogicException> { tx { config.enableSmtp = false } }
            assertEquals(true, tx { config.enableSmtp })
        } finally {
            // Hub is reset before the local config because disabling SMTP throws while Hub still
            // requires verification, as shown above.
            hub("POST", "settings/$publicId", """{"emailVerificationRequired":false}""")
            tx { config.enableSmtp = false; config.smtpHost = null; config.smtpPort = null }
        }
        // After the reset, the disabled flag has reached Hub's smtp settings too.
        assertEquals(false, query("settings", "type: smtp").single()["enabled"].asBoolean)
    }

    @Test
    fun `the application logo and locale reach Hub's public settings`() = embedded {
        try {
            tx {
                xdApplicationMetaData.logo = XdPersistentFile.new { content = byteArrayOf(1, 2, 3).inputStream(); mimeType = "image/gif" }
                xdApplicationMetaData.localeTag = "de"
            }
            val settings = publicSettings()
            // The logo is sent as a data URL built from its mime type and the base64 of its three
            // bytes.
            assertEquals("data:image/gif;base64,AQID", settings["companyLogo"].asString)
            assertEquals("de", settings["locale"].asJsonObject["language"].asString)
        } finally {
            tx { xdApplicationMetaData.logo = null; xdApplicationMetaData.localeTag = "en" }
        }
        // Clearing the logo sends an empty string, not a missing field.
        assertEquals("", publicSettings()["companyLogo"].asString)
    }

    @Test
    fun `a user's profile locale reaches the Hub user`() {
        val u = tx { user("locale$n") }
        // The first change is made with the user as temporary principal, and the second without
        // one. Both must reach the Hub user.
        principalManager.setTemporaryServerPrincipal(tx { u.entity })
        try { tx { u.profile.locale = Locale.GERMANY } } finally { principalManager.unsetTemporaryServerPrincipal() }
        assertEquals("de_DE", get("users/${id(u)}")["profile"].asJsonObject["locale"].asJsonObject["name"].asString)
        tx { u.profile.locale = Locale.FRANCE } // changed by somebody else, here the server
        assertEquals("fr_FR", get("users/${id(u)}")["profile"].asJsonObject["locale"].asJsonObject["name"].asString)
    }

    @Test
    fun `a base URL change updates the service, it and a backup location change reach the bundle`() {
        val got = LinkedBlockingQueue<String>()
        // A local HTTP server on a free loopback port (port 0) records each request as its URI and
        // body, and answers 200 with no body (length -1).
        val bundle = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { got.add("${it.requestURI} ${it.requestBody.readBytes().decodeToString()}"); it.sendResponseHeaders(200, -1); it.close() }
            start()
        }
        // These properties point the bundle client at that server, with a token the test can look
        // for in the posted body.
        val props = mapOf("jetbrains.youtrack.installation-type" to "BUNDLE", "jetbrains.youtrack.standalone.port" to "${bundle.address.port}", "bundle.backend-api-token" to "t$n")
        val (config, backup) = tx { notificationsConfig.toXd<XdNotificationsConfig>() to XdDatabaseBackupConfig.all().first() }
        val old = tx { config.baseUrl to backup.backupLocation }
        props.forEach { (k, v) -> System.setProperty(k, v) }
        // The cached bundleRestClient singleton is dropped so it is built again with the
        // properties set above. It is dropped again in finally, so later lookups get one without
        // them.
        TestHosts.context.defaultListableBeanFactory.destroySingleton("bundleRestClient")
        try {
            tx { config.baseUrl = "http://localhost:1/yt$n"; backup.backupLocation = "/tmp/backups$n" }
            assertEquals("http://localhost:1/yt$n", get("services/" + tx { ringSettings.serviceId })["homeUrl"].asString)
            // poll does not wait, so both requests must have arrived by the time the transaction
            // returns. Whitespace is removed so JSON formatting does not matter, and any copes
            // with either order.
            val posts = listOf(got.poll(), got.poll()).map { it.orEmpty().replace(Regex("\\s+"), "") }
            assertTrue(posts.any { "bundleBackendToken=t$n" in it && "bundle.base-url" in it && "localhost:1/yt$n" in it }, "$posts")
            assertTrue(posts.any { "bundle.backups-dir" in it && "/tmp/backups$n" in it }, "$posts")
        } finally {
            props.keys.forEach { System.clearProperty(it) }
            TestHosts.context.defaultListableBeanFactory.destroySingleton("bundleRestClient")
            tx { config.baseUrl = old.first; backup.backupLocation = old.second }
            bundle.stop(0)
        }
    }

    @Test
    fun `nothing is sent while notifications are suspended or the integration is off`() {
        // An unchanged event count at the end shows that neither the suspended nor the disabled
        // path sent anything to Hub.
        val mark = events()
        val suspended = quiet { user("quiet$n") }
        tx { ringSettings.enabled = false }
        // The integration is switched back on in finally, because the other tests need it.
        val off = try { tx { user("off$n").also { XdUserGroup.new("Off$n") } } } finally { tx { ringSettings.enabled = true } }
        assertEquals(listOf(null, null), listOf(id(suspended), id(off)))
        assertEquals(mark, events())
    }
}
