/*
 * Connects a Flutter UI to the native VPN service and to device features. Dart calls the method
 * channel to connect or disconnect, read state and logs, share text or a QR image, list apps, open
 * links, set system bar style and download, check and install an APK update. The event channel
 * sends service snapshots, tilt readings and deep links back to Dart. A connect call that still
 * needs VPN consent is parked in pendingConnectResult and pendingConnectArgs until
 * onActivityResult answers it. Replies from worker threads and from sensor or service callbacks
 * are posted through mainHandler to the main looper before they reach Dart.
 */
package online.sylanex.aura_vpn

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

class MainActivity : FlutterActivity() {
    /**
     * Holds a value only while Dart listens on the event channel: onListen sets it and onCancel
     * clears it, so every emit goes through a null-safe call.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Moves sensor, service and worker-thread results onto the main looper before they are sent to
     * Dart.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var sensorManager: SensorManager? = null
    private var tiltSensor: Sensor? = null
    /**
     * Throttle and smoothing state for tilt events: the time of the last emit, the low-pass
     * filtered value, and the value Dart last received.
     */
    private var lastTiltEmitMs = 0L
    private var filteredTiltX = 0f
    private var lastSentTiltX = 0f
    /**
     * Turns the sensor's X axis into a smoothed value in -1..1 and sends it to Dart as a "tilt"
     * event, at most about every 16 ms and only when it has moved noticeably.
     */
    private val tiltListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // Nothing is computed while no Dart listener exists, so the filter does not advance
            // unseen.
            if (eventSink == null || event.values.isEmpty()) return
            // Dividing by 4.8 and clamping maps about ±4.8 m/s² to ±1. The sign flips, so a
            // reading of -2.4 gives raw 0.5.
            val raw = (-event.values[0] / 4.8f).coerceIn(-1f, 1f)
            // Exponential smoothing with factor 0.12. From filtered 0 with raw 0.5, one step gives
            // 0.06, and repeated steps approach 0.5.
            filteredTiltX += (raw - filteredTiltX) * 0.12f
            val now = SystemClock.uptimeMillis()

            // Caps emits at about 60 per second, whatever rate the sensor delivers at.
            if (now - lastTiltEmitMs < 16L) return
            // Skips changes under 0.002. Moving from 0 to 0.06 is sent, but a drift from 0.060 to
            // 0.061 is not.
            if (kotlin.math.abs(filteredTiltX - lastSentTiltX) < 0.002f) return
            lastTiltEmitMs = now
            lastSentTiltX = filteredTiltX

