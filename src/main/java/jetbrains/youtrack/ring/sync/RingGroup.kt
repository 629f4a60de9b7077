/*
 * Maps a remote user group, fetched with a fixed set of fields, onto one local XdUserGroup.
 * resolve gathers local candidates for the remote group, then reuses or creates a group by name
 * when there are none, or merges them into one survivor otherwise. It then stamps the remote id on
 * that group and copies the name, description and icon, unless it is the all-users group.
 */
package jetbrains.youtrack.ring.sync

import com.intellij.hub.core.data.uri.DataURI
import jetbrains.charisma.persistent.allUsersGroup
import jetbrains.charisma.persistent.xdAllUsersGroup
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.client.FieldPartial
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.youtrack.persistent.XdPersistentFile
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.hubUuid
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isEmpty
import mu.KLogging

class RingGroup(val remoteGroup: UserGroup?) {

    companion object : KLogging() {

        /**
         * Fields requested when a group is fetched by uuid; resolve and syncGroupDetails read the
         * id, name, description and iconUrl from them.
         */
        val SYNC_PARTIAL: FieldPartial<Partial.UserGroup> = Partial.userGroup(
                Partial.UserGroup.ID,
                Partial.UserGroup.ALIAS_IDS,
                Partial.UserGroup.ALIASES(Partial.Alias.ID, Partial.Alias.ACTION),
                Partial.UserGroup.NAME,
                Partial.UserGroup.DESCRIPTION,
                Partial.UserGroup.ICON_URL,
                Partial.UserGroup.AUTO_JOIN
        )

    }

    constructor(hubGroupUuid: String) : this(hubClient.accountsClient.userGroupClient.getUserGroup(hubGroupUuid, SYNC_PARTIAL))

    fun resolve(): XdUserGroup? = if (remoteGroup == null) {
        null
    } else {
        val resolved = MergeIterable.group(remoteGroup)
        // With no candidates, an existing group with the same name is reused before a new one is
        // created; the remote name must be non-null here.
        val group = if (!resolved.iterator().hasNext()) createGroup(remoteGroup.name!!) else RingGroupMerger().merge(resolved)
        group.hubUuid = remoteGroup.id
        // The all-users group keeps its own details; every other group takes its name, description
        // and icon from the remote side.
        if (group == allUsersGroup) xdAllUsersGroup else syncGroupDetails(remoteGroup, group)
    }

    private fun createGroup(name: String) = XdUserGroup.all().filter { it.name eq name }.firstOrNull() ?: XdUserGroup.new(name)

    private fun syncGroupDetails(remoteGroup: UserGroup, localGroup: XdUserGroup) = localGroup.apply {
        if (remoteGroup.name != localGroup.name) {
            // A rename is applied only when no local group already has the target name, so local
            // names stay unique.
            if (XdUserGroup.all().filter { it.name eq remoteGroup.name }.isEmpty) {
                localGroup.name = remoteGroup.name!!
            } else {
                logger.warn("User Group name ${remoteGroup.name} is not unique in YouTrack and won't be applied")
            }
        }
        localGroup.description = remoteGroup.description

        localGroup.hubUuid = remoteGroup.id
        val iconUrl = remoteGroup.iconUrl
        // An absent or empty icon clears the local icon; a value that DataURI rejects only logs
        // and leaves the old icon.
        if (iconUrl != null && iconUrl.isNotEmpty()) {
            try {
                val dataURI = DataURI(iconUrl)
                localGroup.icon = XdPersistentFile.new {
                    content = dataURI.content.inputStream()
                    name = "group.img"
                    mimeType = dataURI.mimeType
                }
            } catch (e: IllegalArgumentException) {
                logger.warn("Can't import group icon for group ${localGroup.name}", e)
            }
        } else {
            localGroup.icon = null
        }
    }
}
