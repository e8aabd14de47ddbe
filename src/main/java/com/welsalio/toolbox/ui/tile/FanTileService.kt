/*
 * Quick Settings tile that shows whether the fan is spinning. While the panel is listening, it
 * polls FanSource every two seconds and rewrites the tile's state, label, subtitle and
 * description. Adding the tile runs one refresh. All coroutines share one scope, which is
 * cancelled when the service is destroyed.
 */
package com.welsalio.toolbox.ui.tile

import android.graphics.drawable.Icon
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import com.welsalio.toolbox.R
import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.data.source.FanSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 风扇磁贴。监听期间定时读取风扇状态并刷新磁贴。
 */
class FanTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        // Each listening period gets its own loop, which onStopListening cancels, so polling stops
        // once the panel is hidden.
        pollJob = scope.launch {
            while (isActive) {
                refresh()
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    override fun onStopListening() {
        super.onStopListening()
        pollJob?.cancel()
        pollJob = null
    }

    override fun onTileAdded() {
        super.onTileAdded()
        scope.launch { refresh() }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onClick() {
        super.onClick()
    }

    /**
     * Returns early when no tile is bound; for Loading the fields stay unchanged but updateTile
     * still runs.
     */
    private suspend fun refresh() {
        val qs = qsTile ?: return
        // 用 runCatching 兜底：任何意外都不冒泡成 Service crash。
        runCatching {
            when (val live = FanSource.readLive()) {
                is ModuleState.Ready -> {
                    // fanOn decides when it is present; otherwise any speed above zero means on,
                    // so a null fanOn with speed 1200 gives active.
                    val on = live.data.fanOn ?: ((live.data.actualSpeed ?: 0) > 0)
                    qs.state = if (on) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
                    qs.icon = Icon.createWithResource(this, R.drawable.ic_tile_fan)
                    qs.label = getString(R.string.fan_tile_label_short)
                    qs.subtitle = if (on) {
                        // A zero or missing speed leaves the rpm figure out of the subtitle.
                        val speed = live.data.actualSpeed?.takeIf { it > 0 }
                        if (speed != null) "转动中 ${speed}rpm" else "转动中"
                    } else {
                        "未转动"
                    }
                    qs.contentDescription = qs.subtitle
                }
                is ModuleState.Missing -> setUnavailable(qs, live.reason)
                is ModuleState.Error -> setUnavailable(qs, live.reason)
                ModuleState.Loading -> Unit
            }
            qs.updateTile()
        }
    }

    private fun setUnavailable(qs: Tile, reason: String) {
        qs.state = Tile.STATE_UNAVAILABLE
        qs.icon = Icon.createWithResource(this, R.drawable.ic_tile_fan)
        qs.label = getString(R.string.fan_tile_label_short)
        qs.subtitle = reason
        qs.contentDescription = reason
    }

    private var pollJob: Job? = null
    /**
     * Main.immediate keeps tile writes on the main thread, and SupervisorJob keeps one failed
     * child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private companion object {
        const val POLL_INTERVAL_MS = 2000L
    }
}
