// Stand-in for the host web framework's URL helper.
package webr.framework.url

import jetbrains.charisma.persistent.notificationsConfig
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import kotlinx.dnq.toXd

object UrlUtil {
    /** The configured base URL of this installation. */
    @JvmStatic fun getGlobalBaseUrl(): String? = notificationsConfig.toXd<XdNotificationsConfig>().baseUrl

    /** A URL inside this installation, relative to its root. */
    class Url {
        private var local = false
        private val path = ArrayList<String>()
        fun setIsLocal() { local = true }
        fun addPathElements(vararg parts: String) { path.addAll(parts) }
        override fun toString() = (if (local) "" else getGlobalBaseUrl()?.trimEnd('/') ?: "") + path.joinToString("/", "/")
    }
}
