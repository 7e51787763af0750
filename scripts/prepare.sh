#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs onto the class paths, makes R with aapt,
# writes Robolectric's test_config.properties, and makes the stand-in server's certificate,
# trust store and hosts file under target/stubs.
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
hosts="mobile.telnovik.com www.telnovik.com auth.exacttargetapis.com www.exacttargetapis.com login.salesforce.com na17.salesforce.com"

res_args=()
packages=()
for kind in main test; do
  [ "$kind" = main ] && classes="$target/classes" || classes="$target/test-classes"
  mkdir -p "$classes"
  for aar in "$target/aar-files/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aars/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ "$kind" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done

mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/app.ap_"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=com.telnovik.mobile
PROPS

stubs="$target/stubs"
if [ ! -f "$stubs/truststore.jks" ]; then
  mkdir -p "$stubs"
  san="dns:localhost,ip:127.0.0.1"
  for h in $hosts; do san="$san,dns:$h"; done
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext "SAN=$san" -keystore "$stubs/server.jks" -storepass standin -keypass standin -noprompt >/dev/null 2>&1
  keytool -exportcert -alias standin -keystore "$stubs/server.jks" -storepass standin -file "$stubs/standin.cer" >/dev/null 2>&1
  keytool -importcert -alias standin -file "$stubs/standin.cer" -keystore "$stubs/truststore.jks" \
    -storepass standin -noprompt >/dev/null 2>&1
fi
echo "127.0.0.1 localhost $hosts" > "$stubs/hosts"
