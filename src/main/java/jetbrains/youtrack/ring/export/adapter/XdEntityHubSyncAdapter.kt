/*
 * Base for entity sync adapters that treats an entity as exported once its hubUuid is set. export
 * calls add only for entities that are not yet exported, and reports the rest with their existing
 * Hub id.
 */
package jetbrains.youtrack.ring.export.adapter

import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.ring.export.AlreadyExportedResult
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.hubUuidNotNull

import kotlinx.dnq.XdEntity

abstract class XdEntityHubSyncAdapter<T : XdEntity> : HubSyncAdapter<T>() {

    override fun isExported(entity: T): Boolean {
        return entity.hubUuid != null
    }

    override fun export(youtrackEntity: T): HubExportResult {
        return if (isExported(youtrackEntity)) {
            AlreadyExportedResult(youtrackEntity.hubUuidNotNull)
        } else {
            add(youtrackEntity)
        }
    }
}
