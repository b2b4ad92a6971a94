#!/usr/bin/env bash
# Unpacks the AARs that Maven copied: their classes go on the class path, their resources into aapt,
# which makes R for the app and each library. With "test" it unpacks the test-only AARs.
set -e
cd "$(dirname "$0")/.."
t=target
if [ "$1" = test ]; then
  for a in $t/aar-test/*.aar; do
    d=$t/aar-test/$(basename "$a" .aar); mkdir -p "$d" $t/test-classes
    unzip -qo "$a" -d "$d"
    unzip -qo "$d/classes.jar" -d $t/test-classes
  done
  exit 0
fi
mkdir -p $t/classes $t/generated-sources/r
res=() pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aar/$(basename "$a" .aar); mkdir -p "$d"
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x "META-INF/*" 2>/dev/null
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes -x 'META-INF/*'; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -F $t/resources.ap_
# The stub server's certificate for the fixed hosts (stubs/server/hosts), trusted by the test JVM.
[ -f $t/stub.jks ] || keytool -genkeypair -keystore $t/stub.jks -storepass changeit -keypass changeit \
  -alias stub -keyalg RSA -validity 3650 -dname CN=localhost \
  -ext SAN=dns:platform.example,dns:portal.acme-access.example,dns:api.vendor.example,dns:localhost,ip:127.0.0.1 >/dev/null 2>&1
