/*
 * Checks MainActivity's method channel and event channel as the Dart side sees them, through Host.
 * Each test calls a method or listens for events, then inspects what Robolectric recorded: started
 * activities and services, permission requests, files, package lists, window flags and sensor
 * listeners. No tunnel is brought up here, and connect is checked only up to the service intent it
 * starts. Results given from the main looper are seen only after host.pump() or host.call(), which
 * pump it.
 */
package online.sylanex.aura_vpn

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import androidx.core.view.WindowInsetsControllerCompat
import io.flutter.plugin.common.BinaryMessenger
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    /**
     * Pops the next activity the host activity started, or returns null if there is none. Each
     * call consumes one, so a null right after a call proves that call started nothing.
     */
    private fun Host.started(): Intent? = shadowOf(activity.get()).nextStartedActivity

    /**
     * Share intents arrive wrapped in a chooser; this returns the inner intent, and the test fails
     * if there is none.
     */
    private fun Intent.chosen(): Intent = getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    @Test
    fun connectWaitsForVpnConsent() = Host().use { host ->
        val activity = shadowOf(host.activity.get())
        val answers = mutableListOf<Any?>()
        // Runs the same connect twice, first denying the VPN consent and then granting it.
        for (granted in listOf(false, true)) {
            val answered = answers.size
            host.messenger.invokeMethod(Host.METHODS, "connect", mapOf("configJson" to "{}")) { answers.add(it) }
            // Each connect asks for the notification permission before it shows the consent
            // screen.
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, activity.lastRequestedPermission.requestedPermissions[0])
            val consent = activity.nextStartedActivityForResult
            assertEquals(answered, answers.size) // answered only from the consent's result
            activity.receiveResult(consent.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        }
        assertEquals(listOf(false, true), answers)
        // Only the granted attempt starts the service. It starts one ACTION_CONNECT intent with
        // the config, and with 2086 as proxy_port because the call gave no proxyPort; the queue is
        // empty after it.
        val service = shadowOf(host.app).nextStartedService
        assertEquals(AuraVpnService.ACTION_CONNECT, service.action)
        assertEquals("{}", service.getStringExtra("config_json"))
        assertEquals(2086, service.getIntExtra("proxy_port", 0))
        assertNull(shadowOf(host.app).nextStartedService)
    }

    @Test
    fun stateAndLogs() = Host().use { host ->
        val state = host.call("getState") as Map<*, *>
        assertEquals("disconnected", state["status"])
        // Uptime is a Long, and it is 0 while disconnected.
        assertEquals(0L, state["uptimeSec"])
        repeat(250) { AuraVpnService.addLog("info", "line $it") }
        val logs = host.call("getLogs") as List<*>
        assertEquals(240, logs.size)
        assertEquals("line 10", (logs.first() as Map<*, *>)["msg"])
        assertEquals(true, host.call("clearLogs"))
        assertEquals(emptyList<Any>(), host.call("getLogs"))
    }

    @Test
    fun eventsStreamSnapshotsUntilCancelled() = Host().use { host ->
        host.listen()
        // Listening makes the activity send one snapshot at once, and pumping delivers it.
        host.pump()
        assertEquals("disconnected", (host.events.single() as Map<*, *>)["status"])
        AuraVpnService.status.set("connecting")
        AuraVpnService.emitSnapshot()
        host.pump()
        assertEquals("connecting", (host.events.last() as Map<*, *>)["status"])
        // Once the stream is cancelled, later snapshots reach no one, so the count stays at 2.
        host.messenger.cancel(Host.EVENTS)
        AuraVpnService.emitSnapshot()
        host.pump()
        assertEquals(2, host.events.size)
    }

    @Test
    fun deepLinksAtLaunchAndLater() {
        Host(Intent(Intent.ACTION_VIEW, Uri.parse("auravpn://import?key=a"))).use { host ->
            assertEquals("auravpn://import?key=a", host.call("consumeInitialDeepLink"))
            assertNull(host.call("consumeInitialDeepLink"))
            host.listen()
            // A link that reaches the running activity comes as an event, not through
            // consumeInitialDeepLink.
            host.activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("auravpn://import?key=b")))
            host.pump()
            assertEquals(mapOf("type" to "deeplink", "uri" to "auravpn://import?key=b"), host.events.last())
        }
    }

    @Test
    fun shareTextAndImage() = Host().use { host ->
        host.call("shareText", mapOf("text" to " "))
        assertNull(host.started())
        host.call("shareText", mapOf("text" to "hello"))
        assertEquals("hello", host.started()!!.chosen().getStringExtra(Intent.EXTRA_TEXT))

        val png = byteArrayOf(1, 2, 3)
        // The file name is changed before use: "my qr!.png" becomes "my_qr_.png", with the space
        // and the '!' each turned into '_'. The file is written under cacheDir/aura_share and
        // shared through the app's FileProvider.
        host.call("shareWithImage", mapOf("text" to "t", "imageBytes" to png, "fileName" to "my qr!.png"))
        val send = host.started()!!.chosen()
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("online.sylanex.aura_vpn.fileprovider", uri.authority)
        assertTrue(File(host.app.cacheDir, "aura_share/my_qr_.png").readBytes().contentEquals(png))

        // Without imageBytes the share falls back to plain text.
        host.call("shareWithImage", mapOf("text" to "only text"))
        assertEquals("text/plain", host.started()!!.chosen().type)
    }

    @Test
    fun installedAppsAreLaunchableOrUserApps() = Host().use { host ->
        val pm = shadowOf(host.app.packageManager)
        fun install(pkg: String, label: String, system: Boolean) = pm.installPackage(
            PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply {
                    packageName = pkg
                    nonLocalizedLabel = label
                    if (system) flags = ApplicationInfo.FLAG_SYSTEM
                }
            },
        )
        install("com.zeta", "Zeta", false)
        install("com.alpha", "alpha", false)
        // The system package has no launcher activity, so it is left out, while the two user apps
        // stay.
        install("com.system", "System", true)
        // Names are sorted without regard to case, so "alpha" comes before "Zeta", even though 'Z'
        // sorts before 'a' by code point.
        assertEquals(
            listOf(mapOf("name" to "alpha", "packageName" to "com.alpha"), mapOf("name" to "Zeta", "packageName" to "com.zeta")),
            host.call("getInstalledApps"),
        )
    }

    @Test
    fun simpleMethods() = Host().use { host ->
        assertEquals(host.app.filesDir.absolutePath, host.call("getAppDataDir"))
        val core = host.call("getCoreInfo") as Map<*, *>
        assertEquals(true, core["exists"])
        // The reported size is that of the libsingbox.so that Host copied into nativeLibraryDir.
        assertEquals(File(host.app.applicationInfo.nativeLibraryDir, "libsingbox.so").length(), core["sizeBytes"])

        // An empty URL starts no activity.
        host.call("openUrl", mapOf("url" to ""))
        assertNull(host.started())
        host.call("openUrl", mapOf("url" to "https://example.org/"))
        assertEquals(Uri.parse("https://example.org/"), host.started()!!.data)

        val window = host.activity.get().window
        // Both styles are set in turn, so each bar flag is seen to follow isLight in both
        // directions.
        for (light in listOf(true, false)) {
            host.call("setSystemUiStyle", mapOf("isLight" to light))
            host.pump()
            val bars = WindowInsetsControllerCompat(window, window.decorView)
            assertEquals(light, bars.isAppearanceLightStatusBars)
            assertEquals(light, bars.isAppearanceLightNavigationBars)
        }
        // An unknown method answers with the messenger's NOT_IMPLEMENTED marker.
        assertEquals(BinaryMessenger.NOT_IMPLEMENTED, host.call("noSuchMethod"))
    }

    @Test
    fun downloadAndInstallApkVerifiesTheDownload() {
        val apk = "not really an apk".toByteArray()
        // This is the lower-case hex of the payload's SHA-256. It is passed upper-cased, so the
        // check must ignore case.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        LocalServer(mapOf("/app.apk" to apk)).use { server ->
            Host().use { host ->
                val url = "http://127.0.0.1:${server.port}/app.apk"
                // The download goes to a fixed name under cacheDir/aura_ota, and the installer
                // receives it through the FileProvider.
                val saved = File(host.app.cacheDir, "aura_ota/aura_update.apk")
                assertEquals(mapOf("ok" to true), host.call("downloadAndInstallApk", mapOf("url" to url, "sha256" to sha.uppercase())))
                assertTrue(saved.readBytes().contentEquals(apk))
                val install = host.started()!!
                assertEquals("application/vnd.android.package-archive", install.type)
                assertEquals("online.sylanex.aura_vpn.fileprovider", install.data!!.authority)

                // 64 zeros is well-formed hex but the wrong digest, so the mismatch error comes
                // back and the downloaded file is deleted.
                val wrong = "0".repeat(64)
                assertEquals(
                    mapOf("ok" to false, "error" to "SHA-256 mismatch"),
                    host.call("downloadAndInstallApk", mapOf("url" to url, "sha256" to wrong)),
                )
                assertFalse(saved.exists())
                // "abc" is not a full SHA-256, so it fails with a different message from a
                // mismatch.
                assertEquals(
                    mapOf("ok" to false, "error" to "Некорректная контрольная сумма обновления"),
                    host.call("downloadAndInstallApk", mapOf("url" to url, "sha256" to "abc")),
                )
                // A blank URL is refused with its own message.
                assertEquals(
                    mapOf("ok" to false, "error" to "Пустая ссылка обновления"),
                    host.call("downloadAndInstallApk", mapOf("url" to " ", "sha256" to sha)),
                )
                // None of the three failures started an installer.
                assertNull(host.started())
            }
        }
    }

    @Test
    fun tiltIsFilteredWhileListenedAndResumed() {
        // beforeCreate registers the gravity sensor before the activity goes through create and
        // resume.
        lateinit var sensors: SensorManager
        val gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY)
        Host(beforeCreate = {
            sensors = it.getSystemService(SensorManager::class.java)
            shadowOf(sensors).addSensor(gravity)
        }).use { host ->
            fun tilt(x: Float) {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, floatArrayOf(x, 0f, 9f)).build())
                host.pump()
            }
            fun tilts() = host.events.filter { (it as Map<*, *>)["type"] == "tilt" }.map { ((it as Map<*, *>)["x"] as Double).toFloat() }

            tilt(-4.8f) // no listener yet: dropped before the filter
            host.listen()
            // The first sample after listening is emitted at once, as 0.12.
            tilt(-4.8f)
            tilt(-4.8f) // filtered, but within 16 ms of the last emit
            // Moving the looper clock 20 ms past the last emit reopens the 16 ms window.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            tilt(-9.6f)
            // Only two values arrive. The throttled second sample still went through the filter,
            // so the second emit reflects all three samples. Values are rounded to four decimal
            // places before the comparison.
            assertEquals(listOf(0.12f, 0.3185f), tilts().map { Math.round(it * 10000) / 10000f })
            // Pausing the activity unregisters its sensor listener.
            host.activity.pause()
            assertTrue(shadowOf(sensors).getListeners().isEmpty())
        }
    }
}
