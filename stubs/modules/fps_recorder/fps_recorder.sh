#!/bin/sh
# Stand-in for the fps_recorder module's recorder daemon (not the real one, which samples SurfaceFlinger
# and the hardware). It watches /data/fps_recorder/control.conf in the device folder ($TOOLBOX_DEVICE)
# and, when MODE changes, writes only what the app reads back:
#   - webroot/status.json of the module: mode, recording, pkg, a fixed 60 fps, samples, start_epoch;
#   - when a recording ends, /data/fps_recorder/records/<start>_<pkg>.jsonl: meta, two samples, summary.
# A record without PKG= is kept under com.example.game (the real one takes the foreground app).
dev=${TOOLBOX_DEVICE:?TOOLBOX_DEVICE not set}
ctl=$dev/data/fps_recorder/control.conf
rec=$dev/data/fps_recorder/records
web=$dev/data/adb/modules/fps_recorder/webroot
last=
while :; do
  mode=$(sed -n 's/^MODE=//p' "$ctl" 2>/dev/null | tail -1)
  if [ -n "$mode" ] && [ "$mode" != "$last" ]; then
    if [ "$last" = record ]; then
      mkdir -p "$rec"
      cat > "$rec/${start}_$pkg.jsonl" <<JSONL
{"type":"meta","pkg":"$pkg","start":$start}
{"t":0,"fps":60,"temp_c":40,"pow_w":4}
{"t":1,"fps":58,"temp_c":41,"pow_w":5}
{"type":"summary","duration":2,"samples":2,"avg_fps":59,"max_fps":60,"min_fps":58,"avg_temp_c":40.5,"max_temp_c":41}
JSONL
    fi
    recording=false
    if [ "$mode" = record ]; then
      recording=true
      start=$(date +%s)
      pkg=$(sed -n 's/^PKG=//p' "$ctl")
      pkg=${pkg:-com.example.game}
    fi
    mkdir -p "$web"
    printf '{"mode":"%s","recording":%s,"pkg":"%s","fps":60,"samples":0,"start_epoch":%s}\n' \
      "$mode" "$recording" "${pkg:-}" "${start:-0}" > "$web/status.tmp" && mv "$web/status.tmp" "$web/status.json"
    last=$mode
  fi
  sleep 0.2
done
