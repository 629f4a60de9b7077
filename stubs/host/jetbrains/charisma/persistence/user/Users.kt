// Stand-in for the host's user classes: base security, persistent class of users, service users, current user.
package jetbrains.charisma.persistence.user

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.service.userService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.persistent.XdExternalServiceUser
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserProfile
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList
import org.apache.commons.codec.digest.DigestUtils

/** How passwords are stored: hex SHA-256 of the UTF-8 text. */
fun passwordHash(password: String): String = DigestUtils.sha256Hex(password)

abstract class BaseSecurity : Security {
    override fun getRoot(): Entity = userService.root
    override fun getGuest(): Entity = userService.guest

    override fun restoreRoot(login: String, password: String) {
        XdUser.wrap(root).apply {
            this.login = login
            this.password = passwordHash(password)
            banned = false
        }
    }

    /** Bans the users beyond the licensed number of users. */
    override fun banExtraUsers() {
        XdUser.all().asSequence().filter { !it.root && !it.isGuest && !it.isSystem && !it.isService && !it.banned }
            .drop(licensedUsers).forEach { it.banned = true }
    }

    /** No licence can be verified by this stand-in, so none grants any user. */
    private val licensedUsers = 0
}

class UserImpl : BasePersistentClassImpl() {
    fun isSystem(user: Entity?) = user != null && XdUser.wrap(user).isSystem
    fun isService(user: Entity?) = user != null && XdUser.wrap(user).isService

    companion object {
        @JvmStatic fun all(): Iterable<Entity> = XdUser.all().toList().map { it.entity }
    }
}

object ExternalServiceUserImpl {
    /** A user acting for the Hub service [serviceId]. */
    @JvmStatic fun `constructor`(serviceId: String, homeUrl: String?): Entity = XdExternalServiceUser.new {
        login = "service-$serviceId"
        fullName = homeUrl ?: serviceId
        this.serviceId = serviceId
        this.homeUrl = homeUrl
        isService = true
        profile = XdUserProfile.new()
    }.entity
}

/** Bean "currentUser": the user of the current request or job. */
class CurrentUser : CurrentUserProvider {
    override fun get(): Entity = loggedInUser
    override fun isGuest(): Boolean = XdUser.wrap(get()).isGuest
    override fun getGeneralProfile(): XdUserProfile = XdUser.wrap(get()).profile
}
