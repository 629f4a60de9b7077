/*
 * Takes the guest user from security, converts it to XdUser and syncs it with Hub through a
 * RingUser built from its Hub UUID. The refactoring is marked applied only if the sync does not
 * throw; otherwise a warning is logged.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.charisma.persistent.security
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.sync.RingUser
import kotlinx.dnq.toXd
import mu.KLogging
import org.springframework.stereotype.Component

@Component
class RefactoringSyncGuest : XdRefactoring() {
    companion object : KLogging()

    override fun getName(): String {
        return "Sync guest user data from Hub"
    }

    override fun apply(meta: XdApplicationMetaData) {
        try {
            val guest = security.guest
            // hubUuidNotNull is read on the XdUser form, so the guest has to be converted with
            // toXd first.
            RingUser(guest.toXd<XdUser>().hubUuidNotNull).resolveAndSync()

            markApplied()
        } catch (e: Exception) {
            RefactoringSupportLowLevelReadAdminPermission.logger.warn("Guest sync refactoring cannot be applied", e)
        }
    }
}
