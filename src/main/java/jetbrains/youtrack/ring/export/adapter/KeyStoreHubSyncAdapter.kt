/*
 * Exports SSL key entries to Hub as single-entry PKCS12 keystores. add creates the store and saves
 * Hub's id as the entry's hubUuid; update and remove then address Hub through hubUuidNotNull, so
 * they rely on an earlier successful add. toStoreDto builds the payload on each call by copying
 * one entry from local storage into a new in-memory keystore. Failures in add are returned as
 * results, failures in update are logged, and failures in remove propagate.
 */
package jetbrains.youtrack.ring.export.adapter

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore

import javax.ws.rs.WebApplicationException

import jetbrains.jetpass.client.accounts.KeyStoreClient
import jetbrains.jetpass.rest.dto.KeyStoreDataJSON
import jetbrains.jetpass.rest.dto.KeyStoreJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.ssl.StorageImpl
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.persistence.persistentLog

import mu.KLogging

import org.apache.commons.codec.binary.Base64

class KeyStoreHubSyncAdapter : XdEntityHubSyncAdapter<XdStorageEntry>() {

    /**
     * Because this is a getter, the client is fetched from hubClient on every access.
     */
    private val client: KeyStoreClient
        get() {
            return hubClient.accountsClientWithLongTimeouts.storeClient
        }

    override fun add(keyEntry: XdStorageEntry): HubExportResult {
        try {
            val created = client.createKeyStore(toStoreDto(keyEntry), null)
            keyEntry.hubUuid = created.id
            // The id is asserted non-null; the line above already stored the same value on the
            // entry.
            return SuccessExportResult(created.id!!, "SSL key " + keyEntry.name + " exported to Hub")
        } catch (e: WebApplicationException) {
            // The name lookup runs for any WebApplicationException, before the status code is
            // checked.
            val stores = ringApi.keyStoreDAO.getByName(keyEntry.name)
            // A conflict means a key with this name is already in Hub: link to it
            if (e.response.status == 409 && stores != null && stores.isNotEmpty()) {
                // If several Hub stores share the name, the entry is linked to the first one
                // returned.
                val id = stores.first()!!.id
                keyEntry.hubUuid = id
                return SuccessExportResult(id, "SSL key " + keyEntry.name + " linked to existing Hub key")
            }
            return FailureExportResult("SSL key  " + keyEntry.name + "  cannot be exported to Hub", e)
        }

    }

    override fun update(keyEntry: XdStorageEntry) {
        try {
            client.updateKeyStore(keyEntry.hubUuidNotNull, toStoreDto(keyEntry))
        } catch (e: WebApplicationException) {
            // Hub's response body goes to the local log with the stack trace, while the persistent
            // log gets only the exception message.
            val hubMessage = e.response.readEntity(String::class.java)
            logger.warn(hubMessage, e)
            persistentLog.warn("Unable to update keystore in Hub: " + e.message)
        }

    }

    override fun remove(keyEntry: XdStorageEntry) {
        // Nothing is caught here, so a Hub error reaches the caller.
        client.deleteKeyStore(keyEntry.hubUuidNotNull)
    }

    private fun toStoreDto(keyEntry: XdStorageEntry): KeyStoreJSON {
        try {
            val json = KeyStoreJSON()
            json.name = keyEntry.name

            val dataJson = KeyStoreDataJSON()
            val store = KeyStore.getInstance("PKCS12")
            // Loading with null initialises an empty keystore, which must be done before setEntry.
            store.load(null)

            val pwd = KeyStore.PasswordProtection(StorageImpl.DEFAULT_PASSWORD_CHARS)

            // The local entry stored under keystoreAlias is copied in under the entry's name, with
            // the same default password used to read it and to protect it.
            store.setEntry(
                    keyEntry.name,
                    keyEntry.storage.store.getEntry(keyEntry.keystoreAlias, pwd),
                    pwd)

            logger.info("Keystore created for key entry " + keyEntry.name)

            val stream = ByteArrayOutputStream()
            store.store(stream, StorageImpl.DEFAULT_PASSWORD_CHARS)
            stream.close()
            // Any newlines are stripped so the Base64 text is a single line.
            dataJson.bytes = String(Base64.encodeBase64(stream.toByteArray())).replace("\n".toRegex(), "")
            dataJson.password = "123456"
            json.data = dataJson
            return json
        } catch (e: GeneralSecurityException) {
            // Checked security and I/O errors are wrapped, so callers see only unchecked
            // exceptions.
            throw RuntimeException(e)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }

    }

    companion object : KLogging()
}
