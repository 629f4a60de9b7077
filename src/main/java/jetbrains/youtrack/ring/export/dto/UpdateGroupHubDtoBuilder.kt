/*
 * Builds a partial Hub group JSON for a group update, always carrying the Hub id and adding name,
 * description or icon only where hasChanges reports that property changed on oldEntity. The old
 * entity is fixed at construction and the current entity is passed to build, so each builder
 * instance serves one update.
 */
package jetbrains.youtrack.ring.export.dto

import com.intellij.hub.core.data.uri.DataURI
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.persistence.persistentLog
import kotlinx.dnq.util.hasChanges

class UpdateGroupHubDtoBuilder(private val oldEntity: XdUserGroup) : HubDtoBuilder<XdUserGroup, UserGroupJSON> {

    override fun build(entity: XdUserGroup): UserGroupJSON = UserGroupJSON().apply {
        id = entity.hubUuidNotNull
        if (oldEntity hasChanges XdUserGroup::name) {
            name = entity.name
        }
        if (oldEntity hasChanges XdUserGroup::description) {
            description = entity.description
        }
        // The icon is sent only when one is present and it changed, so a removed icon leaves
        // iconUrl unset rather than clearing it.
        if (entity.icon != null && (oldEntity hasChanges XdUserGroup::icon)) {
            iconUrl = getIconDataURI(entity)
        }
    }

    /**
     * Any exception while encoding the icon as a data URI is logged as a warning and turns into
     * null, so a bad icon does not stop the rest of the group from exporting.
     */
    private fun getIconDataURI(group: XdUserGroup): String? {
        return try {
            group.icon?.let { DataURI(it.mimeType, it.content).dataURI }
        } catch (e: Exception) {
            persistentLog.warn("Can't export icon", e)
            null
        }
    }
}
