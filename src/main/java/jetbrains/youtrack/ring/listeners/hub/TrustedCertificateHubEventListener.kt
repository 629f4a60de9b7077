/*
 * Mirrors Hub certificates into the local trust storage, linking each storage entry to Hub through
 * its hubUuid. At startup, beforeStart fetches the certificate page. It drops entries for disabled
 * certificates and imports those whose name has no local entry yet, then flushes once. Add and
 * update events refetch the one certificate by the event's target id, then either delete its entry
 * or re-import the Base64-decoded data into it. Remove events delete the entry. Every lookup goes
 * through getEntry, which scans all storage entries for a matching hubUuid.
 */
package jetbrains.youtrack.ring.listeners.hub

import java.io.ByteArrayInputStream

import jetbrains.charisma.ssl.keystore.trustStorage
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.ssl.Certificate
import jetbrains.jetpass.client.FieldPartial
import jetbrains.jetpass.client.accounts.CertificateClient
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.hubUuid

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.toList

import mu.KLogging

import org.apache.commons.codec.binary.Base64

class TrustedCertificateHubEventListener : FilteringHubEventListener<Certificate>(false) {
    companion object : KLogging() {
        /**
         * Fields requested on every certificate fetch; the id, data, name and disabled flag are
         * all read during syncing.
         */
        val PARTIAL = FieldPartial<Partial.Certificate>(
                Partial.Certificate.ID,
                Partial.Certificate.DATA,
                Partial.Certificate.NAME,
                Partial.Certificate.DISABLED)
    }

    override fun beforeStart() {
        client
                .getCertificatePage(null, PARTIAL)
                .certificates.apply {
                    forEach { json ->
                        when {
                            json?.isDisabled == true -> deleteEntry(json.id)
                            // At startup a certificate is imported only if no local entry has the
                            // same name, so an existing entry with that name keeps its current
                            // data and hubUuid.
                            trustStorage.entries.filter { it.name eq json.name }.isEmpty() -> {
                                val stream = ByteArrayInputStream(Base64.decodeBase64(json.data))
                                trustStorage
                                        .addTrustedCert(stream, json.name!!, null)
                                        .apply { name = json.name!! }
                                        .hubUuid = json.id
                            }
                        }
                    }
                }
        flush()
    }

    override fun handleAdded(event: Event) = addOrUpdateEntry(event)

    override fun handleUpdated(event: Event) = addOrUpdateEntry(event)

    override fun handleRemoved(event: Event) {
        getEntry(event.targetId)?.delete()
    }

    private fun addOrUpdateEntry(event: Event) {
        client
                .getCertificate(event.targetId, PARTIAL)
                .let { json ->
                    when {
                        // A null response or a null flag also lands here, so a certificate Hub no
                        // longer returns is removed rather than imported.
                        json?.isDisabled != false -> deleteEntry(event.targetId)
                        else -> {
                            val stream = ByteArrayInputStream(Base64.decodeBase64(json.data))
                            // The entry already linked to this Hub id is handed to addTrustedCert,
                            // or null when none exists.
                            val entry = getEntry(event.targetId)
                            trustStorage
                                    .addTrustedCert(stream, json.name!!, entry)
                                    .apply { name = json.name!! }
                                    .hubUuid = json.id
                        }
                    }
                }
    }

    private fun getEntry(hubUuid: String?): XdStorageEntry? =
            trustStorage.entries.toList().firstOrNull { it.hubUuid == hubUuid }

    private fun deleteEntry(hubUuid: String?) {
        getEntry(hubUuid)?.also {
            logger.info("Certificate ${it.name} is disabled or deleted in Hub, removing local instance")
        }?.delete()
    }

    private val client: CertificateClient
        get() = hubClient.accountsClient.certificateClient
}
