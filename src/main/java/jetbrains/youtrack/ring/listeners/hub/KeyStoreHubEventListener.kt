/*
 * Keeps the local SSL key storage in step with key stores held in the hub. At startup, beforeStart
 * reads the hub's key store page and imports each key store whose name has no local entry. Add and
 * update events fetch the key store again and import it into the entry matched by hub UUID; remove
 * events delete that entry. After every import the entry gets the hub name and hubUuid, and
 * getEntry finds entries through that hubUuid.
 */
package jetbrains.youtrack.ring.listeners.hub

import java.io.ByteArrayInputStream

import jetbrains.charisma.ssl.keystore.keyStorage
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.ssl.KeyStore
import jetbrains.jetpass.client.FieldPartial
import jetbrains.jetpass.client.accounts.KeyStoreClient
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.ssl.XdKeyStorage
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.hubUuid

import kotlinx.dnq.toXd
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.toList

import mu.KLogging

import org.apache.commons.codec.binary.Base64

class KeyStoreHubEventListener : FilteringHubEventListener<KeyStore>(false) {
  companion object : KLogging() {
    /**
     * Requests the name and the data bytes and password, which the imports below dereference with
     * !!.
     */
    val PARTIAL = FieldPartial<Partial.KeyStore>(Partial.KeyStore.DATA(Partial.KeyStoreData.BYTES, Partial.KeyStoreData.PASSWORD), Partial.KeyStore.NAME)
  }

  override fun beforeStart() {
    val currentKeyStorePage = client().getKeyStorePage(null, PARTIAL)
    for (keyStoreJSON in currentKeyStorePage.keystores) {
      // Startup imports only key stores whose names are not yet stored locally.
      val missingLocally = XdStorageEntry.all().filter { it.name eq keyStoreJSON.name }.isEmpty
      if (missingLocally) {
        try {
          val data = keyStoreJSON.data!!
          // The hub sends Base64 text with line breaks, so they are removed before decoding.
          val contentBytes = Base64.decodeBase64(data.bytes!!.replace("\n".toRegex(), ""))
          val password = data.password!!
          val keyStorage = keyStorage.toXd<XdKeyStorage>()
          // Only the first imported entry is named and linked, and no existing entry is passed
          // here.
          val newEntry = keyStorage.importKeyStore(ByteArrayInputStream(contentBytes), password, null).first()
          newEntry.name = keyStoreJSON.name!!
          newEntry.hubUuid = keyStoreJSON.id
          // Flushing inside the try saves each import on its own, and a failure is only logged and
          // skips just that key store.
          flush()
        } catch (exception: Exception) {
          logger.warn("Failed to import SSL key from hub - ${keyStoreJSON.name}. Reason: ${exception.message}")
        }
      }
    }
  }

  override fun handleAdded(event: Event) {
    addOrUpdateEntry(event)
  }

  override fun handleUpdated(event: Event) {
    addOrUpdateEntry(event)
  }

  override fun handleRemoved(event: Event) {
    getEntry(event)?.delete()
  }

  private fun addOrUpdateEntry(event: Event) {
    val keyStoreJSON = client().getKeyStore(event.targetId, PARTIAL)!!
    val data = keyStoreJSON.data!!
    val base64encodedData = data.bytes!!.replace("\n".toRegex(), "")
    val contentBytes = Base64.decodeBase64(base64encodedData)
    val password = data.password!!
    val keyStorage = keyStorage.toXd<XdKeyStorage>()
    // Passes the entry already linked to this hub key store, or null when there is none.
    val keys = keyStorage.importKeyStore(ByteArrayInputStream(contentBytes), password, getEntry(event))
    // More than one key is only logged and the first one is still used; zero keys make first()
    // throw.
    if (keys.size != 1) {
      logger.error("Hub keystore ${event.targetId} contains ${keys.size} keys, 1 expected")
    }
    val newEntry = keys.first()
    newEntry.name = keyStoreJSON.name!!
    newEntry.hubUuid = keyStoreJSON.id
  }

  private fun getEntry(event: Event): XdStorageEntry? {
    // Scans every storage entry and matches on hubUuid, so entries imported without that link are
    // never found here.
    return keyStorage.toXd<XdKeyStorage>().entries.toList().find { it.hubUuid == event.targetId }
  }

  private fun client(): KeyStoreClient = hubClient.accountsClientWithLongTimeouts.storeClient
}
