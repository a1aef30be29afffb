#!/usr/bin/env bash
# Unpacks the AARs and puts their classes on the class path, then makes the resource package
# (target/app.ap_) and the library packages' R classes (target/r) with Debian's aapt.
set -e
cd target
mkdir -p classes r
for aar in aar/*.aar; do unzip -qo "$aar" -d "${aar%.aar}"; done
for jar in aar/*/classes.jar; do (cd classes && unzip -qo "../$jar"); done
# aapt (AAPT1, API 29) reads neither <id name=.../>, android:lStar nor API 31 attributes.
sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' aar/*/res/values/values.xml aar/*/res/color*/*.xml
rm -rf aar/*/res/values-v31
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | paste -sd:)
capacitor=../node_modules/@capacitor/android/capacitor/src/main
aapt package -f -m -M ../src/main/AndroidManifest.xml -S ../src/main/res -S $capacitor/res $(printf -- '-S %s ' aar/*/res) \
  --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk -J r \
  --extra-packages "$packages:com.getcapacitor.android" -F app.ap_ -A ../src/main/assets -A $capacitor/assets
rm -f r/com/welvovik/app/R.java  # the app's R.java is kept by hand, its numbers by public.xml
