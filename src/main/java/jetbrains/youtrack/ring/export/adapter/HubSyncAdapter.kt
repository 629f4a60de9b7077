/*
 * Base for adapters that push one entity kind to Hub: only export is required, bulkExport calls it
 * per element and drops the results, and the other operations default to doing nothing.
 */
package jetbrains.youtrack.ring.export.adapter

import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.ring.export.AlreadyExportedResult

abstract class HubSyncAdapter<T> {

    open fun bulkExport(youtrackEntity: Iterable<T>) {
        for (entity in youtrackEntity) {
            export(entity)
        }
    }

    abstract fun export(youtrackEntity: T): HubExportResult

    open fun add(youtrackEntity: T): HubExportResult = AlreadyExportedResult("")

    open fun update(youtrackEntity: T) {}

    open fun remove(youtrackEntity: T) {}

    open fun isExported(youtrackEntity: T): Boolean = true

    companion object {
        val HUB_ID = "\$\$hubId\$\$"
    }
}
