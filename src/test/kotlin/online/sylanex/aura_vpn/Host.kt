/*
 * Each Host resets the process-wide state of AuraVpnService and FileProvider, so every test starts
 * disconnected with empty logs. call() and waitFor() poll pump() every 20 ms of real time, because
 * the stub core works outside the main looper. pump() runs the looper and plays the system's part
 * when services are started or stop themselves. close() undoes the launch and clears the statics
 * that the next Host would otherwise inherit.
 */
package online.sylanex.aura_vpn

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import hev.htproxy.TProxyService
import io.flutter.plugin.common.BinaryMessenger
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import vpnhost.ShadowVpnBuilder

/**
 * Plays Android's part for the example and the tests: installs the stand-in core where the installer
 * puts native libraries, launches MainActivity, hands the service intents that the app starts to
 * AuraVpnService (and destroys it when it stops itself); and plays the Dart side on the channels.
 */
class Host(launch: Intent? = null, beforeCreate: (MainActivity) -> Unit = {}) : AutoCloseable {
    val app: Application = RuntimeEnvironment.getApplication()
    val activity: ActivityController<MainActivity>
    var service: ServiceController<AuraVpnService>? = null
        private set
    val events = mutableListOf<Any?>()
    // Grows with each start, so every onStartCommand gets a new id, as it would on a device.
    private var startId = 0

    init {
        // These are statics of AuraVpnService, and they outlive a single test in the same process.
        AuraVpnService.status.set("disconnected")
        AuraVpnService.lastError.set("")
        AuraVpnService.activeServerLabel.set("")
        AuraVpnService.clearLogs()
        // FileProvider caches each authority's roots for the process; each test has new app folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val libDir = File(app.filesDir.parentFile, "lib").apply { mkdirs() }
        // The stub core script takes the place of libsingbox.so. Its path is relative, so the
        // tests must run from the project root.
        File("stubs/singbox/libsingbox.py").copyTo(File(libDir, "libsingbox.so"), overwrite = true)
        app.applicationInfo.nativeLibraryDir = libDir.path
        activity = Robolectric.buildActivity(MainActivity::class.java, launch)
        // Runs after the activity is built but before create, start and resume, so a test can set
        // up system services first.
        beforeCreate(activity.get())
        activity.setup()
    }

    val messenger: BinaryMessenger get() = activity.get().flutterEngine!!.dartExecutor.binaryMessenger

    /** The Dart side's call on the method channel; waits for the answer. */
    fun call(method: String, args: Any? = null): Any? {
        // Unset tells "no answer yet" apart from a null answer.
        var answer: Any? = Unset
        messenger.invokeMethod(METHODS, method, args) { answer = it }
        // waitFor pumps between checks, so replies given from the main looper or from a started
        // service can arrive.
        waitFor { answer !== Unset }
        return answer
    }

    /** The Dart side listens to the event channel. */
    fun listen() = messenger.listen(EVENTS) { synchronized(events) { events.add(it) } }

    /** Runs the main looper and hands each started service intent to the service, as Android would. */
    fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        // A service that stopped itself is destroyed and forgotten, so the next start builds a new
        // one, as Android would.
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // Intents for other services are consumed and ignored.
            if (intent.component?.className != AuraVpnService::class.java.name) continue
            // A live service is reused, so further starts reach its onStartCommand.
            val controller = service ?: Robolectric.buildService(AuraVpnService::class.java).create()
            service = controller
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    fun waitFor(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            pump()
            if (done()) return
            // The failure message carries the service's log, to show where the run stopped.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out; logs: ${AuraVpnService.getLogs()}")
            Thread.sleep(20)
        }
    }

    fun status() = AuraVpnService.status.get()

    /** Grants VPN consent and connects through the channel with [config]. */
    fun connect(config: String, port: Int, extra: Map<String, Any?> = emptyMap()): Any? {
        // A null prepare result means consent is already given, so connect goes straight to the
        // service without the consent screen.
        ShadowVpnService.setPrepareResult(null)
        return call("connect", mapOf("configJson" to config, "proxyPort" to port, "serverLabel" to "Local") + extra)
    }

    override fun close() {
        // Stops listening, then destroys the service and the activity. The stub tunnel and the
        // recorded builder are static, so they are cleared for the next test. The last pump drains
        // posted work and any start intents left over.
        messenger.cancel(EVENTS)
        service?.destroy()
        activity.pause().stop().destroy()
        TProxyService.TProxyStopService()
        ShadowVpnBuilder.established = null
        pump()
    }

    private object Unset

    companion object {
        const val METHODS = "online.sylanex.aura/vpn"
        const val EVENTS = "online.sylanex.aura/events"

        /**
         * The OS picks a free port and the socket closes at once, which leaves the port free for
         * the caller to bind.
         */
        fun freePort(): Int = ServerSocket(0).use { it.localPort }

        /** A sing-box config whose inbound listens on [port] and whose outbound is [server]:[serverPort]. */
        fun config(port: Int, serverPort: Int, server: String = "localhost") = """
            {"dns": {"servers": [{"tag": "dns-local", "type": "local"}]},
             "inbounds": [{"type": "mixed", "listen": "127.0.0.1", "listen_port": $port}],
             "outbounds": [{"type": "vless", "server": "$server", "server_port": $serverPort, "tls": {"enabled": true}}]}
        """.trimIndent()
    }
}

/**
 * Stands for the VPN server behind the core (it answers each request with 204) and for an update
 * server (it serves [files] by path), on 127.0.0.1.
 */
class LocalServer(private val files: Map<String, ByteArray> = emptyMap()) : AutoCloseable {
    /**
     * Port 0 lets the OS choose the port, and `port` reads back the one that was bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    @Volatile var requests = 0
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { ex ->
            requests++
            val body = files[ex.requestURI.path]
            if (body == null) {
                // A length of -1 tells HttpServer that the response has no body.
                ex.sendResponseHeaders(204, -1)
            } else {
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            ex.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
