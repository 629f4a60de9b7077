// Stand-in for the host's localizer accessor, call form (the property form is in Localizer.kt).
package jetbrains.youtrack.api.l10n

fun getLocalizer(): Localizer = Localizer
