// Stand-in for hev-socks5-tunnel's TProxyService (a native library, not served). It checks the YAML
// config and the TUN descriptor as the library would, then counts what it reads from the TUN (what the
// apps send into the VPN); it forwards nothing.
package hev.htproxy

import java.io.File
import java.io.FileInputStream
import java.util.concurrent.atomic.AtomicLongArray
import kotlin.concurrent.thread

object TProxyService {
    // tx packets, tx bytes, rx packets, rx bytes
    private val stats = AtomicLongArray(4)
    @Volatile private var worker: Thread? = null

    @JvmStatic
    fun TProxyStartService(configPath: String, fd: Int): Boolean {
        val config = runCatching { File(configPath).readText() }.getOrNull() ?: return false
        val socks5 = Regex("(?m)^socks5:\\s*\\n((?:[ \\t]+.*(?:\\n|$))*)").find(config)?.groupValues?.get(1)
        Regex("(?m)^\\s*port:\\s*(\\d+)").find(socks5 ?: "") ?: return false
        val tun = runCatching { FileInputStream("/proc/self/fd/$fd") }.getOrNull() ?: return false
        TProxyStopService()
        for (i in 0 until 4) stats.set(i, 0)
        worker = thread(name = "hev-tunnel", isDaemon = true) {
            tun.use { input ->
                val buf = ByteArray(16 * 1024)
                while (!Thread.currentThread().isInterrupted) {
                    val n = runCatching { input.read(buf) }.getOrDefault(-1)
                    if (n > 0) {
                        stats.incrementAndGet(0)
                        stats.addAndGet(1, n.toLong())
                    } else {
                        try { Thread.sleep(50) } catch (_: InterruptedException) { break }
                    }
                }
            }
        }
        return true
    }

    @JvmStatic
    fun TProxyStopService() {
        worker?.interrupt()
        worker = null
    }

    @JvmStatic
    fun TProxyIsRunning(): Boolean = worker?.isAlive == true

    /**
     * In this stub the rx counters at indices 2 and 3 always stay zero, since nothing is read
     * back; the real library counts received traffic there.
     */
    @JvmStatic
    fun TProxyGetStats(): LongArray = LongArray(4) { stats.get(it) }
}
