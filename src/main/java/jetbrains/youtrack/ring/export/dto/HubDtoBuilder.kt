/*
 * Defines the contract for turning an entity into a Hub DTO. It also provides a helper that
 * encodes a stored file as a data URI, logging and returning null on any exception.
 */
package jetbrains.youtrack.ring.export.dto

import com.intellij.hub.core.data.uri.DataURI
import jetbrains.youtrack.persistent.XdPersistentFile
import jetbrains.youtrack.ring.persistence.persistentLog

interface HubDtoBuilder<in T, out V> {
    fun build(entity: T): V

    fun XdPersistentFile.getDataUri(): String? {
        return try {
            DataURI(mimeType, content).dataURI
        } catch (e: Exception) {
            persistentLog.warn("Can't export user group icon", e)
            null
        }
    }
}
