// Stand-in for the persistence library's integrity exceptions, thrown by flush.
package jetbrains.exodus.database.exceptions

import jetbrains.exodus.ExodusException

open class DataIntegrityViolationException(message: String? = null) : ExodusException(message)

class ConstraintsValidationException(message: String? = null) : DataIntegrityViolationException(message)
