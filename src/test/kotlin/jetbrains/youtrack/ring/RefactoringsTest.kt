/*
 * Tests for the host's Hub-related refactorings. Each test first builds data in the old shape,
 * locally or in Hub. It then runs the refactoring with apply(), which deletes its applied marker
 * and has the container run whatever is pending, and checks the result in the host, in Hub or in
 * both. Tests that overwrite shared data, such as Hub ids, the export log or the guest, put the
 * original values back in finally blocks. Some refactorings hand work to the background job
 * processor, so those tests call drainJobs before checking Hub.
 */
package jetbrains.youtrack.ring

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import jetbrains.charisma.persistence.customfields.userActionJobProcessor
import jetbrains.charisma.persistent.security
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.database.MemoryStore
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.persistent.XdUserProfile
import jetbrains.youtrack.persistent.pinnedProjects
import jetbrains.youtrack.persistent.security.XdPermission
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.persistent.setPinned
import jetbrains.youtrack.refactoring.XdAppliedRefactoring
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.ring.TestHosts.hub
import jetbrains.youtrack.ring.TestHosts.tx
import jetbrains.youtrack.ring.persistence.XdExportMessage
import jetbrains.youtrack.ring.persistence.XdRingBundleSettings
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.refactoring.*
import jetbrains.youtrack.ring.sync.hubUuidCache
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RefactoringsTest {
    /**
     * Suffix that makes this instance's entity names unique.
     */
    private val s = System.nanoTime().toString(36)

    /** Unmarks the refactoring and lets the host's container apply what is pending; tells whether it is marked applied. */
    private inline fun <reified T : XdRefactoring> apply(): Boolean {
        val r = TestHosts.context.getBean(T::class.java)
        // Deleting every XdAppliedRefactoring with the refactoring's name makes the container
        // treat it as pending again. The result can be false when the refactoring does not mark
        // itself applied, as the guest test expects.
        tx { XdAppliedRefactoring.filter { it.name eq r.name }.toList().forEach { it.delete() } }
        ringContextRefactoringContainer.applyPending()
        return tx { r.isApplied }
    }

    /**
     * Reads the applied flag without running anything.
     */
    private inline fun <reified T : XdRefactoring> isApplied() = tx { TestHosts.context.getBean(T::class.java).isApplied }

    /** Waits (bounded) until the background jobs queued so far have run. */
    private fun drainJobs() {
        val done = CountDownLatch(1)
        // The latch is released by a job queued behind the earlier ones. The assertion fails if
        // that does not happen within 60 s.
        userActionJobProcessor.queue(object : Job() { override fun execute() = done.countDown() })
        assertTrue(done.await(60, TimeUnit.SECONDS))
    }

    /** A local change that is not replicated to Hub (old data). */
    private fun <T> quietly(block: () -> T): T {
        HubReplicatingMarker.suspendRingNotificationsForThread()
        // Resumed in finally so a failing block does not leave replication off for the thread.
        try { return tx(block) } finally { HubReplicatingMarker.resumeRingNotificationsForThread() }
    }

    /**
     * Must be called inside tx. The user gets a login, a full name and a profile, but no password
     * or group membership.
     */
    private fun newUser(login: String) = XdUser.new { this.login = login; fullName = login; profile = XdUserProfile.new() }
    private fun hubObj(path: String) = hub("GET", path).second.asJsonObject
    /**
     * Returns the set of ids in the named array field of a Hub object, or null when the field is
     * missing.
     */
    private fun ids(path: String, field: String) = hubObj(path)[field]?.asJsonArray?.map { it.asJsonObject["id"].asString }?.toSet()

    @Test
    fun `roles holding ADMIN_APP get admin update and read instead`() {
        val (old, other) = tx {
            // Builds the legacy state: a permission entity named ADMIN_APP, linked through the raw
            // "permissions" association of a role.
            val adminApp = XdPermission.new { name = "ADMIN_APP" }
            XdRole.new { name = "r47$s" }.also { DirectedAssociationSemantics.createToMany(it.entity, "permissions", adminApp.entity) } to
                XdRole.new { name = "o47$s" }.also { it.addPermission(Permission.READ_ISSUE) }
        }
        assertTrue(apply<RefactoringAddLowLevelReadPermissionToYTDatabaseRoles>())
        tx {
            assertEquals(setOf(Permission.ADMIN_UPDATE_APP, Permission.ADMIN_READ_APP), old.permissions.toSet())
            // A role without ADMIN_APP keeps exactly the permissions it had, and the ADMIN_APP
            // entity itself is gone.
            assertEquals(listOf(Permission.READ_ISSUE), other.permissions.toList())
            assertTrue(XdPermission.all().asSequence().none { it.name == "ADMIN_APP" })
        }
    }

    @Test
    fun `Hub roles holding admin update gain admin read`() {
        val (update, read) = tx { Permission.ADMIN_UPDATE_APP.hubUuid!! to Permission.ADMIN_READ_APP.hubUuid!! }
        // The role is created directly in Hub with only admin update. After the refactoring its
        // permissions must be exactly update and read.
        val role = hub("POST", "roles", """{"name":"r53$s","key":"r53$s"}""").second.asJsonObject["id"].asString
        hub("POST", "roles/$role/permissions", """{"id":"$update"}""")
        assertTrue(apply<RefactoringSupportLowLevelReadAdminPermission>())
        assertEquals(setOf(update, read), ids("roles/$role", "permissions"))
    }

    @Test
    fun `roles with admin read gain READ_HIDDEN_STUFF`() {
        val (admin, other) = tx {
            XdRole.new { name = "r48$s" }.also { it.addPermission(Permission.ADMIN_READ_APP) } to
                XdRole.new { name = "o48$s" }.also { it.addPermission(Permission.READ_ISSUE) }
        }
        // Only the role with admin read gains READ_HIDDEN_STUFF. The other role's permissions are
        // unchanged.
        assertTrue(apply<RefactoringAddReadHiddenStuff>())
        tx {
            assertEquals(setOf(Permission.ADMIN_READ_APP, Permission.READ_HIDDEN_STUFF), admin.permissions.toSet())
            assertEquals(listOf(Permission.READ_ISSUE), other.permissions.toList())
        }
    }

    @Test
    fun `the clean-up clears every Hub mapping, and only with its parameter`() {
        val result = tx {
            // Snapshots every Hub id it can reach: application metadata, users, groups, projects,
            // roles and permissions. The finally restores them after the clean-up wipes them.
            val meta = xdApplicationMetaData.let { it to it.hubUuid }
            val mapped = (XdUser.all().toList() + XdUserGroup.all().toList() + XdProject.all().toList() + XdRole.all().toList())
                .associateWith { it.hubUuid }
            val perms = Permission.values().associateWith { it.hubUuid }
            // Each export message is copied into a closure that can recreate it later. The values
            // are read now, while the messages still exist.
            val log = ringSettings.profile.messages.toList().map { m ->
                val sv = m.severity; val text = m.message; val ts = m.timestamp; val fix = m.quickfix
                { XdExportMessage.new { severity = sv; message = text; timestamp = ts; quickfix = fix } }
            }
            try {
                // The first run, without the property, must leave every mapping as it was.
                apply<RefactoringCleanUpAllRingData>()
                val kept = mapped.all { (e, id) -> e.hubUuid == id }
                System.setProperty("jetbrains.youtrack.ring.clearLinks", "true")
                // The second run, with clearLinks set, must clear every mapping.
                apply<RefactoringCleanUpAllRingData>()
                // The result starts with kept, followed by any Hub ids and messages that survived.
                // The expected listOf(true) therefore means every one of them was cleared.
                listOf<Any?>(kept) + mapped.keys.mapNotNull { it.hubUuid } + perms.keys.mapNotNull { it.hubUuid } + ringSettings.profile.messages.toList().map { it.message }
            } finally {
                System.clearProperty("jetbrains.youtrack.ring.clearLinks")
                mapped.forEach { (e, id) -> e.hubUuid = id }
                perms.forEach { (p, id) -> p.hubUuid = id }
                meta.first.hubUuid = meta.second
                log.forEach { ringSettings.profile.messages.add(it()) }
                // Marking the clean-up applied keeps the container from running it again in later
                // tests.
                TestHosts.context.getBean(RefactoringCleanUpAllRingData::class.java).markApplied()
            }
        }
        assertEquals(listOf(true), result)
    }

    @Test
    fun `Hub users created with the default admin name are renamed to their login`() {
        val new = hub("POST", "users", """{"login":"fn$s","name":"default_admin_name"}""").second.asJsonObject["id"].asString
        // Both users start with the default admin name, but this one has an explicit early
        // creationTime. The refactoring renames only the other user to its login.
        val old = hub("POST", "users", """{"login":"fo$s","name":"default_admin_name",
            "creationTime":{"year":2015,"month":0,"dayOfMonth":1,"hourOfDay":0,"minute":0,"second":0}}""").second.asJsonObject["id"].asString
        assertTrue(apply<RefactoringFixDefaultAdminAccount>())
        assertEquals("fn$s", hubObj("users/$new")["name"].asString)
        assertEquals("default_admin_name", hubObj("users/$old")["name"].asString)
    }

    @Test
    fun `a local group named like a Hub team is marked as that team`() {
        // Creating the project in Hub also creates its team, and the team's id is taken from the
        // response.
        val team = hub("POST", "projects", """{"key":"T51$s","name":"t51$s"}""").second.asJsonObject["team"].asJsonObject["id"].asString
        // A local group named "<project name> Team" must take the team's Hub id, become a team,
        // and not be duplicated.
        val group = quietly { XdUserGroup.new("t51$s Team") }
        assertTrue(apply<RefactoringMarkGroupsAsTeams>())
        tx {
            assertEquals(team, group.hubUuid)
            assertTrue(group.isTeam())
            assertEquals(1, XdUserGroup.all().asSequence().count { it.name == "t51$s Team" })
        }
    }

    @Test
    fun `user and group Hub ids move over from RingUserData and ringGroupId`() {
        val result = tx {
            val users = XdUser.all().toList().associateWith { it.hubUuid }
            val groups = XdUserGroup.all().toList().associateWith { it.hubUuid }
            users.forEach { (u, id) ->
                val data = MemoryStore.newEntity("RingUserData").also { PrimitiveAssociationSemantics.set(it, "ringUserId", id) }
                DirectedAssociationSemantics.setToOne(u.entity, "ringData", data)
                u.hubUuid = null
            }
            groups.forEach { (g, id) -> PrimitiveAssociationSemantics.set(g.entity, "ringGroupId", id); g.hubUuid = null }
            try {
                // Checks, in order: the refactoring applied, users got their ids back and lost
                // ringData, groups got their ids back and lost ringGroupId, and no RingUserData
                // entities remain.
                listOf(apply<RefactoringMigrateFromRingUserData>(), users.all { (u, id) -> u.hubUuid == id && AssociationSemantics.getToOne(u.entity, "ringData") == null },
                    groups.all { (g, id) -> g.hubUuid == id && PrimitiveAssociationSemantics.get(g.entity, "ringGroupId", String::class.java) == null },
                    MemoryStore.all("RingUserData").isEmpty())
            } finally {
                // The original ids are restored whatever the checks found.
                users.forEach { (u, id) -> u.hubUuid = id }
                groups.forEach { (g, id) -> g.hubUuid = id }
            }
        }
        assertEquals(listOf(true, true, true, true), result)
    }

    @Test
    fun `the guest is synced from Hub, and stays unmarked while unmapped`() {
        val guest = tx { security.getGuest().toXd<XdUser>() }
        val id = tx { guest.hubUuidNotNull }
        try {
            // While the guest has no Hub id, the refactoring must not report itself as applied.
            quietly { guest.banned = true; guest.hubUuid = null }
            assertFalse(apply<RefactoringSyncGuest>())
            quietly { guest.hubUuid = id }
            // Once the id is back, it applies and the sync from Hub clears banned.
            assertTrue(apply<RefactoringSyncGuest>())
            assertFalse(tx { guest.banned })
        } finally {
            quietly { guest.hubUuid = id; guest.banned = false }
        }
    }

    @Test
    fun `logins go to Hub, or come from Hub with the parameter`() {
        val (a, b, gone) = tx { Triple(newUser("la$s"), newUser("lb$s"), newUser("lc$s")) }
        val aId = tx { a.hubUuidNotNull }
        // Local-only renames of a and b. The gone user is pointed at an id Hub does not know, and
        // the refactoring clears that mapping.
        quietly { a.login = "la2$s"; b.login = "lb2$s"; gone.hubUuid = "gone$s" }
        apply<RefactoringSyncLoginsWithHub>()
        // The login pushes run as background jobs, so Hub and the applied flag are checked after
        // drainJobs.
        drainJobs()
        assertTrue(isApplied<RefactoringSyncLoginsWithHub>())
        assertEquals("la2$s", hubObj("users/$aId")["login"].asString)
        tx { assertNull(gone.hubUuid) }
        quietly { a.login = "la3$s" }
        // With syncLoginsFromHub set, logins are taken from Hub instead. a returns to the la2
        // login it has in Hub, b stays lb2, and root keeps "root".
        System.setProperty("jetbrains.youtrack.ring.syncLoginsFromHub", "true")
        try {
            assertTrue(apply<RefactoringSyncLoginsWithHub>())
        } finally {
            System.clearProperty("jetbrains.youtrack.ring.syncLoginsFromHub")
        }
        tx { assertEquals("la2$s", a.login); assertEquals("lb2$s", b.login); assertEquals("root", XdUser.all().asSequence().first { it.root }.login) }
    }

    @Test
    fun `pins follow Hub favourites, or go to an embedded Hub`() {
        val (u, p, q) = tx { Triple(newUser("pu$s"), XdProject.new { name = "p56$s"; shortName = "P56$s" }, XdProject.new { name = "q56$s"; shortName = "Q56$s" }) }
        // The cache is recalculated so q's Hub project id is available right away.
        tx { hubUuidCache.recalculate() }
        val (uId, qId) = tx { u.hubUuidNotNull to hubUuidCache.getProjectId(q.entity) }
        // This pin is replicated and becomes a Hub favourite. The local unpin that follows is not,
        // so the refactoring restores the pin from Hub.
        tx { setPinned(p, true, u) }
        quietly { setPinned(p, false, u) }
        assertTrue(apply<RefactoringSyncProjectPinStatus>())
        tx { assertEquals(listOf(p), u.pinnedProjects.toList()) }
        quietly { setPinned(p, false, u); setPinned(q, true, u) }
        // Switching the installation type to "BUNDLE" makes the refactoring push local pins to Hub
        // instead. The original type is restored in finally.
        val type = tx { XdRingBundleSettings.getOrCreate().let { s -> s.bundleInstallationType.also { s.bundleInstallationType = "BUNDLE" } } }
        try {
            assertTrue(apply<RefactoringSyncProjectPinStatus>())
            drainJobs()
        } finally {
            tx { XdRingBundleSettings.getOrCreate().bundleInstallationType = type }
        }
        // Hub favourites must now equal the local pins: only q.
        assertEquals(setOf(qId), ids("users/$uId", "favoriteProjects"))
    }
}
