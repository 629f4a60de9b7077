package jetbrains.youtrack.ring

import com.google.gson.JsonObject
import java.io.File
import java.lang.reflect.Proxy
import java.security.KeyStore
import java.util.Base64
import javax.servlet.http.HttpServletRequest
import jetbrains.charisma.authentication.UserImportUtil
import jetbrains.charisma.persistent.notificationsConfig
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.charisma.ssl.keystore.keyStorage
import jetbrains.charisma.ssl.keystore.trustStorage
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.ssl.XdKeyStorage
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.persistent.pinnedProjects
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.events.failedHubEventsCounter
import jetbrains.youtrack.ring.events.ignoredHubEventsCounter
import jetbrains.youtrack.ring.impl.ringTeamApi
import jetbrains.youtrack.ring.persistence.XdRingBundleSettings
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.rest.redirectUriRegistry
import jetbrains.youtrack.ring.sync.hubUuidCache
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Jobs 6-15: changes made in Hub by another service reach the host's data within one sync. */
class HubToHostTest {
    private fun <T> tx(block: () -> T) = TestHosts.context.let { TestHosts.tx(block) }
    private fun sync() = TestHosts.sync()
    private val icon = "data:image/png;base64,iVBORw0KGgo="

    private fun post(path: String, body: String, method: String = "POST"): JsonObject =
        TestHosts.hub(method, path, body).let { assertEquals(200, it.first, it.second.toString()); it.second.asJsonObject }
    private fun id(path: String, body: String) = post(path, body)["id"].asString
    private fun <T : XdEntity> XdEntityType<T>.byHub(id: String) = all().asSequence().firstOrNull { it.hubUuid == id }
    private fun user(login: String) = XdUser.all().asSequence().firstOrNull { it.login == login }
    private fun setting(type: String) = TestHosts.hub("GET", "settings?query=type:%20$type").second.asJsonObject["items"].asJsonArray[0].asJsonObject["id"].asString

    /** A host project, exported to Hub as the host creates it; gives the Hub project id. */
    private fun localProject(name: String, key: String): String {
        tx { XdProject.new { this.name = name; shortName = key } }
        return tx { hubUuidCache.getProjectId(project(key).entity)!! }
    }
    private fun project(key: String) = XdProject.all().asSequence().first { it.shortName == key }

