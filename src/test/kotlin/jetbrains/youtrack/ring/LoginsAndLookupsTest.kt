/*
 * Integration tests that run the host application against a Hub server through TestHosts. They
 * cover password and token logins, role and permission lookups, resolving Hub ids to host
 * entities, project teams, imports into Hub, service discovery, the JMX bean, pushing names on a
 * locale change, redirect URI registration and concurrent imports. Host-side work runs inside tx,
 * and Hub state is read and written with the hub REST helper. sync() is called between Hub writes
 * and the host-side checks that depend on them. Entities meant to stay out of Hub are created
 * while ring notifications are suspended for the current thread.
 */
package jetbrains.youtrack.ring

import com.google.gson.JsonElement
import java.io.*
import java.lang.management.ManagementFactory
import java.net.URI
import java.util.Locale
import java.util.concurrent.CyclicBarrier
import javax.management.ObjectName
import jetbrains.charisma.authentication.*
import jetbrains.charisma.installation.localizationService
import jetbrains.charisma.persistence.user.passwordHash
import jetbrains.charisma.persistent.*
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.ring.*
import jetbrains.youtrack.config.ringUrls
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.Permission.Companion.DELETE_ISSUE
import jetbrains.youtrack.core.security.Permission.Companion.READ_ISSUE
import jetbrains.youtrack.persistent.*
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.TestHosts.host
import jetbrains.youtrack.ring.TestHosts.hub
import jetbrains.youtrack.ring.TestHosts.hubUrl
import jetbrains.youtrack.ring.TestHosts.sync
import jetbrains.youtrack.ring.TestHosts.tx
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.impl.hubSecurity
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.sync.*
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import webr.framework.controller.BaseApplication

class LoginsAndLookupsTest {
    /**
     * Evaluating TestHosts.context in the initializer makes the shared test context exist before
     * any helper or test body uses it.
     */
    init { TestHosts.context }
    /**
     * Every entity name in a test starts with this prefix, so tests do not collide in a shared
     * store; for example, a nanoTime of 35 gives "h10z". JUnit's default lifecycle builds one
     * instance per test method, so each test gets its own prefix.
     */
    private val u = "h10" + System.nanoTime().toString(36)
    private inline fun <reified T> bean(name: String) = ServiceLocator.getBean(name) as T
    /**
     * These lookups scan every entity of the type and use first, which throws when nothing
     * matches. Callers run them inside tx.
     */
    private fun user(login: String) = XdUser.all().asSequence().first { it.login == login }
    private fun role(name: String) = XdRole.all().asSequence().first { it.name == name }
    private fun group(name: String) = XdUserGroup.all().asSequence().first { it.name == name }
    /**
     * Returns the raw Entity rather than the XdProject wrapper, so callers use XdProject.wrap
     * whenever they need its properties.
     */
    private fun project(name: String) = XdProject.all().asSequence().first { it.name == name }.entity
    private fun id(e: JsonElement) = e.asJsonObject["id"].asString
    private fun get(path: String) = hub("GET", path).second.asJsonObject
    /**
     * Sends the body to Hub and returns only the id of the object Hub returns.
     */
    private fun post(path: String, body: String) = id(hub("POST", path, body).second)

    /**
     * Creates the user and its profile, adds it to the all-users group, and then reads its Hub id.
     * With local set, replication is suspended for the thread, so Hub never hears of the user and
     * the result may be null.
     */
    private fun newUser(login: String, password: String = "pw", local: Boolean = false): String? {
        if (local) HubReplicatingMarker.suspendRingNotificationsForThread()
        try {
            tx { XdUser.new { this.login = login; this.password = passwordHash(password); profile = XdUserProfile.new(); xdAllUsersGroup.users.add(this) } }
        } finally { if (local) HubReplicatingMarker.resumeRingNotificationsForThread() }
        // The Hub id is read in a separate transaction, after the one that created the user has
        // finished.
        return tx { user(login).hubUuid }
    }

    /**
     * Same pattern as newUser for a project: create it in one transaction, then read its Hub id in
     * another. The short name is the upper-cased name.
     */
    private fun newProject(name: String) = tx { XdProject.new { this.name = name; shortName = name.uppercase() } }.let { tx { XdProject.wrap(project(name)).hubUuid } }

