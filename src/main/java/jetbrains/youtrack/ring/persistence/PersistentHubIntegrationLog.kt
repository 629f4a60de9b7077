/*
 * Wraps each logging call in a transient-store transaction and forwards it to the export log,
 * which is looked up again on every call. Each overload opens its own transaction, so a persisted
 * message is not tied to any transaction the caller may already be running. Callers get plain
 * severity methods and never handle the store or the settings entity themselves.
 */
package jetbrains.youtrack.ring.persistence

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.ring.persistence.quickfix.XdHubMappingQuickFix
import org.springframework.stereotype.Component

@Component
class PersistentHubIntegrationLog {
    /**
     * Resolved through ringSettings on each access, so the profile entity is read inside the
     * transaction that the calling method has just opened.
     */
    private val persistentLog: XdExportLog
        get() = ringSettings.profile

    fun info(message: String) {
        DnqUtils.getTransientStore().transactional {
            persistentLog.info(message)
        }
    }

    fun warn(message: String) {
        DnqUtils.getTransientStore().transactional {
            persistentLog.warn(message)
        }
    }

    fun warn(message: String, throwable: Throwable) {
        DnqUtils.getTransientStore().transactional {
            persistentLog.warn(message, throwable)
        }
    }

    fun error(message: String) {
        DnqUtils.getTransientStore().transactional {
            persistentLog.error(message)
        }
    }

    fun error(message: String, throwable: Throwable) {
        DnqUtils.getTransientStore().transactional {
            persistentLog.error(message, throwable)
        }
    }

    /**
     * Passes a null throwable so that the quick fix is attached to the stored error message.
     */
    fun error(message: String, quickfix: XdHubMappingQuickFix) {
        DnqUtils.getTransientStore().transactional {
            persistentLog.error(message, null, quickfix)
        }
    }
}
