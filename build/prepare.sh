#!/bin/bash
# Unpacks the AARs Maven copied into target/aars, runs Debian's aapt over the app's and the AARs' resources
# (R classes and target/resources.ap_ for Robolectric) and builds the native rylfft library for this machine.
set -e
T="$1"
cd "$(dirname "$0")/.."
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/native"
RES=(); PKGS=()
for scope in main test; do
    out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
    for aar in "$T"/aars/$scope/*.aar; do
        [ -e "$aar" ] || continue
        [ "$scope" = test ] && [ -e "$T/aars/main/$(basename "$aar")" ] && continue
        d="${aar%.aar}"
        if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
            rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
            for j in "$d"/classes.jar "$d"/libs/*.jar; do
                [ -e "$j" ] && { unzip -qo "$j" -x 'META-INF/*' -d "$out" || [ $? = 11 ]; }
            done
        fi
        # androidx (brought by play-services) clashes with the support library's attributes: classes only
        if [ "$scope" = main ] && [[ "$(basename "$d")" != androidx.* ]]; then
            [ -d "$d/res" ] && RES+=(-S "$d/res")
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
            [ -n "$pkg" ] && PKGS+=("$pkg")
        fi
    done
done
EXTRA=$(printf "%s\n" "${PKGS[@]}" com.common | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${RES[@]}" -A src/main/assets \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$EXTRA"
JH="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}"
if [ src/main/native/rylfft.c -nt "$T/native/librylfft.so" ]; then
    gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" src/main/native/rylfft.c -lm \
        -o "$T/native/librylfft.so"
fi
