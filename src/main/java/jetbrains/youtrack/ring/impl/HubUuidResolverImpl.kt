/*
 * Maps Hub uuids to local projects, users, groups and roles. Each lookup first matches the HUB_ID
 * property locally. When Ring is enabled and nothing matches, it fetches the Hub entity and tries
 * its alias ids. Users and groups then fall back to hubUserResolver and RingGroup. VCS user name
 * search asks Hub for users and maps each one through resolveUser.
 */
package jetbrains.youtrack.ring.impl

import com.jetbrains.teamsys.dnq.database.EntityOperations

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyEqual
import jetbrains.jetpass.client.accounts.UserClient
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.ring.HubUuidResolver
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.HUB_ID
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.adapter.HubSyncAdapter
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.sync.RingGroup
import jetbrains.youtrack.ring.sync.hubUserResolver

import kotlinx.dnq.query.asIterable

import mu.KLogging

import org.springframework.stereotype.Service

@Service("hubUuidResolver")
class HubUuidResolverImpl : HubUuidResolver {

    companion object : KLogging()

    override fun resolveProjectByResourceUuid(uuid: String) = with(resolveProjectByUuidOnly(uuid)) {
        /**
         * Hub is queried only on a local miss with Ring enabled; otherwise the local result,
         * possibly null, is returned.
         */
        if (ringConfig.isEnabled && EntityOperations.equals(this, null)) {
            val hubResource = ringApi.resourceDAO.get(uuid)
            // The fold starts from the null miss, and a later matching alias replaces an earlier
            // one: with aliases a and b both found locally, b's project wins. A missing resource
            // or null aliases gives null.
            hubResource?.aliases?.fold(this) { project, alias ->
                val resolvedProjectByAlias = resolveProjectByUuidOnly(alias.id)
                if (!EntityOperations.equals(resolvedProjectByAlias, null)) resolvedProjectByAlias else project
            } ?: this
        } else this
    }

    private fun resolveProjectByUuidOnly(uuid: String): Entity? =
            DnqUtils.cast(QueryOperations.getFirst(QueryOperations.query("Project", PropertyEqual(HubSyncAdapter.HUB_ID, uuid))), "Project")

    override fun resolveUserByAuthHeader(header: String?): Entity? {
        // The lookup runs in a transaction on the transient store and returns its entity, or null.
        return DnqUtils.getTransientStore().transactional {
            hubUserResolver.resolveByAuthHeader(header)?.entity
        }
    }

    override fun findUsersByVcsUsername(name: String): List<Entity> = when {
        !ringConfig.isEnabled -> listOf()
        else -> try {
            val filter = UserClient.filter()
            filter.query("vcsUserName: {$name}")
            val page = hubClient.accountsClient.userClient.getUserPage(filter, null)
            (page.users.map { resolveUser(it.id!!) }).filterNotNull()
        } catch (e: Exception) {
            logger.warn("Failed to resolve Hub user by VCS user name $name", e)
            listOf()
        }
    }

    override fun resolveUser(uuid: String) = with(resolveUserByUuidOnly(uuid)) {
        if (ringConfig.isEnabled) {
            val result = if (EntityOperations.equals(this, null)) {
                val hubUser = ringApi.userDAO.get(uuid)
                hubUser?.aliases?.fold(this) { user, alias ->
                    val resolvedUserByAlias = resolveUserByUuidOnly(alias.id)
                    if (!EntityOperations.equals(resolvedUserByAlias, null)) resolvedUserByAlias else user
                } ?: this
            } else this
            // When neither the uuid nor any alias matches locally, hubUserResolver is the last
            // resort.
            if (EntityOperations.equals(result, null)) hubUserResolver.resolve(uuid)?.entity else result
        } else this
    }

    override fun resolveGroup(uuid: String) = with(resolveUserGroupByUuidOnly(uuid)) {
        if (ringConfig.isEnabled) {
            val result = if (EntityOperations.equals(this, null)) {
                val hubGroup = ringApi.userGroupDAO.get(uuid)
                hubGroup?.aliases?.fold(this) { group, alias ->
                    val resolvedGroupByAlias = resolveUserGroupByUuidOnly(alias.id)
                    if (!EntityOperations.equals(resolvedGroupByAlias, null)) resolvedGroupByAlias else group
                } ?: this
            } else this
            // With no local or alias match, RingGroup resolves the group from its uuid.
            if (EntityOperations.equals(result, null)) RingGroup(uuid).resolve()?.entity else result
        } else this
    }

    /**
     * All roles are scanned in order; first throws NoSuchElementException when no role has this
     * hubUuid.
     */
    override fun resolveRole(hubUuid: String): Entity = XdRole.all().asIterable().first { hubUuid == it.hubUuid }.entity

    private fun resolveUserGroupByUuidOnly(uuid: String): Entity? =
            QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", PropertyEqual(HUB_ID, uuid)))

    /**
     * Public, unlike the other local lookups: it matches HUB_ID only and never contacts Hub.
     */
    fun resolveUserByUuidOnly(uuid: String): Entity? =
            QueryOperations.getFirst(QueryOperations.query(null, "User", PropertyEqual(HUB_ID, uuid)))
}
