#!/usr/bin/env bash
# Run by the build (generate-sources). Does what Android's Gradle plugin would:
# - copies the sources that are in the build: src/main/java less the files that README.md lists
#   under "Files out of the build";
# - unzips each AAR that Maven copied to target/aars, its classes into target/classes;
# - links the app's res with the AARs' res by Debian's aapt (v1) into R sources and
#   target/resources.ap_, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# Sources in the build
rm -rf $T/generated-sources/app && mkdir -p $T/generated-sources/app
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort) \
  | grep -vxF -f <(sed -n '/^## Files out of the build/,/^## [^F]/s/^- `\([^`]*\)`.*/\1/p' README.md; echo /) \
  | (cd src/main/java && xargs -r cp --parents -t ../../../$T/generated-sources/app)

# AARs: unzip once per set of AARs
stamp=$T/aar/.stamp
list=$(ls $T/aars | sort)
if [ ! -f $stamp ] || [ "$(cat $stamp)" != "$list" ]; then
  rm -rf $T/aar && mkdir -p $T/aar $T/classes
  for f in $T/aars/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    if [ -d "$d/res" ]; then
      # aapt v1 reads none of API 30's and later qualifiers, attributes and short forms
      find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
      find "$d/res" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
        s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/^.*android:lStar.*\n//mg;
        s/(<attr\b[^>]*?)\s+format="[^"]*"([^>]*name="android:)/$1$2/g;
        s/(<attr\b[^>]*name="android:[^"]*")\s+format="[^"]*"/$1/g;
        s/"\@id\//"\@+id\//g;
        s/(<declare-styleable\b.*?<\/declare-styleable>)/my $b=$1; my %s; $b =~ s{^\s*<attr name="([^"]+)"\s*\/>\s*\n}{$s{$1}++ ? "" : $&}mge; $b/sge;'
    fi
  done
  echo "$list" > $stamp
fi

# Resources and R
pkgs=$(for m in $T/aar/*/AndroidManifest.xml; do
  [ -d "$(dirname "$m")/res" ] || continue
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1
done | sort -u | tr '\n' ':')
pkgs="${pkgs}com.fennoria.public_resource:com.fennoria.common:com.fennoria.core:com.fennoria.shared_core:com.fennoria.main:com.fennoria.pf_timeline"
res=(-S src/main/res)
for d in $T/aar/*/res; do res+=(-S "$d"); done
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -M src/main/AndroidManifest.xml \
  "${res[@]}" -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ >/dev/null
# aapt v1 knows no android:lStar (API 31), which androidx.core reads from ColorStateListItem: add it
find $T/generated-sources/r -name R.java -print0 | xargs -0 perl -0pi -e '
  s/(ColorStateListItem = \{\s*0x010101a5, 0x0101031f,)/$1 0x01010647,/;
  s/(ColorStateListItem_alpha = )2;/${1}3;/;
  s/(ColorStateListItem_lStar = )3;/${1}4;\n        public static final int ColorStateListItem_android_lStar = 2;/;'

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.fennoria
EOF
