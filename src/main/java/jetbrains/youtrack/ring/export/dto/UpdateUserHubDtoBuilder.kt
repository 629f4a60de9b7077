/*
 * Builds a partial Hub user JSON for a user update, always setting the Hub id and filling only the
 * fields whose change hasChanges detects on oldEntity. Email and group JSON come from helpers on
 * the base ExportUserHubDtoBuilder, and project roles come from roleJsonBuilder. The locale is the
 * only change checked on the user's profile entity rather than on the user.
 */
package jetbrains.youtrack.ring.export.dto

import jetbrains.jetpass.rest.dto.JabberJSON
import jetbrains.jetpass.rest.dto.LocaleJSON
import jetbrains.jetpass.rest.dto.ProfileJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserProfile
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.export.roleJsonBuilder
import kotlinx.dnq.util.hasChanges

class UpdateUserHubDtoBuilder(private val oldEntity: XdUser) : ExportUserHubDtoBuilder() {

    override fun build(entity: XdUser): UserJSON = UserJSON().apply {
        id = entity.hubUuidNotNull
        if (oldEntity hasChanges XdUser::banned) {
            banned = entity.banned
        }
        if (oldEntity hasChanges XdUser::fullName) {
            name = entity.visibleName
        }
        if (oldEntity hasChanges XdUser::login) {
            login = entity.login
        }
        // The profile object is created and attached even when no profile field changed, so the
        // result always has a profile, possibly with nothing set in it.
        val userProfileJSON = ProfileJSON()
        if (oldEntity hasChanges XdUser::jabberAccountName) {
            userProfileJSON.jabber = JabberJSON().apply {
                jabber = entity.jabberAccountName
            }
        }
        if (oldEntity hasChanges XdUser::email) {
            userProfileJSON.email = entity.toEmailJson()
        }
        profile = userProfileJSON

        // Roles and groups are rebuilt in full only when their links changed, and otherwise they
        // stay unset in the JSON.
        if (oldEntity hasChanges XdUser::userRoles) {
            projectRoles = roleJsonBuilder.toHubProjectRolesJson(entity.userRoles)
        }
        if (oldEntity hasChanges XdUser::groups) {
            groups = getUserGroupsJSON(entity)
        }
        // The locale is written after the profile was assigned to the JSON, and it still appears
        // in the output because the JSON holds this same ProfileJSON instance.
        if (oldEntity.profile hasChanges XdUserProfile::locale) {
            // The locale is taken from the edited user's profile
            entity.profile.locale.let {
                userProfileJSON.locale = LocaleJSON().apply {
                    // name gets the locale's string form, while language and region are copied
                    // from its language and country parts.
                    name = it.toString()
                    language = it.language
                    region = it.country
                }
            }
        }
    }
}
