/*
 * Collects the local entities that match one Hub entity and tags each with a merge marker in a
 * shared marker map as it is found. Iteration looks up entities linked by the Hub id, which are
 * always tagged MERGE, and entities linked by each alias, which are tagged with that alias's
 * action, then returns both as one distinct sequence. Subclasses supply the two lookups. Markers
 * stay set after iteration, so they can be read later with shouldBeMerged or shouldBeDeleted.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.charisma.service.userService
import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.impl.HubUuidResolverImpl
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList
import mu.KLogging

abstract class MergeIterable<T : XdEntity>(private val hubEntity: IdItem, private val type : String) : Iterable<T> {
    override fun iterator(): Iterator<T> {
        // The id lookup runs first, so an entity found both by id and by an alias ends up with the
        // alias action, e.g. an alias with action DELETE overwrites the earlier MERGE.
        val resolved = linkedById().union(linkedByAliases()).distinct()

        if (hubEntity.aliases.isNotEmpty()) {
            logger.debug { "Received aliases for ${hubEntity.format()}: ${hubEntity.aliases.map { "${it.id} - ${it.action}" }}" }
            logger.debug { "Resolved local entities for ${hubEntity.format()}: ${resolved.map { "${it.entityId} - ${it.getMergeMarker()}" }}" }
        }

        return resolved.iterator()
    }

    private fun linkedById(): Iterable<T> {
        val id = hubEntity.id
        return resolveAllByUuid(id)
                .onEach { it.setMergeMarker("MERGE") }
    }

    private fun linkedByAliases(): Iterable<T> {
        // Null aliases give an empty list. Aliases with no local match are dropped by mapNotNull.
        // A missing action falls back to MERGE after a warning.
        return hubEntity.aliases?.mapNotNull {
            resolvedFirstByUuid(it.id).also { local ->
                if (it.action == null) {
                    logger.warn("Alias ${it.id} for ${hubEntity.format()} has no action defined. Defaulting to 'MERGE'.")
                }
                local?.setMergeMarker(it.action ?: "MERGE")
            }
        } ?: emptyList()
    }

    protected abstract fun resolvedFirstByUuid(uuid: String): T?

    protected abstract fun resolveAllByUuid(uuid: String): Iterable<T>

    private fun IdItem.format() = "$type [$id]"

    companion object : KLogging() {
        fun user(hubUser: User) = UserIterable(hubUser)

        fun guest(hubUser: User) = GuestIterable(hubUser)

        fun group(hubGroup: UserGroup) = GroupIterable(hubGroup)

        fun team(hubTeam: ProjectTeam) = TeamIterable(hubTeam)
    }

    open class UserIterable(hubUser: User) : MergeIterable<XdUser>(hubUser, "User") {
        override fun resolvedFirstByUuid(uuid: String): XdUser? {
            // Uses the resolver's UUID-only lookup, so the global resolver must be a
            // HubUuidResolverImpl or the cast throws.
            val resolver = hubUuidResolver as HubUuidResolverImpl
            return resolver.resolveUserByUuidOnly(uuid)?.toXd()
        }

        override fun resolveAllByUuid(uuid: String): List<XdUser> {
            return XdUser.all().filter { it.hubUuid eq uuid }.toList()
        }
    }

    class GuestIterable(hubUser: User) : UserIterable(hubUser) {
        override fun resolveAllByUuid(uuid: String): List<XdUser> {
            // The guest is added to the id matches, so it is always tagged MERGE. distinct keeps
            // it once if it already matched the UUID.
            return (super.resolveAllByUuid(uuid) + userService.guest.toXd<XdUser>()).distinct()
        }
    }

    open class GroupIterable(hubGroup: IdItem) : MergeIterable<XdUserGroup>(hubGroup, "User Group") {
        override fun resolvedFirstByUuid(uuid: String): XdUserGroup? {
            // Aliases take only the first group with that UUID, while the id lookup below takes
            // every match.
            return XdUserGroup.all().filter { it.hubUuid eq uuid }.firstOrNull()
        }

        override fun resolveAllByUuid(uuid: String): List<XdUserGroup> {
            return XdUserGroup.all().filter { it.hubUuid eq uuid }.toList()
        }
    }

    /**
     * Teams are looked up as user groups by UUID.
     */
    class TeamIterable(hubTeam: ProjectTeam) : GroupIterable(hubTeam)
}
