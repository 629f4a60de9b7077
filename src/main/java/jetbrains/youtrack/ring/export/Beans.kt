/*
 * Gives the export code access to its Spring beans as top-level properties. Each property looks
 * its bean up by name through ServiceLocator on every read and casts it to its type.
 */
package jetbrains.youtrack.ring.export

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.ring.export.adapter.HubAdapterFactory
import jetbrains.youtrack.ring.export.dto.RoleJsonBuilder
import jetbrains.youtrack.ring.export.dto.UserDetailJsonBuilder

val hubAdapterFactory: HubAdapterFactory get() = ServiceLocator.getBean("hubAdapterFactory") as HubAdapterFactory

val roleJsonBuilder: RoleJsonBuilder get() = ServiceLocator.getBean("roleJsonBuilder") as RoleJsonBuilder
val userDetailJsonBuilder: UserDetailJsonBuilder get() = ServiceLocator.getBean("userDetailJsonBuilder") as UserDetailJsonBuilder