            // The value is copied into a local first, so the posted lambda sends this reading and
            // not one the next sensor event has changed.
            val tiltX = filteredTiltX.toDouble()
            mainHandler.post {
                eventSink?.success(mapOf("type" to "tilt", "x" to tiltX))
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    private var pendingConnectResult: MethodChannel.Result? = null
    private var pendingConnectArgs: Map<String, Any?>? = null
    private var initialDeepLink: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets content draw behind the status and navigation bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        unlockHighRefreshRate()
        // A launch intent that carries data is stored so Dart can fetch it once through
        // consumeInitialDeepLink.
        captureDeepLink(intent)
        try {
            // Prefers the gravity sensor and falls back to the raw accelerometer. If both are
            // missing or lookup throws, tiltSensor stays null and onResume never registers a
            // listener.
            sensorManager = getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            tiltSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_GRAVITY)
                ?: sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        } catch (_: Throwable) {
        }
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered only while the activity is resumed, and onPause removes it,
        // so no readings arrive in the background.
        val s = tiltSensor ?: return
        try {
            sensorManager?.registerListener(tiltListener, s, SensorManager.SENSOR_DELAY_GAME)
        } catch (_: Throwable) {
        }
    }

    override fun onPause() {
        try {
            sensorManager?.unregisterListener(tiltListener)
        } catch (_: Throwable) {
        }
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent's link is stored as with launch and also pushed at once as a "deeplink"
        // event to a listening Dart side.
        val link = captureDeepLink(intent)
        if (link != null) {
            mainHandler.post { eventSink?.success(mapOf("type" to "deeplink", "uri" to link)) }
        }
    }

    /**
     * Returns the intent's data string when it is non-blank and records it in initialDeepLink. A
     * null intent or blank data returns null and leaves the stored link as it was.
     */
    private fun captureDeepLink(intent: Intent?): String? {
        val data = intent?.dataString
        if (data?.isBlank() == false) {
            initialDeepLink = data
            return data
        }
        return null
    }

    /**
     * Chooses the highest refresh rate the display offers at its current resolution. For example,
     * with 60, 90 and 120 Hz modes at the same size it requests the 120 Hz mode. Any failure
     * leaves the default mode in place.
     */
    private fun unlockHighRefreshRate() {
        try {
            val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                display
            } else {
                @Suppress("DEPRECATION")
                windowManager.defaultDisplay
            } ?: return

            val currentMode = display.mode ?: return
            // Only modes with the current physical resolution count, so the refresh rate can rise
            // without changing resolution.
            val best = display.supportedModes
                .filter {
                    it.physicalWidth == currentMode.physicalWidth &&
                        it.physicalHeight == currentMode.physicalHeight
                }
                .maxByOrNull { it.refreshRate }

            // The window is changed only when the best mode is faster than the current one.
            if (best != null && best.refreshRate > currentMode.refreshRate) {
                window.attributes = window.attributes.apply {
                    preferredDisplayModeId = best.modeId
                }
            }
        } catch (_: Throwable) {
        }

        // The window draws the system bar backgrounds itself.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    }

    /**
     * Wires the two platform channels. Their names in the companion object must match the Dart
     * side exactly.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, EVENT_CHANNEL)
            .setStreamHandler(
                object : EventChannel.StreamHandler {
                    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                        eventSink = events
                        // Each service snapshot is posted to the main thread before it is sent,
                        // because the service may call this listener from another thread.
                        AuraVpnService.eventListener = { snap ->
                            mainHandler.post { eventSink?.success(snap) }
                        }
                        // The current snapshot is sent right away, so Dart has the state without
                        // waiting for the next change.
                        mainHandler.post { eventSink?.success(AuraVpnService.snapshot()) }
                    }

                    // Clears the service listener before the sink, so later snapshots are dropped
                    // rather than queued.
                    override fun onCancel(arguments: Any?) {
                        AuraVpnService.eventListener = null
                        eventSink = null
                    }
                },
            )

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, METHOD_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "connect" -> {
                        // On Android 13 and later, notification permission is requested if
                        // missing. The connect goes on without waiting for the answer.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            ContextCompat.checkSelfPermission(
                                this,
                                Manifest.permission.POST_NOTIFICATIONS,
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            ActivityCompat.requestPermissions(
                                this,
                                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                                REQ_NOTIFICATIONS,
                            )
                        }

                        // Missing or non-map arguments become an empty map, and launchVpnService
                        // then fills in its defaults.
                        val args = (call.arguments as? Map<String, Any?>) ?: emptyMap()
                        val consentIntent = VpnService.prepare(this)
                        // prepare() returns an intent only when the user has not yet granted VPN
                        // consent. The call is then answered later from onActivityResult, and the
                        // args are kept until then. An earlier call still waiting for consent is
                        // answered false, as this call takes its place.
                        if (consentIntent != null) {
                            pendingConnectResult?.success(false)
                            pendingConnectArgs = args
                            pendingConnectResult = result
                            @Suppress("DEPRECATION")
                            startActivityForResult(consentIntent, REQ_VPN_CONSENT)
                            return@setMethodCallHandler
                        }

                        // Consent is already granted, so the service starts now and the call is
                        // answered true without waiting for the tunnel to come up.
                        launchVpnService(args)
                        result.success(true)
                    }
                    "disconnect" -> {
                        // Disconnect is sent as an action to the running service, and the reply
                        // does not wait for it to finish.
                        val intent = Intent(this, AuraVpnService::class.java).apply {
                            action = AuraVpnService.ACTION_DISCONNECT
                        }
                        startService(intent)
                        result.success(true)
                    }
                    "getState" -> result.success(AuraVpnService.snapshot())
                    "getLogs" -> result.success(AuraVpnService.getLogs())
                    "clearLogs" -> {
                        AuraVpnService.clearLogs()
                        result.success(true)
                    }
                    "consumeInitialDeepLink" -> {
                        // Hands out the stored link once, then clears it, so a second call returns
                        // null.
                        val link = initialDeepLink
                        initialDeepLink = null
                        result.success(link)
                    }
                    "shareText" -> {
                        val text = call.argument<String>("text").orEmpty()
                        val title = call.argument<String>("title") ?: "Luma VPN"
                        // Blank text opens no chooser, but the call still answers true.
                        if (text.isNotBlank()) {
                            val send = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, text)
                            }
                            startActivity(Intent.createChooser(send, title))
                        }
                        result.success(true)
                    }
                    "shareWithImage" -> {
                        val text = call.argument<String>("text").orEmpty()
                        val title = call.argument<String>("title") ?: "Luma VPN"
                        val imageBytes = call.argument<ByteArray>("imageBytes")
                        val requestedName = call.argument<String>("fileName") ?: "aura_vpn_qr.png"
                        // Replaces every character outside letters, digits, dot, underscore and
                        // hyphen with "_". For example, "my qr.png" becomes "my_qr.png". An empty
                        // result falls back to the default name.
                        val safeFileName = requestedName.replace(Regex("[^A-Za-z0-9._-]"), "_")
                            .takeIf { it.isNotBlank() } ?: "aura_vpn_qr.png"
                        val shared = try {
                            if (imageBytes != null && imageBytes.isNotEmpty()) {
                                // The image goes into a cache subfolder and is shared through a
                                // FileProvider URI whose authority is the package name plus
                                // ".fileprovider".
                                val dir = File(cacheDir, "aura_share").apply { mkdirs() }
                                val imageFile = File(dir, safeFileName)
                                imageFile.writeBytes(imageBytes)

                                val uri = FileProvider.getUriForFile(
                                    this,
                                    "$packageName.fileprovider",
                                    imageFile,
                                )

                                val send = Intent(Intent.ACTION_SEND).apply {
                                    type = "image/png"
                                    putExtra(Intent.EXTRA_STREAM, uri)
                                    if (text.isNotBlank()) putExtra(Intent.EXTRA_TEXT, text)
                                    putExtra(Intent.EXTRA_SUBJECT, title)
                                    // The URI goes into ClipData as well as EXTRA_STREAM, and the
                                    // read flag is set on both the send and the chooser intents,
                                    // so the picked app can open the file.
                                    clipData = ClipData.newUri(contentResolver, "Luma VPN QR", uri)
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                                val chooser = Intent.createChooser(send, title).apply {
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                                // Read access is also granted directly to every activity that can
                                // handle the send intent. A failing grant is skipped and does not
                                // stop the share.
                                val intentApps = packageManager.queryIntentActivities(
                                    send,
                                    PackageManager.MATCH_DEFAULT_ONLY,
                                )
                                intentApps.forEach { app ->
                                    runCatching {
                                        grantUriPermission(
                                            app.activityInfo.packageName,
                                            uri,
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION,
                                        )
                                    }
                                }
                                startActivity(chooser)
                                true
                            } else {
                                false
                            }
                        } catch (_: Throwable) {
                            false
                        }
                        // When there is no image, or any step above threw, a text-only share is
                        // tried instead. Either way the call answers true.
                        if (!shared && text.isNotBlank()) {
                            val send = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, text)
                            }
                            startActivity(Intent.createChooser(send, title))
                        }
                        result.success(true)
                    }
                    "getAppDataDir" -> result.success(filesDir.absolutePath)
                    "getInstalledApps" -> {
                        // Lists apps on a daemon thread, so the package manager queries stay off
                        // the UI thread.
                        Thread {
                            val pm = packageManager
                            val list = mutableListOf<Map<String, String>>()
                            val apps = runCatching {
                                pm.getInstalledApplications(PackageManager.GET_META_DATA)
                            }.getOrDefault(emptyList())
                            for (app in apps) {
                                // Leaves this app out of its own list.
                                if (app.packageName == packageName) continue
                                val hasLaunch = pm.getLaunchIntentForPackage(app.packageName) != null
                                // An app is kept if it has a launcher entry or is not a system
                                // app. System apps without a launcher are dropped.
                                val isUserApp = (app.flags and ApplicationInfo.FLAG_SYSTEM) == 0
                                if (!hasLaunch && !isUserApp) continue
                                val label = runCatching { pm.getApplicationLabel(app).toString() }
                                    .getOrDefault(app.packageName)
                                list.add(
                                    mapOf(
                                        "name" to label,
                                        "packageName" to app.packageName,
                                    ),
                                )
                            }
                            // Sorts by lowercased label. A failed label lookup already fell back
                            // to the package name.
                            list.sortBy { it["name"]?.lowercase() }
                            // The reply is posted to the main thread, because Flutter results must
                            // be sent from the platform thread.
                            mainHandler.post { result.success(list) }
                        }.apply {
                            isDaemon = true
                            name = "aura-apps-list"
                        }.start()
                    }
                    "openUrl" -> {
                        val url = call.argument<String>("url").orEmpty()
                        if (url.isNotBlank()) {
                            // A malformed URL or a missing handler is caught here, and the call
                            // still answers true.
                            runCatching {
                                val act = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                                startActivity(act)
                            }
                        }
                        result.success(true)
                    }
                    "downloadAndInstallApk" -> {
                        val url = call.argument<String>("url").orEmpty()
                        val expectedSha = call.argument<String>("sha256").orEmpty()
                            .trim().lowercase()
                        if (url.isBlank()) {
                            result.success(
                                mapOf("ok" to false, "error" to "Пустая ссылка обновления"),
                            )
                            return@setMethodCallHandler
                        }
                        // The checksum must be exactly 64 lowercase hex characters after trimming
                        // and lowercasing, so uppercase input is accepted. Anything else is
                        // rejected before any download starts.
                        if (expectedSha.length != 64 ||
                            !expectedSha.all { it in '0'..'9' || it in 'a'..'f' }
                        ) {
                            result.success(
                                mapOf("ok" to false, "error" to "Некорректная контрольная сумма обновления"),
                            )
                            return@setMethodCallHandler
                        }
                        Thread {
                            // Every failure inside, including HTTP errors and a checksum mismatch,
                            // becomes a map with ok false and the exception message.
                            val response = runCatching {
                                val dir = File(cacheDir, "aura_ota").apply { mkdirs() }
                                val apk = File(dir, "aura_update.apk")
                                @Suppress("DEPRECATION")
                                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                                    // Allows 15 s to connect and 45 s between reads, and follows
                                    // redirects.
                                    connectTimeout = 15_000
                                    readTimeout = 45_000
                                    instanceFollowRedirects = true
                                    setRequestProperty("User-Agent", "AuraVPN/2.0.0 (OTA)")
                                }
                                try {
                                    val code = conn.responseCode
                                    // A non-2xx status fails with its code in the message, for
                                    // example "HTTP 404".
                                    if (code !in 200..299) {
                                        error("HTTP $code")
                                    }
                                    val digest = MessageDigest.getInstance("SHA-256")
                                    conn.inputStream.use { input ->
                                        apk.outputStream().use { out ->
                                            val buf = ByteArray(16 * 1024)
                                            // Copies in 16 KiB chunks and hashes exactly the bytes
                                            // written, so the digest matches the saved file.
                                            while (true) {
                                                val n = input.read(buf)
                                                if (n <= 0) break
                                                digest.update(buf, 0, n)
                                                out.write(buf, 0, n)
                                            }
                                        }
                                    }
                                    // Verify SHA-256 against the expected hex digest.
                                    val actualSha = digest.digest()
                                        .joinToString("") { "%02x".format(it) }
                                    // On mismatch the downloaded file is deleted before failing,
                                    // so a bad APK is never offered for install.
                                    if (actualSha != expectedSha) {
                                        apk.delete()
                                        error("SHA-256 mismatch")
                                    }
                                } finally {
                                    // The connection is closed in finally, whether the download
                                    // succeeded or threw.
                                    conn.disconnect()
                                }
                                val apkUri = FileProvider.getUriForFile(
                                    this,
                                    "$packageName.fileprovider",
                                    apk,
                                )
                                val install = Intent(Intent.ACTION_VIEW).apply {
                                    setDataAndType(
                                        apkUri,
                                        "application/vnd.android.package-archive",
                                    )
                                    addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION,
                                    )
                                }
                                // The installer is started on the main thread, and only after the
                                // checksum has passed.
                                mainHandler.post { startActivity(install) }
                                mapOf("ok" to true)
                            }.getOrElse { e ->
                                mapOf(
                                    "ok" to false,
                                    "error" to (e.message ?: "Ошибка загрузки"),
                                )
                            }
                            // The ok/error map is returned to Dart on the main thread.
                            mainHandler.post { result.success(response) }
                        }.apply {
                            isDaemon = true
                            name = "aura-ota-dl"
                        }.start()
                    }
                    "getCoreInfo" -> {
                        // Reports whether the bundled native core library is present in the app's
                        // native library folder, with its path and size (0 when missing), along
                        // with a fixed version string.
                        val f = File(applicationInfo.nativeLibraryDir, "libsingbox.so")
                        result.success(
                            mapOf(
                                "exists" to f.exists(),
                                "path" to f.absolutePath,
                                "version" to "sing-box 1.14.4 · AuraFlux v1",
                                "sizeBytes" to if (f.exists()) f.length() else 0L,
                            ),
                        )
                    }
                    "setSystemUiStyle" -> {
                        val isLight = call.argument<Boolean>("isLight") ?: false
                        mainHandler.post {
                            val controller = WindowInsetsControllerCompat(window, window.decorView)
                            // A light style (isLight true) gives dark bar icons. The default,
                            // false, keeps them light.
                            controller.isAppearanceLightStatusBars = isLight
                            controller.isAppearanceLightNavigationBars = isLight
                        }
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
    }

    /**
     * Turns the Dart arguments into extras on a connect intent for the service, filling in
     * defaults for anything missing or of the wrong type.
     */
    private fun launchVpnService(args: Map<String, Any?>) {
        val config = args["configJson"] as? String ?: ""
        val routingMode = args["routingMode"] as? String ?: "all"
        // Null entries are dropped and the rest are converted with toString.
        val apps = (args["appPackages"] as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList()
        val serverLabel = args["serverLabel"] as? String ?: "Luma VPN"
        // Any Dart number is accepted. For example, 1080.0 becomes 1080, and a missing port
        // becomes 2086.
        val proxyPort = (args["proxyPort"] as? Number)?.toInt() ?: 2086

        val intent = Intent(this, AuraVpnService::class.java).apply {
            action = AuraVpnService.ACTION_CONNECT
            putExtra(AuraVpnService.EXTRA_CONFIG_JSON, config)
            putExtra(AuraVpnService.EXTRA_ROUTING_MODE, routingMode)
            putStringArrayListExtra(AuraVpnService.EXTRA_APP_PACKAGES, ArrayList(apps))
            putExtra(AuraVpnService.EXTRA_SERVER_LABEL, serverLabel)
            putExtra(AuraVpnService.EXTRA_PROXY_PORT, proxyPort)
        }
        // Android 8 and later uses startForegroundService, which requires the service to enter the
        // foreground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the VPN consent request is handled here. Other request codes go on to super.
        if (requestCode == REQ_VPN_CONSENT) {
            val result = pendingConnectResult
            val args = pendingConnectArgs
            // Pending state is cleared before the reply is sent, so a parked call is answered only
            // once.
            pendingConnectResult = null
            pendingConnectArgs = null
            // The service starts only when the user approved and arguments were parked. Otherwise
            // the waiting Dart call gets false.
            if (resultCode == Activity.RESULT_OK && args != null) {
                launchVpnService(args)
                result?.success(true)
            } else {
                result?.success(false)
            }
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        private const val METHOD_CHANNEL = "online.sylanex.aura/vpn"
        private const val EVENT_CHANNEL = "online.sylanex.aura/events"
        /**
         * Request codes that let onActivityResult tell the consent result apart from other
         * requests.
         */
        private const val REQ_VPN_CONSENT = 9401
        private const val REQ_NOTIFICATIONS = 9402
    }
}
