// Stand-in for the persistence library's raw property read operator.
package jetbrains.xodus.lang

import jetbrains.exodus.database.MemEntity
import jetbrains.exodus.entitystore.Entity

operator fun Entity.get(propertyName: String): Comparable<*>? = (this as MemEntity).getProperty(propertyName) as? Comparable<*>
