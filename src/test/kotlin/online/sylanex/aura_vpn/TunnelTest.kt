package online.sylanex.aura_vpn

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    @Test
    fun connectBringsTheTunnelUp() {
        LocalServer().use { server ->
            Host().use { host ->
                val port = Host.freePort()
                assertEquals(true, host.connect(Host.config(port, server.port), port))
                host.waitFor { host.status() == "connected" }
                println(AuraVpnService.getLogs())
            }
        }
    }
}
