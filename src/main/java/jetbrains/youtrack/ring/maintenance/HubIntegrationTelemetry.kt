/*
 * Publishes Hub integration health and maintenance actions as a Spring JMX managed bean. The
 * read-only attributes return status strings and event counters from ringTelemetry, plus the name
 * of the job that hubIntegrationJobRunner is running. The operations each run in their own
 * transactionalInScope block. Some start a maintenance job; others look up a user or group by
 * login or name and then set its Hub UUID or mark it as a team.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.main.ringTelemetry
import jetbrains.youtrack.api.webr.ContainerAware
import jetbrains.youtrack.api.webr.LocalScopedDelegate
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.ring.markAsTeam
import jetbrains.youtrack.ring.rest.hubIntegrationJobRunner
import jetbrains.youtrack.ring.hubUuid
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import org.springframework.jmx.export.annotation.ManagedAttribute
import org.springframework.jmx.export.annotation.ManagedOperation
import org.springframework.jmx.export.annotation.ManagedResource
import org.springframework.stereotype.Component
import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

@ManagedResource()
@Component("HubIntegration")
@LocalScoped
class HubIntegrationTelemetry : ContainerAware {
    /**
     * Taken from WebLocalScope once, when the bean is created, and kept for the bean's lifetime.
     * ContainerAware needs it, so the delegates and operations use this container rather than
     * whatever scope the JMX caller is in.
     */
    override val container: BeanContainer = WebLocalScope.getContainer()

    // Each attribute is re-evaluated within the local scope on every read
    @get:ManagedAttribute()
    val hubIntegrationStatus: String by LocalScopedDelegate { ringTelemetry.hubIntegrationStatus }

    @get:ManagedAttribute()
    val eventSyncStatusStatus: String by LocalScopedDelegate { ringTelemetry.eventSyncStatus }

    @get:ManagedAttribute()
    val permissionCacheStatus: String by LocalScopedDelegate { ringTelemetry.currentPermissionCacheImplementation }

    @get:ManagedAttribute()
    val hubEventsReceived: Int by LocalScopedDelegate { ringTelemetry.receivedEventsCount }

    @get:ManagedAttribute()
    val hubEventsProcessed: Int by LocalScopedDelegate { ringTelemetry.processedEventsCount }

    @get:ManagedAttribute()
    val hubEventsFailed: Int by LocalScopedDelegate { ringTelemetry.failedEventsCount }

    @get:ManagedAttribute()
    val hubEventsPending: Int by LocalScopedDelegate { ringTelemetry.pendingRingEventsCount }

    @get:ManagedAttribute()
    val hubEventsIgnored: Int by LocalScopedDelegate { ringTelemetry.ignoredEventsCount }

    /**
     * A null currentJob means nothing is running, so the attribute reads "None" and never null.
     */
    @get:ManagedAttribute()
    val runningJob: String by LocalScopedDelegate { hubIntegrationJobRunner.currentJob?.uiName ?: "None" }

    @ManagedOperation
    fun startSyncJob() {
        // Starting the job inside a transaction lets start() change persistent entities while the
        // job is being set up.
        transactionalInScope {
            syncUsersWithHubJob.start()
        }
    }

    @ManagedOperation
    fun startExportJob() {
        transactionalInScope {
            hubExportJob.start()
        }
    }

    @ManagedOperation
    fun startDiagnosticsJob() {
        transactionalInScope {
            hubMappingValidationJob.start()
        }
    }

    @ManagedOperation
    fun startInvalidateCachesJob() {
        transactionalInScope {
            invalidateRemoteCachesJob.start()
        }
    }

    @ManagedOperation
    fun setUserHubUuid(login: String, uuid: String) {
        transactionalInScope {
            // The first user whose login matches is used. If none matches, the message names the
            // login. The uuid is stored as given, with no format check.
            val user = XdUser.all().filter { it.login eq login }.firstOrNull()
                    ?: throw IllegalArgumentException("User $login cannot be found")
            user.hubUuid = uuid
        }
    }

    @ManagedOperation
    fun setUserGroupUuid(name: String, uuid: String) {
        transactionalInScope {
            // Groups are matched by exact name, and the first match wins if names repeat.
            val group = XdUserGroup.all().filter { it.name eq name }.firstOrNull()
                    ?: throw IllegalArgumentException("User group $name cannot be found")
            group.hubUuid = uuid
        }
    }

    @ManagedOperation
    fun markUserGroupAsTeamFor(name: String, uuid: String) {
        transactionalInScope {
            // The group is found the same way as in setUserGroupUuid, but the uuid goes to
            // markAsTeam instead of being set on hubUuid directly.
            val group = XdUserGroup.all().filter { it.name eq name }.firstOrNull()
                ?: throw IllegalArgumentException("User group $name cannot be found")
            group.markAsTeam(uuid)
        }
    }
}
