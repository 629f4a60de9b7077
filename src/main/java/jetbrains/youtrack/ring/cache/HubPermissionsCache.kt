/*
 * Memoises, per user id and access kind, the project custom fields of the projects where Hub
 * security grants the matching permission. The other lookups filter or map that one list.
 * recalculate empties the map under the lock and marks it valid; invalidate only clears the flag,
 * so the emptying happens on the next checkValid. Entries are filled lazily by getOrPut on a
 * concurrent map, so two threads missing at once may both compute an entry while only one value is
 * kept.
 */
package jetbrains.youtrack.ring.cache

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import java.util.concurrent.ConcurrentHashMap
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.ring.impl.hubSecurity

/**
 * Project custom fields a user may read or update: the fields of the projects where Hub grants
 * the user READ_ISSUE or UPDATE_ISSUE. Filled per user on first use, emptied by recalculate().
 */
class HubPermissionsCache {
    /**
     * Keyed by the user's entity id as text paired with the access kind, so READ and UPDATE lists
     * for one user are kept apart.
     */
    private val fields = ConcurrentHashMap<Pair<String, Security.CustomFieldsAccess>, List<Entity>>()
    @Volatile private var valid = false

    @Synchronized
    fun recalculate() {
        fields.clear()
        valid = true
    }

    fun invalidate() {
        valid = false
    }

    fun checkValid() {
        if (!valid) recalculate()
    }

    /**
     * Recalculation is synchronous, so waiting only means finishing a pending one.
     */
    fun waitForRecalculationIfNeeded() = checkValid()

    fun getPermittedProjectCustomFields(user: Entity?, access: Security.CustomFieldsAccess): Iterable<Entity> {
        checkValid()
        // A null user gets one shared key of its own rather than failing.
        return fields.getOrPut((user?.id?.toString() ?: "") to access) {
            // READ maps to READ_ISSUE; every other access kind maps to UPDATE_ISSUE.
            val permission = if (access == Security.CustomFieldsAccess.READ) Permission.READ_ISSUE else Permission.UPDATE_ISSUE
            val projects = hubSecurity.getProjectsUnordered(user, permission, false).toSet()
            // Scans every ProjectCustomField and keeps those whose project link is in the
            // permitted set; a set makes each membership test cheap.
            QueryOperations.queryGetAll("ProjectCustomField").filter { link(it, "project") in projects }
        }
    }

    /**
     * A field with no bundle link never matches, because its null id differs from any bundleId.
     */
    fun getPermittedProjectCustomFields(user: Entity?, bundleId: EntityId, access: Security.CustomFieldsAccess): Iterable<Entity> =
        getPermittedProjectCustomFields(user, access).filter { link(it, "bundle")?.id == bundleId }

    fun getPermittedProjectCustomFields(user: Entity?, access: Security.CustomFieldsAccess, prototype: Entity): Iterable<Entity> =
        getPermittedProjectCustomFields(user, access).filter { link(it, "prototype") == prototype }

    /**
     * Two projects whose fields share one prototype yield that prototype once; fields without a
     * prototype are dropped.
     */
    fun getPermittedProjectCustomFieldPrototypes(user: Entity?, access: Security.CustomFieldsAccess): Iterable<Entity> =
        getPermittedProjectCustomFields(user, access).mapNotNull { link(it, "prototype") }.distinct()

    fun getPermittedProjectCustomFieldPrototypes(user: Entity?, bundle: Entity, access: Security.CustomFieldsAccess): Iterable<Entity> =
        getPermittedProjectCustomFields(user, bundle.id, access).mapNotNull { link(it, "prototype") }.distinct()

    private fun link(field: Entity, name: String): Entity? = AssociationSemantics.getToOne(field, name)
}
