#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes into
# target/classes, and packages the app's and the libraries' resources with Debian's aapt into
# target/resources.ap_ (from the test manifest that Robolectric reads), writing R.java for every library package into target/generated-sources/r.
set -e
T=target
rm -rf $T/aarx $T/res-lib $T/generated-sources/r && mkdir -p $T/aarx $T/res-lib $T/generated-sources/r $T/classes
for f in $T/aar/*.aar; do
  n=$(basename $f .aar)
  mkdir -p $T/aarx/$n && unzip -o -q $f -d $T/aarx/$n 'classes.jar' 'R.txt' 'AndroidManifest.xml' 'res/*' 2>/dev/null || true
  [ -f $T/aarx/$n/classes.jar ] && unzip -o -q $T/aarx/$n/classes.jar -d $T/classes -x 'META-INF/MANIFEST.MF' || true
  if [ -d $T/aarx/$n/res ]; then cp -r $T/aarx/$n/res $T/res-lib/$n; fi
done
find $T/res-lib -name '*.xml' -exec sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
S=$(for d in $T/res-lib/*; do printf ' -S %s' $d; done)
P=$(for d in $T/aarx/*; do [ -s $d/R.txt ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1; done | paste -sd: -)
# aapt v1 knows the API 29 attributes only: the API 34 flag "specialUse" is left out of its copy of the manifest.
mkdir -p $T/aapt && sed 's/ android:foregroundServiceType="[^"]*"//' $T/test-manifest/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
aapt package -f -m -M $T/aapt/AndroidManifest.xml -S src/main/res $S -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --auto-add-overlay --extra-packages $P
# The app's own R is the committed src/main/java/com/welsalio/toolbox/R.java (res/values/public.xml pins its ids).
rm -f $T/generated-sources/r/com/welsalio/toolbox/R.java
