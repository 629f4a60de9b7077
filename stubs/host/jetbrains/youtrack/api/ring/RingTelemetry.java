// Stand-in for the host's Hub integration telemetry interface.
package jetbrains.youtrack.api.ring;

public interface RingTelemetry {
    int getReceivedEventsCount();
    int getFailedEventsCount();
    int getIgnoredEventsCount();
    int getProcessedEventsCount();
    int getPendingRingEventsCount();
    String getEventSyncStatus();
    String getCurrentPermissionCacheImplementation();
    String getHubIntegrationStatus();
}
