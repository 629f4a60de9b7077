/*
 * Tests the reverse direction: changes made in Hub over its REST API are applied to the host after
 * TestHosts.sync. Most changes are made as an administrator through TestHosts.hub, and some as the
 * module's own service through asModule. Local entities are then found by their hubUuid with
 * byHub, or by short name with project, inside tx. Some tests call ringApi.invalidateAllCaches
 * instead of syncing, to check what is imported at start. Tests that change shared settings or
 * service data post the old values back and sync again in finally blocks.
 */
package jetbrains.youtrack.ring

import java.io.ByteArrayInputStream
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
import kotlinx.dnq.query.*
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** Hub changes (by another service) reach the host in one sync. */
class HubToHostTest {
    /**
     * Reads TestHosts.context before delegating, so the context exists before the first
     * transaction; the value is discarded.
     */
    private fun <T> tx(block: () -> T) = TestHosts.context.let { TestHosts.tx(block) }
    private fun sync() = TestHosts.sync()
    private val icon = "data:image/png;base64,iVBORw0KGgo="

    /**
     * Demands 200, puts the body in the failure message, and returns the body as an object; get
     * and id build on it.
     */
    private fun post(path: String, body: String, method: String = "POST") =
        TestHosts.hub(method, path, body).let { assertEquals(200, it.first, it.second.toString()); it.second.asJsonObject }
    /**
     * A GET is sent through post with an empty JSON body.
     */
    private fun get(path: String) = post(path, "{}", "GET")
    /**
     * Unlike post, the status is not checked; the raw status and body pair is returned.
     */
    private fun delete(path: String) = TestHosts.hub("DELETE", path)
    private fun id(path: String, body: String) = post(path, body)["id"].asString
    /**
     * Calls Hub as the module's service itself, using its service id and secret as credentials, so
     * the resulting event comes from the module. Only the status code is returned.
     */
    private fun asModule(path: String, body: String) =
        TestHosts.call("POST", "${TestHosts.hubUrl}/api/rest/$path", tx { "${ringSettings.serviceId}:${ringSettings.secret}" }, body).first
    /**
     * Scans every entity of the type and returns null when none carries that Hub id; callers run
     * it inside a transaction.
     */
    private fun <T : XdEntity> XdEntityType<T>.byHub(id: String) = all().toList().firstOrNull { it.hubUuid == id }

    /**
     * The project is created locally, which sends it to Hub, and a second transaction reads its
     * Hub project id from the cache. !! throws if the project was not sent.
     */
    private fun localProject(name: String, key: String) =
        tx { XdProject.new { this.name = name; shortName = key } }.let { tx { hubUuidCache.getProjectId(project(key).entity)!! } }
    /**
     * first throws when no project has that short name.
     */
    private fun project(key: String) = XdProject.all().toList().first { it.shortName == key }

