package jetbrains.youtrack.ring.listeners.db

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.EntityAdapter
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.ring.HubReplicatingMarker
import jetbrains.youtrack.ring.export.hubAdapterFactory
import kotlinx.dnq.toXd

/**
 * Application metadata changes reach Hub: linked to Hub's auth module the first time, then locale
 * and logo on every change. Skipped like the other replicating listeners.
 */
class MetaDataEntityListener : EntityAdapter<TransientEntity>() {
    override fun updatedSync(old: TransientEntity, current: TransientEntity) {
        if (HubReplicatingMarker.areRingNotificationsForThreadSuspended() || !ringConfig.isEnabled) return
        val metaData = current.toXd<XdApplicationMetaData>()
        val adapter = hubAdapterFactory.getMetadataConfigAdapter()
        if (adapter.isExported(metaData)) adapter.update(metaData) else adapter.export(metaData)
    }
}
