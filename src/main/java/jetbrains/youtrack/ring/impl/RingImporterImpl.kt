/*
 * Pushes local users, roles, groups and projects into Hub. Each public import wraps the raw entity
 * in its typed wrapper and passes it, with a matching adapter from hubAdapterFactory, to one
 * shared export routine. That routine checks that Hub is enabled and writable, refuses entities
 * the adapter reports as already exported, and turns an export result that has an error into an
 * exception. The three-argument group import first exports the group and then adds it to the
 * project's team group in Hub.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.RingImporter
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.export.adapter.HubSyncAdapter
import jetbrains.youtrack.ring.export.dto.ExportGroupHubDtoBuilder
import jetbrains.youtrack.ring.export.dto.ExportUserHubDtoBuilder
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.ring.maintenance.hubReadOnlyManager
import kotlinx.dnq.XdEntity
import org.springframework.stereotype.Component

@Component("ringImporter")
class RingImporterImpl : RingImporter {
    /**
     * The DTO builders are created once per component and reused by every user and group import.
     */
    private val userBuilder = ExportUserHubDtoBuilder()
    private val groupBuilder = ExportGroupHubDtoBuilder()

    override fun importUser(user: Entity): Entity {
        val xdUser = XdUser.wrap(user)
        return addToHubXd(xdUser, xdUser.login, hubAdapterFactory.getUserAdapter(userBuilder)).entity
    }

    override fun importRole(role: Entity): Entity {
        val xdRole = XdRole.wrap(role)
        return addToHubXd(xdRole, xdRole.name, hubAdapterFactory.getRoleAdapter()).entity
    }

    override fun importGroup(group: Entity): Entity {
        val xdGroup = XdUserGroup.wrap(group)
        return addToHubXd(xdGroup, xdGroup.name, hubAdapterFactory.getGroupAdapter(groupBuilder)).entity
    }

    override fun importProject(project: Entity): Entity {
        val xdProject = XdProject.wrap(project)
        return addToHubXd(xdProject, xdProject.name, hubAdapterFactory.projectAdapter).entity
    }

    /**
     * The order matters: the group must be exported first so that it has a Hub UUID when
     * importTeam reads it with !!.
     */
    override fun importGroup(group: Entity, project: Entity, role: Entity): Entity {
        assertImportIsPossible()
        importGroup(group)
        return importTeam(group, project, role)
    }

    override fun importTeam(group: Entity, project: Entity, role: Entity): Entity {
        assertImportIsPossible()
        // If the project's team group is missing, or either group has no Hub UUID yet, the !!
        // operators throw NullPointerException before Hub is called.
        ringApi.projectTeamDAO.includeGroup(XdUserGroup.wrap(ringTeamApi.getProjectTeam(project)!!).hubUuid!!, XdUserGroup.wrap(group).hubUuid!!)
        return group
    }

    /**
     * Every import path runs this check before touching Hub: a disabled integration fails with
     * IllegalStateException, and the read-only check is left to hubReadOnlyManager.
     */
    private fun assertImportIsPossible() {
        if (!ringConfig.isEnabled) {
            throw IllegalStateException("Hub is not available at the moment ")
        }
        hubReadOnlyManager.assertIsNotReadOnly()
    }

    /**
     * Returns the entity it was given, so callers can unwrap .entity and hand back the original
     * Entity; name is used only in the duplicate-import message. Importing the same entity twice
     * fails with IllegalArgumentException before export is attempted.
     */
    private fun <T : XdEntity> addToHubXd(entity: T, name: String, adapter: HubSyncAdapter<T>): T {
        assertImportIsPossible()

        if (adapter.isExported(entity)) {
            throw IllegalArgumentException("${entity.entity.type} $name is already imported into Hub")
        }
        val result = adapter.export(entity)
        if (result.hasError()) {
            throw RingImporter.ExportFailedException(result)
        }

        return entity
    }
}
