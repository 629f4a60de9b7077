// Stand-in for the host's Hub integration config accessor, call form (the property form is in Config.kt).
package jetbrains.youtrack.config

fun getRingConfig(): RingConfig = ringConfig