    /**
     * Redirects System.err to a buffer while block runs and returns what was written. The log
     * assertions rely on the logger printing to System.err while this redirect is in place. The
     * old stream is put back in finally, even if block throws.
     */
    private fun stderr(block: () -> Unit): String = ByteArrayOutputStream().also { out ->
        val old = System.err
        System.setErr(PrintStream(out, true))
        try { block() } finally { System.setErr(old) }
    }.toString()

    @Test
    fun `login with a Hub password or perm token, a wrong password refused, logged at info`() {
        val hid = newUser("${u}a", "secret")!!
        val am = bean<IAuthenticationManager>("hubAuthenticationManager")
        // Returns the login of the user the manager authorizes, or null when it refuses the
        // credentials.
        val login = { pw: String -> tx { am.authorize(LoginContext("${u}a", pw))?.let { XdUser.wrap(it).login } } }
        assertEquals("${u}a", login("secret"))
        // A wrong password must produce null and also an INFO line from HubAuthenticationManager
        // in the captured stderr.
        assertTrue(stderr { assertNull(login("wrong")) }.contains("INFO jetbrains.youtrack.ring.impl.HubAuthenticationManager - Rest login attempt failed"))
        // A permanent token issued by Hub for the user is accepted in the password slot.
        val token = hub("POST", "users/$hid/permanenttokens").second.asJsonObject["token"].asString
        assertEquals("${u}a", login(token))
        // login and logout build their URLs from the current request, so a request URI is set
        // first and cleared in finally.
        BaseApplication.setRequestUri(URI("http://localhost/issues"))
        try {
            assertEquals("/oauth?state=%2Fissues%3Fq%3D1|/oauth?state=%2F#renew", am.login.returnTo("http://x/issues?q=1").url() + "|" + am.logout.url())
        } finally { BaseApplication.setRequestUri(null) }
    }

    @Test
    fun `browser login script, service token accepted, untrusted service refused`() {
        val client = bean<HubAuthenticationClient>("hubAuthenticationClient")
        val template = TemplateComponent()
        // The password contains a double quote, so the test can check that the generated script
        // escapes it as p\"w.
        tx { client.doClientLogin(template, "http://back/", "bob", "p\"w") }
        val js = template.commandResponses.single().script
        assertTrue(js.contains("$hubUrl/api/rest/oauth2/interactive/login?response_type=token") && js.contains("password: \"p\\\"w\""))
        // The token from logging in as the Hub service must resolve to a principal that holds
        // DELETE_ISSUE.
        val token = tx { client.loginAsHubService() }.accessToken
        assertTrue(tx { hubSecurity.hasPermission(hubUuidResolver.resolveUserByAuthHeader("Bearer $token"), DELETE_ISSUE) })
        // A service registered in Hub with trusted false gets a token through the
        // client_credentials grant, using its id and secret. The host must answer that token with
        // 401.
        val s = hub("POST", "services", """{"name":"U$u","key":"u$u","trusted":false}""").second.asJsonObject
        val t = TestHosts.call("POST", "$hubUrl/api/rest/oauth2/token?grant_type=client_credentials", "${id(s)}:${s["secret"].asString}", null).second
        assertEquals(401, host("GET", "admin/hub/settings", "Bearer " + t.asJsonObject["accessToken"].asString).first)
    }

