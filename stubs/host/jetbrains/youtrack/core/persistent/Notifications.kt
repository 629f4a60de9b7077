// Stand-in for the host's notification settings entity and mail protocols.
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.ssl.XdStorageEntry
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.XdProperty
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp

class XdNotificationsConfig(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdNotificationsConfig>("NotificationsConfig", LegacyStoreContainer)

    var baseUrl by xdStringProp()
    var enableSmtp by xdBooleanProp()
    var smtpHost by xdStringProp()
    var smtpPort by XdProperty<XdNotificationsConfig, Int?> { null }
    var smtpFrom by xdStringProp()
    var smtpLogin by xdStringProp()
    var smtpPassword by xdStringProp()
    var mailProtocol by xdLink0_1(XdMailSendProtocol)
    var sslKey by xdLink0_1(XdStorageEntry)
    var enableJabber by xdBooleanProp()
    var jabberServer by xdStringProp()
    var jabberPort by XdProperty<XdNotificationsConfig, Int?> { null }
    var jabberServiceName by xdStringProp()
    var jabberLogin by xdStringProp()
    var jabberPassword by xdStringProp()
}

class XdMailSendProtocol(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdMailSendProtocol>("MailSendProtocol", LegacyStoreContainer) {
        val SMTP by enumField()
        val SMTPS by enumField()
        val SMTP_TLS by enumField()

        fun fromString(s: String?): XdMailSendProtocol? =
            listOf(SMTP, SMTPS, SMTP_TLS).firstOrNull { it.displayName.equals(s, true) || it.name.equals(s, true) }
    }

    val displayName: String get() = name.replace('_', '+')
}
