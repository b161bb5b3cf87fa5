#!/bin/bash
# Puts each library's classes on the class path (target/classes) and links the app's res with
# the libraries' res through Debian's aapt: R.java for the app and every library package, and
# the resource package that Robolectric loads (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/aars"
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  [ -d "$T/aars/$n" ] || unzip -qo "$f" -d "$T/aars/$n"
done
# a library before the libraries it depends on: the left-most -S wins
first="material appcompat appcompat-resources"
dirs=()
for n in $first; do dirs+=("$T/aars/$n"); done
for d in "$T"/aars/*; do
  case " $first " in *" $(basename "$d") "*) ;; *) dirs+=("$d") ;; esac
done
res=(); pkgs=()
for d in "${dirs[@]}"; do
  if [ ! -f "$d/.unpacked" ]; then
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      # exit code 11: the jar has no META-INF to leave out
      [ ! -f "$j" ] || unzip -qo "$j" -d "$T/classes" -x 'META-INF/*' || [ $? -eq 11 ]
    done
    touch "$d/.unpacked"
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
R="$T/generated-sources/r/com/evribex/tasksfreemillenium/R.java"
old=$(md5sum < "$R" 2>/dev/null) || old=none
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" --extra-packages "$extra" -I "$FW" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# javac inlines R's ids: when they change, the app's classes are compiled anew
if [ "$old" != "$(md5sum < "$R")" ]; then
  rm -rf "$T/classes/com/evribex" "$T/test-classes/com/evribex"
fi
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.evribex.tasksfreemillenium
PROPS
