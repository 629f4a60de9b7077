package jetbrains.youtrack.ring

import jetbrains.youtrack.ring.client.RemoteApiStatus
import jetbrains.youtrack.ring.client.hubApiStatus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ConnectionTest {
    @Test
    fun `the module comes up against Hub`() {
        TestHosts.context
        assertEquals(RemoteApiStatus.UP_AND_RUNNING, hubApiStatus.get())
        val (status, settings) = TestHosts.host("GET", "admin/hub/settings")
        assertEquals(200, status)
        assertEquals(true, settings.asJsonObject["connectionTestIsSuccessful"].asBoolean)
    }
}
