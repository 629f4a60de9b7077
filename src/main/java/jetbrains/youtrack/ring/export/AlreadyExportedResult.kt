package jetbrains.youtrack.ring.export

import jetbrains.youtrack.api.ring.HubExportResult

/**
 * Nothing was sent to Hub: the entity already has a Hub id (empty when Hub is not in use).
 */
class AlreadyExportedResult(private val uuid: String) : HubExportResult {
    override val message: String get() = "Already exported to Hub: $uuid"
    override val exception: Exception? get() = null
    override val hubMessage: String? get() = null

    override fun hasError() = false

    override fun getHubUuid(): String = uuid
}
