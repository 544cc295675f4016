#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unzips the AndroidX AARs that
# maven-dependency-plugin copied to target/aar/, packages the app's and the AARs' resources with
# Debian's aapt into target/resources.ap_ (what Robolectric reads), writes the AARs' R classes to
# target/generated-r, the Robolectric test config, and builds the native core stand-in
# (stubs/gsmobile) into target/native/.
set -euo pipefail
T=$1
B=$(cd "$T/.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk

# 1. AARs: classes.jar and libs/*.jar to target/aar-x/<name>/, res/ fixed for aapt v1.
: > "$T/aar-all.list"
for aar in "$T"/aar/all/*.aar; do
  n=$(basename "$aar" .aar)
  d="$T/aar-x/$n"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    (cd "$d" && unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true)
    if [ -d "$d/res" ]; then
      # aapt v1 does not know <id name="x"/> nor android:lStar (API 31).
      find "$d/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e '/android:lStar/d'
    fi
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && echo "$j" >> "$T/aar-all.list"; done
done
: > "$T/aar-main.list"
for aar in "$T"/aar/main/*.aar; do
  n=$(basename "$aar" .aar)
  grep "/aar-x/$n/" "$T/aar-all.list" >> "$T/aar-main.list" || true
done
paste -sd: "$T/aar-main.list" | tr -d '\n' > "$T/aar-main.cp"
paste -sd: "$T/aar-all.list" | tr -d '\n' > "$T/aar-all.cp"
paste -sd, "$T/aar-all.list" | tr -d "\n" > "$T/aar-all.csv"

# 2. Resources: one package of the app's res/ and every AAR's res/.
S=(-S "$B/src/main/res")
pk=()
for d in "$T"/aar-x/*/; do
  [ -d "$d/res" ] && S+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pk+=("$p")
  fi
done
rm -rf "$T/generated-r" && mkdir -p "$T/generated-r" "$T/aapt"
# Debian's framework-res (API 29) knows no foregroundServiceType camera or microphone (API 30):
# the copy packaged for Robolectric goes without them.
sed -E '/android:foregroundServiceType="(camera|microphone)"/d' "$B/src/main/AndroidManifest.xml" > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$T/aapt/AndroidManifest.xml" "${S[@]}" -I "$FW" \
  -J "$T/generated-r" --output-text-symbols "$T/aapt" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pk[*]}")"
# The first commit's R.java stays the app's R: aapt's copy must give every field the same id.
app="$T/generated-r/ru/brivoro/app/R.java"
ours() { grep -oE 'int [A-Za-z0-9_]+ ?= ?0x[0-9a-f]+' "$1" | sed -E 's/ ?= ?/=/' | sort; }
missing=$(comm -23 <(ours "$B/src/main/java/ru/brivoro/app/R.java") <(ours "$app"))
if [ -n "$missing" ]; then echo "R.java ids that aapt did not give: $missing" >&2; exit 1; fi
rm "$app"

# 3. Robolectric reads these from the test class path.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$T/aapt/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=ru.brivoro.app
CFG

# 4. The native core stand-in.
mkdir -p "$T/native"
src=$(ls "$B"/stubs/gsmobile/*.cpp 2>/dev/null || true)
if [ -n "$src" ] && { [ ! -f "$T/native/libgsmobile.so" ] || [ -n "$(find "$B/stubs/gsmobile" -newer "$T/native/libgsmobile.so")" ]; }; then
  g++ -std=c++17 -O1 -shared -fPIC -o "$T/native/libgsmobile.so" $src -lpthread
fi
