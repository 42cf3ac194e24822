#!/usr/bin/env bash
# Does the Android build steps that Maven lacks: puts the classes of each AAR on the class path,
# links the app's resources with the AARs' ones by Debian's aapt (target/resources.ap_), compiles
# the libraries' R classes, and tells Robolectric where the manifest and resources are.
set -euo pipefail
T=target
rm -rf $T/aar $T/gen && mkdir -p $T/aar $T/gen $T/classes/com/android/tools $T/test-classes
res=()
pkgs=()
for a in $T/aars/*.aar $T/test-aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$a")
  case "$a" in */test-aars/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  [ -f "$d/classes.jar" ] && (cd "$out" && jar xf "$OLDPWD/$d/classes.jar" && rm -rf META-INF)
  if [ -f "$d/res/values/values.xml" ]; then
    # aapt 1 knows neither <id> tags nor API 31's android:lStar
    sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' "$d"/res/values/values.xml
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -F $T/resources.ap_ -J $T/gen
# The app keeps its own R.java; only the libraries' R classes are compiled here.
rm -r $T/gen/com/example
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
cat > $T/classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.example.myvoicekeyboard
CONF