    @Test
    fun `Hub roles grant per project, global project grants all, archived refused, unknown user is guest`() {
        // The x user is created local-only, so Hub has no record of it.
        newUser("${u}p"); newUser("${u}g"); newUser("${u}x", local = true)
        newProject("${u}A"); newProject("${u}B")
        // Grants a role in a project by posting projectRoles to the user's Hub record. The project
        // argument is a Hub project id.
        fun grant(login: String, project: String?, name: String) = tx { user(login).hubUuid to role(name).hubUuid }.let { (user, r) ->
            post("users/$user", """{"projectRoles":[{"project":{"id":"$project"},"role":{"id":"$r"}}]}""") }
        grant("${u}p", tx { hubUuidCache.getProjectId(project("${u}A")) }, "DEVELOPER")
        // "0" is used as the global project id here, so OBSERVER there is expected to reach both A
        // and B.
        grant("${u}g", "0", "OBSERVER")
        sync()
        tx {
            val (a, b) = project("${u}A") to project("${u}B")
            // Points x at a Hub id that Hub does not know, so every permission check for x must
            // fail.
            user("${u}x").hubUuid = "gone$u"
            val (p, g, x) = listOf("${u}p", "${u}g", "${u}x").map { user(it).entity }
            // Results are narrowed to A and B because projects made by other tests are also
            // visible.
            val mine = { who: Entity -> hubSecurity.getProjects(who, READ_ISSUE, false)!!.filter { it == a || it == b } }
            val can = { who: Entity, perm: Permission, pr: Entity -> hubSecurity.hasPermission(who, perm, pr) }
            assertTrue(can(p, READ_ISSUE, a) && !can(p, READ_ISSUE, b) && !can(p, DELETE_ISSUE, a))
            assertEquals(listOf(a), mine(p))
            assertTrue(hubSecurity.hasRole(p, a, "DEVELOPER") && !hubSecurity.hasRole(p, b, "DEVELOPER"))
            assertEquals(listOf(a, b), mine(g))
            assertTrue(can(g, READ_ISSUE, b) && !can(x, READ_ISSUE, a))
            // A is archived inside this transaction. The next transaction checks that p loses read
            // access to A and that A drops out of p's projects.
            XdProject.wrap(a).archived = true
        }
        tx {
            val (a, p) = project("${u}A") to user("${u}p").entity
            assertFalse(hubSecurity.hasPermission(p, READ_ISSUE, a) || a in hubSecurity.getProjects(p, READ_ISSUE, false)!!)
        }
    }

    @Test
    fun `restoring root re-enables Hub's login module`() {
        // Finds Hub's built-in login module by its type string, disables it, and then expects
        // restoreRoot to turn it back on. The host's settings page must still return 200
        // afterwards.
        val core = get("authmodules")["items"].asJsonArray.first { it.asJsonObject["type"]?.asString == "Build-in Authorization" }
        hub("POST", "authmodules/${id(core)}", """{"disabled":true}""")
        tx { hubSecurity.restoreRoot("root", "root") }
        assertEquals(false, get("authmodules/${id(core)}")["disabled"].asBoolean)
        assertEquals(200, host("GET", "admin/hub/settings").first)
    }

    @Test
    fun `Hub ids and aliases resolve to host entities, users by token and VCS name`() {
        val uid = newUser("${u}r", "pw")!!
        val rid = newProject("${u}R")!!
        val gid = tx { XdUserGroup.new { name = "${u}G" } }.let { tx { group("${u}G").hubUuid!! } }
        // Each Hub object is created with an alias equal to a host entity's Hub id, and the
        // resolver must map the new Hub id back to that host entity.
        val hubUser = post("users", """{"login":"${u}al","aliases":[{"id":"$uid"}]}""")
        val hubGroup = post("usergroups", """{"name":"${u}GA","aliases":[{"id":"$gid"}]}""")
        val hubRes = post("resources", """{"key":"${u}RA","aliases":[{"id":"$rid"}]}""")
        // This user exists only in Hub and is known by its VCS user name.
        hub("POST", "users", """{"login":"${u}v","vcsUserNames":[{"name":"${u}vcs"}]}""")
        // A password-grant token for the r user, requested with the Hub admin credentials, so the
        // user can be resolved from a Bearer header.
        val t = TestHosts.call("POST", "$hubUrl/api/rest/oauth2/token?grant_type=password&username=${u}r&password=pw", TestHosts.hubAdmin, null).second.asJsonObject["accessToken"].asString
        tx {
            assertEquals(project("${u}R"), hubUuidResolver.resolveProjectByResourceUuid(hubRes))
            assertEquals("${u}r", XdUser.wrap(hubUuidResolver.resolveUser(hubUser)!!).login)
            assertEquals("${u}G", XdUserGroup.wrap(hubUuidResolver.resolveGroup(hubGroup)!!).name)
            assertEquals(role("DEVELOPER").entity, hubUuidResolver.resolveRole(role("DEVELOPER").hubUuid!!))
            assertEquals("${u}r", XdUser.wrap(hubUuidResolver.resolveUserByAuthHeader("Bearer $t")!!).login)
            assertEquals(listOf("${u}v"), hubUuidResolver.findUsersByVcsUsername("${u}vcs").map { XdUser.wrap(it).login })
        }
    }

