/*
 * Collects the paths of several modules in one place: the folders under one base directory, plus
 * files kept outside them under /data and /data/local/tmp. The per-module root constants are built
 * from the base with string templates, and most file constants are built from those roots.
 * PREFETCH mixes module folders, which end with a slash, with individual files from these modules.
 */
package com.welsalio.toolbox.data

/**
 * 统一的模块路径常量。
 */
object ModulePaths {

    /**
     * Private, so callers use the per-module roots below; changing it moves every path built from
     * it, including WIFI_CREDS, which names the wifi_switcher folder directly.
     */
    private const val BASE = "/data/adb/modules"

    // 各模块根目录
    const val SOC              = "$BASE/sched_optimizer"
    const val CHARGE           = "$BASE/hyperos_charge_optimization"
    const val FAN              = "$BASE/xiaomi_fan_control"
    const val FPS              = "$BASE/fps_guard"
    const val BRIGHTNESS       = "$BASE/brightness_floor"
    const val FPS_REC          = "$BASE/fps_recorder"
    const val WIFI             = "$BASE/wifi_switcher"

    // 场景 cpuset 配置
    const val SOC_SCENE_CPUSET = "$SOC/config/scene_cpuset.conf"
    /**
     * A second copy of the scene cpuset file in the module's webroot; PREFETCH lists only
     * SOC_SCENE_CPUSET, not this copy.
     */
    const val SOC_SCENE_CPUSET_COPY = "$SOC/webroot/scene_cpuset.conf"

    // 亮度守护
    const val BRIGHTNESS_CONF  = "/data/brightness_floor/config.conf"
    /**
     * The config, status and signal file live under /data/brightness_floor, outside the module,
     * while the script sits inside the module folder.
     */
    const val BRIGHTNESS_HUP   = "/data/brightness_floor/.hup"
    const val BRIGHTNESS_LOG   = "/data/local/tmp/brightness_floor.log"
    const val BRIGHTNESS_PID   = "/data/local/tmp/brightness_floor.pid"
    const val BRIGHTNESS_STATUS = "/data/brightness_floor/status.json"
    const val BRIGHTNESS_SCRIPT = "$BRIGHTNESS/brightness_floor.sh"

    // 风扇曲线
    const val FAN_CURVE        = "$FAN/config/fan_curve.json"

    // 充电模式
    const val CHARGE_MODE      = "$CHARGE/charge_mode"

    // WiFi 自动切换
    const val WIFI_CONF        = "$WIFI/wifi_switcher.conf"
    const val WIFI_SCRIPT      = "$WIFI/wifi_switcher.sh"
    /**
     * The log and PID files go to /data/local/tmp rather than the module folder.
     */
    const val WIFI_LOG         = "/data/local/tmp/wifi_switcher.log"
    const val WIFI_PID         = "/data/local/tmp/wifi_switcher.pid"
    const val WIFI_CREDS       = "$BASE/wifi_switcher/wifi_credentials.json"

    // FPS Recorder
    const val FPS_REC_RECORDS  = "/data/fps_recorder/records"
    /**
     * The records and control file live under /data/fps_recorder, while the status file sits in
     * the module's webroot.
     */
    const val FPS_REC_CTRL     = "/data/fps_recorder/control.conf"
    const val FPS_REC_STATUS   = "$FPS_REC/webroot/status.json"

    // 预热列表
    val PREFETCH = listOf(
        "$CHARGE/",
        "$CHARGE/night_charge.conf",
        "$CHARGE/webroot/status.json",
        "$CHARGE/webroot/charge_energy.json",
        "$CHARGE/webroot/learn.json",
        "$CHARGE/webroot/game_bypass.json",
        "$CHARGE/webroot/game_bypass.conf",
        "$FAN/",
        "$FAN_CURVE",
        "$FAN/webroot/fan_state.json",
        "$SOC/",
        "$SOC/config/scene_current.conf",
        "$SOC/config/scene_cpus.conf",
        "$SOC/config/scene_freqs.conf",
        "$SOC/config/game_groups.conf",
        "$SOC/config/sleep_governor.conf",
        "$SOC/config/thread_pin.conf",
        "$SOC/config/video_players.conf",
        SOC_SCENE_CPUSET,
        "$SOC/webroot/calibration.json",
        "$BRIGHTNESS/",
        BRIGHTNESS_STATUS,
        BRIGHTNESS_CONF,
        BRIGHTNESS_LOG,
        BRIGHTNESS_PID,
        BRIGHTNESS_SCRIPT,
        "$FPS_REC/",
        FPS_REC_STATUS,
        FPS_REC_CTRL,
        "$WIFI/",
        WIFI_CONF,
        WIFI_LOG,
        WIFI_PID,
        WIFI_SCRIPT,
    )
}
