#!/system/bin/sh
# Stand-in for AdGuard Home's start script (/data/adb/modules/adguardhome/scripts/start.sh; AdGuard Home
# is another program). The real one launches the AdGuardHome daemon on /data/adb/adguardhome/data/
# AdGuardHome.yaml. This one starts a short-lived placeholder process, writes its pid where the toolbox
# kills it on restart, and logs one line per start to /data/adb/adguardhome/start.log.
# Paths are under $TOOLBOX_DEVICE (set by stubs/su; empty on a device).
d="$TOOLBOX_DEVICE"
mkdir -p "$d/storage/emulated/0/AdguardHome"
sleep 30 >/dev/null 2>&1 &
echo $! > "$d/storage/emulated/0/AdguardHome/adguardhome.pid"
echo "started" >> "$d/data/adb/adguardhome/start.log"
