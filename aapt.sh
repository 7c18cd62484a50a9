#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that target/aars holds, puts their classes on the
# class paths and has Debian's aapt make every R class and the resource package (target/app.ap_) that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
target=${1:-target}
res=(-S src/main/res)
pkgs=""
for scope in compile test; do
  classes=$target/classes
  [ $scope = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
      done
    fi
    if [ $scope = compile ]; then
      [ -d "$dir/res" ] && res+=(-S "$dir/res")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
    fi
  done
done
# every R package that the code imports or uses in its own package: all share the same ids
own=com.quaviro.sled.common:com.quaviro.sled.contact:com.quaviro.sled.messagecenter:com.quaviro.sled.microblog
own=$own:com.quaviro.sled.settings:com.quaviro.sled.teamwork:com.quaviro.sled.disk:com.quaviro.sled.disk2
own=$own:com.quaviro.sled.authentication:com.quaviro.sled.discovery:com.quaviro.sled.util:com.quaviro.sled.signin
own=$own:com.quaviro.sled.appmarket:com.quaviro.sled.schedule:com.quaviro.sled.businesscenter:com.quaviro.sled.dao
own=$own:com.quaviro.sled.listitem:com.quaviro.sled.view:bingo.touch.newcore:bingo.touch.newcore.plugins
own=$own:bingo.touch.link:com.quaviro.sdk.share:com.quaviro.sdk.message:com.saas.link
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" "${assets[@]}" -J "$target/generated-sources/r" -F "$target/app.ap_" \
  --extra-packages "$own$pkgs"
