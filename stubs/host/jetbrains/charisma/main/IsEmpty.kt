// Stand-in for the host's collection helper, call form (the property form lives in Main.kt).
package jetbrains.charisma.main

fun Iterable<*>.isEmpty(): Boolean = !iterator().hasNext()
