/*
 * Brings the tunnel up end to end against a LocalServer, using the stub sing-box core and the stub
 * tunnel library. It checks what the service does: the VPN builder it establishes, the config it
 * hands to the core, its logs, its notification, its status and its errors. JUnit builds a new
 * instance for each test, so each test has its own server and free port. Waits go by log lines and
 * status, because the service works off the test thread.
 */
package online.sylanex.aura_vpn

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.service.quicksettings.Tile
import hev.htproxy.TProxyService
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import vpnhost.ShadowVpnBuilder

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    private val server = LocalServer()
    private lateinit var host: Host
    private val port = Host.freePort()
    /**
     * A getter, so each use builds the config afresh for this port and server.
     */
    private val config get() = Host.config(port, server.port)

    @Before
    fun start() {
        host = Host()
    }

    @After
    fun stop() {
        host.close()
        server.close()
    }

    /**
     * Counts the log lines that contain the text; tests compare exact counts so that a repeated
     * step is caught.
     */
    private fun logged(text: String) = AuraVpnService.getLogs().count { it["msg"]!!.contains(text) }

    private fun notification(): Notification? =
        shadowOf(host.app.getSystemService(NotificationManager::class.java)).getNotification(2001)

    private fun connected(extra: Map<String, Any?> = emptyMap()): ShadowVpnBuilder {
        // Cleared first so that the wait sees this connect's builder; routingModes connects four
        // times without disconnecting in between.
        ShadowVpnBuilder.established = null
        assertEquals(true, host.connect(config, port, extra))
        host.waitFor { ShadowVpnBuilder.established != null && host.status() == "connected" }
        return ShadowVpnBuilder.established!!
    }

    /**
     * host.service is null only once the service has stopped itself and pump has destroyed it.
     */
    private fun disconnected() = host.waitFor { host.status() == "disconnected" && host.service == null }

    private fun install(vararg packages: String) = packages.forEach { pkg ->
        shadowOf(host.app.packageManager).installPackage(
            PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg } },
        )
    }

    @Test
    fun connectAndDisconnect() {
        host.listen()
        val tun = connected()
        // The start posts this notification just after it reports "connected".
        host.waitFor { notification()!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString() == "Подключено: Local" }
        assertTrue(logged("Туннель активен: Local") == 1 && logged("Живой канал проверен") == 1)
        // The liveness check reached LocalServer through the core.
        assertTrue(server.requests > 0)
        // The TUN gets one IPv4 /30 address and one IPv6 /126 address.
        assertEquals(listOf("198.18.0.1/30", "fdfe:dcba:9876::1/126"), tun.addresses)
        // By default only the app's own package is kept out of the tunnel.
        assertEquals(listOf(host.app.packageName), tun.disallowedApps)
        val sent = JSONObject(File(host.app.filesDir, "singbox_active.json").readText())
        val outbound = sent.getJSONArray("outbounds").getJSONObject(0)
        assertEquals("127.0.0.1", outbound.getString("server"))
        assertEquals("localhost", outbound.getJSONObject("tls").getString("server_name"))
        val dns = sent.getJSONObject("dns").getJSONArray("servers").getJSONObject(0)
        assertEquals("udp", dns.getString("type"))
        assertEquals("77.88.8.8", dns.getString("server"))
        host.waitFor { host.events.any { (it as Map<*, *>)["status"] == "connected" } }

        assertEquals(true, host.call("disconnect"))
        disconnected()
        assertFalse(TProxyService.TProxyIsRunning())
        // Uptime drops back to 0 once the tunnel is disconnected.
        assertEquals(0L, AuraVpnService.snapshot()["uptimeSec"])
    }

    @Test
    fun routingModes() {
        install("com.known", "org.telegram.messenger")
        val own = host.app.packageName
        // include keeps only the listed packages that are installed, dropping the missing package
        // and the app itself.
        val include = connected(mapOf("routingMode" to "include", "appPackages" to listOf("com.known", "com.missing", own)))
        assertEquals(listOf("com.known"), include.allowedApps)
        // When no listed package is installed, include falls back to excluding only the app.
        assertEquals(listOf(own), connected(mapOf("routingMode" to "include", "appPackages" to listOf("com.missing"))).disallowedApps)
        // exclude puts the app first, then the listed packages.
        assertEquals(listOf(own, "com.known"), connected(mapOf("routingMode" to "exclude", "appPackages" to listOf("com.known"))).disallowedApps)
        // smart allows a preset list. Of that list only org.telegram.messenger is installed here,
        // and com.known is not on it.
        assertEquals(listOf("org.telegram.messenger"), connected(mapOf("routingMode" to "smart")).allowedApps)
    }

    @Test
    fun failuresEndDisconnectedWithTheError() {
        // lastError is cleared first, and the wait needs both conditions, because status already
        // reads "disconnected" before the attempt starts.
        fun fails(error: String, start: () -> Unit) {
            AuraVpnService.lastError.set("")
            start()
            host.waitFor { host.status() == "disconnected" && AuraVpnService.lastError.get().isNotEmpty() }
            assertEquals(error, AuraVpnService.lastError.get())
            // The error is logged exactly once, and the service has stopped itself.
            host.waitFor { logged("Ошибка подключения: $error") == 1 && host.service == null }
        }
        // An empty config makes the stub core exit, and the core's own error line is passed into
        // the log at level error.
        fails("Ядро завершилось с ошибкой (см. Журнал событий)") { host.connect("", port) }
        host.waitFor { AuraVpnService.getLogs().any { it["level"] == "error" && it["msg"]!!.startsWith("ERROR decode config") } }
        // The outbound points at a free port with no listener, so the liveness check fails.
        fails("Сервер не отвечает — выберите другой узел (см. Журнал)") { host.connect(Host.config(port, Host.freePort()), port) }
        val otherPort = Host.freePort()
        // The core listens on `port` but the service waits on otherPort, so the start times out,
        // and the error names otherPort.
        fails("Таймаут запуска локального ядра (порт $otherPort)") { host.connect(config, otherPort) }
        fails("Система отклонила создание VPN-интерфейса") {
            // A non-null prepare result means consent is missing. Starting the service directly
            // skips the activity's consent screen.
            ShadowVpnService.setPrepareResult(Intent())
            host.app.startService(
                Intent(host.app, AuraVpnService::class.java).setAction(AuraVpnService.ACTION_CONNECT)
                    .putExtra("config_json", config).putExtra("proxy_port", port),
            )
        }
        // Without the core file, the start fails before anything runs.
        File(host.app.applicationInfo.nativeLibraryDir, "libsingbox.so").delete()
        fails("Ядро sing-box не найдено в nativeLibraryDir") { host.connect(config, port) }
    }

    @Test
    fun notificationActionDisconnects() {
        connected()
        // The notification's disconnect action ends the tunnel as a user stop, so lastError stays
        // empty.
        notification()!!.actions.single { it.title == "Отключить" }.actionIntent.send()
        disconnected()
        assertEquals("", AuraVpnService.lastError.get())
    }

    @Test
    fun statsCountWhatTheAppsSendIntoTheTunnel() {
        connected()
        // A baseline of server requests for the keep-alive check below.
        val probes = server.requests
        host.listen()
        // Bytes written to the TUN file are what the stub tunnel reads and counts as sent by apps.
        // Here 3000 bytes give upTotal 3000, and an event reports upBps 3000.
        ShadowVpnBuilder.tunFile!!.appendBytes(ByteArray(3000))
        host.waitFor { AuraVpnService.upTotal == 3000L }
        host.waitFor { host.events.any { (it as Map<*, *>)["upBps"] == 3000L } }
        assertEquals(3000L, AuraVpnService.snapshot()["upTotal"])
        // Nothing flows back, so the notification shows ↓ 0 B/s.
        host.waitFor { notification()!!.extras.getCharSequence(Notification.EXTRA_TEXT)!!.startsWith("Local · ↓ 0 Б/с · ↑ ") }
        // 22 idle seconds: a keep-alive probe through the core reaches the server.
        host.waitFor(40_000) { server.requests > probes }
    }

    @Test
    fun watchdogRestartsTheCoreFromTheSavedProfile() {
        connected()
        // The core runs as a child process of the test JVM, so killing it by its command line sets
        // off the watchdog.
        fun killCore() = ProcessHandle.current().descendants()
            .filter { it.info().commandLine().orElse("").contains("libsingbox.so") }
            .forEach { it.destroyForcibly() }
        killCore()
        // The watchdog restarts the core once from the saved profile, as attempt 1 of 3, which
        // gives a second "tunnel active" line.
        host.waitFor { logged("Туннель активен") == 2 && host.status() == "connected" }
        assertEquals(1, logged("Watchdog: ядро остановилось — автоперезапуск (1/3)"))

        // With the saved profile gone, the watchdog has nothing to restart from, so the tunnel
        // ends with the core-stopped error.
        host.app.getSharedPreferences(AuraVpnService.PREFS_LAST, 0).edit().clear().commit()
        killCore()
        disconnected()
        assertEquals("Ядро sing-box остановилось", AuraVpnService.lastError.get())
    }

    @Test
    fun restoresFromTheSavedProfile() {
        connected()
        host.call("disconnect")
        disconnected()
        // Quick Tile and the system's Always-On start both bring the tunnel back from the saved
        // profile, and each is logged with its source.
        for ((action, source) in listOf(AuraVpnService.ACTION_QUICK_CONNECT to "Quick Tile", VpnService.SERVICE_INTERFACE to "Always-On VPN")) {
            host.app.startService(Intent(host.app, AuraVpnService::class.java).setAction(action))
            host.waitFor { logged("Запуск туннеля ($source): Local") == 1 && host.status() == "connected" }
        }
        val service = host.service!!.get()
        // A null intent is a system restart of a sticky service: the service restores the tunnel
        // from the profile and returns START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 99))
        assertEquals(1, logged("Запуск туннеля (автовосстановление сервиса): Local"))
        // This is the fourth "active" line: the first connect, Quick Tile, Always-On and this
        // restore.
        host.waitFor { logged("Туннель активен") == 4 }
        host.app.getSharedPreferences(AuraVpnService.PREFS_LAST, 0).edit().clear().commit()
        // Without a saved profile there is nothing to restore, so the service asks not to be
        // restarted.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 100))
    }

    @Test
    fun networkMigrationFollowsTheDefaultNetworkOncePerWindow() {
        val cm = host.app.getSystemService(ConnectivityManager::class.java)
        // Gives a network the capabilities of an internet-capable, non-VCN-managed link over the
        // given transport.
        fun appears(network: Network, transport: Int) = shadowOf(cm).setNetworkCapabilities(
            network,
            ShadowNetworkCapabilities.newInstance().apply {
                shadowOf(this).addTransportType(transport)
                shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
            },
        )
        // Robolectric's Wi-Fi and mobile networks; Wi-Fi is the default.
        val wifi = ShadowNetwork.newInstance(1)
        val cellular = ShadowNetwork.newInstance(0)
        appears(wifi, NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(wifi))
        connected()
        // Waits for the service to register its single network callback.
        host.waitFor { shadowOf(cm).networkCallbacks.size == 1 }
        // Mobile data comes up beside Wi-Fi, which stays the default: nothing to migrate.
        appears(cellular, NetworkCapabilities.TRANSPORT_CELLULAR)
        host.pump()
        assertEquals(0, logged("Роуминг") + logged("Миграция сети"))
        // Wi-Fi goes and mobile data becomes the default.
        shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(cellular))
        // Announcing cellular again once it is the default makes the service roam and restart the
        // tunnel.
        appears(cellular, NetworkCapabilities.TRANSPORT_CELLULAR)
        host.waitFor { logged("Туннель активен") == 2 && host.status() == "connected" }
        assertEquals(1, logged("Роуминг (wifi → cellular)"))
        // A switch back within 3.5 s is only logged.
        host.waitFor { shadowOf(cm).networkCallbacks.size == 1 }
        shadowOf(cm).networkCallbacks.single().onAvailable(wifi)
        assertEquals(1, logged("Миграция сети (wifi) выполнена"))
    }

    @Test
    fun revokeStopsTheTunnel() {
        connected()
        // Calls onRevoke directly, as the system would when it revokes the VPN permission.
        host.service!!.get().onRevoke()
        disconnected()
        assertEquals(1, logged("VPN permission revoked by system"))
    }

    @Test
    fun quickSettingsTileConnectsAndDisconnects() {
        connected()
        host.call("disconnect")
        disconnected()
        // The tile service is built on its own; its clicks reach AuraVpnService through the start
        // intents that pump hands over.
        val tile = Robolectric.buildService(AuraTileService::class.java).create().get()
        tile.onClick()
        host.waitFor { logged("Запуск туннеля (Quick Tile): Local") == 1 && host.status() == "connected" }
        // onStartListening reads the current status into the tile's state.
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        disconnected()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }
}
