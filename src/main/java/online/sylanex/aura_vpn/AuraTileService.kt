/*
 * Mirrors AuraVpnService's shared status string on a Quick Settings tile: the tile is active only
 * for "connected", and a tap disconnects when "connected" or "connecting" and quick-connects
 * otherwise. From Android 8 the quick connect goes through startForegroundService, because the
 * tile may start the service while the app is in the background.
 */
package online.sylanex.aura_vpn

import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/** Quick Settings tile: shows whether the tunnel is up, and a tap connects or disconnects. */
class AuraTileService : TileService() {
    override fun onStartListening() {
        super.onStartListening()
        // qsTile is nullable; with no tile bound the refresh is skipped.
        val tile = qsTile ?: return
        tile.state = if (AuraVpnService.status.get() == "connected") Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.updateTile()
    }

    override fun onClick() {
        super.onClick()
        val intent = Intent(this, AuraVpnService::class.java)
        when (AuraVpnService.status.get()) {
            "connected", "connecting" -> {
                intent.action = AuraVpnService.ACTION_DISCONNECT
                startService(intent)
            }
            else -> {
                // The service brings the tunnel up from the saved profile.
                intent.action = AuraVpnService.ACTION_QUICK_CONNECT
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent)
                } else {
                    startService(intent)
                }
            }
        }
    }
}
