#!/usr/bin/env bash
# Builds what Maven's plugins cannot: the AARs' classes and resources, R (Debian's aapt),
# the stand-ins in stubs/ (javac) and the Kotlin code (kotlinc 1.7 with the synthetic-views plugin).
# Usage: compile.sh main|test <class path of the jar dependencies>
set -euo pipefail
mode=$1
deps=$2
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
classes=$t/aar-classes
framework=/usr/share/android-framework-res/framework-res.apk

unpack() {
  mkdir -p "$classes" "$t/aar-unpacked"
  for aar in "$t/aar/$1"/*.aar; do
    dir=$t/aar-unpacked/$(basename "$aar" .aar)
    if [ -d "$dir" ]; then continue; fi
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
  done
}

kotlinc() {
  java -Xmx2g -cp "$t/kotlinc/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
    -no-stdlib -no-reflect -jvm-target 1.8 -nowarn \
    -Xnullability-annotations=@android.annotation:ignore -Xskip-metadata-version-check "$@"
}

if [ "$mode" = main ]; then
  unpack main
  res=() packages=()
  for dir in "$t"/aar-unpacked/*/; do
    name=$(basename "$dir")
    if [ ! -f "$t/aar/main/$name.aar" ]; then continue; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  done
  rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
  aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res[@]}" -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
  find "$t/generated-sources/r" -name R.java > "$t/r-sources.txt"
  javac -nowarn -d "$classes" @"$t/r-sources.txt"

  cp=$deps:$classes
  rm -rf "$t/stub-classes" "$t/classes"
  mkdir -p "$t/stub-classes" "$t/classes"
  find "$root/stubs" -name '*.java' > "$t/stub-sources.txt"
  javac -nowarn -Xlint:-options -source 8 -target 8 -encoding UTF-8 -cp "$cp" -d "$t/stub-classes" @"$t/stub-sources.txt"
  kotlinc -module-name myfavoritelocations -cp "$cp:$t/stub-classes" -d "$t/classes" \
    -Xplugin="$t/kotlinc-plugin/kotlin-android-extensions.jar" \
    -P "plugin:org.jetbrains.kotlin.android:package=com.belvaria.myfavoritelocations,plugin:org.jetbrains.kotlin.android:variant=main;$root/src/main/res" \
    "$root/src/main/java"
  cp -r "$t/stub-classes/." "$t/classes/"
else
  unpack test
  find "$t/test-classes" -name '*.class' -delete
  mkdir -p "$t/test-classes/com/android/tools"
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.belvaria.myfavoritelocations\n' \
    "$root/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
  kotlinc -module-name myfavoritelocations-test -cp "$deps:$classes:$t/classes" -d "$t/test-classes" \
    -Xfriend-paths="$t/classes" "$root/src/test/kotlin"
fi
