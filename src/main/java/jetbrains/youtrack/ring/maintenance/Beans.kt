package jetbrains.youtrack.ring.maintenance

import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * Looked up by bean name on every read.
 */
val syncUsersWithHubJob: SyncUsersWithHubJob get() = ServiceLocator.getBean("syncUsersWithHubJob") as SyncUsersWithHubJob
val hubExportJob: HubExportJob get() = ServiceLocator.getBean("hubExportJob") as HubExportJob
val hubMappingValidationJob: HubMappingValidationJob get() = ServiceLocator.getBean("hubMappingValidationJob") as HubMappingValidationJob
val invalidateRemoteCachesJob: InvalidateRemoteCachesJob get() = ServiceLocator.getBean("invalidateRemoteCachesJob") as InvalidateRemoteCachesJob
val hubReadOnlyManager: HubReadOnlyManager get() = ServiceLocator.getBean("hubReadOnlyManager") as HubReadOnlyManager

/**
 * The host's issue event listener; a thread it ignores sends no issue notifications.
 */
val eventIssueListener: EventIssueListener get() = ServiceLocator.getBean("eventIssueListener") as EventIssueListener

interface EventIssueListener {
    fun addIgnoreThread()
    fun removeIgnoreThread()
}
