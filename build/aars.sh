#!/usr/bin/env bash
# Run by pom.xml. Maven can't resolve AARs transitively, so their closure is listed flat here
# (group:artifacts:version), fetched by maven-dependency-plugin into target/aar and unpacked:
# their classes into target/classes (test AARs into target/test-classes). Then Debian's aapt
# compiles src/main/res with the libraries' res into target/resources.ap_, which Robolectric
# loads, and writes the libraries' R classes. The app keeps its own R.java.
set -euo pipefail
t=target C=1.7.6 L=2.8.7
main="androidx.activity:activity,activity-ktx,activity-compose:1.9.3
androidx.annotation:annotation-experimental:1.4.1
androidx.arch.core:core-runtime:2.2.0
androidx.autofill:autofill:1.0.0
androidx.compose.animation:animation-android,animation-core-android:$C
androidx.compose.foundation:foundation-android,foundation-layout-android:$C
androidx.compose.material:material-icons-core-android,material-icons-extended-android,material-ripple-android:$C
androidx.compose.material3:material3-android:1.3.1
androidx.compose.runtime:runtime-android,runtime-saveable-android:$C
androidx.compose.ui:ui-android,ui-geometry-android,ui-graphics-android,ui-text-android,ui-unit-android,ui-util-android:$C
androidx.core:core,core-ktx:1.13.1
androidx.customview:customview-poolingcontainer:1.0.0
androidx.emoji2:emoji2:1.3.0
androidx.graphics:graphics-path:1.0.1
androidx.interpolator:interpolator:1.0.0
androidx.lifecycle:lifecycle-livedata-core,lifecycle-process,lifecycle-runtime-android,lifecycle-runtime-compose-android,lifecycle-runtime-ktx-android,lifecycle-viewmodel-android,lifecycle-viewmodel-ktx,lifecycle-viewmodel-savedstate:$L
androidx.profileinstaller:profileinstaller:1.3.1
androidx.savedstate:savedstate,savedstate-ktx:1.2.1
androidx.startup:startup-runtime:1.1.1
androidx.tracing:tracing:1.0.0
androidx.versionedparcelable:versionedparcelable:1.1.1"
test="androidx.compose.ui:ui-test-android,ui-test-junit4-android:$C
androidx.test:core:1.7.0
androidx.test:monitor:1.8.0
androidx.test.ext:junit:1.3.0
androidx.test.espresso:espresso-core,espresso-idling-resource:3.7.0"
items=
for kind in main test; do
  while IFS=: read -r g as v; do
    for a in ${as//,/ }; do
      items+="<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version>"
      items+="<type>aar</type><outputDirectory>$PWD/$t/aar/$kind</outputDirectory></artifactItem>"
    done
  done <<< "${!kind}"
done
mkdir -p $t
echo "<project><modelVersion>4.0.0</modelVersion><groupId>aars</groupId><artifactId>aars</artifactId>
<version>1</version><build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId>
<version>3.8.1</version><configuration><artifactItems>$items</artifactItems></configuration>
</plugin></plugins></build></project>" > $t/aars.xml
mvn -q -B -f $t/aars.xml dependency:copy
res=() pkgs=()
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  mkdir -p $out
  for aar in $t/aar/$kind/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"; unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
    [ $kind = main ] || continue
    if [ -f "$d"/res/values/values.xml ]; then
      # aapt v1 reads neither aapt2's <id name="x"/> nor android:lStar (API 31).
      sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"/d' "$d"/res/values/values.xml
    fi
    [ -d "$d"/res ] && res+=(-S "$d"/res)
    [ -s "$d"/R.txt ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml)")
  done
done
gen=$t/generated-r
rm -rf $gen; mkdir -p $gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $gen \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -r $gen/com/mivelio
# core's code reads the lStar index under its platform name too.
sed -i -E 's/^( *public static( final)? int ColorStateListItem_)lStar( *= *[^;]*;)/&\n\1android_lStar\3/' $gen/androidx/core/R.java
javac -nowarn -d $t/classes $(find $gen -name R.java)
