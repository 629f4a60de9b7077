// Stand-in for the host's localizable message reference.
package jetbrains.mps.internationalization.runtime

import jetbrains.youtrack.api.l10n.localizer

class LocalizationObject(val key: String, val args: Array<Any>) {
    override fun toString() = localizer.localizedMsg(key, *args)
}
