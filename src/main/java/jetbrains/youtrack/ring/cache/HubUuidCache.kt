/*
 * Keeps in-memory lookups between Hub project ids and local "Project" entities, plus a map from
 * Permission to its Hub id, all filled by recalculate and read through three getters. recalculate
 * does nothing unless the Ring config is enabled. It builds new project maps off to the side and
 * then swaps them into volatile fields, so readers see a complete old or new map. Permission ids
 * are written in place and never removed. It dereferences the store's thread session with !!, so
 * it must run inside a session.
 */
package jetbrains.youtrack.ring.cache

import java.util.concurrent.ConcurrentHashMap

import jetbrains.charisma.main.LocalScoped
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.config.getRingConfig
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.getTransientEntityStore
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.export.adapter.HubSyncAdapter

import mu.KLogging

import org.springframework.stereotype.Component

@Component
@LocalScoped
class HubUuidCache {

    @Volatile
    private var uuidToYoutrackProjects = ConcurrentHashMap<String, List<Entity>>()

    @Volatile
    private var projectUuids = ConcurrentHashMap<Entity, String>()

    private val permissionIdCache = ConcurrentHashMap<Permission, String>()

    fun recalculate() {
        if (getRingConfig().isEnabled) {
            Permission.values().forEach { permission ->
                val id = permission.hubUuid
                if (id != null) {
                    permissionIdCache[permission] = id
                } else {
                    logger.error { "Permission $permission has no Hub mapping" }
                }
            }
            // These locals shadow the fields and are only published at the end, so getProjects
            // never reads a half-built map.
            val uuidToYoutrackProjects = ConcurrentHashMap<String, List<Entity>>()
            val projectUuids = ConcurrentHashMap<Entity, String>()
            ringApi.projectDAO.getAllItems(true).forEach { hubProject ->
                val projectsInHubProject = arrayListOf<Entity>()
                hubProject.resources.forEach { resource ->
                    // only the first matching YouTrack project is mapped per resource
                    getTransientEntityStore().threadSession!!.find("Project", HubSyncAdapter.HUB_ID, resource.id).firstOrNull()?.let {
                        val project: Entity = DnqUtils.cast(it, "Project")
                        projectsInHubProject.add(project)
                        projectUuids[project] = hubProject.id
                    }
                }
                // A Hub project whose resources match no local project still gets an entry, an
                // empty list.
                uuidToYoutrackProjects[hubProject.id] = projectsInHubProject
            }
            this.uuidToYoutrackProjects = uuidToYoutrackProjects
            this.projectUuids = projectUuids
        }
    }

    /**
     * An unknown Hub id yields an empty list rather than null.
     */
    fun getProjects(projectUuid: String): List<Entity> = uuidToYoutrackProjects[projectUuid] ?: emptyList()

    fun getProjectId(project: Entity): String? = projectUuids[project]

    fun getPermissionId(permission: Permission): String? = permissionIdCache[permission]

    companion object : KLogging()
}
