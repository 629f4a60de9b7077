/*
 * Checks that local permissions, roles, projects, user groups, project teams and users still point
 * at existing Hub entities. Each validator opens a transaction on the transient store and sets the
 * shared status field to name its phase. It then builds a set of Hub ids and alias ids, compares
 * each local hubUuid against that set and writes one persistentLog error per mismatch, attaching a
 * quick fix where one is created. run calls the validators in a fixed order inside one audit
 * activity, and only when ringConfig reports the integration as enabled.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.charisma.main.LocalScoped
import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.client.BaseFilter
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.client.accounts.PermissionClient
import jetbrains.jetpass.client.accounts.ProjectTeamClient
import jetbrains.jetpass.client.accounts.RoleClient
import jetbrains.jetpass.client.accounts.ServiceClient
import jetbrains.jetpass.client.accounts.UserClient
import jetbrains.jetpass.client.accounts.UserGroupClient
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.isTeam
import jetbrains.youtrack.ring.ringAuditLog
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.impl.hubServiceUuid
import jetbrains.youtrack.ring.persistence.persistentLog
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.persistence.quickfix.XdGroupMappingQuickFix
import jetbrains.youtrack.ring.persistence.quickfix.XdRoleMappingQuickFix
import jetbrains.youtrack.ring.persistence.quickfix.XdUnknownResourceQuickFix
import jetbrains.youtrack.ring.persistence.quickfix.XdUserMappingQuickFix
import kotlinx.dnq.query.drop
import kotlinx.dnq.query.take
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
@LocalScoped
class HubMappingValidationJob : HubIntegrationUserActionJob("Hub mapping validation job") {
    override val ordinal = 2

    /**
     * Custom getters resolve the localized text on every read instead of once when the component
     * is built.
     */
    override val uiName get() = localizer.localizedMsg("HubMappingValidationJob.Run_diagnostics")
    override val uiDescription get() = localizer.localizedMsg("HubMappingValidationJob.Detect_broken_or_missing_links_between_YouTrack_and_Hub_data")

    /**
     * A validator that throws stops the ones after it: the exception's message is logged and the
     * exception is rethrown to the caller. The finally block still sets status and logs
     * completion, so that line appears after a failure or a disabled run too.
     */
    override fun run() {
        ringAuditLog.withActivity(name) {
            persistentLog.info("Hub mapping validation job started")

            try {
                // When the integration is disabled, nothing is compared and one error is the whole
                // result of the run.
                if (ringConfig.isEnabled) {
                    validatePermissions()
                    validateRoles()
                    validateProjects()
                    validateGroups()
                    validateTeams()
                    validateUsers()
                } else {
                    persistentLog.error("Can't validate Hub mappings: No connection to Hub")
                }
            } catch (e: Exception) {
                persistentLog.error("Hub mapping validation job failed: ${e.message}")
                throw e
            } finally {
                // status doubles as the log text, so the UI and the persistent log end on the same
                // message.
                status = "Hub mapping validation job completed"
                persistentLog.info(status)
            }
        }
    }

    /**
     * Service and system users are exempt, so only regular accounts can be reported as broken.
     */
    private fun validateUsers() {
        DnqUtils.getTransientStore().transactional {
            status = "Validating Hub user mapping..."
            hubClient.accountsClient.userClient.let { client ->
                val partialFields = Partial.user(Partial.User.ID, Partial.User.ALIAS_IDS)
                // The lambda ignores the generic filter type and passes the mutated UserClient
                // filter straight to getUserPage, so each call fetches the next Hub page.
                val hubUsers = preloadHubUuids({ filter -> client.getUserPage(filter, partialFields).users }, UserClient.filter())

                val foundBrokenUsers = mutableListOf<XdUser>()
                var processed = 0

                // local users are checked in batches of 500
                var userPage = XdUser.all().take(500).toList()
                // Paging trace with 1200 users: pages of 500, 500 and 200 are checked, then
                // drop(1500) returns empty and the loop ends. With no users the first page is
                // empty, nothing is added, and the second read also returns empty.
                do {
                    // A null hubUuid is never in the id set, so unexported users are collected
                    // here as well; the message branch below tells the two cases apart.
                    foundBrokenUsers.addAll(userPage.filter { !hubUsers.contains(it.hubUuid) && !it.isService && !it.isSystem })
                    processed += 500
                    userPage = XdUser.all().drop(processed).take(500).toList()
                } while (userPage.isNotEmpty())

                if (foundBrokenUsers.isEmpty()) {
                    persistentLog.info("All users have valid mappings in Hub")
                } else {
                    foundBrokenUsers.forEach { user ->
                        val message =  if (user.hubUuid == null) {
                            "User ${user.login} is not exported to hub"
                        } else {
                            "User ${user.login} has invalid Hub mapping"
                        }

                        // Every broken user gets its own quick-fix entity created alongside the
                        // error entry.
                        persistentLog.error(message, XdUserMappingQuickFix.new(user))
                    }
                }
            }
        }
    }

    private fun validateGroups() {
        DnqUtils.getTransientStore().transactional {
            status = "Validating Hub user group mapping..."
            hubClient.accountsClient.userGroupClient.let { client ->

                val partialFields = Partial.userGroup(Partial.UserGroup.ID, Partial.UserGroup.ALIAS_IDS)
                // Groups are read from Hub's user-group endpoint, which is why team groups are
                // excluded below and checked separately in validateTeams.
                val hubGroups: Set<String> = preloadHubUuids({ client.getUserGroupPage(it, partialFields).usergroups }, UserGroupClient.filter())

                // All groups are loaded into memory at once here, unlike the paged read used for
                // users.
                val foundBrokenGroups = XdUserGroup.all().toList().filter {
                    !(it.isTeam() || hubGroups.contains(it.hubUuid))
                }
                if (foundBrokenGroups.isEmpty()) {
                    persistentLog.info("All user groups have valid mappings in Hub")
                } else {
                    foundBrokenGroups.forEach { group ->
                        val message =  if (group.hubUuid == null) {
                            "User group ${group.name} is not exported to hub"
                        } else {
                            "User group ${group.name} has invalid Hub mapping"
                        }
                        persistentLog.error(message, XdGroupMappingQuickFix.new(group))
                    }
                }
            }
        }
    }

    private fun validateTeams() {
        DnqUtils.getTransientStore().transactional {
            status = "Validating Hub project team mapping..."
            hubClient.accountsClient.projectTeamClient.let { client ->

                val partialFields = Partial.projectTeam(Partial.ProjectTeam.ID)
                // Only the ID field is requested for teams, so the matching relies on primary ids
                // rather than on requested alias fields.
                val hubTeams: Set<String> = preloadHubUuids({ client.getProjectTeamPage(it, partialFields).projectteams }, ProjectTeamClient.filter())

                // Non-team groups always pass this filter, so only groups for which isTeam() is
                // true are compared, and only against project-team ids.
                val foundBrokenGroups = XdUserGroup.all().toList().filter {
                    if (it.isTeam()) {
                        !hubTeams.contains(it.hubUuid)
                    } else {
                        false
                    }
                }
                if (foundBrokenGroups.isEmpty()) {
                    persistentLog.info("All project teams have valid mappings in Hub")
                } else {
                    foundBrokenGroups.forEach { group ->
                        val message =  if (group.hubUuid == null) {
                            "User ${group.name} is not exported to hub"
                        } else {
                            "User ${group.name} has invalid Hub mapping"
                        }
                        persistentLog.error(message, XdGroupMappingQuickFix.new(group))
                    }
                }
            }
        }
    }

    /**
     * Permissions are enum values, not database entities, so the set to check is fixed. No quick
     * fix is attached to these errors.
     */
    private fun validatePermissions() {
        DnqUtils.getTransientStore().transactional {
            status = "Validating Hub permission mapping..."
            val allPermissionsClient = hubClient.accountsClient.permissionClient
            val allPermissionsFilter = PermissionClient.filter().apply {
                // The query limits the results to permissions owned by the Hub service itself or
                // by this service's registration.
                query("service: $hubServiceUuid or service: ${ringSettings.serviceId}")
            }
            // This is one getPermissionPage request without the skip loop in preloadHubUuids, so
            // only the items returned in that single response are counted.
            val hubPermissions = collectIds(allPermissionsClient.getPermissionPage(allPermissionsFilter, Partial.permission(Partial.Permission.ID)).items)
            val foundBrokenPermissions = Permission.values().filter { !hubPermissions.contains(it.hubUuid) }
            if (foundBrokenPermissions.isEmpty()) {
                persistentLog.info("All permissions have valid mappings in Hub")
            } else {
                foundBrokenPermissions.forEach {
                    persistentLog.error(if (it.hubUuid == null) {
                            "Permission ${it.name} is not exported to Hub"
                        } else {
                            "Permission ${it.name} has invalid Hub mapping"
                        })
                }
            }
        }
    }

    /**
     * Every local role is compared, with no exemptions, against Hub role ids and alias ids.
     */
    private fun validateRoles() {
        DnqUtils.getTransientStore().transactional {
            status = "Validating Hub user role mapping..."
            hubClient.accountsClient.roleClient.let { client ->

                val partialFields = Partial.role(Partial.Role.ID, Partial.Role.ALIAS_IDS)
                val hubRoles = preloadHubUuids({ client.getRolePage(it, partialFields).roles }, RoleClient.filter())

                val foundBrokenRoles = XdRole.all().toList().filter { !hubRoles.contains(it.hubUuid) }
                if (foundBrokenRoles.isEmpty()) {
                    persistentLog.info("All roles have valid mappings in Hub")
                } else {
                    foundBrokenRoles.forEach { role ->
                        val message =  if (role.hubUuid == null) {
                            "Role ${role.name} is not exported to hub"
                        } else {
                            "Role ${role.name} has invalid Hub mapping"
                        }
                        persistentLog.error(message, XdRoleMappingQuickFix.new(role))
                    }
                }
            }
        }
    }

    /**
     * Runs two checks: local projects must map to a Hub resource of this service, and each
     * resource of this service must be referred to by a local project.
     */
    private fun validateProjects() {
        DnqUtils.getTransientStore().transactional {
            status = "Validating Hub project mapping..."
            // If ringSettings.serviceId is null, !! throws here; run logs the exception and
            // rethrows it, so groups, teams and users are then not checked.
            hubClient.accountsClient.serviceClient
                    .getResourcesClient(ringSettings.serviceId!!)
                    .let { resourcesClient ->

                val partialFields = Partial.resource(Partial.Resource.ID, Partial.Resource.ALIAS_IDS)
                val hubResources = preloadHubUuids({ resourcesClient.getResourcePage(it, partialFields).resources }, ServiceClient.ResourceClient.filter())

                // Unlike other validators, project errors carry no quick fix in either case.
                val foundBrokenProjects = XdProject.all().toList().filter { !hubResources.contains(it.hubUuid) }
                if (foundBrokenProjects.isEmpty()) {
                    persistentLog.info("All projects have valid mappings in Hub ")
                } else {
                    foundBrokenProjects.forEach { project ->
                        if (project.hubUuid == null) {
                            persistentLog.error("Project ${project.name} is not exported to Hub")
                        } else {
                            persistentLog.error("Project ${project.name} has invalid Hub mapping")
                        }
                    }
                }

                // Hub resources of this service that no local project refers to
                val projectHubUuids = XdProject.all().toList().map { it.hubUuid }
                (hubResources.minus(projectHubUuids)).filterNotNull().forEach {
                    // Each orphan id costs one extra request, which fetches only the key so the
                    // message and quick fix can name the resource.
                    val resource = resourcesClient.getResource(it, Partial.resource(Partial.Resource.KEY))
                    val quickFix = XdUnknownResourceQuickFix.new(it, resource.key)
                    persistentLog.error("Resource ${resource.key} belongs to \'YouTrack\', but does not have a valid project associated", quickFix)
                }
            }
        }
    }

    // Loads ids and alias ids of all Hub items page by page until an empty page is returned
    private fun <T : BaseFilter<*>> preloadHubUuids(loader: (T) -> List<IdItem>, filter: T): Set<String> {
        // A HashSet removes ids repeated across pages or between main and alias ids.
        val hubIds = HashSet<String>()
        val pageSize = 250
        var skip = 0
        // The page size is set once. The same filter object is mutated in place, so each loader
        // call sees the updated skip value.
        filter.top(pageSize)
        do {
            // Trace with 600 items: requests at skip 0, 250 and 500 return 250, 250 and 100 items,
            // then skip 750 returns none and the loop stops after four requests. An empty first
            // page gives one request and an empty set.
            val pageItems = loader(filter)
            hubIds.addAll(collectIds(pageItems))
            skip += pageSize
            filter.skip(skip)
        } while (pageItems.isNotEmpty())
        return hubIds
    }

    /**
     * Returns main ids plus every alias id, treating null aliases as none. Example: item A with id
     * a and alias b, plus item B with id c and no aliases, gives {a, b, c}.
     */
    private fun collectIds(items: List<IdItem>): Set<String> {
        val mainIds = items.map { it.id }
        val aliasIds = items.flatMap { it.aliases?.map { it.id } ?: emptyList() }
        return mainIds.union(aliasIds)
    }
}
