package jetbrains.youtrack.ring

/**
 * This is a per-thread flag, false by default, that marks Ring notifications as suspended; callers
 * must resume explicitly, because the ThreadLocal keeps its value for the thread's lifetime.
 */
object HubReplicatingMarker {
    private val notificationsSuspended: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }

    fun suspendRingNotificationsForThread() {
        notificationsSuspended.set(true)
    }

    fun areRingNotificationsForThreadSuspended() = notificationsSuspended.get()

    fun resumeRingNotificationsForThread() {
        notificationsSuspended.set(false)
    }
}
