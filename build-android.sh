#!/usr/bin/env bash
# Android steps that Maven lacks: unpacks the AARs onto the class path, makes R with aapt,
# builds the NativeManager library with gcc, writes Robolectric's test config and makes the
# server stand-in's TLS key.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/native $t/assets
res=() packages=()
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes -x 'META-INF/*'
    done
    package=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
    if [ -d "$d/res" ] && [[ $package != android.* ]]; then
        res+=(-S "$d/res") packages+=("$package")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A $t/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r --extra-packages "$extra" -F $t/resources.ap_
base=$(pwd)/$t
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$base/assets
android_resource_apk=$base/resources.ap_
android_custom_package=com.garmetor.liteforex
EOF
java_home=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    -o $t/native/libNativeManager.so src/main/jni/NativeManager.c
[ -f $t/server.p12 ] || keytool -genkeypair -keystore $t/server.p12 -storetype PKCS12 -storepass changeit \
    -alias server -keyalg RSA -keysize 2048 -dname CN=localhost -validity 3650 \
    -ext SAN=dns:localhost,ip:127.0.0.1 >/dev/null 2>&1
