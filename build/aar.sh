#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied into target/aar on the class path (target/classes),
# those of target/aar-test into target/test-classes, and runs aapt on src/main/res together with
# the AARs' resources: R for the app's packages and each AAR's package, and target/resources.ap_.
set -euo pipefail
target=${1:-target}
unpack() { # aar-folder class-folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"
res=(-S src/main/res)
# the packages the code imports R from
packages=com.vellelor.iReaderFree:com.torbedor.ui:com.torbedor.app.vod.scene:com.torbedor.app.contentstore:com.qq.e:com.kwad.sdk:com.maplehaze.adsdk:com.unionad.sdk.ad
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  manifest=$dir/AndroidManifest.xml
  [ -f "$manifest" ] || continue
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)
  [ -n "$package" ] && packages=$packages:$package
  case $(basename "$dir") in
    # androidx appcompat's attrs clash with the support library's appcompat-v7, whose resources serve both
    androidx.appcompat.appcompat|androidx.appcompat.appcompat-resources|androidx.core.core) ;;
    *) if [ -d "$dir/res" ]; then
         # this aapt reads neither <id> tags nor a format on a framework attr
         find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
           -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
           -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
         res+=(-S "$dir/res")
       fi ;;
  esac
done
aapt package -f -m --auto-add-overlay --min-sdk-version 21 --extra-packages "$packages" \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# androidx core also reads android:lStar (API 31, which Debian's framework-res lacks) from
# ColorStateListItem, whose attr ids R.java lists in ascending order
grep -rl 'int ColorStateListItem_lStar = 3;' "$target/generated-sources/r" | xargs perl -0pi -e '
  s/(int\[\] ColorStateListItem = \{\s*0x010101a5, 0x0101031f), /$1, 0x0101055d, /;
  s/(ColorStateListItem_alpha = )2;/${1}3;/;
  s/(ColorStateListItem_lStar = )3;/${1}4; public static final int ColorStateListItem_android_lStar = 2;/'
