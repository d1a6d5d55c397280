#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the aars that Maven leaves off the class path,
# builds R.java and the resources package with Debian's aapt, tells Robolectric where they are,
# and makes the localhost certificate of the replacement server in stubs/server.
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-$PWD/target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res_args=(); packages=()
for aar in $T/aars/*.aar; do
    dir=${aar%.aar}
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
    # androidx.test (brought by Robolectric) is for the tests only
    case "$(basename "$aar")" in androidx.test.*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$out"
    done
    case "$out" in *test-classes) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I $FRAMEWORK --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=lt.jalvivia.manodienynas
PROPS
[ -f $T/stub-keystore.p12 ] || keytool -genkeypair -alias localhost -keyalg RSA -dname CN=localhost \
    -ext san=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore $T/stub-keystore.p12 \
    -storepass changeit -keypass changeit -validity 3650 >/dev/null 2>&1
