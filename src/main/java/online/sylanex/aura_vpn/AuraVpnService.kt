/*
 * Runs a VPN service that starts a separate proxy core as a child process and routes device
 * traffic into it through a TUN interface. A connect request goes through one serial worker, which
 * stops any previous session, rewrites the JSON config, launches the core and waits for its local
 * port. It then probes a real request through that port, builds the TUN with per-app routing and
 * hands the descriptor to TProxyService. Once connected, a stats thread polls traffic counters,
 * restarts a dead core, sends keepalive probes on idle and refreshes the notification, while a
 * default-network callback reconnects when the transport class changes. Status, counters and a
 * bounded log live in the companion object, which pushes each snapshot to an optional listener.
 */
package online.sylanex.aura_vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.service.quicksettings.TileService
import hev.htproxy.TProxyService
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * All session state (TUN descriptor, core process, stats thread, network callback) is held per
 * instance and only replaced by stopTunnel, which every start runs first on the serial worker.
 */
class AuraVpnService : VpnService() {
    /**
     * Set true only at the very end of a successful start and cleared first in stopTunnel; the
     * network callback and the stats loop both check it, so neither acts on a session that is half
     * built or being torn down.
     */
    private val running = AtomicBoolean(false)
    /**
     * Owned here and closed only in stopTunnel; TProxyService gets just the raw integer
     * descriptor.
     */
    private var tunFd: ParcelFileDescriptor? = null
    /**
     * The watchdog compares this reference by identity to tell whether a queued restart has
     * already replaced a dead process.
     */
    private var singBoxProcess: Process? = null
    private var statsThread: Thread? = null
    /**
     * Kept so stopTunnel and re-registration can unregister exactly the callback that was added.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // Последний известный транспорт и время последнего переподключения при смене сети.
    @Volatile private var lastNetworkTransport: String? = null
    /**
     * Starts at 0, so the first transport change always passes the 3500 ms check; after a
     * reconnect, further changes within 3.5 s only update the underlying network.
     */
    @Volatile private var lastNetworkSwitchMs = 0L