    /**
     * keytool from the running JDK writes an EC key pair with subject CN=<cn> into a PKCS12 file.
     * The returned JSON body carries that file in base64, together with its password.
     */
    private fun keyStore(name: String, cn: String): String {
        // The temp file is deleted at once, so only its unique name is used and keytool creates
        // the store itself. waitFor keeps the read below from starting before keytool has
        // finished.
        val f = File.createTempFile("h8ks", ".p12").apply { delete() }
        ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", cn, "-keyalg", "EC", "-dname", "CN=$cn",
            "-storetype", "PKCS12", "-keystore", f.path, "-storepass", "h8pass").inheritIO().start().waitFor()
        return """{"name":"$name","data":{"bytes":"${Base64.getEncoder().encodeToString(f.readBytes().also { f.delete() })}","password":"h8pass"}}"""
    }

    @Test
    fun `a user added and changed in Hub follows in the host`() {
        val hubProject = localProject("H8 Fav", "H8FAV")
        val team = get("projects/$hubProject")["team"].asJsonObject["id"].asString
        val group = id("usergroups", """{"name":"H8 Members"}""")
        val uid = id("users", """{"login":"h8user","name":"H8 User","profile":{"email":{"email":"h8@x.org"}}}""")
        sync()
        // The user made in Hub arrives with its login, name and email after one sync.
        assertEquals("h8user|H8 User|h8@x.org", tx { XdUser.byHub(uid)?.run { "$login|$fullName|$email" } })
        post("users/$uid", """{"login":"h8user2","name":"H8 Two","banned":true,"groups":[{"id":"$group"}],
            "profile":{"email":{"email":"h8b@x.org"},"jabber":{"jabber":"h8@j"},"locale":{"name":"de_DE","language":"de"}}}""")
        post("users/$uid/favoriteprojects", """{"id":"$hubProject"}""")
        post("projectteams/$team/users", """{"id":"$uid"}""")
        sync()
        // All Users is subtracted, so only groups set from Hub are compared. The project team
        // shows up as the group H8 Fav Team, and the favourite shows up as the pinned project
        // H8FAV.
        assertEquals("h8user2 H8 Two h8b@x.org h8@j true de [H8 Members, H8 Fav Team] [H8FAV]", tx { XdUser.byHub(uid)!!.run {
            "$login $fullName $email $jabberAccountName $banned ${profile.locale} ${groups.toList().map { it.name } - "All Users"} ${pinnedProjects.toList().map { it.shortName }}" } })
    }

    @Test
    fun `a login taken locally is kept, the other details follow`() {
        val a = id("users", """{"login":"h8swap1"}""")
        val b = id("users", """{"login":"h8swap2"}""")
        sync()
        // a passes through h8swaptmp, so Hub never holds two users with one login, and all three
        // changes arrive in one sync. After swap(2, 1, ...), Hub has a as h8swap2 and b as
        // h8swap1. Locally, a keeps h8swap1 and b keeps h8swap2, while a's new name is applied.
        // swap(1, 2, "Back") in finally restores Hub.
        fun swap(x: Int, y: Int, name: String) {
            post("users/$a", """{"login":"h8swaptmp"}""")
            post("users/$b", """{"login":"h8swap$y"}""")
            post("users/$a", """{"login":"h8swap$x","name":"$name"}""")
            sync()
        }
        try {
            swap(2, 1, "Swapped")
            assertEquals("h8swap1 Swapped h8swap2", tx { XdUser.byHub(a)!!.run { "$login $fullName " } + XdUser.byHub(b)!!.login })
        } finally {
            swap(1, 2, "Back")
        }
    }

    @Test
    fun `users merged in Hub are merged by their aliases`() {
        val a = id("users", """{"login":"h8merge1"}""")
        val b = id("users", """{"login":"h8merge2"}""")
        sync()
        post("users/merge", """{"users":[{"id":"$a"},{"id":"$b"}]}""")
        sync()
        // Only one local user is left: login h8merge2, carrying b's Hub id.
        assertEquals(listOf("h8merge2 $b"), tx { XdUser.all().toList().filter { it.login.startsWith("h8merge") }.map { "${it.login} ${it.hubUuid}" } })
    }

    @Test
    fun `a group changed in Hub gets its name, icon and members`() {
        val uid = id("users", """{"login":"h8member"}""")
        val gid = id("usergroups", """{"name":"H8 Group"}""")
        sync()
        post("usergroups/$gid", """{"name":"H8 Group2","iconUrl":"$icon"}""")
        post("usergroups/$gid/users", """{"id":"$uid"}""")
        sync()
        val group = { tx { XdUserGroup.byHub(gid)!!.run { "$name ${this.icon?.mimeType} ${users.toList().map { it.login }}" } } }
        assertEquals("H8 Group2 image/png [h8member]", group())
        // An empty iconUrl clears the local icon, which then prints as null.
        post("usergroups/$gid", """{"iconUrl":""}""")
        sync()
        assertEquals("H8 Group2 null [h8member]", group())
    }

    @Test
    fun `a project updated in Hub, also by the module, gets archived flag, icon and team name`() {
        val hubProject = localProject("H8 Arch", "H8ARCH")
        // The local team rename is overwritten by the sync: the team name comes back as the
        // project name plus " Team".
        tx { project("H8ARCH").teamGroup!!.name = "H8 Renamed Team" }
        post("projects/$hubProject", """{"archived":true,"icon":"$icon"}""")
        sync()
        assertEquals(listOf(true, "image/png", "H8 Arch Team"), tx { project("H8ARCH").run { listOf(archived, this.icon?.mimeType, teamGroup?.name) } })
        // A change made as the module itself is still applied to the project.
        asModule("projects/$hubProject", """{"archived":false}""")
        sync()
        assertEquals(false, tx { project("H8ARCH").archived })
    }

    @Test
    fun `a project removed in Hub unlinks its used team and deletes an unused one`() {
        val ids = listOf("Used", "Unused").map { localProject("H8 $it", "H8$it") }
        // Only the Used project's team gets a local member; the Unused team stays empty.
        tx { project("H8Used").teamGroup!!.users.add(UserImportUtil.createUniqueUser("h8teamuser", null, null).toXd()) }
        ids.forEach { delete("projects/$it") }
        sync()
        // The prefix "H8 U" matches both teams, so single proves the unused team was deleted. The
        // used team keeps its Hub id, and Hub still lists its member.
        val teams = tx { XdUserGroup.all().toList().filter { it.name.startsWith("H8 U") }.map { it.name to it.hubUuid!! } }
        assertEquals("H8 Used Team", teams.single().first)
        assertEquals("h8teamuser", get("usergroups/${teams[0].second}")["users"].asJsonArray[0].asJsonObject["login"].asString)
    }

    @Test
    fun `a resource updated in Hub recalculates the project id cache`() {
        localProject("H8 Res", "H8RES")
        // The resource H8RES2 is created in Hub and attached to the second project.
        val resource = id("resources", """{"key":"H8RES2","name":"H8 Res 2"}""")
        val second = id("projects", """{"key":"H8RESP2","name":"H8 Res P2"}""")
        post("projects/$second/resources", """{"id":"$resource"}""")
        sync()
        val old = tx { project("H8RES").hubUuid!! }
        try {
            // The local project is pointed at that resource, and the resource is then updated in
            // Hub. The sync recalculates the cache, which now maps the local project to second.
            tx { project("H8RES").hubUuid = resource }
            post("resources/$resource", """{"name":"H8 Res 2 renamed"}""")
            sync()
            assertEquals(second, tx { hubUuidCache.getProjectId(project("H8RES").entity) })
        } finally {
            // The old Hub id is restored and the cache recalculated, so later lookups of H8RES see
            // the original project.
            tx { project("H8RES").hubUuid = old; hubUuidCache.recalculate() }
        }
    }

    @Test
    fun `a role added, changed and removed in Hub follows`() {
        val rid = id("roles", """{"name":"H8 Role","key":"h8-role"}""")
        sync()
        val role = { tx { XdRole.byHub(rid)?.run { "$name ${permissions.toList()}" } } }
        assertEquals("H8 Role []", role())
        // Permissions are added to the role by their Hub id.
        post("roles/$rid/permissions", """{"id":"${tx { Permission.READ_ISSUE.hubUuid }}"}""")
        post("roles/$rid", """{"name":"H8 Role 2"}""")
        sync()
        assertEquals("H8 Role 2 [READ_ISSUE]", role())
        delete("roles/$rid")
        sync()
        // After deletion, byHub finds no role, so the lambda gives null.
        assertNull(role())
    }

    @Test
    fun `settings reach the host, license, Jabber when complete, SMTP and locale with an embedded Hub`() {
        // %20 is an encoded space in the query. Each type's first settings id is taken and the
        // four ids are destructured.
        val (lic, jabber, smtp, public) = listOf("license", "jabber", "smtp", "public").map { get("settings?query=type:%20$it")["items"].asJsonArray[0].asJsonObject["id"].asString }
        // The full JSON of each setting is kept so finally can post it back unchanged.
        val hubOld = listOf(lic, jabber, smtp, public).map { it to get("settings/$it").toString() }
        val old = tx { xdApplicationMetaData.run { listOf(username, license) } to XdRingBundleSettings.getOrCreate().bundleInstallationType }
        val local = { tx { notificationsConfig.toXd<XdNotificationsConfig>().run { "$enableJabber $jabberServer $jabberPort $enableSmtp $smtpHost $smtpPort ${mailProtocol?.name}" } } }
        try {
            post("settings/$lic", """{"service":{"id":"${tx { ringSettings.serviceId }}"},"licenseName":"H8","licenseKey":"h8"}""")
            // Jabber without a port or login is not applied. Neither is SMTP before the
            // installation type is BUNDLE, so the check below finds no h8 value in the local
            // config.
            post("settings/$jabber", """{"enabled":true,"host":"jabber.h8"}""")
            post("settings/$smtp", """{"enabled":true,"host":"smtp.h8","port":25,"from":"h8@x.org","protocol":"SMTP"}""")
            sync()
            assertEquals("H8 h8", tx { xdApplicationMetaData.run { "$username $license" } })
            assertTrue("h8" !in local(), local())
            // Completing Jabber and switching to BUNDLE lets both apply at the next sync. SMTP
            // keeps the earlier host with the new port, and the public locale sets the
            // application's locale tag.
            post("settings/$jabber", """{"enabled":true,"host":"jabber.h8","port":5222,"login":"h8"}""")
            tx { XdRingBundleSettings.getOrCreate().bundleInstallationType = "BUNDLE" }
            post("settings/$smtp", """{"port":2525}""")
            post("settings/$public", """{"locale":{"name":"fr_FR","language":"fr","region":"FR"}}""")
            sync()
            assertEquals("true jabber.h8 5222 true smtp.h8 2525 SMTP fr", local() + " " + tx { xdApplicationMetaData.localeTag })
        } finally {
            hubOld.forEach { (id, json) -> post("settings/$id", json) }
            sync()
            tx { xdApplicationMetaData.run { username = old.first[0]; license = old.first[1] }; XdRingBundleSettings.getOrCreate().bundleInstallationType = old.second }
        }
    }

    @Test
    fun `redirect URIs of the module's service changed in Hub are known`() {
        val sid = tx { ringSettings.serviceId!! }
        val uris = { get("services/$sid")["redirectUris"] }
        val old = uris()
        val req = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(HttpServletRequest::class.java)) { _, m, _ ->
            mapOf("getScheme" to "http", "getServerName" to "localhost", "getServerPort" to 81, "getContextPath" to "")[m.name]
        } as HttpServletRequest
        try {
            post("services/$sid", """{"redirectUris":["http://localhost:81/admin/hub","http://localhost:81/oauth"]}""")
            sync()
            // After the sync, the registry already knows the URIs posted to Hub, so ensuring one
            // for this request leaves Hub with two.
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
        val ks = id("keystores", keyStore("h8-key", "h8a"))
        sync()
        assertEquals("h8-key CN=h8a", entry(ks))
        // Posting a new store to the same id replaces the entry's name and certificate.
        post("keystores/$ks", keyStore("h8-key2", "h8b"))
        sync()
        assertEquals("h8-key2 CN=h8b", entry(ks))
        delete("keystores/$ks")
        sync()
        assertNull(entry(ks))
        // Added without a sync; clearing the caches imports it as at start.
        val start = id("keystores", keyStore("h8-start", "h8c"))
        tx { ringApi.invalidateAllCaches() }
        assertEquals("h8-start CN=h8c", entry(start))
    }

    @Test
    fun `certificates added, disabled and removed in Hub, and imported at start`() {
        val entry = { id: String -> tx { trustStorage.entries.toList().firstOrNull { it.hubUuid == id }?.name } }
        val jdk = KeyStore.getInstance(File(System.getProperty("java.home") + "/lib/security/cacerts"), "changeit".toCharArray())
        // cert(n) posts the n-th certificate of the JDK store in base64 as a Hub certificate and
        // returns its id.
        val cert = { n: Int -> id("certificates", """{"name":"h8-cert$n","data":"${Base64.getEncoder().encodeToString(jdk.getCertificate(jdk.aliases().toList()[n]).encoded)}"}""") }
        val (c1, c2) = listOf(1, 2).map(cert)
        sync()
        assertEquals(listOf("h8-cert1", "h8-cert2"), listOf(c1, c2).map(entry))
        // A disabled certificate is removed locally just like a deleted one.
        post("certificates/$c1", """{"disabled":true}""")
        delete("certificates/$c2")
        sync()
        assertEquals(listOf(null, null), listOf(c1, c2).map(entry))
        // c3 is synced first, then disabled in Hub without a sync, while c4 is added without a
        // sync. The import after clearing the caches drops c3 and adds c4.
        val c3 = cert(3)
        sync()
        post("certificates/$c3", """{"disabled":true}""")
        val c4 = cert(4)
        tx { ringApi.invalidateAllCaches() }
        assertEquals(listOf(null, "h8-cert4"), listOf(c3, c4).map(entry))
        HubReplicatingMarker.suspendRingNotificationsForThread() // a local certificate that Hub does not know
        try { tx { trustStorage.addTrustedCert(ByteArrayInputStream(jdk.getCertificate(jdk.aliases().toList()[5]).encoded), "h8-local", null) } }
        finally { HubReplicatingMarker.resumeRingNotificationsForThread() }
        // A certificate added and removed in Hub before a sync leaves the local-only certificate
        // in place.
        delete("certificates/" + cert(6))
        sync()
        assertEquals(listOf("h8-local"), tx { trustStorage.entries.toList().map { it.name }.filter { it == "h8-local" } })
    }

    @Test
    fun `a Hub team is matched to the local group of its name and marked`() {
        // Creating the Hub project also creates its team, and a local group named after the
        // project plus " Team" is made next.
        val team = post("projects", """{"key":"H8TEAM","name":"H8 Matched"}""")["team"].asJsonObject["id"].asString
        tx { XdUserGroup.new("H8 Matched Team") }
        tx { ringTeamApi.resolveTeam(team) }
        // Exactly one group of that name carries the team's Hub id and is a team, so resolveTeam
        // reused it instead of making another.
        assertEquals(listOf("$team true"), tx { XdUserGroup.all().toList().filter { it.name == "H8 Matched Team" }.map { "${it.hubUuid} ${it.isTeam()}" } })
    }

    @Test
    fun `own events are ignored, a failing handler is counted and the next ones run`() {
        // The first sync takes in earlier events, so the counters only change for this test's
        // events.
        sync()
        val counts = { listOf(ignoredHubEventsCounter.get(), failedHubEventsCounter.get()) }
        val before = counts()
        // Created as the module itself, this event is counted as ignored, and no local user h8own
        // appears.
        asModule("users", """{"login":"h8own"}""")
        // A Jabber settings object of type h8 is created and deleted, and its failing handler
        // raises the failed count. In the raw string, '${'$'}' is a literal dollar sign.
        delete("settings/" + id("settings", """{"${'$'}type":"JabberSettingsJSON","type":"h8"}"""))
        // An ordinary user created after the failure still reaches the host.
        id("users", """{"login":"h8after"}""")
        sync()
        assertEquals(before.map { it + 1 }, counts())
        assertEquals(listOf("h8after"), tx { XdUser.all().toList().map { it.login }.filter { it == "h8own" || it == "h8after" } })
    }
}
