/*
 * Serves the admin REST listing of Hub export log messages. Reads need admin read permission and
 * return the newest stored export messages, each wrapped as a HubExportMessage through the nested
 * type mapping. Updates need admin update permission. The base root-sequence resource gets the
 * transient entity store, this mapping and the root security filter.
 */
package jetbrains.youtrack.ring.rest

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl

import javax.ws.rs.Path
import javax.ws.rs.Produces

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.rootSecurityFilter
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.mapping.TypeMapping
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.ring.persistence.XdExportMessage

import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.take

import org.springframework.stereotype.Component

/**
 * Hub export log resource.
 */
@Component
@RestInternal
@LocalScoped
@Path("admin/hub/exportLog")
@Produces("application/json")
class HubExportLogResource : XodusRootEntitySequenceResource(transientEntityStore, typeMapping = HubExportMessageTypeMapping(), securityFilter = rootSecurityFilter) {

    override fun getAll(): Sequence<DatabaseEntity> {
        assertAccess(loggedInUser.hasPermission(permission = Permission.ADMIN_READ_APP))
        // Sorting by timestamp descending before take(50) keeps the 50 most recent messages. With
        // 30 stored, all 30 come back, newest first.
        return XdExportMessage.all()
            .sortedBy(XdExportMessage::timestamp, asc = false).take(50)
            .entityIterable.asSequence().map { typeMapping.wrap(it) }
    }

    override fun assertUpdateAccess() {
        assertAccess(loggedInUser.hasPermission(permission = Permission.ADMIN_UPDATE_APP))
    }

    /**
     * Tells the generic REST layer that every entity served here is a HubExportMessage, so wrap
     * always builds that class from a raw entity.
     */
    class HubExportMessageTypeMapping : TypeMapping {
        override val allTypes: List<Class<HubExportMessage>> = listOf(HubExportMessage::class.java)
        override val superType: Pair<Class<BasePersistentClassImpl>, Class<HubExportMessage>>
            get() = BasePersistentClassImpl::class.java to HubExportMessage::class.java

        override fun wrap(it: Entity): HubExportMessage = XodusDatabase.wrap(HubExportMessage::class, it) as HubExportMessage
    }
}
