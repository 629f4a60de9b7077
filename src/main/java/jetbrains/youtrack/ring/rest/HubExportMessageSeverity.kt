/*
 * Wraps a stored XdMessageSeverity as a REST database entity, converting the raw entity on each
 * access.
 */
package jetbrains.youtrack.ring.rest

import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.ring.persistence.XdMessageSeverity

import kotlinx.dnq.toXd

open class HubExportMessageSeverity : XdDatabaseEntity() {
    override val xdEntity: XdMessageSeverity
        get() = entity.toXd()
}
