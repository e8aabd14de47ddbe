#!/bin/sh
# Stand-in for the wifi_switcher module's daemon wifi_switcher.sh (not the real one): it does only what
# the app reads back. It takes the lock dir /data/local/tmp/wifi_switcher.lock, writes its pid to
# /data/local/tmp/wifi_switcher.pid and a line to /data/local/tmp/wifi_switcher.log. With --once it then
# exits, leaving pid file and lock for the app to clear; otherwise it idles until killed or until its
# pid file is gone. Device paths lie under $TOOLBOX_DEVICE (set by stubs/su).
t="${TOOLBOX_DEVICE:-}/data/local/tmp"
mkdir -p "$t"
mkdir "$t/wifi_switcher.lock" 2>/dev/null || exit 1
echo $$ > "$t/wifi_switcher.pid"
if [ "$1" = "--once" ]; then
  echo "单次扫描完成" >> "$t/wifi_switcher.log"
  exit 0
fi
echo "守护启动" >> "$t/wifi_switcher.log"
while [ -f "$t/wifi_switcher.pid" ]; do sleep 1; done
