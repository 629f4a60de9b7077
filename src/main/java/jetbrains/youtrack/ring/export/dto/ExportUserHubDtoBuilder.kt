/*
 * Converts a user into a Hub user DTO by copying ban flag, visible name, jabber account, login,
 * project roles, group memberships and details. Group memberships are sent as id-only references
 * and always end with the all-users group. The companion holds a case-insensitive email pattern
 * and an extension that turns a user's email into an EmailJSON.
 */
package jetbrains.youtrack.ring.export.dto

import java.util.regex.Pattern
import jetbrains.jetpass.rest.dto.EmailJSON
import jetbrains.jetpass.rest.dto.JabberJSON
import jetbrains.jetpass.rest.dto.ProfileJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.ring.export.roleJsonBuilder
import jetbrains.youtrack.ring.export.userDetailJsonBuilder
import jetbrains.youtrack.ring.hubUuid
import jetbrains.charisma.persistent.xdAllUsersGroup
import kotlinx.dnq.query.toList
import mu.KLogging

open class ExportUserHubDtoBuilder : HubDtoBuilder<XdUser, UserJSON> {

    override fun build(entity: XdUser): UserJSON {
        val user = UserJSON()
        user.banned = entity.banned
        user.name = entity.visibleName
        user.profile = ProfileJSON().also {
            it.jabber = JabberJSON().apply {
                jabber = entity.jabberAccountName
            }
        }
        user.login = entity.login
        user.projectRoles = roleJsonBuilder.toHubProjectRolesJson(entity.userRoles)
        user.groups = getUserGroupsJSON(entity)
        user.details = userDetailJsonBuilder.getUserDetails(entity)

        return user
    }

    protected fun getUserGroupsJSON(user: XdUser): List<UserGroupJSON> {
        // This reference is appended unconditionally after the user's own groups, so it is always
        // last in the list.
        val allUsersGroup = UserGroupJSON().also { it.id = xdAllUsersGroup.hubUuid }
        // Groups without a Hub uuid are skipped, and the rest become references carrying only that
        // uuid.
        return user.groups.toList().filter { it.hubUuid != null }.map { group ->
            UserGroupJSON().also { it.id = group.hubUuid }
        } + allUsersGroup
    }

    companion object : KLogging() {
        /**
         * Returns null when the email is absent or fails the pattern, logging only the latter
         * case; the root user's email is marked verified.
         */
        fun XdUser.toEmailJson(): EmailJSON? {
            if (email != null) {
                if (HUB_EMAIL_PATTERN.matcher(email).matches()) {
                    val json = EmailJSON()
                    json.email = email
                    if (root)
                        json.verified = true
                    return json
                }
                logger.warn("Email $email is not valid and cannot be exported into Hub")
            }
            return null
        }

        val HUB_EMAIL_REGEXP = "([\\w-]+([\\+\\.][\\w-]+)*)@([\\w-]+\\.)+[a-z]{2,}\$"
        val HUB_EMAIL_PATTERN = Pattern.compile(HUB_EMAIL_REGEXP, Pattern.CASE_INSENSITIVE)
    }
}
