#!/usr/bin/env bash
# Build step that pom.xml runs first. Maven can't resolve androidx's POMs transitively nor put an AAR on a class path,
# so the libraries below are copied as plain files, their classes exploded into target/classes (test-only ones into
# target/test-classes), every resource linked by aapt into target/resources.ap_ for Robolectric, and the libraries'
# R classes compiled. src/main/java/com/example/R.java stays the app's R; res/values/public.xml keeps its ids.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target FW=/usr/share/android-framework-res/framework-res.apk
res=() pkgs=()

fetch() { # $1: main or test, $2: where the classes go; stdin: group:artifact:version[:type]
  local d=$T/libs/$1
  mkdir -p "$d" "$2"
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version>'
    echo '<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>'
    echo "<configuration><outputDirectory>$d</outputDirectory><artifactItems>"
    sed -E 's#^([^:]+):([^:]+):([^:]+):?(.*)$#<artifactItem><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version><type>\4</type></artifactItem>#; s#<type></type>##'
    echo '</artifactItems></configuration></plugin></plugins></build></project>'
  } > "$d.xml"
  [ -f "$d.done" ] || { mvn -B -q -Dstyle.color=never -f "$d.xml" dependency:copy && touch "$d.done"; }
  for f in "$d"/*.jar; do unzip -qo "$f" -d "$2"; done
  for f in "$d"/*.aar; do
    local x=${f%.aar}
    unzip -qo "$f" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi; done
    if [ -d "$x/res" ]; then
      sed -i -E 's#<id name=#<item type="id" name=#; /android:lStar/d' "$x"/res/values*/*.xml 2>/dev/null || true
      res+=(-S "$x/res")
    fi
    if [ -f "$x/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")"); fi
  done
  find "$2" -name module-info.class -delete
}

fetch main "$T/classes" <<'LIBS'
androidx.activity:activity:1.9.3:aar
androidx.activity:activity-compose:1.9.3:aar
androidx.activity:activity-ktx:1.9.3:aar
androidx.annotation:annotation-experimental:1.4.1:aar
androidx.annotation:annotation-jvm:1.9.1
androidx.arch.core:core-common:2.2.0
androidx.arch.core:core-runtime:2.2.0:aar
androidx.autofill:autofill:1.0.0:aar
androidx.collection:collection-jvm:1.4.4
androidx.compose.animation:animation-android:1.7.7:aar
androidx.compose.animation:animation-core-android:1.7.7:aar
androidx.compose.foundation:foundation-android:1.7.8:aar
androidx.compose.foundation:foundation-layout-android:1.7.7:aar
androidx.compose.material:material-icons-core-android:1.7.8:aar
androidx.compose.material:material-icons-extended-android:1.7.8:aar
androidx.compose.material:material-ripple-android:1.7.7:aar
androidx.compose.material3:material3-android:1.3.1:aar
androidx.compose.runtime:runtime-android:1.7.8:aar
androidx.compose.runtime:runtime-saveable-android:1.7.8:aar
androidx.compose.ui:ui-android:1.7.8:aar
androidx.compose.ui:ui-geometry-android:1.7.8:aar
androidx.compose.ui:ui-graphics-android:1.7.8:aar
androidx.compose.ui:ui-text-android:1.7.8:aar
androidx.compose.ui:ui-unit-android:1.7.8:aar
androidx.compose.ui:ui-util-android:1.7.8:aar
androidx.concurrent:concurrent-futures:1.2.0
androidx.core:core:1.15.0:aar
androidx.core:core-ktx:1.15.0:aar
androidx.customview:customview-poolingcontainer:1.0.0:aar
androidx.emoji2:emoji2:1.3.0:aar
androidx.graphics:graphics-path:1.0.1:aar
androidx.interpolator:interpolator:1.0.0:aar
androidx.lifecycle:lifecycle-common-jvm:2.8.7
androidx.lifecycle:lifecycle-common-java8:2.8.7
androidx.lifecycle:lifecycle-livedata-core:2.8.7:aar
androidx.lifecycle:lifecycle-process:2.8.7:aar
androidx.lifecycle:lifecycle-runtime-android:2.8.7:aar
androidx.lifecycle:lifecycle-runtime-compose-android:2.8.7:aar
androidx.lifecycle:lifecycle-runtime-ktx-android:2.8.7:aar
androidx.lifecycle:lifecycle-viewmodel-android:2.8.7:aar
androidx.lifecycle:lifecycle-viewmodel-compose-android:2.8.7:aar
androidx.lifecycle:lifecycle-viewmodel-ktx:2.8.7:aar
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.8.7:aar
androidx.profileinstaller:profileinstaller:1.3.1:aar
androidx.room:room-common-jvm:2.7.0
androidx.room:room-runtime-android:2.7.0:aar
androidx.savedstate:savedstate:1.2.1:aar
androidx.savedstate:savedstate-ktx:1.2.1:aar
androidx.sqlite:sqlite-android:2.5.0:aar
androidx.sqlite:sqlite-framework-android:2.5.0:aar
androidx.startup:startup-runtime:1.1.1:aar
androidx.tracing:tracing:1.2.0:aar
androidx.versionedparcelable:versionedparcelable:1.1.1:aar
com.google.guava:listenablefuture:1.0
org.jetbrains.kotlinx:atomicfu-jvm:0.17.0
org.jspecify:jspecify:1.0.0
LIBS
fetch test "$T/test-classes" <<'LIBS'
androidx.compose.ui:ui-test-android:1.7.6:aar
androidx.compose.ui:ui-test-junit4-android:1.7.6:aar
androidx.test:core:1.7.0:aar
androidx.test:monitor:1.8.0:aar
androidx.test:runner:1.7.0:aar
androidx.test.ext:junit:1.3.0:aar
androidx.test.espresso:espresso-core:3.7.0:aar
androidx.test.espresso:espresso-idling-resource:3.7.0:aar
androidx.test.services:storage:1.6.0:aar
androidx.concurrent:concurrent-futures-ktx:1.2.0
org.jetbrains.kotlinx:kotlinx-coroutines-test-jvm:1.9.0
org.hamcrest:hamcrest-library:1.3
javax.inject:javax.inject:1
LIBS

rm -rf "$T/gen" && mkdir -p "$T/gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I $FW \
  -F "$T/resources.ap_" -J "$T/gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm "$T/gen/com/example/R.java"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.example\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" "$T/assets" > "$T/test-classes/com/android/tools/test_config.properties"
