/*
 * Mirrors project changes onto the mapped Hub project as well as onto the Hub resource that the
 * parent adapter handles. Update refreshes the resource first and the project after, while removal
 * deletes the project before the resource. A missing mapping only logs a warning.
 */
package jetbrains.youtrack.ring.export.adapter

import jetbrains.charisma.ring.ringDataStore
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.ring.impl.hubGlobalProjectUuid
import mu.KLogging

class ProjectEmbeddedHubSyncAdapter : ProjectHubSyncAdapter() {
    companion object : KLogging()

    override fun update(project: XdProject) {
        super.update(project)

        val hubProjectId = ringDataStore.getProjectRingId(project.entity)
        if (hubProjectId == null) {
            logger.warn("Project ${project.displayName} has invalid or missing Hub mappings, skipping update")
        } else if (hubProjectId.isMutable) {
            projectClient.updateProject(hubProjectId, dtoBuilder.buildProject(project))
        }
    }

    override fun remove(project: XdProject) {
        val hubProjectId = ringDataStore.getProjectRingId(project.entity)
        if (hubProjectId == null) {
            logger.warn("Project ${project.displayName} has invalid or missing Hub mappings, unable to delete it in Hub")
        } else if (hubProjectId.isMutable) {
            projectClient.deleteProject(hubProjectId, null)
        }

        super.remove(project)
    }

    /**
     * A mapping equal to the global project UUID is shared, so that project is neither updated nor
     * deleted.
     */
    private val String.isMutable
        get() = hubGlobalProjectUuid != this
}
