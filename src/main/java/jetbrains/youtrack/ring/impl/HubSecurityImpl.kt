/*
 * Answers permission, role and project-visibility questions by translating local user, permission
 * and project entities into Hub ids through a UUID cache and querying the Hub permission cache
 * exposed by RingAPI. initCache must run first: it fills the lateinit fields and then sets
 * initComplete, which gates invalidate, calculatePermissionCache and
 * waitForPermissionCacheRecalculation. System and service users skip every Hub check, so they get
 * all projects and true from each permission and role test. A user with no usable Hub uuid is
 * checked with the guest account's permissions. Custom-field queries go to a local
 * HubPermissionsCache built during initialization.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.persistence.user.BaseSecurity
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.ring.RingAPI
import jetbrains.youtrack.api.ring.RingSecurity
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.ring.cache.AllProjectsCache
import jetbrains.youtrack.ring.cache.HubPermissionsCache
import jetbrains.youtrack.ring.cache.HubUuidCache
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.ringAuditLog
import jetbrains.youtrack.ring.sync.hubUuidCache
import jetbrains.youtrack.ring.cache.allProjectsCache
import mu.KLogging
import org.springframework.stereotype.Service

@Service("ringSecurity")
@LocalScoped
class HubSecurityImpl : BaseSecurity(), RingSecurity {

    /**
     * These lateinit fields are assigned only in initCache; the delegating methods and checkValid
     * have no guard, so calling them earlier throws UninitializedPropertyAccessException.
     */
    @Volatile private lateinit var customFieldsCache: HubPermissionsCache
    @Volatile private lateinit var uuidCache: HubUuidCache
    @Volatile private lateinit var remoteApi: RingAPI
    @Volatile private lateinit var projectsCache: AllProjectsCache
    /**
     * Written last in initCache, after every field above, so a thread that reads true through this
     * volatile flag also sees the fields assigned.
     */
    @Volatile private var initComplete = false

    override fun initCache() {
        uuidCache = hubUuidCache
        // Recalculated before the other caches are built, since permission, user and project
        // lookups all go through it.
        uuidCache.recalculate()
        remoteApi = ringApi
        projectsCache = allProjectsCache
        customFieldsCache = HubPermissionsCache().apply { recalculate() }
        initComplete = true
    }

    override fun isInitComplete() = initComplete

    override fun invalidate() {
        if (initComplete) {
            projectsCache.invalidate()
            customFieldsCache.invalidate()
        }
    }

    /**
     * Unlike invalidate, this has no initComplete guard, so it requires initCache to have run.
     */
    override fun checkValid() {
        projectsCache.checkValid()
    }

    override fun calculatePermissionCache() {
        if (initComplete) {
            // Both validity checks run inside one transaction on the transient store.
            DnqUtils.getTransientStore().transactional {
                customFieldsCache.checkValid()
                projectsCache.checkValid()
            }
        }
    }

    override fun waitForPermissionCacheRecalculation() {
        if (initComplete) {
            logger.debug { "Waiting for custom field permission cache recalculation" }
            customFieldsCache.waitForRecalculationIfNeeded()
            logger.debug { "Custom field permission cache is recalculated successfully" }
        }
    }

    override fun getPermittedProjectCustomFields(user: Entity?, access: Security.CustomFieldsAccess): Iterable<Entity> = customFieldsCache.getPermittedProjectCustomFields(user, access)
    override fun getPermittedProjectCustomFields(user: Entity?, bundleId: EntityId, access: Security.CustomFieldsAccess): Iterable<Entity> = customFieldsCache.getPermittedProjectCustomFields(user, bundleId, access)
    /**
     * Reduces the bundle entity to its id and reuses the id-based lookup.
     */
    override fun getPermittedProjectCustomFields(user: Entity?, bundle: Entity, access: Security.CustomFieldsAccess): Iterable<Entity> = customFieldsCache.getPermittedProjectCustomFields(user, bundle.id, access)
    override fun getPermittedProjectCustomFields(user: Entity?, access: Security.CustomFieldsAccess, prototype: Entity): Iterable<Entity> = customFieldsCache.getPermittedProjectCustomFields(user, access, prototype)
    override fun getPermittedProjectCustomFieldPrototypes(user: Entity?, access: Security.CustomFieldsAccess): Iterable<Entity> = customFieldsCache.getPermittedProjectCustomFieldPrototypes(user, access)
    override fun getPermittedProjectCustomFieldPrototypes(user: Entity?, bundle: Entity, access: Security.CustomFieldsAccess): Iterable<Entity> = customFieldsCache.getPermittedProjectCustomFieldPrototypes(user, bundle, access)

    /**
     * System and service users get every project, sorted, whatever the permission.
     */
    override fun getProjects(user: Entity?, permission: Permission, includeArchived: Boolean): List<Entity>? =
        if (isSystemOrService(user)) {
            projectsCache.getAllProjectsSorted(includeArchived)
        } else {
            getProjects(getUuid(user), permission, includeArchived)
        }

    /**
     * A permission with no Hub id is queried as the empty string; toList gives the caller a List
     * even when the global-project shortcut returns a cached collection.
     */
    override fun getProjects(userRingId: String, permission: Permission, includeArchived: Boolean): List<Entity>? =
        mapToYouTrackProjects(
            remoteApi.permissionCache.user(userRingId).withPermission(getUuid(permission) ?: "")
                .accessibleProjects, includeArchived, { ArrayList<Entity>(it.size) }
        ).toList()

    /**
     * Non-system users get a HashSet, so order is lost and duplicates collapse; system and service
     * users still get the sorted list.
     */
    override fun getProjectsUnordered(user: Entity?, permission: Permission, includeArchived: Boolean): Collection<Entity> {
        return if (isSystemOrService(user)) {
            projectsCache.getAllProjectsSorted(includeArchived)
        } else {
            mapToYouTrackProjects(
                remoteApi.permissionCache.user(getUuid(user)).withPermission(getUuid(permission) ?: "")
                    .accessibleProjectsUnordered, includeArchived, { HashSet<Entity>(it.size) }
            )
        }
    }

    /**
     * Expands Hub project uuids into local projects. For example, with uuids {A, B}, A mapping to
     * p1 and B to archived p2, and includeArchived false, the result is [p1]. resultFactory picks
     * the collection type and sizes it by the uuid count.
     */
    private fun mapToYouTrackProjects(uuids: Set<String>, includeArchived: Boolean, resultFactory: (Set<String>) -> MutableCollection<Entity>): Collection<Entity> {
        // access to the global project grants access to every project
        if (uuids.contains(hubGlobalProjectUuid)) {
            return projectsCache.getAllProjectsSorted(includeArchived)
        }
        val result = resultFactory(uuids)
        uuids
            .asSequence()
            .flatMap { uuidCache.getProjects(it).asSequence() }
            .forEach { if (includeArchived || !projectsCache.archived.contains(it)) result.add(it) }
        return result
    }

    /**
     * Non-system users pass only if Hub grants the permission globally; an unmapped permission is
     * checked under the empty id.
     */
    override fun hasPermission(user: Entity?, permission: Permission): Boolean {
        if (!isSystemOrService(user)) {
            if (!remoteApi.permissionCache.user(getUuid(user)).withPermission(getUuid(permission) ?: "").canAccess()) {
                return false
            }
        }
        return true
    }

    override fun hasPermission(user: Entity?, permission: Permission, project: Entity): Boolean {
        if (!isSystemOrService(user)) {
            // Archived projects are refused to ordinary users before Hub is asked, while system
            // and service users still pass.
            if (projectsCache.archived.contains(project)) {
                return false
            }
            val canProjectAccess = remoteApi.permissionCache.user(getUuid(user)).withPermission(getUuid(permission) ?: "")
                .toProject(uuidCache.getProjectId(project) ?: "")
                .canAccess()
            if (!canProjectAccess) {
                return false
            }
        }
        return true
    }

    override fun hasRole(user: Entity?, roleName: String): Boolean {
        if (!isSystemOrService(user)) {
            // Takes the first role Hub returns for the name; if there is none, or it has no id,
            // ordinary users are refused.
            val role = remoteApi.roleDAO.getByName(roleName)?.first()
            val id = role?.id
            if (id == null || !remoteApi.permissionCache.user(getUuid(user)).withRole(id).canAccess()) {
                return false
            }
        }
        return true
    }

    override fun hasRole(user: Entity?, project: Entity, roleName: String): Boolean {
        if (!isSystemOrService(user)) {
            val role = remoteApi.roleDAO.getByName(roleName)?.first()
            val id = role?.id
            if (id == null || !remoteApi.permissionCache.user(getUuid(user), false).withRole(id)
                    .toProject(uuidCache.getProjectId(project) ?: "")
                    .canAccess()
            ) {
                return false
            }
        }
        return true
    }

    /**
     * The local root restore and the Hub notification run as one audited activity; any exception
     * is logged and swallowed, so callers get no failure signal.
     */
    override fun restoreRoot(login: String, password: String) {
        try {
            ringAuditLog.withActivity("Root restore") {
                super.restoreRoot(login, password)
                hubRootRestorer.postRestoredRootToHub()
            }
        } catch (e: Exception) {
            logger.warn("Unable to restore root password", e)
        }
    }

    private fun getUuid(permission: Permission): String? {
        return uuidCache.getPermissionId(permission)
    }

    /**
     * Three cases fall back to the guest id: a null user, a user with no Hub uuid, and a uuid that
     * Hub's user lookup does not find. Only the last two are logged as errors.
     */
    private fun getUuid(user: Entity?): String {
        return if (user == null) {
            remoteApi.userDAO.guest.id
        } else {
            val uuid = user.hubUuid
            if (uuid == null) {
                logger.error("User ${XdUser.wrap(user).login} is not associated with Hub, using guest permissions")
                return remoteApi.userDAO.guest.id
            } else {
                if (remoteApi.userDAO.get(uuid) == null) {
                    logger.error("User uuid $uuid for user ${XdUser.wrap(user).login} does not make sense in Hub, using guest permissions")
                    return remoteApi.userDAO.guest.id
                }
                uuid
            }
        }
    }

    /**
     * Resolves the persistent User class for the entity and asks it whether the user is a system
     * or a service account.
     */
    private fun isSystemOrService(user: Entity?) = (DnqUtils.getPersistentClassInstance(user, "User") as UserImpl).let { it.isSystem(user) || it.isService(user) }

    private fun incompatible() = "Call to this method is not allowed if YouTrack is integrated with Hub."

    /**
     * Both per-project permission methods always throw, since permissions here come from Hub.
     */
    override fun getPermissionToProjectInMemory(user: Entity, withIssues: Boolean) =
        throw UnsupportedOperationException(incompatible())

    override fun getPermissionToProject(user: Entity) =
        throw UnsupportedOperationException(incompatible())

    /**
     * Returns the localized name when asked, otherwise a fixed English string.
     */
    override fun getImplementationName(localize: Boolean): String {
        return if (localize) localizer.localizedMsg("HubSecurityImpl.Hub_permission_management")
        else "Hub permission management"
    }

    /**
     * Extra users are banned only when Hub is embedded; otherwise this does nothing.
     */
    override fun banExtraUsers() {
        if (ringConfig.hasEmbeddedHub()) {
            super.banExtraUsers()
        }
    }

    companion object : KLogging()
}
