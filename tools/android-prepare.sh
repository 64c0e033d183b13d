#!/usr/bin/env bash
# Does the part of an Android build that Maven has no plugin for, from target/aars (the AARs that
# maven-dependency-plugin copied there):
#  - merges each AAR's classes.jar and libs/*.jar into target/classes, which is on the kotlinc,
#    javac and surefire class paths;
#  - has Debian's aapt link src/main/res with every AAR's res into target/lucify.ap_ (the resource
#    table Robolectric loads) and write the R classes the libraries read at run time;
#  - writes com/android/tools/test_config.properties, where Robolectric finds the manifest and
#    the resources.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
work=$target/android
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/aar" "$target/classes" "$target/generated-sources/r"

framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "missing $framework: apt-get install aapt android-framework-res" >&2; exit 1; }

res_dirs=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/aar/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 does not read aapt2's short <id name="x"/> form.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_dirs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# framework-res.apk predates android:lStar (API 31), which androidx.core's colours use: a
# second include declares that one attribute at its real id.
lstar=$work/lstar
mkdir -p "$lstar/res/values"
cat > "$lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
EOF
cat > "$lstar/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float" />
  <public type="attr" name="lStar" id="0x01010647" />
</resources>
EOF
aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -F "$work/lstar.apk"

# The microphone foreground service type (API 30) is newer than framework-res.apk too. aapt gets
# a copy without it; Robolectric reads the manifest itself.
sed 's/ android:foregroundServiceType="microphone"//' src/main/AndroidManifest.xml > "$work/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$work/AndroidManifest.xml" -S src/main/res "${res_dirs[@]}" \
  -I "$framework" -I "$work/lstar.apk" \
  -F "$target/lucify.ap_" -J "$target/generated-sources/r" \
  --extra-packages "$extra"
# The app's own R class is committed in src/main/java.
rm -f "$target/generated-sources/r/com/lorrelor/lucify/R.java"

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/lucify.ap_
android_custom_package=com.lorrelor.lucify
EOF
