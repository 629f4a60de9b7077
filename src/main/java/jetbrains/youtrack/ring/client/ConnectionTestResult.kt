/*
 * Immutable outcome of a Hub connection check, holding a success flag, a localization key and
 * plain text, with a shared instance for success and each known failure. Callers choose localized
 * or raw text through getMessage.
 */
package jetbrains.youtrack.ring.client

import jetbrains.youtrack.api.l10n.getLocalizer

/**
 * As a data class, equality also compares the private key and message, so two failures with
 * different text are unequal.
 */
data class ConnectionTestResult(val isSuccessful: Boolean, private val localizedMessageId: String, private val message: String) {

    /**
     * The same string serves as both key and text, and a null message becomes an empty string for
     * both.
     */
    constructor(successful: Boolean, message: String?) : this(successful, message ?: "", message ?: "")

    fun getMessage(localized: Boolean): String {
        return if (localized) {
            // For results built with the two-argument constructor, the key passed here is the raw
            // message text.
            getLocalizer().localizedMsg(localizedMessageId)
        } else {
            message
        }
    }

    /**
     * Always uses the unlocalized text, for example "[Message: Wrong Hub URL, isSuccessful:
     * false]".
     */
    override fun toString(): String {
        return "[Message: ${getMessage(false)}, isSuccessful: $isSuccessful]"
    }

    companion object {
        val NOT_YET_DEFINED = ConnectionTestResult(false, "ConnectionTestResult.Not_yet_defined", "Not yet defined")
        val EMPTY_URL = ConnectionTestResult(false, "ConnectionTestResult.Empty_Hub_URL", "Empty Hub URL")
        val MALFORMED_URL = ConnectionTestResult(false, "ConnectionTestResult.Malformed_Hub_URL", "Malformed Hub URL")
        val UNKNOWN_HOST = ConnectionTestResult(false, "ConnectionTestResult.Unknown_host_in_Hub_URL", "Unknown host in Hub URL")
        val CANT_CONNECT = ConnectionTestResult(false, "ConnectionTestResult.Can_t_connect_to_Hub", "Can't connect to Hub")
        val TIMEOUT = ConnectionTestResult(false, "ConnectionTestResult.Connection_to_Hub_timed_out", "Connection to Hub timed out")
        val WRONG_URL = ConnectionTestResult(false, "ConnectionTestResult.Wrong_Hub_URL", "Wrong Hub URL")
        val FORBIDDEN_URL = ConnectionTestResult(false, "ConnectionTestResult.Connection_to_this_Hub_instance_is_not_allowed", "Connection to this Hub instance is not allowed")
        val SERVICE_NOT_TRUSTED = ConnectionTestResult(false, "ConnectionTestResult.YouTrack_isn_t_trusted_in_Hub", "YouTrack isn't trusted in Hub")
        val SERVICE_NOT_REGISTERED = ConnectionTestResult(false, "ConnectionTestResult.YouTrack_is_not_registered_in_Hub", "YouTrack is not registered in Hub")
        val SERVICE_WRONG_SECRET = ConnectionTestResult(false, "ConnectionTestResult.YouTrack_is_registered_in_Hub_but_its_service_ID_and_secret_do_not_match", "YouTrack is registered in Hub but its service ID and secret do not match")
        /**
         * The only predefined instance with isSuccessful set to true.
         */
        val OK = ConnectionTestResult(true, "ConnectionTestResult.Active_and_working", "Active and working")
    }
}
