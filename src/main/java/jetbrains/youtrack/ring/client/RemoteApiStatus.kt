package jetbrains.youtrack.ring.client

import jetbrains.youtrack.api.l10n.localizer

/**
 * State of the Hub remote API; getMessage(true) goes through the localizer, false gives the plain
 * text.
 */
enum class RemoteApiStatus(private val messageId: String, private val text: String) {
    INITIALIZING("RemoteApiStatus.Initializing", "Initializing"),
    UP_AND_RUNNING("RemoteApiStatus.Up_and_running", "Up and running"),
    FAILED_TO_START("RemoteApiStatus.Failed_to_start", "Failed to start"),
    INCOMPATIBLE_SERVER_DETECTED("RemoteApiStatus.Incompatible_Hub_server_detected", "Incompatible Hub server detected");

    fun getMessage(localized: Boolean): String = if (localized) localizer.localizedMsg(messageId) else text
}
