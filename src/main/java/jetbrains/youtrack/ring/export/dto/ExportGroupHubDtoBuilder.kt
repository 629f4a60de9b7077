/*
 * Converts a user group into a Hub user group DTO and attaches a project chosen by a heuristic.
 * build copies the plain fields and delegates role conversion to the shared roleJsonBuilder. The
 * project choice goes to guessProject, which narrows the project list in up to three passes. It
 * falls back to the Hub global project unless exactly one candidate remains.
 */
package jetbrains.youtrack.ring.export.dto

import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.ring.export.roleJsonBuilder
import jetbrains.youtrack.ring.impl.hubGlobalProjectUuid
import jetbrains.charisma.ring.ringDataStore
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.toList
import mu.KLogging

open class ExportGroupHubDtoBuilder : HubDtoBuilder<XdUserGroup, UserGroupJSON> {

    companion object : KLogging()

    override fun build(entity: XdUserGroup): UserGroupJSON {
        return UserGroupJSON().let { json ->
            json.name = entity.name
            json.description = entity.description
            json.autoJoin = entity.addNewUser
            // A group without an icon gets a null iconUrl, and getDataUri also yields null when
            // encoding fails.
            json.iconUrl = entity.icon?.getDataUri()
            json.projectRoles = roleJsonBuilder.toHubProjectRolesJson(entity.userRoles)
            json.project = guessProject(entity)

            json
        }
    }


    // Tries the project name, then the group's project roles, then the project short name prefix
    private fun guessProject(group: XdUserGroup): ProjectJSON? {
        // The all-users group gets no project at all, while every other group gets a ProjectJSON.
        if (group.allUsersGroup) return null
        // This is a substring match: group "Backend Team" matches project "Backend", but projects
        // "Back" and "Backend" would both match, giving two candidates and triggering the next
        // pass.
        var projects = XdProject.all().toList().filter { group.name.contains(it.name) }

        if (projects.size != 1) {
            // Each pass replaces the earlier candidates rather than intersecting them. A project
            // qualifies when any of the group's roles scoped to it grants either delete
            // permission.
            projects = XdProject.all().toList().filter { project ->
                group.userRoles.filter { userRole ->
                    userRole.projects.contains(project)
                }.any { userRole ->
                    userRole.role.permissions.contains(Permission.DELETE_NOT_OWN_COMMENT) || userRole.role.permissions.contains(Permission.DELETE_ISSUE)
                }
            }
        }

        if (projects.size != 1) {
            projects = XdProject.all().toList().filter { group.name.startsWith(it.shortName) }
        }
        return ProjectJSON().also {
            if (projects.size == 1) {
                // Only a project with a ring id is usable; without one, a warning is logged and
                // the global project is used instead.
                val projectId = ringDataStore.getProjectRingId(projects.first().entity)
                if (projectId == null) {
                    logger.warn("Unexported project detected when exporting groups: ${projects.first().name}")
                    it.id = hubGlobalProjectUuid
                } else {
                    it.id = projectId
                }
            } else {
                // Zero or several candidates both fall back to the global project.
                it.id = hubGlobalProjectUuid
            }
        }
    }
}
