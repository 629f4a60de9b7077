/*
 * Maps user roles to Hub project roles. Each role yields one entry per project it is scoped to, or
 * a single global-project entry when it has none. The JSON variant wraps the same list in the same
 * order.
 */
package jetbrains.youtrack.ring.export.dto

import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.pojo.api.security.ProjectImpl
import jetbrains.jetpass.pojo.api.security.ProjectRoleImpl
import jetbrains.jetpass.pojo.api.security.RoleImpl
import jetbrains.jetpass.rest.dto.ProjectRoleJSON
import jetbrains.youtrack.persistent.security.XdUserRole
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuid
import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Service

@Service
class RoleJsonBuilder {

    fun toHubProjectRoles(youtrackRoles: Iterable<XdUserRole>): List<ProjectRole> =
        youtrackRoles.flatMap { userRole ->
            val roleImpl =
                RoleImpl().apply {
                    // The role's Hub uuid is used when present; otherwise the role adapter exports
                    // the role and the uuid of the result is used.
                    id = userRole.role.hubUuid ?: hubAdapterFactory.getRoleAdapter().export(userRole.role).hubUuid
                }
            // Example: a role scoped to three projects yields three entries sharing one RoleImpl,
            // while an unscoped role yields one global entry.
            if (userRole.projects.size() > 0) {
                userRole.projects.toList().map { xdProject ->
                    ringApi.resourceDAO.get(xdProject.hubUuid)?.project.let {
                        ProjectRoleImpl(
                            ProjectImpl().also { project -> project.id = it?.id },
                            roleImpl)
                    }
                }
            } else {
                listOf(ProjectRoleImpl(ringApi.projectDAO.global, roleImpl))
            }
        }


    fun toHubProjectRolesJson(youtrackRoles: Iterable<XdUserRole>): List<ProjectRoleJSON> =
        toHubProjectRoles(youtrackRoles).map { ProjectRoleJSON(it) }
}
