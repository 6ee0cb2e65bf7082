#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path and
# runs Debian's aapt over the app's res with every library's res: R for the app and the
# libraries, and target/resources.ap_ for Robolectric.
set -e
T="$(cd "$1" && pwd)"
B="$(pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
RES=()
for f in "$T"/aars/*.aar; do
  n=$(basename "$f" .aar)
  d="$T/aar/$n"
  mkdir -p "$d"
  (cd "$d" && unzip -qo "$f")
  dest="$T/classes"
  case "$n" in monitor|espresso-idling-resource) dest="$T/test-classes";; esac
  [ -f "$d/classes.jar" ] && (cd "$dest" && unzip -qo "$d/classes.jar")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 reads none of these forms
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    find "$d/res" -name '*.xml' -path '*layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    RES+=(-S "$d/res")
  fi
done
PKGS=com.google.android.material:androidx.appcompat:androidx.appcompat.resources:androidx.constraintlayout.widget
PKGS=$PKGS:androidx.coordinatorlayout:androidx.cardview:androidx.recyclerview:androidx.swiperefreshlayout
PKGS=$PKGS:androidx.viewpager2:androidx.transition:androidx.fragment:androidx.lifecycle.viewmodel
PKGS=$PKGS:androidx.lifecycle.runtime:androidx.savedstate:androidx.core:com.bumptech.glide
ASSETS=()
[ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${RES[@]}" \
  "${ASSETS[@]}" -I "$FRAMEWORK" --extra-packages "$PKGS" -J "$T/generated-sources/r" -F "$T/resources.ap_"
