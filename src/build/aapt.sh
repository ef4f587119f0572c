#!/usr/bin/env bash
# Run by exec-maven-plugin (generate-sources) from the project's base directory.
# Needs: apt-get install -y aapt android-framework-res unzip
# In:  target/aar/<scope>/*.aar, copied there by maven-dependency-plugin (copy-aars).
# Out: the AARs' classes in target/classes (test scope: target/test-classes);
#      R.java for the app, the extra packages and every AAR that has resources,
#      in target/generated-sources/r; target/app.ap_ (resources.arsc, binary
#      manifest, res/, assets/) that Robolectric loads through test_config.properties.
set -euo pipefail
shopt -s nullglob
T=${1:-target}
R_PKG=com.symetor.ecpmobile.ynt              # package of the app's own R class
EXTRA=cn.ccb.secapi:com.bigkoo.pickerview:com.rallerex.android:com.symetor.sdk   # more packages that get the same R
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] ||
  { echo "aapt.sh: needs: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }

res=(-S src/main/res)                        # the app's res first: it wins over the AARs'
for aar in $T/aar/*/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  out=$T/classes; [ "$(basename "$(dirname "$aar")")" = test ] && out=$T/test-classes
  mkdir -p $out
  for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$j" -d $out; done
  if [ $out = $T/classes ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    EXTRA+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  fi
done

rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -I $FW -M src/main/AndroidManifest.xml \
  "${res[@]}" "${assets[@]}" -J $T/generated-sources/r \
  --custom-package $R_PKG --extra-packages "$EXTRA" -F $T/app.ap_
# aapt also writes <R_PKG>/Manifest.java when the manifest declares a <permission>:
# drop it, the project has its own class com.symetor.ecpmobile.ynt.Manifest.
find $T/generated-sources/r -name Manifest.java -delete
