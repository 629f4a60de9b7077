/*
 * Resolves a Hub account, identified by its id, to a local XdUser and mirrors that account onto
 * it: details, group and team membership, and pinned projects. The remote account is either passed
 * to the secondary constructor or fetched lazily with the SYNC_PARTIAL field set. If that fetch
 * returns nothing, the sync returns null. Guests and regular accounts take different merge and
 * detail paths. Both paths then sync groups, teams and pins, and stamp the remote id as the local
 * user's hubUuid. The inner import spec reads remoteUser, so the account must be loaded before an
 * import starts.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.charisma.authentication.UserImportUtil
import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.persistent.pinnedProjects
import jetbrains.youtrack.persistent.setPinned
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.isTeam
import jetbrains.youtrack.ring.impl.HubUuidResolverImpl
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.toXd

class RingUser(private val remoteUserId: String) {

    /**
     * Set either by the secondary constructor or by ensureRemoteUserInited. Reading it before
     * either has run throws.
     */
    lateinit var remoteUser: User

    constructor(user: User) : this(user.id) {
        this.remoteUser = user
    }

    /**
     * Checks the local uuid mapping first and returns a match without syncing anything. Only when
     * no local user carries this uuid does it run the full resolveAndSync.
     */
    fun resolveOrSyncIfMissing(): XdUser? {
        val user = (hubUuidResolver as HubUuidResolverImpl).resolveUserByUuidOnly(remoteUserId)
        user?.toXd<XdUser>()?.let { return it }

        return resolveAndSync()
    }

    fun resolveAndSync(): XdUser? {
        return resolveAndSync(false)
    }

    /**
     * Like resolveAndSync, but also copies the remote locale onto the user, and only for non-guest
     * accounts.
     */
    fun resolveAndSyncWithLocale(): XdUser? {
        return resolveAndSync(true)
    }

    private fun resolveAndSync(withLocale: Boolean): XdUser? {
        if (ensureRemoteUserInited()) return null

        val user = if (remoteUser.isGuest == true) {
            RingUserMerger().merge(MergeIterable.guest(remoteUser))
                    .also {
                        RingUserDetailsSync().syncGuestDetails(it, remoteUser)
                    }
        } else {
            resolveUser(remoteUser)
                    .also {
                        val userDetailSync = RingUserDetailsSync()
                        userDetailSync.syncUserDetails(it, remoteUser)
                        if (withLocale) {
                            userDetailSync.syncLocale(it, remoteUser)
                        }
                    }
        }

        syncUserGroups(user, remoteUser)
        syncTeams(user, remoteUser)
        syncPinnedProjects(user)

        user.hubUuid = remoteUser.id
        return user
    }

    /**
     * Returns true only when the account was unset and getUser returned null. It returns false
     * when the account was already set or has just been fetched, which is why callers treat true
     * as "give up".
     */
    private fun ensureRemoteUserInited(): Boolean {
        if (!this::remoteUser.isInitialized) {
            remoteUser = hubClient.accountsClient.userClient.getUser(remoteUserId, SYNC_PARTIAL) ?: return true
        }
        return false
    }

    private fun resolveUser(remoteUser: User): XdUser {
        val resolvedUsers = MergeIterable.user(remoteUser)
        // With no matching local users a new one is imported, otherwise all matches are merged
        // into a single XdUser.
        val user = if (resolvedUsers.isEmpty())
            hubImportSynchronizer.doImport(UserImportSpec())
        else
            RingUserMerger().merge(resolvedUsers)
        return user
    }

    private fun syncPinnedProjects(user: XdUser) {
        ensureRemoteUserInited()
        // Current pins are keyed by Hub project id. Each remote favourite found in the map is
        // removed, since it is already pinned. A favourite not in the map gets every local project
        // with that Hub id pinned. Example: local pins {A,B} and remote favourites {B,C} lead to B
        // being removed from the map, C being pinned, and A being unpinned below.
        val currentPinned = user.pinnedProjects.asIterable().associateBy { hubUuidCache.getProjectId(it.entity) }.toMutableMap()
        remoteUser.favoriteProjects?.forEach { project ->
            if (currentPinned.remove(project.id!!) == null) {
                hubUuidCache.getProjects(project.id!!).forEach {
                    it.toXd<XdProject>().setPinned(true, user)
                }
            }
        }
        // what is left in the map - were unpinned
        currentPinned.values.forEach { it.setPinned(false, user) }
    }

    private fun syncUserGroups(user: XdUser, remoteUser: User) {
        // Only Hub-linked groups that are not teams are compared, so local-only groups keep their
        // members. Teams go through syncTeams against transitiveTeams instead.
        val userGroups = user.groups.asIterable().filter { it.hubUuid != null && !it.isTeam() }
        val remoteUuids = (remoteUser.groups ?: emptyList())
                .asSequence()
                .map { it.id }
                .toSet()

        doSyncGroups(user, remoteUuids, userGroups)
    }

    private fun syncTeams(user: XdUser, remoteUser: User) {
        val teams = user.groups.asIterable().filter { it.hubUuid != null && it.isTeam() }
        val remoteTeams = (remoteUser.transitiveTeams ?: emptyList())
                .asSequence()
                .map { it.id }
                .toSet()

        doSyncGroups(user, remoteTeams, teams)
    }

    /**
     * First drops the user from each local group whose uuid is absent remotely. Then it adds the
     * user to the first local group matching each remote uuid not already held. A remote uuid with
     * no local group is skipped.
     */
    private fun doSyncGroups(user: XdUser, remoteUuids: Set<String>, userGroups: List<XdUserGroup>) {
        val localUuids = mutableSetOf<String?>()
        for (localGroup in userGroups) {
            val localUserUuid = localGroup.hubUuid
            localUuids.add(localUserUuid)
            if (!remoteUuids.contains(localUserUuid)) {
                user.groups.remove(localGroup)
            }
        }
        for (remoteUuid in remoteUuids) {
            if (!localUuids.contains(remoteUuid)) {
                XdUserGroup.filter { it.hubUuid eq remoteUuid }.firstOrNull()?.let { user.groups.add(it) }
            }
        }
    }

    /**
     * The import is keyed by the remote id. findAlreadyImported throws when no local user has that
     * uuid, rather than returning null.
     */
    inner class UserImportSpec : HubImportSynchronizer.ImportSpec<XdUser>(remoteUser.id) {
        override fun doImport(): XdUser {
            val user = UserImportUtil.createUniqueUser(
                    remoteUser.login,
                    remoteUser.name,
                    remoteUser.profile?.email?.email).toXd<XdUser>()
            user.hubUuid = remoteUser.id
            // Runs after hubUuid is set, so the new user is already linked when the sync starts.
            ringApi.syncNow()
            return user
        }

        override fun findAlreadyImported(): XdUser? {
            return ((hubUuidResolver as HubUuidResolverImpl).resolveUserByUuidOnly(remoteUser.id
                    ) ?: throw IllegalStateException("Failed to import user account from Hub, giving up")
                    ).toXd()
        }
    }

    companion object {
        /**
         * These are the fields fetched for a lazily loaded account. Among them are group ids with
         * alias ids, transitive team ids and favourite project ids, all of which the sync methods
         * above read.
         */
        val SYNC_PARTIAL: Partial<Partial.User> = Partial.user(
                Partial.User.ID,
                Partial.User.ALIAS_IDS,
                Partial.User.LOGIN,
                Partial.User.NAME,
                Partial.User.BANNED,
                Partial.User.GUEST,
                Partial.User.PROFILE(),
                Partial.User.GROUPS(Partial.UserGroup.ID, Partial.UserGroup.ALIASES(Partial.Alias.ID)),
                Partial.User.TRANSITIVE_TEAMS(Partial.ProjectTeam.ID),
                Partial.User.DETAILS(Partial.Details.ID),
                Partial.User.ALIASES(Partial.Alias.ID, Partial.Alias.ACTION),
                Partial.User.FAVORITE_PROJECTS(Partial.Project.ID)
        )
    }
}