    @Test
    fun `team membership and team groups follow Hub's project team`() {
        val hid = newUser("${u}t")!!
        newProject("${u}T")
        // The first sync gets the project into Hub, so its team can be read there. The second sync
        // brings the membership change back to the host.
        sync()
        val pid = tx { hubUuidCache.getProjectId(project("${u}T")) }
        val team = id(get("projects/$pid")["team"])
        post("projectteams/$team/users", """{"id":"$hid"}""")
        sync()
        val teams = bean<RingTeamApi>("ringTeamApi")
        tx {
            val p = project("${u}T")
            assertTrue(teams.isTeamMember(user("${u}t").entity, p))
            // resolveTeam maps the Hub team id to a host group. That group must be the project's
            // only team group.
            val group = teams.resolveTeam(team)
            assertEquals(listOf(group), teams.getProjectTeamAsQuery(p).toList())
            // excludeTeamGroups drops the team group and keeps the all-users group.
            assertEquals(listOf(xdAllUsersGroup.entity), teams.excludeTeamGroups(listOf(group, xdAllUsersGroup.entity)).toList())
        }
    }

    @Test
    fun `host entities are imported into Hub once, a group with its team`() {
        // Local-only user, not yet in Hub, so importUser has something to import.
        newUser("${u}i", local = true)
        newProject("${u}IT")
        val importer = bean<RingImporter>("ringImporter")
        HubReplicatingMarker.suspendRingNotificationsForThread()
        try {
            // A group, a project and a role created without replication, so each has no Hub
            // counterpart before the importer runs.
            tx { XdUserGroup.new { name = "${u}IG" }; XdProject.new { name = "${u}IP"; shortName = "${u}IP".uppercase() }; XdRole.new { name = "${u}IR" } }
        } finally { HubReplicatingMarker.resumeRingNotificationsForThread() }
        tx {
            val user = user("${u}i").entity
            importer.importUser(user)
            // A second import of a user that is already imported throws IllegalArgumentException.
            assertThrows(IllegalArgumentException::class.java) { importer.importUser(user) }
            importer.importRole(role("${u}IR").entity)
            importer.importProject(project("${u}IP"))
            // The group is imported together with project IT and the DEVELOPER role. The check at
            // the end expects the group in that project's team.
            importer.importGroup(group("${u}IG").entity, project("${u}IT"), role("DEVELOPER").entity)
        }
        // Hub ids in order: user, role, project IP, group, and project IT's Hub project id.
        val ids = tx { listOf(user("${u}i").hubUuid, role("${u}IR").hubUuid, XdProject.wrap(project("${u}IP")).hubUuid, group("${u}IG").hubUuid, hubUuidCache.getProjectId(project("${u}IT"))) }
        assertEquals("${u}i", get("users/${ids[0]}")["login"].asString)
        assertEquals("${u}IR", get("roles/${ids[1]}")["name"].asString)
        assertEquals(200, hub("GET", "resources/${ids[2]}").first)
        val team = id(get("projects/${ids[4]}")["team"])
        assertTrue(get("projectteams/$team")["groups"].toString().contains(ids[3]!!))
    }

    @Test
    fun `Hub urls, service discovery, the telemetry bean`() {
        val hid = newUser("${u}w")!!
        tx {
            assertEquals(hubUrl, ringUrls.hubUrl)
            assertEquals("$hubUrl/users/$hid", ringUrls.getHubUserUrl(user("${u}w").entity))
        }
        val discovery = bean<RingServiceDiscovery>("ringServiceDiscovery")
        // The Hub service is expected to have the id "0-0-0-0-0".
        assertEquals("0-0-0-0-0", tx { discovery.firstByType("hub") }!!.id)
        hub("POST", "services", """{"name":"S$u","key":"s$u","applicationName":"YouTrack Slack Integration"}""")
        // allByType must list the new service, while firstByType for the same type must return
        // null.
        assertTrue(tx { discovery.allByType("YouTrack Slack Integration") }.any { it.key == "s$u" })
        assertNull(tx { discovery.firstByType("YouTrack Slack Integration") })
        val mbeans = ManagementFactory.getPlatformMBeanServer()
        val strings = arrayOf("java.lang.String", "java.lang.String")
        // Exactly one registered MBean has name=HubIntegration.
        val name = mbeans.queryNames(ObjectName("*:name=HubIntegration,*"), null).single()
        assertEquals("Up and running", mbeans.getAttribute(name, "EventSyncStatusStatus"))
        // setUserHubUuid takes a login and a Hub id, hence the two String types in its signature.
        // For an unknown login the invocation must throw.
        mbeans.invoke(name, "setUserHubUuid", arrayOf("${u}w", "jmx$u"), strings)
        assertEquals("jmx$u", tx { user("${u}w").hubUuid })
        assertThrows(Exception::class.java) { mbeans.invoke(name, "setUserHubUuid", arrayOf("no$u", "x"), strings) }
    }

