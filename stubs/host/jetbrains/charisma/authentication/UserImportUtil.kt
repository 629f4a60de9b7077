// Stand-in for the host's creation of users imported from elsewhere.
package jetbrains.charisma.authentication

import jetbrains.charisma.persistent.xdAllUsersGroup
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserProfile
import kotlinx.dnq.query.asSequence

object UserImportUtil {
    /** A new user; the login gets a number appended while it is taken. */
    @JvmStatic fun createUniqueUser(login: String, fullName: String?, email: String?): Entity {
        val taken = XdUser.all().asSequence().map { it.login }.toSet()
        val unique = generateSequence(1) { it + 1 }.map { if (it == 1) login else "$login$it" }.first { it !in taken }
        return XdUser.new {
            this.login = unique
            this.fullName = fullName
            this.email = email
            profile = XdUserProfile.new()
            xdAllUsersGroup.users.add(this)
        }.entity
    }
}
