#!/bin/sh
# Stand-in for the brightness_floor module's daemon brightness_floor.sh (not the real one): it does only
# what the app reads back. `--daemon --floor N` writes its pid to /data/local/tmp/brightness_floor.pid,
# {"running":true,"floor":N} to /data/brightness_floor/status.json and a line to
# /data/local/tmp/brightness_floor.log, then idles until killed or until its pid file is gone.
# Device paths lie under $TOOLBOX_DEVICE (set by stubs/su).
d="${TOOLBOX_DEVICE:-}"
floor=""
while [ $# -gt 0 ]; do
  [ "$1" = "--floor" ] && floor="$2"
  shift
done
mkdir -p "$d/data/local/tmp" "$d/data/brightness_floor"
echo $$ > "$d/data/local/tmp/brightness_floor.pid"
printf '{"running":true,"floor":%s}\n' "$floor" > "$d/data/brightness_floor/status.json"
echo "守护启动 floor=$floor" >> "$d/data/local/tmp/brightness_floor.log"
while [ -f "$d/data/local/tmp/brightness_floor.pid" ]; do sleep 1; done