    @Test
    fun `a locale change pushes the permission names to Hub again`() {
        val pid = tx { READ_ISSUE.hubUuid }
        // The permission is renamed in Hub. A locale change followed by a restore must write the
        // name "Read Issue" back.
        hub("POST", "permissions/$pid", """{"name":"renamed$u"}""")
        val old = tx { ApplicationMetaDataImpl.getLocale() }
        // The original locale is restored in finally, so a failure does not leave the host in
        // German.
        try { tx { localizationService.changeLocale(Locale.GERMAN) } } finally { tx { localizationService.changeLocale(old) } }
        assertEquals("Read Issue", get("permissions/$pid")["name"].asString)
    }

    @Test
    fun `redirect uris registered in Hub, Hub writes audited, failures logged`() {
        // Port derived from nanoTime so runs register different URIs. For example, a nanoTime of
        // 123454321 gives 20000 + 4321 = 24321.
        val port = 20000 + (System.nanoTime() % 10000)
        // Sets the request URI, asks the registry to make sure a redirect URI exists for that
        // request, and clears the URI in finally.
        val register = { url: String ->
            BaseApplication.setRequestUri(URI(url))
            try { tx { bean<RedirectUriRegistry>("redirectUriRegistry").ensureRedirectUriExists(BaseApplication.getRequest()) } } finally { BaseApplication.setRequestUri(null) }
        }
        val log = stderr {
            register("http://localhost:$port/api/x")
            // A non-localhost host. The assertion below expects nothing to be registered for it.
            register("http://$u.test:8123/api/x")
            // A GET for a user Hub does not have returns null, and the failed-request filter logs
            // it.
            assertNull(tx { ringApi.userDAO.get("no$u") })
        }
        val uris = get("services/${tx { ringSettings.serviceId }}")["redirectUris"].toString()
        // One registration on localhost adds both the /oauth and the /admin/hub URIs for the same
        // origin.
        assertTrue(uris.contains("http://localhost:$port/oauth") && uris.contains("http://localhost:$port/admin/hub"))
        assertFalse(uris.contains("$u.test"))
        // The captured log must show the audit line for the POST that updated the service.
        assertTrue(log.contains("INFO jetbrains.youtrack.ring.audit - POST $hubUrl/api/rest/services/"))
        assertTrue(log.contains("INFO jetbrains.youtrack.ring.client.FailedHubRequestsFilter - GET $hubUrl/api/rest/users/no$u"))
    }

    @Test
    fun `two threads importing one Hub id create one entity`() {
        // The user exists only in Hub, so each thread must resolve it into a host entity.
        val hid = post("users", """{"login":"${u}c"}""")
        // The import is keyed by "${u}K". doImport creates the group, and findAlreadyImported
        // looks it up by name.
        val spec = object : HubImportSynchronizer.ImportSpec<XdUserGroup>("${u}K") {
            override fun doImport() = XdUserGroup.new { name = "${u}K" }
            override fun findAlreadyImported() = group("${u}K")
        }
        // The barrier releases both threads together, so their resolve and import calls overlap.
        // got holds the two logins in slots 0 and 1 and the two group names in slots 2 and 3.
        val barrier = CyclicBarrier(2)
        val got = arrayOfNulls<String>(4)
        (0..1).map { i -> Thread { barrier.await(); got[i] = tx { XdUser.wrap(hubUuidResolver.resolveUser(hid)!!).login }; got[i + 2] = tx { hubImportSynchronizer.doImport(spec).name } } }
            .onEach { it.start() }.forEach { it.join(60000) }
        // Both threads must see the same user and the same group. The join waits at most 60 s per
        // thread, so a slot left null fails this check.
        assertEquals(listOf("${u}c", "${u}c", "${u}K", "${u}K"), got.toList())
        // The counts prove that the race created one user for the Hub id and one group with the
        // name.
        assertEquals(listOf(1, 1), tx { listOf(XdUser.all().asSequence().count { it.hubUuid == hid }, XdUserGroup.all().asSequence().count { it.name == "${u}K" }) })
    }
}
