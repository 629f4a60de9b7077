// Stand-in for the persistence library's environment (always open and writable unless set otherwise).
package jetbrains.exodus.env

class Environment internal constructor() {
    val environmentConfig = EnvironmentConfig()
    @Volatile var isOpen = true
}

class EnvironmentConfig internal constructor() {
    @Volatile var envIsReadonly = false
}
