package jetbrains.youtrack.ring.sync

import jetbrains.charisma.service.userProfileService
import jetbrains.jetpass.api.authority.User
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isEmpty
import mu.KLogging

class RingUserDetailsSync {

    /**
     * Update personal info fields: name, login, email, etc.
     */
    fun syncUserDetails(localUser: XdUser, remoteUser: User) {
        logger.trace("Syncing user data: ${localUser.login}")

        // Only a login unique among local users replaces the current one; a null login keeps it.
        syncLogin(localUser, remoteUser.login)
        // Unlike name and ban state, email and Jabber account are cleared when Hub sends no
        // profile or no value.
        syncContacts(localUser, remoteUser)

        remoteUser.name?.let {
            localUser.fullName = it
        }

        remoteUser.isBanned?.let {
            localUser.banned = it
        }
    }

    fun syncGuestDetails(localUser: XdUser, remoteUser: User) {
        logger.trace("Syncing user data: guest")
        remoteUser.isBanned?.let {
            localUser.banned = it
        }
    }

    private fun syncLogin(user: XdUser, hubLogin: String?) {
        when {
            hubLogin == null -> logger.warn("Received null login for user ${user.login} from Hub. Local login will be preserved.")
            hubLogin == user.login -> { /* ok */
            }
            // The Hub login is only taken over if no other local user has it yet
            XdUser.all().filter { it.login eq hubLogin }.isEmpty -> user.login = hubLogin
            else ->
                logger.warn("Cannnot update login field for user ${user.login}. Login value from Hub ($hubLogin) is not unique.")
        }
    }

    private fun syncContacts(user: XdUser, remoteUser: User) = remoteUser.profile.let { profile ->
        user.email = profile?.email?.email
        user.jabberAccountName = profile?.jabber?.jabber
    }

    fun syncLocale(user: XdUser, remoteUser: User) {
        // Matches by language only, so a Hub locale with a region gets the first supported locale
        // of that language; if none shares the language, the current locale is kept.
        remoteUser.profile?.let { profile ->
            profile.locale?.let { hubLocale ->
                val localeEntry = localizer.supportedLocales.firstOrNull { supportedLocale ->
                    supportedLocale.locale.language == hubLocale.language
                } ?: return
                userProfileService.getGeneralUserProfile(user.entity).locale = localeEntry.locale
            }
        }
    }

    companion object : KLogging()
}