    // Последовательный воркер: connect/disconnect никогда не выполняются параллельно.
    // Это гарантирует что stopTunnel завершается до начала нового startTunnelAsync.
    private val vpnExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "aura-vpn-serial").apply { isDaemon = true }
    }

    /**
     * Умный VPN: приложения из этого списка (и по префиксам из smartVpnPrefixes)
     * идут через VPN (addAllowedApplication), всё остальное — напрямую.
     */
    private val smartVpnExactPackages = setOf(
        // Telegram
        "org.telegram.messenger", "org.telegram.messenger.web",
        "org.telegram.plus", "org.thunderdog.challegram", "nekox.messenger",
        "tw.nekomimi.nekogram", "com.exteragram.messenger",
        "xyz.nextalone.nagram", "com.iMe.android", "app.nicegram",
        "org.vidogram.messenger", "uz.unnarsx.cherrygram",
        // Мессенджеры и соцсети
        "com.discord",
        "com.instagram.android", "com.instagram.barcelona", "com.instagram.lite",
        "com.facebook.katana", "com.facebook.lite", "com.facebook.orca",
        "com.whatsapp", "com.whatsapp.w4b",
        "com.zhiliaoapp.musically", "com.ss.android.ugc.trill",
        "com.twitter.android", "com.snapchat.android",
        "com.viber.voip", "org.thoughtcrime.securesms",
        "com.linkedin.android", "com.pinterest",
        "com.reddit.frontpage", "com.patreon.android", "xyz.blueskyweb.app",
        // YouTube
        "com.google.android.youtube",
        "com.google.android.apps.youtube.music",
        "com.google.android.apps.youtube.kids",
        "com.google.android.apps.youtube.creator",
        "app.revanced.android.youtube",
        // Google другие сервисы
        "com.google.android.googlequicksearchbox", "com.android.vending",
        "com.google.android.apps.docs",
        "com.google.android.apps.docs.editors.docs",
        "com.google.android.apps.docs.editors.sheets",
        "com.google.android.apps.photos", "com.google.android.gm",
        "com.google.android.apps.bard", "com.google.android.apps.translate",
        "com.google.android.apps.podcasts", "com.google.android.apps.maps",
        // AI
        "com.openai.chatgpt", "com.anthropic.claude", "ai.perplexity.app.android",
        // Медиа
        "com.spotify.music", "com.netflix.mediaclient",
        "tv.twitch.android.app", "com.soundcloud.android",
        // Сервисы и утилиты
        "notion.id", "com.canva.editor", "com.figma.mirror", "com.github.android",
        "com.medium.reader",
        "org.zwanoo.android.speedtest",
        // Игры
        "com.valvesoftware.android.steam.community", "com.valvesoftware.steamlink",
        "com.supercell.brawlstars", "com.supercell.clashofclans",
        "com.supercell.clashroyale", "com.supercell.squad",
        "com.supercell.hayday", "com.supercell.boombeach",
        "com.roblox.client", "com.tencent.ig",
        "com.mojang.minecraftpe", "com.kurogame.wutheringwaves.global",
        "com.blizzard.wtcg.hearthstone", "com.ea.gp.fifamobile",
        "com.garena.game.codm", "com.dts.freefireth",
        // Браузеры
        "com.android.chrome", "com.chrome.beta", "com.chrome.dev",
        "com.microsoft.emmx", "com.brave.browser",
        "com.sec.android.app.sbrowser", "com.huawei.browser",
        "com.mi.globalbrowser", "com.android.browser",
        "com.vivaldi.browser", "com.kiwibrowser.browser",
        "com.duckduckgo.mobile.android", "com.yandex.browser", "mark.via.gp",
    )

    /**
     * Matched with startsWith, so each entry covers every package name that begins with it,
     * including ones absent from the exact set.
     */
    private val smartVpnPrefixes = listOf(
        "org.telegram.",
        "com.instagram.", "com.facebook.",
        "com.google.android.apps.youtube",
        "com.supercell.", "com.riotgames.", "com.epicgames.", "com.pubg.",
        "com.activision.callofduty.", "com.miHoYo.", "com.HoYoverse.",
        "com.playstation.", "com.microsoft.xboxone.",
        "org.mozilla.", "com.opera.", "org.torproject."
    )

    /**
     * Exact-set lookup first, then a linear scan of the prefixes; the service's own package is
     * rejected before either, so it is never added to the allowed list in smart mode.
     */
    private fun isSmartVpnPackage(pkg: String): Boolean {
        // Исключаем Aura VPN
        if (pkg == packageName) return false
        if (smartVpnExactPackages.contains(pkg)) return true
        for (prefix in smartVpnPrefixes) {
            if (pkg.startsWith(prefix)) return true
        }
        return false
    }

    /** Определяет тип канала по возможностям сети. */
    private fun detectTransport(cm: ConnectivityManager, network: Network): String {
        // When the capabilities are unavailable, the result is "other"; a network that reports
        // several transports is classified by the first match in the order wifi, cellular,
        // ethernet.
        val caps = cm.getNetworkCapabilities(network) ?: return "other"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    /**
     * Регистрирует NetworkCallback для миграции канала (Wi-Fi ↔ LTE).
     *
     * При переключении канала:
     * 1. Обновляем underlyingNetworks VpnService
     * 2. Если класс транспорта изменился (напр. Wi-Fi → LTE) и с прошлого
     *    переподключения прошло больше 3,5 с — переподключаем туннель
     *    по сохранённому профилю.
     */
    private fun registerNetworkMigrationCallback() {
        // Unregistering first means repeated connects leave at most one callback registered.
        unregisterNetworkMigrationCallback()
        try {
            val cm = getSystemService(ConnectivityManager::class.java) ?: return
            // Seeding the current transport makes a callback for the network already in use count
            // as no change; with no active network, prev stays null and the first callback cannot
            // trigger a reconnect.
            lastNetworkTransport = cm.activeNetwork?.let { detectTransport(cm, it) }

            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Ignores callbacks that arrive after stopTunnel has cleared running but
                    // before the callback is unregistered.
                    if (!running.get()) return
                    try {
                        // Pointing underlying networks at the new default lets the system
                        // attribute the VPN's connectivity and metering to the network now in use.
                        setUnderlyingNetworks(arrayOf(network))
                        val transport = detectTransport(cm, network)
                        val prev = lastNetworkTransport
                        lastNetworkTransport = transport
                        val now = System.currentTimeMillis()
                        // Only a change between two known classes counts; for example, wifi → wifi
                        // on a new access point just updates underlying networks.
                        val transportChanged = prev != null && prev != transport
                        // Example: a switch from wifi to cellular at t=10 000 ms reconnects and
                        // stamps 10 000; a switch back at t=12 000 ms is only 2000 ms later, so it
                        // is logged as a migration and does not reconnect.
                        if (transportChanged && now - lastNetworkSwitchMs > 3500L) {
                            lastNetworkSwitchMs = now
                            addLog("info", "Роуминг ($prev → $transport): переподключаю QUIC-сокет...")
                            val prefs = getSharedPreferences(PREFS_LAST, MODE_PRIVATE)
                            // The reconnect replays the profile last saved by ACTION_CONNECT; with
                            // no saved config nothing restarts and the current session keeps
                            // running.
                            val cfg = prefs.getString("config_json", "") ?: ""
                            if (cfg.isNotBlank()) {
                                val mode = prefs.getString("routing_mode", "smart") ?: "smart"
                                val pkgs: List<String> =
                                    prefs.getStringSet("app_packages", emptySet())?.toList() ?: emptyList()
                                val label = prefs.getString("server_label", "AuraFlux") ?: "AuraFlux"
                                val port = prefs.getInt("proxy_port", 2080)
                                // This only queues work; the queued start runs stopTunnel, which
                                // unregisters this very callback before a new one is registered.
                                startTunnelAsync(cfg, mode, pkgs, label, port)
                            }
                        } else {
                            addLog("info", "Миграция сети ($transport) выполнена")
                        }
                    } catch (_: Throwable) {}
                }
            }
            // Follows only the default network: this app is kept out of its own tunnel, so that is
            // the physical network its traffic and the core's use.
            cm.registerDefaultNetworkCallback(callback)
            // Stored only after registration succeeds, so a failed registration leaves nothing for
            // unregister to remove.
            networkCallback = callback
        } catch (_: Throwable) {}
    }

    private fun unregisterNetworkMigrationCallback() {
        // The field is cleared before unregistering, so a second call returns early instead of
        // unregistering the same callback twice.
        val cb = networkCallback ?: return
        networkCallback = null
        try {
            getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb)
        } catch (_: Throwable) {}
    }

    /**
     * ACTION_CONNECT and the saved-profile path return START_STICKY, so the system may later
     * restart the service with a null intent, which lands in the saved-profile branch below.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                // An explicit connect or disconnect gives the watchdog a fresh budget of three
                // automatic restarts.
                autoRestartCount = 0
                val configJson = intent.getStringExtra(EXTRA_CONFIG_JSON) ?: ""
                val routingMode = intent.getStringExtra(EXTRA_ROUTING_MODE) ?: "smart"
                val appPackages = intent.getStringArrayListExtra(EXTRA_APP_PACKAGES) ?: arrayListOf()
                val serverLabel = intent.getStringExtra(EXTRA_SERVER_LABEL) ?: "AuraFlux"
                val proxyPort = intent.getIntExtra(EXTRA_PROXY_PORT, 2080)
                // Saved before starting, so network migration, watchdog restarts and tile or
                // sticky launches can replay the same profile; a blank config is not saved but is
                // still passed to the start attempt.
                saveLastProfile(configJson, routingMode, appPackages, serverLabel, proxyPort)
                startTunnelAsync(configJson, routingMode, appPackages, serverLabel, proxyPort)
                return START_STICKY
            }
            ACTION_DISCONNECT -> {
                autoRestartCount = 0
                // Queued on the serial worker, so a start already queued runs and is then torn
                // down, rather than racing with the stop.
                vpnExecutor.execute { stopTunnel(clearError = true); stopSelf() }
                return START_NOT_STICKY
            }
            // Covers the quick tile, the system's always-on launch and a sticky restart with a
            // null intent; all three replay the saved profile.
            ACTION_QUICK_CONNECT, VpnService.SERVICE_INTERFACE, null -> {
                val prefs = getSharedPreferences(PREFS_LAST, MODE_PRIVATE)
                val configJson = prefs.getString("config_json", "") ?: ""
                if (configJson.isNotBlank()) {
                    val routingMode = prefs.getString("routing_mode", "smart") ?: "smart"
                    val appPackages: List<String> = prefs.getStringSet("app_packages", emptySet())?.toList() ?: emptyList()
                    val serverLabel = prefs.getString("server_label", "AuraFlux") ?: "AuraFlux"
                    val proxyPort = prefs.getInt("proxy_port", 2080)
                    // Only used to label the log entry; all three sources take the same start
                    // path.
                    val source = when (intent?.action) {
                        VpnService.SERVICE_INTERFACE -> "Always-On VPN"
                        ACTION_QUICK_CONNECT -> "Quick Tile"
                        else -> "автовосстановление сервиса"
                    }
                    addLog("info", "Запуск туннеля ($source): $serverLabel")
                    startTunnelAsync(configJson, routingMode, appPackages, serverLabel, proxyPort)
                    return START_STICKY
                }
                // Without a saved profile there is nothing to reconnect, so the service asks not
                // to be recreated.
                return START_NOT_STICKY
            }
        }
        // Any other action is ignored, and the service is not recreated.
        return START_NOT_STICKY
    }

    private fun saveLastProfile(
        configJson: String, routingMode: String, appPackages: List<String>,
        serverLabel: String, proxyPort: Int,
    ) {
        // A blank config is never stored, so an empty connect cannot overwrite the last usable
        // profile.
        if (configJson.isBlank()) return
        try {
            // apply() writes asynchronously; the in-memory preferences are updated at once, so
            // reads later in the same process see the new values.
            getSharedPreferences(PREFS_LAST, MODE_PRIVATE).edit()
                .putString("config_json", configJson)
                .putString("routing_mode", routingMode)
                .putStringSet("app_packages", appPackages.toSet())
                .putString("server_label", serverLabel)
                .putInt("proxy_port", proxyPort)
                .apply()
        } catch (_: Throwable) {}
    }

    /**
     * clearError is false so any error recorded before the revoke stays in the snapshot; the stop
     * is queued behind pending work on the serial worker.
     */
    override fun onRevoke() {
        addLog("info", "VPN permission revoked by system")
        vpnExecutor.execute {
            stopTunnel(clearError = false)
            stopSelf()
        }
        super.onRevoke()
    }

    override fun onDestroy() {
        // shutdownNow drops queued starts and interrupts a running one, which then tears itself
        // down on the worker; the stop here runs directly rather than through the executor.
        vpnExecutor.shutdownNow()
        // Runs on the calling thread after the executor is shut down; clearError false keeps the
        // last error visible to listeners.
        stopTunnel(clearError = false)
        super.onDestroy()
    }

    // patchConfigForAndroid — исправляет DNS-резолвинг для Android нативного sing-box.
    //
    // Доменный адрес сервера разрешаем сами системным резолвером и подставляем IP в конфиг,
    // а DNS-серверы типа "local" заменяем на UDP-сервер.
    private fun patchConfigForAndroid(rawJson: String): String {
        // Each change edits the parsed object in place; any parse or edit failure returns the
        // input unchanged, so the core always gets at least the original config.
        return try {
            val obj = JSONObject(rawJson)

            // ── 1. Исправление адреса сервера для outbounds ──────────────────
            val outbounds = obj.optJSONArray("outbounds")
            // Only the first outbound is inspected; any others keep their addresses as given.
            if (outbounds != null && outbounds.length() > 0) {
                val ob = outbounds.optJSONObject(0)
                val serverAddr = ob?.optString("server", "")?.trim() ?: ""
                if (serverAddr.isNotEmpty() && !isIpLiteral(serverAddr)) {
                    // Резолвим сами на Android нативным DNS
                    val ip = resolveIpv4Native(serverAddr)
                    // When resolution fails the hostname stays in place and the core resolves it
                    // itself.
                    if (ip != null) {
                        // Сохраняем SNI в tls чтобы пакет содержал правильное hostname
                        ob?.optJSONObject("tls")?.let { tls ->
                            if (tls.optString("server_name", "").isBlank()) {
                                // The hostname is copied into server_name only when that is blank,
                                // so an explicit server_name is kept; this runs before the IP
                                // overwrite, so TLS still names the original host.
                                tls.put("server_name", serverAddr)
                            }
                        }
                        // ob cannot be null here, because an empty serverAddr would already have
                        // skipped this block; the safe call only satisfies the type.
                        ob?.put("server", ip)
                        addLog("info", "Android DNS: $serverAddr → $ip (SNI сохранён)")
                    }
                }
            }

            // ── 2. Исправление адреса сервера для WireGuard endpoints ────────
            val endpoints = obj.optJSONArray("endpoints")
            if (endpoints != null && endpoints.length() > 0) {
                // Only the first peer of the first endpoint is rewritten; there is no TLS name to
                // keep for these.
                val ep = endpoints.optJSONObject(0)
                val peers = ep?.optJSONArray("peers")
                if (peers != null && peers.length() > 0) {
                    val peer = peers.optJSONObject(0)
                    val peerAddr = peer?.optString("address", "")?.trim() ?: ""
                    if (peerAddr.isNotEmpty() && !isIpLiteral(peerAddr)) {
                        val ip = resolveIpv4Native(peerAddr)
                        if (ip != null) {
                            peer?.put("address", ip)
                            addLog("info", "Android WG DNS: $peerAddr → $ip")
                        }
                    }
                }
            }

            // ── 3. Заменяем "local" DNS серверы на UDP 77.88.8.8:53 ──────────
            val dns = obj.optJSONObject("dns")
            // Entries that are not objects are skipped; every entry with type "local" is turned
            // into a plain UDP server at a fixed address and port 53.
            val servers = dns?.optJSONArray("servers")
            if (servers != null) {
                for (i in 0 until servers.length()) {
                    val srv = servers.optJSONObject(i) ?: continue
                    if (srv.optString("type") == "local") {
                        srv.put("type", "udp")
                        srv.put("server", "77.88.8.8")
                        srv.put("server_port", 53)
                    }
                }
            }

            // Re-serialized with 2-space indentation; only the content matters to the core.
            obj.toString(2)
        } catch (_: Throwable) {
            rawJson
        }
    }

    /**
     * A syntactic check only: any colon counts as IPv6, and IPv4 needs exactly four dot-separated
     * integers from 0 to 255.
     */
    private fun isIpLiteral(host: String): Boolean {
        // IPv6
        if (host.contains(":")) return true
        // IPv4: ровно 4 числа через точку
        val parts = host.split(".")
        if (parts.size == 4) return parts.all { it.toIntOrNull() != null && it.toInt() in 0..255 }
        return false
    }

    private fun resolveIpv4Native(host: String): String? {
        return try {
            // Uses the system resolver and blocks the worker thread until it answers or fails.
            val addrs = InetAddress.getAllByName(host)
            // Предпочитаем IPv4
            addrs.firstOrNull { it is java.net.Inet4Address }?.hostAddress
                ?: addrs.firstOrNull()?.hostAddress
        } catch (_: Throwable) {
            // Any lookup failure, unknown host included, yields null, so the caller keeps the
            // hostname.
            null
        }
    }

    /**
     * Реальная проба канала через локальный HTTP-прокси sing-box:
     * HEAD-запрос к заглушке 204-URL успешен только если трафик ушёл в туннель.
     * Возвращает мс или null.
     */
    private fun probeTunnelThroughProxy(port: Int, timeoutMs: Int): Long? {
        // Несколько независимых целей по очереди — если одна недоступна, пробуем следующую.
        val targets = listOf(
            "cp.cloudflare.com" to "/generate_204",
            "connectivitycheck.gstatic.com" to "/generate_204",
            "1.1.1.1" to "/",             // Cloudflare по IP
        )

        // Targets are tried in order and the first success returns; each attempt is timed on its
        // own, so the reported latency covers only the target that answered.
        for ((domain, path) in targets) {
            val started = System.currentTimeMillis()
            val ok = try {
                // The local connect has a fixed 1200 ms limit; timeoutMs only bounds reading the
                // reply, which covers the core dialing out through the tunnel.
                Socket().use { socket ->
                    socket.connect(InetSocketAddress("127.0.0.1", port), 1200)
                    socket.soTimeout = timeoutMs
                    val out: OutputStream = socket.getOutputStream()
                    // HTTP/1.1 запрос через прокси — sing-box сам разберёт хост и откроет туннель
                    val req = "HEAD http://$domain$path HTTP/1.1\r\nHost: $domain\r\n" +
                            "Proxy-Connection: close\r\nConnection: close\r\n\r\n"
                    // An absolute URI in the request line is the HTTP proxy form, which is how the
                    // local port learns the destination host.
                    out.write(req.toByteArray(Charsets.US_ASCII))
                    out.flush()
                    val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.US_ASCII))
                    // Only the status line is read; for example, "HTTP/1.1 204 No Content" passes,
                    // while a 403 or 502 answer, or a closed stream that yields "", moves on to
                    // the next target.
                    val status = reader.readLine() ?: ""
                    // 200 / 204 / 301 / 302 = прошло, иначе смотрим следующую цель.
                    status.startsWith("HTTP/1.") &&
                            (status.contains(" 204") || status.contains(" 200") ||
                             status.contains(" 301") || status.contains(" 302"))
                }
            } catch (_: Throwable) {
                false
            }
            if (ok) {
                // Clamped to at least 1, so a very fast success is never reported as 0.
                return (System.currentTimeMillis() - started).coerceAtLeast(1L)
            }
        }
        // Null means all targets failed, by error, timeout or a status that did not pass.
        return null
    }

    /**
     * Every start, from the UI, the tile, network migration or the watchdog, comes through here,
     * so the single worker thread runs each stop and start in strict order.
     */
    private fun startTunnelAsync(
        configJson: String,
        routingMode: String,
        appPackages: List<String>,
        serverLabel: String,
        proxyPort: Int,
    ) {
        // vpnExecutor гарантирует порядок: stopTunnel внутри завершается раньше,
        // чем начнётся весь следующий startTunnel — без race condition на FD/процессы.
        vpnExecutor.execute {
            try {
                // clearError true wipes the previous error before the new attempt records its own.
                stopTunnel(clearError = true)
                lastError.set("")
                activeServerLabel.set(serverLabel)
                status.set("connecting")
                // Listeners see "connecting" before the slow steps below begin.
                emitSnapshot()

                // The service enters the foreground before the core launch and network probe,
                // which can take several seconds.
                startForeground(NOTIF_ID, buildNotification("Подключение: $serverLabel"))

                // ── Запуск sing-box ──────────────────────────────────────────
                // libsingbox.so лежит в nativeLibraryDir — единственное место
                // где Android гарантирует права на exec (SELinux exec policy).
                val singboxBin = File(applicationInfo.nativeLibraryDir, "libsingbox.so")
                if (!singboxBin.exists()) {
                    throw IllegalStateException("Ядро sing-box не найдено в nativeLibraryDir")
                }
                // Sets execute permission for all users; the return value is ignored, and a
                // missing file was already rejected above.
                singboxBin.setExecutable(true, false)

                // The patch resolves server hostnames, so this step can block on DNS before the
                // core starts.
                val patchedConfig = patchConfigForAndroid(configJson)
                val configFile = File(filesDir, "singbox_active.json")
                // The file is overwritten on each start; the core reads only this path.
                configFile.writeText(patchedConfig, Charsets.UTF_8)

                addLog("info", "Запуск ядра sing-box 1.14.4 ($serverLabel)...")
                val proc = ProcessBuilder(
                    singboxBin.absolutePath, "run", "-c", configFile.absolutePath,
                    "--disable-color",
                ).apply {
                    directory(filesDir)
                    // Merging stderr into stdout lets the single log thread below capture all of
                    // the core's output.
                    redirectErrorStream(true)
                    // Points the core at the platform's CA certificate directories so it can
                    // verify TLS peers.
                    environment()["SSL_CERT_DIR"] =
                        "/apex/com.android.conscrypt/cacerts:/system/etc/security/cacerts"
                }.start()
                singBoxProcess = proc

                // Читаем логи sing-box в фоне — для диагностики (dial error, TLS alert)
                thread(name = "aura-singbox-log", isDaemon = true) {
                    try {
                        // The loop ends when readLine returns null, which happens once the process
                        // exits and its output closes; the daemon thread then finishes on its own.
                        BufferedReader(InputStreamReader(proc.inputStream)).use { reader ->
                            while (true) {
                                val line = reader.readLine() ?: break
                                val t = line.trim()
                                if (t.isNotEmpty()) {
                                    // Lines containing FATAL or ERROR in any letter case are
                                    // logged as "error"; everything else is logged as "core".
                                    val lvl = if (t.contains("FATAL", true) || t.contains("ERROR", true))
                                        "error" else "core"
                                    // Each line is cut to 260 characters before it enters the
                                    // 240-entry log.
                                    addLog(lvl, t.take(260))
                                }
                            }
                        }
                    } catch (_: Throwable) {}
                }

                // A process that has exited and a port that never opens get different messages,
                // and both end in the catch block below.
                if (!waitForLocalPort(proxyPort, timeoutMs = 4500, process = proc)) {
                    val why = if (!proc.isAlive) "Ядро завершилось с ошибкой (см. Журнал событий)"
                              else "Таймаут запуска локального ядра (порт $proxyPort)"
                    throw IllegalStateException(why)
                }

                // ── Жёсткая проба канала (порт sing-box открыт ≠ туннель жив) ──
                val proxyProbeMs = probeTunnelThroughProxy(proxyPort, timeoutMs = 4200)
                // An open port only proves the core is listening; a failed probe means the
                // upstream server is unreachable, so the attempt is aborted before the TUN is
                // built.
                if (proxyProbeMs == null) {
                    throw IllegalStateException(
                        "Сервер не отвечает — выберите другой узел (см. Журнал)"
                    )
                }
                addLog("info", "Живой канал проверен: $proxyProbeMs мс")

                // ── Поднятие виртуального адаптера ───────────────────────────
                val builder = Builder()
                    .setSession("Luma GPN 2.0")
                    .setMtu(1360)
                    .addAddress("198.18.0.1", 30)
                    .addRoute("0.0.0.0", 0)
                    .addAddress("fdfe:dcba:9876::1", 126)
                    .addRoute("::", 0)
                    .addDnsServer("1.1.1.1")
                    .addDnsServer("8.8.8.8")
                // setMetered exists only from API 29; on older versions the platform default
                // applies.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    builder.setMetered(false)
                }

                // "include" and "exclude" use the caller's package list; any other value, "smart"
                // included, uses the built-in app lists.
                when (routingMode) {
                    "include" -> {
                        // The Builder does not allow allowed and disallowed apps to be mixed, so
                        // self-exclusion is added only when no app was allowed.
                        var allowedCount = 0
                        for (pkg in appPackages) {
                            if (pkg.isBlank() || pkg == packageName) continue
                            // A package that is not installed makes addAllowedApplication throw;
                            // that package is skipped and not counted.
                            try { builder.addAllowedApplication(pkg); allowedCount += 1 }
                            catch (_: Throwable) {}
                        }
                        // With no valid package, every app except this one is routed through the
                        // tunnel instead of none.
                        if (allowedCount == 0) {
                            try { builder.addDisallowedApplication(packageName) } catch (_: Throwable) {}
                        }
                    }
                    "exclude" -> {
                        // The service's own package is always excluded, so its traffic and the
                        // core's reach the server directly rather than looping back into the TUN.
                        try { builder.addDisallowedApplication(packageName) } catch (_: Throwable) {}
                        for (pkg in appPackages) {
                            if (pkg.isBlank() || pkg == packageName) continue
                            try { builder.addDisallowedApplication(pkg) } catch (_: Throwable) {}
                        }
                    }
                    else -> {
                        // Умный режим: установленные приложения из списка → через VPN
                        // (addAllowedApplication), остальные — напрямую.
                        var allowedCount = 0
                        try {
                            // Scans every installed app; a failure of the listing itself ends the
                            // scan with whatever was added so far.
                            for (app in packageManager.getInstalledApplications(0)) {
                                val pkg = app.packageName ?: continue
                                if (!isSmartVpnPackage(pkg)) continue
                                try {
                                    builder.addAllowedApplication(pkg)
                                    allowedCount += 1
                                } catch (_: Throwable) {}
                            }
                        } catch (_: Throwable) {}
                        // Example: if only two listed apps are installed, just those two use the
                        // tunnel; if none are, the fallback below sends everything except this app
                        // through the tunnel.
                        if (allowedCount > 0) {
                            addLog("info", "Умный режим: $allowedCount прил. через VPN, банки и РФ-сервисы напрямую")
                        } else {
                            // Fallback: весь трафик через VPN, кроме самой Aura
                            try { builder.addDisallowedApplication(packageName) } catch (_: Throwable) {}
                            addLog("info", "Умный режим (по доменам): все РФ-домены напрямую")
                        }
                    }
                }

                // establish() returns null when the app is not prepared for VPN or has been
                // revoked; this start then fails into the catch.
                val fd = builder.establish() ?: throw IllegalStateException(
                    "Система отклонила создание VPN-интерфейса"
                )
                // Stored right away so that a failure in the steps below still closes the
                // descriptor through stopTunnel.
                tunFd = fd

                // ── Запуск перехвата пакетов ─────────────────────────────────
                val hevConfigText = """
                    tunnel:
                      mtu: 1360
                      ipv4: 198.18.0.1
                      ipv6: 'fdfe:dcba:9876::1'
                    socks5:
                      port: $proxyPort
                      address: 127.0.0.1
                      udp: 'udp'
                    misc:
                      task-stack-size: 81920
                      connect-timeout: 10000
                      read-write-timeout: 300000
                      log-level: warn
                """.trimIndent()
                // Addresses and MTU repeat the Builder values above, and the SOCKS5 port is the
                // same local port that was just probed.
                val hevConfigFile = File(filesDir, "hev_tunnel.yml")
                hevConfigFile.writeText(hevConfigText, Charsets.UTF_8)

                // Only the integer descriptor is passed; tunFd keeps ownership and closes it in
                // stopTunnel after the native service is stopped.
                val started = TProxyService.TProxyStartService(hevConfigFile.absolutePath, fd.fd)
                if (!started) {
                    throw IllegalStateException("Ошибка запуска hev-socks5-tunnel (lwIP TUN)")
                }

                // A start interrupted by onDestroy's shutdownNow goes no further: the catch below
                // tears down what it has built, here on the serial worker.
                if (Thread.interrupted()) throw InterruptedException()
                // running is set before the network callback and the stats loop start, because
                // both exit at once when it is false.
                running.set(true)
                activeProxyPort = proxyPort
                connectedAtMs = System.currentTimeMillis()
                // Counters are zeroed so that the first stats tick does not carry values from an
                // earlier session.
                downBps = 0; upBps = 0; downTotal = 0; upTotal = 0
                status.set("connected")
                addLog("info", "Туннель активен: $serverLabel ($proxyProbeMs мс · MTU 1360)")
                updateNotification("Подключено: $serverLabel")
                // Миграция сети Wi-Fi ↔ LTE: переподключение при смене канала.
                registerNetworkMigrationCallback()
                emitSnapshot()
                // Asks the quick tile to rebind so it shows the new state.
                requestTileRefresh()
                startStatsLoop()
            } catch (e: Throwable) {
                // Falls back to the class name when the exception has no message, so lastError is
                // never left blank after a failure.
                val msg = e.message ?: e.javaClass.simpleName
                addLog("error", "Ошибка подключения: $msg")
                lastError.set(msg)
                // clearError false keeps the message just set; stopTunnel also closes the TUN and
                // kills the core if they were already created.
                stopTunnel(clearError = false)
                stopSelf()
            }
        }
    }

    /**
     * Polls until the deadline: each round is a connect of up to 150 ms plus a 60 ms sleep, so a
     * 4500 ms limit allows about 21 rounds, and the result is false at once if the process dies.
     */
    private fun waitForLocalPort(port: Int, timeoutMs: Long, process: Process): Boolean {
        val started = System.currentTimeMillis()
        while (System.currentTimeMillis() - started < timeoutMs) {
            if (!process.isAlive) return false
            try {
                Socket().use { s -> s.connect(InetSocketAddress("127.0.0.1", port), 150) }
                return true
            } catch (_: Throwable) {}
            // The sleep is only reached after a failed connect; an interrupt here throws out to
            // the caller's catch.
            Thread.sleep(60)
        }
        return false
    }

    /**
     * Uses 1024-based units; for example, 512 gives "512 Б/с", 1536 gives "1.5 КБ/с" and 3 145 728
     * gives "3.0 МБ/с".
     */
    private fun formatSpeedRu(bytesPerSec: Long): String {
        return when {
            bytesPerSec < 1024L -> "$bytesPerSec Б/с"
            bytesPerSec < 1024L * 1024L -> String.format(Locale.US, "%.1f КБ/с", bytesPerSec / 1024.0)
            else -> String.format(Locale.US, "%.1f МБ/с", bytesPerSec / (1024.0 * 1024.0))
        }
    }

    /**
     * Counts watchdog restarts; reset by each explicit connect or disconnect and after 60 steady
     * ticks of one stats loop.
     */
    @Volatile private var autoRestartCount = 0
    // @Volatile: записывается в vpnExecutor, читается в потоке статистики.
    @Volatile private var activeProxyPort = 2080

    /**
     * One tick per second while running; the loop ends on interrupt, when running clears or after
     * the watchdog acts.
     */
    private fun startStatsLoop() {
        // Interrupting the old thread makes sure that at most one stats loop runs at a time.
        statsThread?.interrupt()
        statsThread = thread(name = "aura-vpn-stats", isDaemon = true) {
            var prevUp = 0L
            var prevDown = 0L
            // Counts ticks of this loop only; it drives the 60-tick restart-count reset and the
            // 5-tick notification update.
            var liveness = 0
            var idleSec = 0    // NAT-keepalive: секунд подряд без трафика
            while (running.get() && !Thread.currentThread().isInterrupted) {
                try {
                    Thread.sleep(1000)
                    // A second check after the sleep, so a stop during the sleep ends the loop
                    // without another tick.
                    if (!running.get()) break

                    liveness += 1

                    // ── Самовосстановление: ядро упало → рестарт без участия пользователя
                    val proc = singBoxProcess
                    // A finished process means the core crashed or exited while the session still
                    // counted as running.
                    if (proc != null && !proc.isAlive) {
                        // Процесс умер — пытаемся автоперезапуск из сохранённого профиля
                        val prefs = getSharedPreferences(PREFS_LAST, MODE_PRIVATE)
                        val savedConfig = prefs.getString("config_json", "") ?: ""
                        // At most three restarts in a row; the counter is only reset by an
                        // explicit connect or disconnect, or after a stats loop reaches 60 ticks.
                        if (savedConfig.isNotBlank() && autoRestartCount < 3) {
                            autoRestartCount++
                            val backoff = (1500L * autoRestartCount).coerceAtMost(5000L)
                            addLog("info", "Watchdog: ядро остановилось — автоперезапуск ($autoRestartCount/3) через ${backoff / 1000.0}с...")
                            updateNotification("Восстановление канала ($autoRestartCount/3)...")
                            val mode = prefs.getString("routing_mode", "smart") ?: "smart"
                            val pkgs: List<String> = prefs.getStringSet("app_packages", emptySet())?.toList() ?: emptyList()
                            val label = prefs.getString("server_label", "AuraFlux") ?: "AuraFlux"
                            val port = prefs.getInt("proxy_port", 2080)
                            // The wait blocks this stats thread; an interrupt from stopTunnel cuts
                            // it short, and the check below then sees running false.
                            try { Thread.sleep(backoff) } catch (_: Throwable) {}
                            // Skips the restart if the session was stopped during the wait.
                            if (running.get() && status.get() != "disconnected") {
                                // The queued start runs stopTunnel first, which clears running and
                                // interrupts this thread; the break below ends this loop in any
                                // case.
                                startTunnelAsync(savedConfig, mode, pkgs, label, port)
                            }
                        } else {
                            // Исчерпали попытки или нет профиля → останавливаем
                            // On the serial worker, after any start already queued; a start that
                            // has replaced the dead core meanwhile is left running.
                            vpnExecutor.execute {
                                // Identity check: if a queued restart already put in a new
                                // process, this stop is skipped.
                                if (singBoxProcess === proc) {
                                    addLog("error", "Ядро sing-box неожиданно остановилось")
                                    lastError.set("Ядро sing-box остановилось")
                                    stopTunnel(clearError = false)
                                    stopSelf()
                                }
                            }
                        }
                        // A dead core always ends this loop; a successful restart begins a new
                        // loop.
                        break
                    }

                    // ── Сброс счётчика автоперезапусков при стабильной работе (60 сек) ──
                    if (liveness == 60 && autoRestartCount > 0) { autoRestartCount = 0 }

                    // A native failure or a short array skips only this tick's counter update.
                    val stats: LongArray? = try { TProxyService.TProxyGetStats() } catch (_: Throwable) { null }
                    if (stats != null && stats.size >= 4) {
                        // Indexes 1 and 3 are read as cumulative upload and download totals;
                        // negative values are clamped to 0.
                        val up = stats[1].coerceAtLeast(0L)
                        val down = stats[3].coerceAtLeast(0L)
                        // The difference from the previous tick, about one second apart, gives the
                        // per-second rate; a drop in the counters gives 0 instead of a negative
                        // rate.
                        upBps = (up - prevUp).coerceAtLeast(0L)
                        downBps = (down - prevDown).coerceAtLeast(0L)
                        upTotal = up
                        downTotal = down

                        // ── NAT-keepalive: после 22 сек без трафика — проба через туннель ──
                        if (upBps == 0L && downBps == 0L) {
                            // Counts consecutive ticks with no traffic in either direction; any
                            // traffic resets it to 0.
                            idleSec += 1
                            // After 22 idle ticks one probe is sent and the counter restarts, so a
                            // fully idle tunnel gets a probe about every 22 seconds.
                            if (idleSec >= 22) {
                                idleSec = 0
                                val port = activeProxyPort
                                // The probe can take several seconds, so it runs on its own thread
                                // and the stats tick is not delayed.
                                thread(name = "aura-nat-keepalive", isDaemon = true) {
                                    probeTunnelThroughProxy(port, 2500)
                                }
                            }
                        } else {
                            idleSec = 0
                        }

                        prevUp = up
                        prevDown = down
                    }

                    // The notification is refreshed every fifth tick, while the snapshot below
                    // goes out every tick.
                    if (liveness % 5 == 0) {
                        val label = activeServerLabel.get().ifBlank { "AuraFlux" }
                        val dlText = formatSpeedRu(downBps)
                        val ulText = formatSpeedRu(upBps)
                        updateNotification("$label · ↓ $dlText · ↑ $ulText")
                    }
                    // Listeners get fresh counters and uptime about once a second.
                    emitSnapshot()
                } catch (_: InterruptedException) {
                    // An interrupt from stopTunnel or a new stats loop ends the loop at once.
                    break
                } catch (_: Throwable) {}
            }
        }
    }

    /**
     * Order: clear running, so callbacks and the loop stop acting; stop the native engine before
     * closing the descriptor it reads; then end the core and reset the shared state.
     */
    private fun stopTunnel(clearError: Boolean) {
        running.set(false)
        unregisterNetworkMigrationCallback()
        // This interrupt can land on the stats thread while it is itself calling startTunnelAsync;
        // that thread then breaks out of its loop.
        statsThread?.interrupt()
        statsThread = null
        try {
            // Stops the native engine only when it reports that it is running, so repeated stops
            // are harmless.
            if (TProxyService.TProxyIsRunning()) TProxyService.TProxyStopService()
        } catch (_: Throwable) {}
        try { tunFd?.close() } catch (_: Throwable) {}
        tunFd = null
        try {
            // A polite stop first, then a wait of up to 800 ms, or a 250 ms sleep before API 26
            // where waitFor with a timeout is missing; a process still alive is then killed
            // forcibly.
            singBoxProcess?.let { proc ->
                proc.destroy()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    proc.waitFor(800, java.util.concurrent.TimeUnit.MILLISECONDS)
                } else {
                    Thread.sleep(250)
                }
                if (proc.isAlive) proc.destroyForcibly()
            }
        } catch (_: Throwable) {}
        singBoxProcess = null
        // Zeroing connectedAtMs makes snapshot report 0 uptime.
        connectedAtMs = 0
        downBps = 0; upBps = 0
        downTotal = 0; upTotal = 0
        if (clearError) lastError.set("")
        status.set("disconnected")
        // Removes the notification; the service itself is only ended by the callers' stopSelf.
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
        emitSnapshot()
        // The tile is asked to refresh after every stop, including the one that begins each new
        // start.
        requestTileRefresh()
    }

    /**
     * Failures are ignored, for example when the tile service is not available.
     */
    private fun requestTileRefresh() {
        try {
            TileService.requestListeningState(
                this,
                ComponentName(this, AuraTileService::class.java),
            )
        } catch (_: Throwable) {}
    }

    /**
     * Channels exist only from API 26; the channel is created only if it does not already exist,
     * so repeated calls keep its settings.
     */
    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(
                CHANNEL_ID, "Luma GPN Tunnel",
                NotificationManager.IMPORTANCE_LOW,
            )
            ch.description = "Показывает статус игрового соединения Luma GPN"
            ch.setShowBadge(false)
            nm.createNotificationChannel(ch)
        }
    }

    /**
     * Rebuilt on every update; each call runs ensureChannel, so the channel exists before the
     * first startForeground.
     */
    private fun buildNotification(text: String): Notification {
        ensureChannel()
        // Request codes 0 and 1 keep the open-app and disconnect PendingIntents distinct, and
        // FLAG_UPDATE_CURRENT refreshes their extras in place.
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The disconnect action sends ACTION_DISCONNECT back to onStartCommand, which stops the
        // tunnel on the serial worker.
        val disconnectIntent = PendingIntent.getService(
            this, 1,
            Intent(this, AuraVpnService::class.java).apply { action = ACTION_DISCONNECT },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The channel constructor is only available from API 26; older versions use the deprecated
        // builder without a channel.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, CHANNEL_ID)
        else
            @Suppress("DEPRECATION") Notification.Builder(this)
        return builder
            .setContentTitle("Luma GPN 2.0")
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(openApp)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Отключить", disconnectIntent).build())
            .build()
    }

    /**
     * Posting under the same NOTIF_ID used by startForeground replaces the foreground notification
     * in place.
     */
    private fun updateNotification(text: String) {
        getSystemService(NotificationManager::class.java).notify(NOTIF_ID, buildNotification(text))
    }

    // Закрытие задачи не останавливает туннель.
    override fun onTaskRemoved(rootIntent: Intent?) {}

    /**
     * Shared static state lets the UI read status, counters and logs without binding to the
     * service instance.
     */
    companion object {
        const val ACTION_CONNECT = "online.sylanex.aura.ACTION_CONNECT"
        const val ACTION_QUICK_CONNECT = "online.sylanex.aura.ACTION_QUICK_CONNECT"
        const val ACTION_DISCONNECT = "online.sylanex.aura.ACTION_DISCONNECT"
        const val EXTRA_CONFIG_JSON = "config_json"
        const val EXTRA_ROUTING_MODE = "routing_mode"
        const val EXTRA_APP_PACKAGES = "app_packages"
        const val EXTRA_SERVER_LABEL = "server_label"
        const val EXTRA_PROXY_PORT = "proxy_port"
        /**
         * Holds the last connect profile under keys that match the EXTRA_* names.
         */
        const val PREFS_LAST = "aura_vpn_last_profile"

        private const val CHANNEL_ID = "aura_vpn_tunnel_v2"
        private const val NOTIF_ID = 2001

        // Статус и ошибка/имя сервера пишутся из рабочих потоков сервиса
        // и читаются в snapshot() — поэтому AtomicReference.
        val status = AtomicReference("disconnected")
        /**
         * "" means no error; set on a failed start or a core crash, and cleared by a new start or
         * an explicit disconnect.
         */
        val lastError = AtomicReference("")
        val activeServerLabel = AtomicReference("")

        /**
         * Written by the worker and the stats thread; each field is volatile but they are not
         * updated together, so a snapshot can mix values from two ticks.
         */
        @Volatile var connectedAtMs = 0L
        @Volatile var downBps = 0L       // ↓ байт/сек
        @Volatile var downTotal = 0L     // ↓ всего байт
        @Volatile var upBps = 0L         // ↑ байт/сек
        @Volatile var upTotal = 0L       // ↑ всего байт

        /**
         * Copy-on-write list, so getLogs can copy it while the worker, stats and core log threads
         * append.
         */
        private val logRing = CopyOnWriteArrayList<Map<String, String>>()
        private val timeFmt = SimpleDateFormat("HH:mm:ss", Locale.US)

        /**
         * Each entry is a map with time, level and msg; once the list grows past 240 entries, the
         * oldest are removed from the front.
         */
        fun addLog(level: String, msg: String) {
            // Журнал хранит не более 240 последних записей.
            // SimpleDateFormat is not thread-safe; the worker, stats and core log threads all log.
            val time = synchronized(timeFmt) { timeFmt.format(Date()) }
            logRing.add(mapOf("time" to time, "level" to level, "msg" to msg))
            // A loop rather than a single removal, because several threads can append before one
            // of them trims.
            while (logRing.size > 240) {
                logRing.removeAt(0)
            }
        }

        /**
         * Returns a copy, so callers never see later appends or trims.
         */
        fun getLogs(): List<Map<String, String>> = logRing.toList()
        fun clearLogs() = logRing.clear()

        // Слушатель снимков состояния сервиса.
        @Volatile
        var eventListener: ((Map<String, Any?>) -> Unit)? = null

        /**
         * Builds a fresh map on each call; uptime is counted only while connected, for example
         * connectedAtMs 90 500 ms before now gives uptimeSec 90.
         */
        fun snapshot(): Map<String, Any?> {
            val currentStatus = status.get()
            val uptime = if (currentStatus == "connected" && connectedAtMs > 0) {
                ((System.currentTimeMillis() - connectedAtMs) / 1000L).coerceAtLeast(0)
            } else 0L
            return mapOf(
                "status" to currentStatus,
                "error" to lastError.get(),
                "serverLabel" to activeServerLabel.get(),
                "downBps" to downBps,
                "upBps" to upBps,
                "downTotal" to downTotal,
                "upTotal" to upTotal,
                "uptimeSec" to uptime,
            )
        }

        /**
         * The listener runs on whichever thread calls this, which may be the worker, the stats
         * thread or the main thread.
         */
        fun emitSnapshot() {
            eventListener?.invoke(snapshot())
        }
    }
}
