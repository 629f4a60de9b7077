/*
 * Builds a minimal Hub user DTO for the root user: always unbanned, with its project roles and a
 * single login detail. It sets no name, login, groups or profile.
 */
package jetbrains.youtrack.ring.export.dto

import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.ring.export.roleJsonBuilder
import jetbrains.youtrack.ring.export.userDetailJsonBuilder

class RestoreRootUserHubDtoBuilder : HubDtoBuilder<XdUser, UserJSON> {
    override fun build(entity: XdUser): UserJSON {
        return UserJSON().apply {
            banned = false
            projectRoles = roleJsonBuilder.toHubProjectRolesJson(entity.userRoles)
            details = setOf(userDetailJsonBuilder.getLoginUserDetailsJSON(entity))
        }
    }
}
