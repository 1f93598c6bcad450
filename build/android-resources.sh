#!/usr/bin/env bash
# Android's part of the build, which Maven has no plugin for here: unpacks the AAR and apklib
# libraries that maven-dependency-plugin copied, puts their classes on the class paths, makes R
# with Debian's aapt from the app's and the libraries' resources, and tells Robolectric where the
# linked resources are.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
res_args=() packages=()
mkdir -p "$target/classes" "$target/test-libs/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$aars/$name
  if [ ! -d "$dir" ]; then mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"; fi
  case "$name" in
    androidx.test.*) out=$target/test-libs/classes ;;
    *) out=$target/classes
       [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
       packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)") ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out" -x 'META-INF/*' || [ $? = 11 ]; fi
  done
done
# Of ViewPagerIndicator only CirclePageIndicator is used; the rest does not compile against
# today's Android classes.
for apklib in "$aars"/*.apklib; do
  dir=$target/apklib
  mkdir -p "$dir" "$target/apklib-src/com/viewpagerindicator" && unzip -q -o "$apklib" -d "$dir"
  cp "$dir"/src/com/viewpagerindicator/{CirclePageIndicator,PageIndicator}.java "$target/apklib-src/com/viewpagerindicator/"
  res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=net.telnorel.ggcarry
PROPS
