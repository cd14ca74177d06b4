#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class path, makes R and the
# resources apk with aapt, and builds the native stand-in (stubs/shwehninsi2.c).
# $1 is the JDK home, for the JNI headers.
set -euo pipefail
target=target
java_home=$1
res_args=()
for aar in "$target"/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        # exit code 11: an empty jar (support-v4 holds no classes of its own)
        unzip -qq -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' || [ $? -eq 11 ]
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
done

mkdir -p "$target/generated-sources/r" "$target/aapt" "$target/native"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    --extra-packages android.support.v7.appcompat:android.support.coordinatorlayout:android.support.compat:android.support.mediacompat \
    -F "$target/aapt/resources.ap_"

gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libshwehninsi2.so" stubs/shwehninsi2.c
