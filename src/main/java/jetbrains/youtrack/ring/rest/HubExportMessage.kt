package jetbrains.youtrack.ring.rest

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.gap.resource.metadata.long
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.ring.persistence.XdExportMessage

import kotlin.reflect.KProperty

import kotlinx.dnq.toXd

/**
 * Presents a stored export message as a REST entity. Timestamp and message map to stored
 * properties, while error, hasQuickFix and quickFixApplied are computed from the underlying
 * XdExportMessage. Access needs admin read permission and updates need admin update permission.
 * Any update applies the message's quick fix, whatever data comes in.
 */
open class HubExportMessage : XdDatabaseEntity(), Secured {
    override val xdEntity: XdExportMessage
        get() = entity.toXd()

    val timestamp: Long by long()
    val message: String? by string()
    /**
     * Read-only: derived from the stored error flag, so REST clients cannot set it.
     */
    val error: Boolean by readOnlyDelegate { xdEntity.isError }
    val hasQuickFix: Boolean by readOnlyDelegate { xdEntity.quickfix != null }
    // Reading checks the message marker; writing applies the quick fix
    open var quickFixApplied: Boolean by object : PropertyDelegate<Boolean>(PropertyMetaData("quickFixApplied", null)) {
        override fun getValue(thisRef: DatabaseEntity, property: KProperty<*>): Boolean =
            xdEntity.message.contains(XdExportMessage.QUICKFIX_APPLIED)

        // The assigned value is ignored, so setting either true or false applies the quick fix.
        override fun setValue(thisRef: DatabaseEntity, property: KProperty<*>, value: Boolean) {
            xdEntity.applyQuickFix()
        }
    }

    override fun canAccess(): Boolean = loggedInUser.hasPermission(permission = Permission.ADMIN_READ_APP)
    override fun canUpdate(): Boolean = loggedInUser.hasPermission(permission = Permission.ADMIN_UPDATE_APP)
    /**
     * The incoming entity is not read; an update only triggers applyQuickFix, the same as writing
     * quickFixApplied.
     */
    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        xdEntity.applyQuickFix()
    }
}
