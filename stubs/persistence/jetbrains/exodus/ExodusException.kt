// Stand-in for the persistence library's base storage exception.
package jetbrains.exodus

open class ExodusException(message: String? = null) : RuntimeException(message)
