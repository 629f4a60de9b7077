/*
 * Pushes trusted certificates from local storage entries to Hub and records the Hub id back on
 * each entry. add creates the certificate, and on a 409 conflict it links the entry to an existing
 * Hub certificate with the same name instead of failing. update reports Hub errors only to the
 * logs, while remove lets errors reach the caller. Both add and update build the request body
 * through toCertificateDto.
 */
package jetbrains.youtrack.ring.export.adapter

import java.security.cert.CertificateEncodingException

import javax.ws.rs.WebApplicationException

import jetbrains.jetpass.client.accounts.CertificateClient
import jetbrains.jetpass.rest.dto.CertificateJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.core.ssl.publicKeyAlgorithm
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.persistence.persistentLog

import mu.KLogging

import org.apache.commons.codec.binary.Base64

class TrustedCertificateHubSyncAdapter : XdEntityHubSyncAdapter<XdStorageEntry>() {

    companion object : KLogging()

    /**
     * Resolved through hubClient on every access rather than cached, so each call uses the client
     * that hubClient currently returns.
     */
    private val client: CertificateClient
        get() = hubClient.accountsClient.certificateClient

    override fun add(storageEntry: XdStorageEntry): HubExportResult {
        return try {
            val created = client.createCertificate(storageEntry.toCertificateDto(), null)
            // From this point hubUuid is set, so isExported treats the entry as exported.
            storageEntry.hubUuid = created.id
            SuccessExportResult(created.id!!, "Trusted certificate ${storageEntry.name} exported to Hub")
        } catch (wae: WebApplicationException) {
            // This lookup by name runs for every WebApplicationException, before the status is
            // checked.
            val existing = ringApi.certificateDAO.getByName(storageEntry.name)

            // Linking needs both a 409 status and at least one certificate with this name in Hub,
            // and it takes the first match. Any other status, or no match, gives a failure result
            // carrying the exception.
            if (wae.response.status == 409 && existing != null && existing.isNotEmpty()) {
                val id = existing.first()!!.id
                storageEntry.hubUuid = id
                SuccessExportResult(id, "Trusted certificate ${storageEntry.name} linked with Hub")
            } else {
                FailureExportResult("Trusted certificate ${storageEntry.name} cannot be exported", wae)
            }
        }
    }

    override fun update(storageEntry: XdStorageEntry) {
        try {
            client.updateCertificate(storageEntry.hubUuidNotNull, storageEntry.toCertificateDto())
        } catch (wae: WebApplicationException) {
            // The Hub response body goes to the application logger and only the exception message
            // goes to the persistent log. The exception is not rethrown, so the caller is never
            // told that the update failed.
            val hubMessage = wae.response.readEntity(String::class.java)
            logger.warn(hubMessage, wae)
            persistentLog.warn("Unable to update truststore in Hub: " + wae.message)
        }
    }

    override fun remove(storageEntry: XdStorageEntry) {
        // Unlike update, this does not catch failures, so they reach the caller.
        client.deleteCertificate(storageEntry.hubUuidNotNull)
    }

    private fun XdStorageEntry.toCertificateDto(): CertificateJSON {
        val json = CertificateJSON()
        json.name = name
        json.algorithm = certificate.publicKeyAlgorithm
        try {
            // The certificate's encoded bytes are sent as a Base64 string. An encoding failure is
            // logged and rethrown as a RuntimeException, which the WebApplicationException
            // handlers in add and update do not catch.
            json.data = String(Base64.encodeBase64(certificate.encoded))
        } catch (ex: CertificateEncodingException) {
            logger.warn("Unable to serialize certificate for export", ex)
            throw RuntimeException(ex)
        }

        return json
    }
}
