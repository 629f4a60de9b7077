package jetbrains.youtrack.ring.maintenance

import jetbrains.youtrack.config.persistentDataEnvironment
import org.springframework.stereotype.Component

@Component("hubReadOnlyManager")
class HubReadOnlyManager {
    /**
     * A read-only database cannot store the Hub ids an import creates, so nothing is sent to Hub.
     */
    fun assertIsNotReadOnly() {
        if (persistentDataEnvironment.environmentConfig.envIsReadonly) {
            throw IllegalStateException("YouTrack is in read-only mode, nothing can be imported into Hub")
        }
    }
}
