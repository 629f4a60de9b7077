/*
 * Top-level getters fetch the audit logger and the merge-marker map from ServiceLocator by bean
 * name on every read, casting each to its type.
 */
package jetbrains.youtrack.ring

import java.util.concurrent.ConcurrentHashMap

import jetbrains.springframework.configuration.runtime.ServiceLocator

val ringAuditLog: RingAuditLog
    get() {
        return ServiceLocator.getBean("ringAuditLog") as RingAuditLog
    }

val mergeMarkers: ConcurrentHashMap<Any, String>
    get() {
        @Suppress("UNCHECKED_CAST")
        return ServiceLocator.getBean("mergeMarkers") as ConcurrentHashMap<Any, String>
    }