    private fun pkcs12(cn: String): ByteArray {
        val f = File.createTempFile("h8ks", ".p12").apply { delete() }
        ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", cn, "-keyalg", "RSA", "-dname", "CN=$cn",
            "-storetype", "PKCS12", "-keystore", f.path, "-storepass", "h8pass", "-validity", "30").redirectErrorStream(true).start().waitFor()
        return f.readBytes().also { f.delete() }
    }
    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    @Test
    fun `a user added and changed in Hub follows in the host`() {
        val hubProject = localProject("H8 Fav", "H8FAV")
        val team = post("projects/$hubProject", "{}", "GET")["team"].asJsonObject["id"].asString
        val group = id("usergroups", """{"name":"H8 Members"}""")
        val uid = id("users", """{"login":"h8user","name":"H8 User","profile":{"email":{"email":"h8@x.org"}}}""")
        sync()
        assertEquals("h8user|H8 User|h8@x.org", tx { XdUser.byHub(uid)?.run { "$login|$fullName|$email" } })
        post("users/$uid", """{"login":"h8user2","name":"H8 Two","banned":true,"groups":[{"id":"$group"}],
            "profile":{"email":{"email":"h8b@x.org"},"jabber":{"jabber":"h8@j"},"locale":{"name":"de_DE","language":"de"}}}""")
        post("users/$uid/favoriteprojects", """{"id":"$hubProject"}""")
        post("projectteams/$team/users", """{"id":"$uid"}""")
        sync()
        tx {
            val u = XdUser.byHub(uid)!!
            assertEquals(listOf("h8user2", "H8 Two", "h8b@x.org", "h8@j", true, "de"), listOf(u.login, u.fullName, u.email, u.jabberAccountName, u.banned, u.profile.locale.language))
            assertTrue(u.groups.toList().map { it.name }.containsAll(listOf("H8 Members", "H8 Fav Team")))
            assertEquals(listOf("H8FAV"), u.pinnedProjects.toList().map { it.shortName })
        }
    }

    @Test
    fun `a login already taken locally is kept while the other details follow`() {
        val a = id("users", """{"login":"h8swap1"}""")
        val b = id("users", """{"login":"h8swap2"}""")
        sync()
        fun swap(x: String, y: String, loginX: String, loginY: String, name: String) {
            post("users/$x", """{"login":"h8swaptmp"}""")
            post("users/$y", """{"login":"$loginY"}""")
            post("users/$x", """{"login":"$loginX","name":"$name"}""")
            sync()
        }
        try {
            swap(a, b, "h8swap2", "h8swap1", "Swapped")
            assertEquals(listOf("h8swap1 Swapped", "h8swap2"), tx { listOf(XdUser.byHub(a)!!.run { "$login $fullName" }, XdUser.byHub(b)!!.login) })
        } finally {
            swap(a, b, "h8swap1", "h8swap2", "Back")
        }
    }

    @Test
    fun `users merged in Hub are merged in the host by their aliases`() {
        val a = id("users", """{"login":"h8merge1"}""")
        val b = id("users", """{"login":"h8merge2"}""")
        sync()
        post("users/merge", """{"users":[{"id":"$a"},{"id":"$b"}]}""")
        sync()
        assertEquals(listOf("h8merge2 $b"), tx { XdUser.all().asSequence().filter { it.login.startsWith("h8merge") }.map { "${it.login} ${it.hubUuid}" }.toList() })
    }

    @Test
    fun `a group renamed in Hub gets its name, icon and members in the host`() {
        val uid = id("users", """{"login":"h8member"}""")
        val gid = id("usergroups", """{"name":"H8 Group"}""")
        sync()
        post("usergroups/$gid", """{"name":"H8 Group Renamed","iconUrl":"$icon"}""")
        post("usergroups/$gid/users", """{"id":"$uid"}""")
        sync()
        assertEquals(listOf("H8 Group Renamed", "image/png", listOf("h8member")),
            tx { XdUserGroup.byHub(gid)!!.run { listOf(name, this.icon?.mimeType, users.toList().map { it.login }) } })
        post("usergroups/$gid", """{"iconUrl":""}""")
        sync()
        assertNull(tx { XdUserGroup.byHub(gid)!!.icon })
    }

    @Test
    fun `a project updated in Hub is archived, gets its icon and team name, also when the module changed it`() {
        val hubProject = localProject("H8 Arch", "H8ARCH")
        tx { project("H8ARCH").teamGroup!!.name = "H8 Renamed Team" }
        post("projects/$hubProject", """{"archived":true,"icon":"$icon"}""")
        sync()
        assertEquals(listOf(true, "image/png", "H8 Arch Team"), tx { project("H8ARCH").run { listOf(archived, this.icon?.mimeType, teamGroup?.name) } })
        val own = tx { "${ringSettings.serviceId}:${ringSettings.secret}" }
        assertEquals(200, TestHosts.call("POST", "${TestHosts.hubUrl}/api/rest/projects/$hubProject", own, """{"archived":false}""").first)
        sync()
        assertEquals(false, tx { project("H8ARCH").archived })
    }

    @Test
    fun `a project removed in Hub unlinks its used team and deletes an unused one`() {
        val used = localProject("H8 Used", "H8USED")
        val unused = localProject("H8 Unused", "H8UNUSED")
        tx { UserImportUtil.createUniqueUser("h8teamuser", null, null) }
        tx { project("H8USED").teamGroup!!.users.add(user("h8teamuser")!!) }
        TestHosts.hub("DELETE", "projects/$used")
        TestHosts.hub("DELETE", "projects/$unused")
        sync()
        val team = tx { XdUserGroup.all().asSequence().filter { it.name == "H8 Used Team" }.map { it.hubUuid!! }.single() }
        assertEquals(listOf("h8teamuser"), post("usergroups/$team", "{}", "GET")["users"].asJsonArray.map { it.asJsonObject["login"].asString })
        assertTrue(tx { XdUserGroup.all().asSequence().none { it.name == "H8 Unused Team" } })
    }

    @Test
    fun `a resource updated in Hub recalculates the project id cache`() {
        val first = localProject("H8 Res", "H8RES")
        val resource = id("resources", """{"key":"H8RES2","name":"H8 Res 2"}""")
        val second = id("projects", """{"key":"H8RESP2","name":"H8 Res P2"}""")
        post("projects/$second/resources", """{"id":"$resource"}""")
        sync()
        val old = tx { project("H8RES").hubUuid!! }
        try {
            tx { project("H8RES").hubUuid = resource }
            post("resources/$resource", """{"name":"H8 Res 2 renamed"}""")
            assertEquals(first, tx { hubUuidCache.getProjectId(project("H8RES").entity) })
            sync()
            assertEquals(second, tx { hubUuidCache.getProjectId(project("H8RES").entity) })
        } finally {
            tx { project("H8RES").hubUuid = old; hubUuidCache.recalculate() }
        }
    }

    @Test
    fun `a role added, changed and removed in Hub follows in the host`() {
        val rid = id("roles", """{"name":"H8 Role","key":"h8-role"}""")
        sync()
        assertEquals(listOf("H8 Role", emptyList<Permission>()), tx { XdRole.byHub(rid)?.run { listOf(name, permissions.toList()) } })
        post("roles/$rid/permissions", """{"id":"${tx { Permission.READ_ISSUE.hubUuid }}"}""")
        post("roles/$rid", """{"name":"H8 Role 2"}""")
        sync()
        assertEquals(listOf("H8 Role 2", listOf(Permission.READ_ISSUE)), tx { XdRole.byHub(rid)?.run { listOf(name, permissions.toList()) } })
        TestHosts.hub("DELETE", "roles/$rid")
        sync()
        assertNull(tx { XdRole.byHub(rid) })
    }

    @Test
    fun `license and Jabber settings reach the host, incomplete ones are skipped`() {
        val lic = setting("license")
        val jabber = setting("jabber")
        val old = tx { xdApplicationMetaData.run { username to license } }
        val config = { tx { notificationsConfig.toXd<XdNotificationsConfig>().run { "$enableJabber $jabberServer $jabberPort" } } }
        try {
            post("settings/$lic", """{"service":{"id":"${tx { ringSettings.serviceId }}"},"licenseName":"H8 Owner","licenseKey":"h8-text"}""")
            post("settings/$jabber", """{"enabled":true,"host":"jabber.h8"}""")
            sync()
            assertEquals("H8 Owner h8-text", tx { xdApplicationMetaData.run { "$username $license" } })
            assertEquals(false, config().startsWith("true"))
            post("settings/$jabber", """{"enabled":true,"host":"jabber.h8","port":5222,"login":"h8","serviceName":"h8","password":"p"}""")
            sync()
            assertEquals("true jabber.h8 5222", config())
        } finally {
            post("settings/$lic", """{"service":{"id":"0-0-0-0-0"},"licenseName":"","licenseKey":""}""")
            post("settings/$jabber", """{"enabled":false}""")
            sync()
            tx { xdApplicationMetaData.run { username = old.first; license = old.second } }
        }
    }

    @Test
    fun `SMTP settings and the public locale reach the host only with an embedded Hub`() {
        val smtp = setting("smtp")
        val public = setting("public")
        val config = { tx { notificationsConfig.toXd<XdNotificationsConfig>().run { "$enableSmtp $smtpHost $smtpPort ${mailProtocol?.name}" } } }
        val type = tx { XdRingBundleSettings.getOrCreate().bundleInstallationType }
        try {
            post("settings/$smtp", """{"enabled":true,"host":"smtp.h8","port":25,"from":"h8@x.org","protocol":"SMTP"}""")
            sync()
            assertEquals(false, config().startsWith("true smtp.h8"))
            tx { XdRingBundleSettings.getOrCreate().bundleInstallationType = "BUNDLE" }
            post("settings/$smtp", """{"port":2525}""")
            post("settings/$public", """{"locale":{"name":"fr_FR","language":"fr","region":"FR"}}""")
            sync()
            assertEquals("true smtp.h8 2525 SMTP", config())
            assertEquals("fr", tx { xdApplicationMetaData.localeTag })
        } finally {
            post("settings/$smtp", """{"enabled":false}""")
            post("settings/$public", """{"locale":{"name":"en_US","language":"en","region":"US"}}""")
            sync()
            tx { XdRingBundleSettings.getOrCreate().bundleInstallationType = type }
        }
    }

    @Test
    fun `redirect URIs of the module's service changed in Hub are known to the host`() {
        val sid = tx { ringSettings.serviceId!! }
        val uris = { post("services/$sid", "{}", "GET")["redirectUris"] }
        val old = uris()
        val req = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(HttpServletRequest::class.java)) { _, m, _ ->
            mapOf("getScheme" to "http", "getServerName" to "h8.test", "getServerPort" to 81, "getContextPath" to "")[m.name]
        } as HttpServletRequest
        try {
            post("services/$sid", """{"redirectUris":["http://h8.test:81/admin/hub","http://h8.test:81/oauth"]}""")
            sync()
            tx { redirectUriRegistry.ensureRedirectUriExists(req) }
            assertEquals(2, uris().asJsonArray.size())
        } finally {
            post("services/$sid", """{"redirectUris":$old}""")
            sync()
        }
    }

    @Test
    fun `key stores added, updated and removed in Hub, and imported at start`() {
        val entry = { id: String -> tx { keyStorage.toXd<XdKeyStorage>().entries.toList().firstOrNull { it.hubUuid == id }?.run { "$name ${certificate.subjectX500Principal.name}" } } }
        val ks = id("keystores", """{"name":"h8-key","data":{"bytes":"${b64(pkcs12("h8a"))}","password":"h8pass"}}""")
        sync()
        assertEquals("h8-key CN=h8a", entry(ks))
        post("keystores/$ks", """{"name":"h8-key2","data":{"bytes":"${b64(pkcs12("h8b"))}","password":"h8pass"}}""")
        sync()
        assertEquals("h8-key2 CN=h8b", entry(ks))
        TestHosts.hub("DELETE", "keystores/$ks")
        sync()
        assertNull(entry(ks))
        val start = id("keystores", """{"name":"h8-start","data":{"bytes":"${b64(pkcs12("h8c"))}","password":"h8pass"}}""")
        tx { ringApi.invalidateAllCaches() }
        assertEquals("h8-start CN=h8c", entry(start))
    }

    @Test
    fun `certificates added, disabled and removed in Hub, and imported at start`() {
        val entry = { id: String -> tx { trustStorage.entries.toList().firstOrNull { it.hubUuid == id }?.name } }
        val cert = { cn: String -> b64(KeyStore.getInstance("PKCS12").apply { load(pkcs12(cn).inputStream(), "h8pass".toCharArray()) }.getCertificate(cn).encoded) }
        val c1 = id("certificates", """{"name":"h8-cert1","data":"${cert("h8c1")}"}""")
        val c2 = id("certificates", """{"name":"h8-cert2","data":"${cert("h8c2")}"}""")
        sync()
        assertEquals(listOf("h8-cert1", "h8-cert2"), listOf(entry(c1), entry(c2)))
        post("certificates/$c1", """{"disabled":true}""")
        TestHosts.hub("DELETE", "certificates/$c2")
        sync()
        assertEquals(listOf(null, null), listOf(entry(c1), entry(c2)))
        val c3 = id("certificates", """{"name":"h8-cert3","data":"${cert("h8c3")}"}""")
        sync()
        post("certificates/$c3", """{"disabled":true}""")
        val c4 = id("certificates", """{"name":"h8-cert4","data":"${cert("h8c4")}"}""")
        tx { ringApi.invalidateAllCaches() }
        assertEquals(listOf(null, "h8-cert4"), listOf(entry(c3), entry(c4)))
    }

    @Test
    fun `a Hub team is matched to the local group of its name and marked as a team`() {
        val team = post("projects", """{"key":"H8TEAM","name":"H8 Matched"}""")["team"].asJsonObject["id"].asString
        tx { XdUserGroup.new("H8 Matched Team") }
        tx { ringTeamApi.resolveTeam(team) }
        assertEquals(listOf("$team true"), tx { XdUserGroup.all().asSequence().filter { it.name == "H8 Matched Team" }.map { "${it.hubUuid} ${it.isTeam()}" }.toList() })
    }

    @Test
    fun `events of the module's own service are ignored and a failing handler does not stop the next ones`() {
        sync()
        val ignored = ignoredHubEventsCounter.get()
        val failed = failedHubEventsCounter.get()
        val own = tx { "${ringSettings.serviceId}:${ringSettings.secret}" }
        assertEquals(200, TestHosts.call("POST", "${TestHosts.hubUrl}/api/rest/users", own, """{"login":"h8own"}""").first)
        val gone = id("settings", """{"${'$'}type":"JabberSettingsJSON","type":"h8"}""")
        TestHosts.hub("DELETE", "settings/$gone")
        id("users", """{"login":"h8after"}""")
        sync()
        assertEquals(listOf(ignored + 1, failed + 1), listOf(ignoredHubEventsCounter.get(), failedHubEventsCounter.get()))
        assertEquals(listOf(false, true), tx { listOf(user("h8own") != null, user("h8after") != null) })
    }
}
