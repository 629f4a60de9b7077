// Stand-in for the host's SSL key and trust storages: each keeps a PKCS12 key store and an entry entity per alias.
package jetbrains.youtrack.core.ssl

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import jetbrains.charisma.ssl.keystore.trustStorage
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.XdProperty
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.size
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp

object StorageImpl {
    @JvmField val DEFAULT_PASSWORD_CHARS = "changeit".toCharArray()
}

class XdKeyStorage(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdKeyStorage>("KeyStorage", LegacyStoreContainer)

    var name by xdRequiredStringProp()
    private var bytes by XdProperty<XdKeyStorage, ByteArray?> { null }
    val entries: XdMutableQuery<XdStorageEntry> by xdChildren0_N(XdStorageEntry::storage)

    /** The key store, loaded from its stored bytes; changes are kept by save(). */
    val store: KeyStore
        get() = KeyStore.getInstance("PKCS12").apply { load(bytes?.let { ByteArrayInputStream(it) }, StorageImpl.DEFAULT_PASSWORD_CHARS) }

    private fun save(ks: KeyStore) {
        bytes = ByteArrayOutputStream().also { ks.store(it, StorageImpl.DEFAULT_PASSWORD_CHARS) }.toByteArray()
    }

    private fun entry(name: String, alias: String, cert: Certificate, entry: XdStorageEntry?): XdStorageEntry =
        (entry ?: XdStorageEntry.new { this.name = name; entries.add(this) }).also {
            it.name = name
            it.keystoreAlias = alias
            it.certificate = cert as X509Certificate
        }

    /** Copies every key of the given key store into this one. */
    fun importKeyStore(stream: InputStream, password: String, entry: XdStorageEntry?): List<XdStorageEntry> {
        val source = KeyStore.getInstance("PKCS12").apply { load(stream, password.toCharArray()) }
        val ks = store
        val result = source.aliases().toList().filter { source.isKeyEntry(it) }.map { alias ->
            val key = source.getEntry(alias, KeyStore.PasswordProtection(password.toCharArray())) as KeyStore.PrivateKeyEntry
            val target = entry?.keystoreAlias ?: "key-${entries.size()}-$alias"
            ks.setEntry(target, key, KeyStore.PasswordProtection(StorageImpl.DEFAULT_PASSWORD_CHARS))
            entry(entry?.name ?: alias, target, key.certificate, entry)
        }
        save(ks)
        return result
    }

    fun addTrustedCert(stream: InputStream, name: String, entry: XdStorageEntry?): XdStorageEntry {
        val cert = CertificateFactory.getInstance("X.509").generateCertificate(stream)
        val ks = store
        val alias = entry?.keystoreAlias ?: "cert-${entries.size()}-$name"
        ks.setCertificateEntry(alias, cert)
        save(ks)
        return entry(name, alias, cert, entry)
    }
}

class XdStorageEntry(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdStorageEntry>("StorageEntry", LegacyStoreContainer)

    var name by xdRequiredStringProp()
    var keystoreAlias by xdRequiredStringProp()
    var storage: XdKeyStorage by xdParent(XdKeyStorage::entries)
    private var encoded by XdProperty<XdStorageEntry, ByteArray?> { null }
    var certificate: X509Certificate
        get() = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(encoded)) as X509Certificate
        set(value) { encoded = value.encoded }
}

val Certificate.publicKeyAlgorithm: String get() = publicKey.algorithm

/** TLS trusting the certificates of the trust storage, or the JDK's when it holds none. */
fun createSSLContext(): SSLContext = SSLContext.getInstance("TLS").apply {
    val trusted = DnqUtils.getTransientStore().transactional { trustStorage.store }
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    tmf.init(trusted.takeIf { it.size() > 0 })
    init(null, tmf.trustManagers, null)
}
