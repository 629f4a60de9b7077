// Stand-in for the host's REST error with a localized message.
package jetbrains.youtrack.gaprest.exception

import jetbrains.youtrack.api.l10n.localizer

class LocalizedBadRequestException(val key: String, vararg val args: Any?) : RuntimeException(key) {
    override val message: String get() = localizer.localizedMsg(key, *args)
}
