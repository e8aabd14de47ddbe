#!/bin/sh
# Stand-in for the fps_recorder module's recorder daemon (not the real one, which samples SurfaceFlinger
# and the hardware). It watches /data/fps_recorder/control.conf in the device folder ($TOOLBOX_DEVICE).
# While MODE=record it takes, once a second, the next line of android/fps (the frames the display gave in
# that second; no sample once the file runs out) and shows it in the module's webroot/status.json (mode,
# recording, pkg, fps of the last sample, samples, start_epoch). When the recording ends it writes
# /data/fps_recorder/records/<start>_<pkg>.jsonl: meta, the samples, and a summary computed from them.
# The package is PKG= of control.conf, else the foreground app (android/focus), as the real one does.
dev=${TOOLBOX_DEVICE:?TOOLBOX_DEVICE not set}
ctl=$dev/data/fps_recorder/control.conf
rec=$dev/data/fps_recorder/records
web=$dev/data/adb/modules/fps_recorder/webroot
buf=$dev/data/fps_recorder/samples.tmp
last= tick=0 n=0
status() {
  mkdir -p "$web"
  printf '{"mode":"%s","recording":%s,"pkg":"%s",%s"samples":%d,"start_epoch":%s}\n' \
    "$mode" "$recording" "${pkg:-}" "${fps:+\"fps\":$fps,}" "$n" "${start:-0}" > "$web/status.tmp" && mv "$web/status.tmp" "$web/status.json"
}
while :; do
  mode=$(sed -n 's/^MODE=//p' "$ctl" 2>/dev/null | tail -1)
  if [ -n "$mode" ] && [ "$mode" != "$last" ]; then
    if [ "$last" = record ]; then
      mkdir -p "$rec"
      { printf '{"type":"meta","pkg":"%s","start":%s}\n' "$pkg" "$start"
        awk -v d=$(($(date +%s) - start)) '{ printf "{\"t\":%d,\"fps\":%s}\n", NR - 1, $1; s += $1
            if (NR == 1 || $1 > max) max = $1; if (NR == 1 || $1 < min) min = $1 }
          END { printf "{\"type\":\"summary\",\"duration\":%d,\"samples\":%d", d, NR
                if (NR) printf ",\"avg_fps\":%.1f,\"max_fps\":%s,\"min_fps\":%s", s / NR, max, min; print "}" }' "$buf"
      } > "$rec/${start}_$pkg.jsonl"
    fi
    recording=false fps=
    if [ "$mode" = record ]; then
      recording=true start=$(date +%s) n=0 tick=0
      : > "$buf"
      pkg=$(sed -n 's/^PKG=//p' "$ctl")
      [ -n "$pkg" ] || pkg=$(cut -d/ -f1 "$dev/android/focus" 2>/dev/null)
    fi
    status
    last=$mode
  elif [ "$mode" = record ] && [ $((tick += 1)) -ge 5 ]; then
    tick=0
    f=$(sed -n "$((n + 1))p" "$dev/android/fps" 2>/dev/null)
    if [ -n "$f" ]; then
      echo "$f" >> "$buf"
      n=$((n + 1)) fps=$f
      status
    fi
  fi
  sleep 0.2
done
