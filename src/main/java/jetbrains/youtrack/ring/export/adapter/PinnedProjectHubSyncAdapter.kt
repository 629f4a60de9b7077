/*
 * Mirrors a project pin as a favorite project on the pinning user's Hub account. add, update and
 * remove all route through setPinned. add and update use the pin's current flag, while remove
 * forces an unpin. add then continues with the base class's add.
 */
package jetbrains.youtrack.ring.export.adapter

import jetbrains.jetpass.client.accounts.UserClient
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.persistent.XdProjectPin
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.sync.hubUuidCache
import jetbrains.youtrack.ring.export.dto.ProjectDtoBuilder

open class PinnedProjectHubSyncAdapter : XdEntityHubSyncAdapter<XdProjectPin>() {

    private val userClient: UserClient get() = hubClient.accountsClient.userClient
    protected val dtoBuilder = ProjectDtoBuilder()

    override fun add(youtrackEntity: XdProjectPin): HubExportResult {
        setPinned(youtrackEntity)
        return super.add(youtrackEntity)
    }

    override fun update(youtrackEntity: XdProjectPin) {
        setPinned(youtrackEntity)
    }

    override fun remove(youtrackEntity: XdProjectPin) {
        setPinned(youtrackEntity, false)
    }

    /**
     * The flag defaults to the pin's own value. The user's Hub id comes from hubUuidNotNull, and
     * the project's Hub id comes from hubUuidCache. When the cache has no id for the project, no
     * call is made to Hub.
     */
    fun setPinned(projectPin: XdProjectPin, pinned: Boolean = projectPin.pinned) {
        userClient.getFavoriteprojectsClient(projectPin.user.hubUuidNotNull).apply {
            hubUuidCache.getProjectId(projectPin.project.entity)?.let { projectId ->
                if (pinned) {
                    addFavoriteProject(ProjectJSON().apply { id = projectId }, null)
                } else {
                    removeFavoriteProject(projectId)
                }
            }
        }
    }
}
