// Stand-in for the host's SSL key storage and trust storage.
package jetbrains.charisma.ssl.keystore

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.ssl.XdKeyStorage
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first

const val KEY_STORAGE = "keyStorage"
const val TRUST_STORAGE = "trustStorage"

val keyStorage: Entity get() = XdKeyStorage.filter { it.name eq KEY_STORAGE }.first().entity
val trustStorage: XdKeyStorage get() = XdKeyStorage.filter { it.name eq TRUST_STORAGE }.first()
