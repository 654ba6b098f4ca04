#!/bin/sh -e
# Maven cannot resolve AndroidX POMs (AARs, typeless AAR deps, pinned ranges), so this pinned,
# flat closure is fetched without transitives; AAR classes + aapt-generated R classes are merged
# into build/aar.jar, resources into build/res.apk (read by Robolectric). Then Maven runs.
# Usage: ./build.sh [maven args], e.g. ./build.sh -Dmaven.repo.local=/tmp/m2
F=/usr/share/android-framework-res/framework-res.apk
[ -f $F ] && command -v aapt >/dev/null || { apt-get update -qq; apt-get install -y -qq aapt android-framework-res; }
cd "$(dirname "$0")"; B=$PWD/build; rm -rf "$B"; mkdir -p "$B/x" "$B/r" "$B/c/com/android/tools"
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
sed 's/#.*//' <<L | while IFS=: read g a v t; do [ "$a" ] && echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-jar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"; done
androidx.activity:activity:1.10.1:aar
androidx.activity:activity-compose:1.10.1:aar
androidx.activity:activity-ktx:1.10.1:aar
androidx.annotation:annotation-experimental:1.4.1:aar
androidx.annotation:annotation-jvm:1.9.1
androidx.arch.core:core-common:2.2.0
androidx.arch.core:core-runtime:2.2.0:aar
androidx.autofill:autofill:1.0.0:aar
androidx.collection:collection-jvm:1.5.0
androidx.compose.animation:animation-android:1.9.4:aar
androidx.compose.animation:animation-core-android:1.9.4:aar
androidx.compose.foundation:foundation-android:1.9.4:aar
androidx.compose.foundation:foundation-layout-android:1.9.4:aar
androidx.compose.material:material-icons-core-android:1.7.8:aar
androidx.compose.material:material-ripple-android:1.8.1:aar
androidx.compose.material3:material3-android:1.4.0:aar
androidx.compose.runtime:runtime-android:1.9.4:aar
androidx.compose.runtime:runtime-annotation-android:1.9.4:aar
androidx.compose.runtime:runtime-saveable-android:1.9.4:aar
androidx.compose.ui:ui-android:1.9.4:aar
androidx.compose.ui:ui-geometry-android:1.9.4:aar
androidx.compose.ui:ui-graphics-android:1.9.4:aar
androidx.compose.ui:ui-text-android:1.9.4:aar
androidx.compose.ui:ui-unit-android:1.9.4:aar
androidx.compose.ui:ui-util-android:1.9.4:aar
androidx.concurrent:concurrent-futures:1.2.0
androidx.core:core:1.15.0:aar
androidx.core:core-ktx:1.15.0:aar
androidx.core:core-viewtree:1.0.0:aar
androidx.customview:customview-poolingcontainer:1.0.0:aar
androidx.emoji2:emoji2:1.4.0:aar
androidx.graphics:graphics-path:1.0.1:aar
androidx.interpolator:interpolator:1.0.0:aar
androidx.lifecycle:lifecycle-common-jvm:2.9.4
androidx.lifecycle:lifecycle-livedata-core:2.9.4:aar
androidx.lifecycle:lifecycle-process:2.9.4:aar
androidx.lifecycle:lifecycle-runtime-android:2.9.4:aar
androidx.lifecycle:lifecycle-runtime-compose-android:2.9.4:aar
androidx.lifecycle:lifecycle-runtime-ktx-android:2.9.4:aar
androidx.lifecycle:lifecycle-viewmodel-android:2.9.4:aar
androidx.lifecycle:lifecycle-viewmodel-savedstate-android:2.9.4:aar
androidx.profileinstaller:profileinstaller:1.4.0:aar
androidx.savedstate:savedstate-android:1.3.3:aar
androidx.savedstate:savedstate-compose-android:1.3.3:aar
androidx.startup:startup-runtime:1.1.1:aar
androidx.tracing:tracing:1.2.0:aar
androidx.versionedparcelable:versionedparcelable:1.1.1:aar
com.google.guava:listenablefuture:1.0
org.jetbrains.kotlinx:atomicfu-jvm:0.27.0
org.jetbrains.kotlinx:kotlinx-serialization-core-jvm:1.7.3
# test only (kept in the same jar)
androidx.compose.ui:ui-test-android:1.9.3:aar
androidx.compose.ui:ui-test-junit4-android:1.9.3:aar
androidx.concurrent:concurrent-futures-ktx:1.2.0
androidx.test:annotation:1.0.1:aar
androidx.test:core:1.7.0:aar
androidx.test:monitor:1.8.0:aar
androidx.test:runner:1.7.0:aar
androidx.test.espresso:espresso-core:3.7.0:aar
androidx.test.espresso:espresso-idling-resource:3.7.0:aar
androidx.test.ext:junit:1.3.0:aar
androidx.test.services:storage:1.6.0:aar
org.hamcrest:hamcrest-library:1.3
L
echo '</dependencies></project>'; } > "$B/pom.xml"
mvn -B -q -f "$B/pom.xml" "$@" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -Dmdep.prependGroupId -DoutputDirectory="$B/x"
cd "$B/x"; S=; P=
for f in *.aar; do
  d=${f%.aar}; mkdir "$d"; unzip -qo "$f" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || :
  [ -d "$d/res" ] && S="$S -S $B/x/$d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
for j in *.jar */classes.jar; do unzip -qo "$j" -d "$B/c"; done
cd ../..
# Debian's aapt is aapt1 and links against API 29: rewrite aapt2's <id/> shorthand, drop API 31 attr
sed -i 's/<id name=/<item type="id" name=/; /android:lStar/d' "$B"/x/*/res/values*/*.xml
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I $F --extra-packages "${P#:}" -m -J "$B/r" -F "$B/res.apk"
rm -f "$B/r/com/telvovel/ezftp/R.java"  # the committed R.java keeps its ids (res/values/public.xml)
javac -nowarn -d "$B/c" $(find "$B/r" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.telvovel.ezftp\n' \
  "$PWD/src/main/AndroidManifest.xml" "$B/res.apk" > "$B/c/com/android/tools/test_config.properties"
(cd "$B/c" && jar cf ../aar.jar .)
mvn -B "$@" verify
