// Stand-in for the host's project pin helper, extension form (the plain form is in Entities.kt).
package jetbrains.youtrack.persistent

fun XdProject.setPinned(pinned: Boolean, user: XdUser) = setPinned(this, pinned, user)
