/*
 * Prints each channel answer and event of one session against a LocalServer instead of asserting
 * them, so the whole flow from connect to disconnect can be read in order.
 */
package online.sylanex.aura_vpn

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (`mvn -q test -Dtest=AuraExample`): launches MainActivity under Robolectric with a local
 * server standing for the VPN server, and plays the Dart side through a connect and a disconnect.
 */
@RunWith(RobolectricTestRunner::class)
class AuraExample {
    @Test
    fun run() = LocalServer().use { server ->
        Host().use { host ->
            fun show(what: String, answer: Any?) = println("$what -> $answer")
            var shown = 0
            // `shown` counts the events already printed, so each call prints only those that
            // arrived since the last call.
            fun showEvents() = host.events.drop(shown).forEach { show("event", it); shown++ }

            host.listen()
            show("getState", host.call("getState"))
            val port = Host.freePort()
            show("connect", host.connect(Host.config(port, server.port), port))
            host.waitFor { showEvents(); host.events.any { (it as Map<*, *>)["status"] == "connected" } }
            show("getLogs", host.call("getLogs"))
            show("getInstalledApps", host.call("getInstalledApps"))
            show("disconnect", host.call("disconnect"))
            // Waits on the service's own status rather than on an event, then prints the events
            // that came in meanwhile.
            host.waitFor { host.status() == "disconnected" }
            showEvents()
        }
    }
}
