// Robolectric shadow of VpnService.Builder, standing for the device's VPN interface, which Robolectric
// cannot run. It keeps what the service sets, with Android's rules for allowed and disallowed apps, and
// establish() gives a descriptor on a file that the host writes the apps' packets into.
package vpnhost

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Arguments are stored as given, with no checks: Android's Builder throws IllegalArgumentException
 * for an MTU below one and for malformed addresses, prefix lengths or DNS servers, while here
 * setMtu(0) or addAddress("x", 99) simply records "0" and "x/99".
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @field:RealObject private lateinit var builder: VpnService.Builder

    var configuredSession: String? = null
    var configuredMtu = 0
    var configuredMetered = true
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val allowedApps = mutableListOf<String>()
    val disallowedApps = mutableListOf<String>()

    @Implementation
    fun setSession(session: String): VpnService.Builder = builder.also { configuredSession = session }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder = builder.also { configuredMtu = mtu }

    @Implementation
    fun setMetered(metered: Boolean): VpnService.Builder = builder.also { configuredMetered = metered }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { addresses.add("$address/$prefixLength") }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { routes.add("$address/$prefixLength") }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.also { dnsServers.add(address) }

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder {
        if (disallowedApps.isNotEmpty()) throw UnsupportedOperationException("addDisallowedApplication already called")
        checkInstalled(packageName)
        return builder.also { allowedApps.add(packageName) }
    }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        if (allowedApps.isNotEmpty()) throw UnsupportedOperationException("addAllowedApplication already called")
        checkInstalled(packageName)
        return builder.also { disallowedApps.add(packageName) }
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        val app = RuntimeEnvironment.getApplication()
        if (VpnService.prepare(app) != null) return null
        val file = File.createTempFile("tun", ".bin")
        file.deleteOnExit()
        tunFile = file
        established = this
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    private fun checkInstalled(packageName: String) {
        // Throws PackageManager.NameNotFoundException for a package that is not installed.
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    companion object {
        /** The last interface established, and the file behind its descriptor: the apps' side of the TUN. */
        @Volatile var established: ShadowVpnBuilder? = null
        @Volatile var tunFile: File? = null
    }
}
