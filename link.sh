#!/usr/bin/env bash
# Does what an Android build does before javac: unpacks the AARs that Maven copied to target/aar,
# links the app's, Capacitor's and the AARs' resources with Debian's aapt, and makes the test
# server's certificate and host names for this machine.
set -e
cd "$(dirname "$0")"
t=$PWD/target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar-x" "$t/r" "$t/assets"
mkdir -p "$t/aar-x" "$t/r" "$t/assets" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res -S $cap/res) pkgs=
for a in "$t"/aar/*.aar; do
	d=$t/aar-x/$(basename "$a" .aar)
	unzip -qo "$a" -d "$d"
	for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"; done
	pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
	[ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
	# aapt1 knows neither <id name/> nor API 31's android:lStar.
	grep -rlE '<id name=|android:lStar' "$d/res" | xargs -r sed -i -E 's/<id name="([^"]*)"/<item type="id" name="\1"/g; s/<attr name="android:lStar"/<attr format="float" name="android_lStar"/'
	res+=(-S "$d/res")
done
cp -r $cap/assets/. src/main/assets/. "$t/assets"
aapt package -f -m --auto-add-overlay --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}" \
	-M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$t/assets" -J "$t/r" -F "$t/res.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$t/res.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=app.welrolin.mobile
END
hosts="m.videoapp.example 0123456789abcdef.r2.storage.example cdn.0123456789abcdef.r2.storage.example"
echo "127.0.0.1 $hosts" > "$t/hosts"
[ -f "$t/server.p12" ] || keytool -genkeypair -keystore "$t/server.p12" -storepass welrolin -alias server -keyalg RSA -validity 365 \
	-dname CN=m.videoapp.example -ext SAN=dns:m.videoapp.example,dns:0123456789abcdef.r2.storage.example,dns:*.0123456789abcdef.r2.storage.example 2>/dev/null
