/*
 * Records a successful Hub export: no error, exception or Hub message, only the Hub uuid and the
 * text. The constructor logs that text.
 */
package jetbrains.youtrack.ring.export

import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.ring.persistence.persistentLog

class SuccessExportResult(private val uuid: String, override val message: String) : HubExportResult {
    override val exception: Exception? get() = null
    override val hubMessage: String? get() = null

    init {
        // Logged once, at construction time, like the failure result.
        persistentLog.info(message)
    }

    override fun hasError() = false

    override fun getHubUuid(): String = uuid
}
