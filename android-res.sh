#!/bin/sh
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied
# every compile-scope AAR to target/aar/<artifactId>.aar and every test-scope AAR to target/aar-test/.
set -eu
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
T=target; GEN=$T/generated-sources/r
mkdir -p $T/classes $T/test-classes/com/android/tools $GEN
for a in $T/aar/*.aar $T/aar-test/*.aar; do
  [ -f "$a" ] || continue
  rm -rf "${a%.aar}"; unzip -qo "$a" -d "${a%.aar}"
done

# 1. AAR code: classes.jar + libs/*.jar merged into the output dirs (javac and surefire see them there)
for d in $T/aar/*/; do
  for j in ${d}classes.jar ${d}libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
done
for d in $T/aar-test/*/; do
  for j in ${d}classes.jar ${d}libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/test-classes; done
done

# 2. aapt: R.java for the app and for each library package, plus the compiled resources apk
res="-S src/main/res"; pkgs=""
for d in $T/aar/*/; do
  [ -d ${d}res ] && res="$res -S ${d}res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' ${d}AndroidManifest.xml | head -n1)
  case ":$pkgs:" in *":$p:"*) ;; *) pkgs="$pkgs:$p";; esac
done
assets=""; [ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml $res $assets --extra-packages "${pkgs#:}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $GEN -F $T/resources.ap_

# 3. Robolectric (binary resources mode) reads this to find the manifest and the resources apk
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.powergame.qmx
PROPS
