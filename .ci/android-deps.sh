#!/bin/bash
# Turns the pinned AARs listed in aars.txt into plain jars (classes.jar + libs/*.jar) in a
# file-based Maven repository (.aar-repo, declared in pom.xml), under the same coordinates and
# with each AAR's own POM, so Maven can put them on the class path. Also merges the AARs'
# resources with aapt into target/android-res (R.java for every library package + resources.apk
# for Robolectric). Idempotent: skips work whose output exists.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
REPO=$ROOT/.aar-repo
WORK=$ROOT/target/aar-work
LIST=$ROOT/aars.txt
MVN="mvn -B -q"

need_fetch=0
[ -d "$ROOT/target/aar-res" ] || need_fetch=1
while read -r gav; do
  [ -z "$gav" ] && continue
  IFS=: read -r g a v <<<"$gav"
  [ -f "$REPO/${g//.//}/$a/$v/$a-$v.jar" ] || need_fetch=1
done <"$LIST"

if [ $need_fetch = 1 ]; then
  rm -rf "$WORK" "$ROOT/target/aar-res" "$ROOT/target/android-res"; mkdir -p "$WORK"
  {
    echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
    echo '<groupId>local</groupId><artifactId>aar-fetch</artifactId><version>1</version><dependencies>'
    while read -r gav; do
      [ -z "$gav" ] && continue
      IFS=: read -r g a v <<<"$gav"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done <"$LIST"
    echo '</dependencies></project>'
  } >"$WORK/pom.xml"
  (cd "$WORK" && $MVN org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
      -Dmdep.useRepositoryLayout=true -Dmdep.copyPom=true -DoutputDirectory="$WORK/aars")
  while read -r gav; do
    [ -z "$gav" ] && continue
    IFS=: read -r g a v <<<"$gav"
    d="${g//.//}/$a/$v"; aar="$WORK/aars/$d/$a-$v.aar"
    x="$WORK/x/$g.$a"; rm -rf "$x"; mkdir -p "$x/classes" "$REPO/$d"
    unzip -q -o "$aar" -d "$x/aar"
    [ -f "$x/aar/classes.jar" ] && { unzip -q -o "$x/aar/classes.jar" -d "$x/classes" || [ $? -le 1 ]; }  # 1 = warning (e.g. empty jar)
    for l in "$x"/aar/libs/*.jar; do [ -f "$l" ] && { unzip -q -o "$l" -d "$x/classes" || [ $? -le 1 ]; }; done
    rm -rf "$x/classes/META-INF/"*.SF "$x/classes/META-INF/"*.RSA "$x/classes/META-INF/"*.DSA
    mkdir -p "$x/classes/META-INF"
    jar --create --file "$REPO/$d/$a-$v.jar" -C "$x/classes" .
    cp "$WORK/aars/$d/$a-$v.pom" "$REPO/$d/$a-$v.pom"
    # keep what the resource step needs
    mkdir -p "$ROOT/target/aar-res/$g.$a"
    for f in res AndroidManifest.xml R.txt; do [ -e "$x/aar/$f" ] && cp -r "$x/aar/$f" "$ROOT/target/aar-res/$g.$a/"; done
  done <"$LIST"
fi

# ---- library resources: R classes for every library package + resources.apk for Robolectric ----
RES=$ROOT/target/android-res
APP_R=$ROOT/src/main/r-names/R.java
if [ ! -f "$RES/resources.apk" ] || [ "$LIST" -nt "$RES/resources.apk" ] || [ "$APP_R" -nt "$RES/resources.apk" ] \
   || [ "$ROOT/src/main/AndroidManifest.xml" -nt "$RES/resources.apk" ] \
   || [ -n "$(find "$ROOT/src/main/res" -newer "$RES/resources.apk" 2>/dev/null | head -1)" ]; then
  command -v aapt >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] || {
    echo "android-deps: installing Debian's aapt and android-framework-res"
    { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res; } >/dev/null
  }
  rm -rf "$RES"; mkdir -p "$RES/gen" "$RES/res-in" "$RES/test-config/com/android/tools"
  S=(); P=""
  for d in "$ROOT"/target/aar-res/*/; do
    n=$(basename "$d")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then cp -r "$d/res" "$RES/res-in/$n"; S+=(-S "$RES/res-in/$n"); fi
    if [ -s "$d/R.txt" ]; then P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"; fi
  done
  # aapt (v1) predates two things the AARs use: the <id name=".."/> shorthand, and android:lStar
  # (API 31, newer than Debian's framework-res, API 29): keep its R field name via a local attr.
  find "$RES/res-in" -path '*values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
  # The app's own resources. The first commit's R.java (kept in src/main/r-names) came from aapt2,
  # whose type ids (anim = 0x01) Debian's aapt v1 cannot give: R is made here, and every name of
  # that file must stand in it.
  cp -r "$ROOT/src/main/res" "$RES/app-res"
  cp "$ROOT/src/main/AndroidManifest.xml" "$RES/AndroidManifest.xml"
  aapt package -f -m --auto-add-overlay -M "$RES/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$RES/app-res" "${S[@]}" \
    --extra-packages "${P#:}" -J "$RES/gen" -F "$RES/resources.apk"
  for name in $(grep -oE 'int \w+ =' "$APP_R" | cut -d' ' -f2); do
    grep -qE "int $name\s*=" "$RES/gen/com/pelvania/mobile/R.java" \
      || { echo "android-deps: R.$name of r-names/R.java has no resource" >&2; exit 1; }
  done
  cat >"$RES/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$RES/resources.apk
android_merged_manifest=$RES/AndroidManifest.xml
android_custom_package=com.pelvania.mobile
PROPS
fi
echo "android-deps: $(wc -l <"$LIST") AARs as jars in $REPO; R classes in $RES/gen; resources $RES/resources.apk"
