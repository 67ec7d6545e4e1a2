#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied into target/aars, puts their classes on the class
# paths, and packages the app's resources with theirs into target/resources.apk for Robolectric,
# generating R.java for the library packages whose classes call their own R.
set -euo pipefail
cd "$(dirname "$0")"
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/test-classes target/generated-sources/r
res=()
for aar in target/aars/main/*.aar target/aars/test/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    case "$aar" in
        */main/*) unzip -q -o "$dir/classes.jar" -d target/classes
                  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi ;;
        *) unzip -q -o "$dir/classes.jar" -d target/test-classes ;;
    esac
done
# aapt v1 rejects <id name="x"/> in values; it takes the same id as <item type="id" name="x"/>.
find target/aar -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
# --custom-package names one of the library packages, so that no second app R is generated.
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.apk \
    --custom-package androidx.appcompat \
    --extra-packages androidx.appcompat.resources:androidx.core:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.swiperefreshlayout
