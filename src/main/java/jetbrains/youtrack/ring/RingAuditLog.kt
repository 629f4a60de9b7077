/*
 * Audit messages go to a named logger, and extra context is kept in SLF4J's MDC while a callback
 * runs. withActivity puts the new activity in front of any outer one, and withMessage adds
 * messages after the outer ones, each ending in a newline. Both restore or remove their key in a
 * finally block, so nested calls unwind correctly even when the action throws.
 */
package jetbrains.youtrack.ring

import jetbrains.charisma.main.LocalScoped

import mu.NamedKLogging

import org.slf4j.MDC
import org.springframework.stereotype.Component

/**
 * Audit logger; activity and message context is kept in the MDC
 * while an action runs. Beans are LocalScoped.
 */
@Component
@LocalScoped
class RingAuditLog {
    companion object : NamedKLogging("jetbrains.youtrack.ring.audit") {
        private val ACTIVITY_MDC_KEY = "ring.audit.activity"
        private val MESSAGE_MDC_KEY = "ring.audit.message"
    }

    fun log(message: String) {
        logger.info(message)
    }

    fun withActivity(activity: String, action: () -> Unit) {
        val oldValue = MDC.get(ACTIVITY_MDC_KEY)
        if (oldValue == null) {
            MDC.put(ACTIVITY_MDC_KEY, activity)
        } else {
            // For example, running "sync" inside "import" stores "sync | import", with the
            // innermost activity first.
            MDC.put(ACTIVITY_MDC_KEY, "$activity | $oldValue")
        }

        try {
            action()
        } finally {
            if (oldValue == null) {
                MDC.remove(ACTIVITY_MDC_KEY)
            } else {
                MDC.put(ACTIVITY_MDC_KEY, oldValue)
            }
        }
    }

    fun withMessage(message: String, action: () -> Unit) {
        val oldValue = MDC.get(MESSAGE_MDC_KEY)
        if (oldValue == null) {
            MDC.put(MESSAGE_MDC_KEY, "$message\n")
        } else {
            // For example, if the outer message "a" is stored as "a\n", nesting "b" gives
            // "a\n\nb\n", so a blank line separates the levels.
            MDC.put(MESSAGE_MDC_KEY, "$oldValue\n$message\n")
        }
        try {
            action()
        } finally {
            if (oldValue == null) {
                MDC.remove(MESSAGE_MDC_KEY)
            } else {
                MDC.put(MESSAGE_MDC_KEY, oldValue)
            }
        }
    }
}
