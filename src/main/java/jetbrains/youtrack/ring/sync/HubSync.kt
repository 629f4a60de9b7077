package jetbrains.youtrack.ring.sync

import jetbrains.charisma.persistent.systemApplyEventMarker
import jetbrains.youtrack.api.application.ruleEngine
import jetbrains.youtrack.ring.HubReplicatingMarker
import jetbrains.youtrack.ring.maintenance.eventIssueListener

/**
 * Runs block with Hub notifications, the rule engine, system apply events and the issue event
 * listener suppressed for the current thread. It undoes each suppression in finally even if block
 * throws, and returns the block's result.
 */
inline fun <R> muteEverything(block: () -> R): R {
    try {
        HubReplicatingMarker.suspendRingNotificationsForThread()
        ruleEngine.addIgnoreThread()
        systemApplyEventMarker.add()
        eventIssueListener.addIgnoreThread()
        return block()
    } finally {
        HubReplicatingMarker.resumeRingNotificationsForThread()
        ruleEngine.removeIgnoreThread()
        systemApplyEventMarker.remove()
        eventIssueListener.removeIgnoreThread()
    }
}
