#!/usr/bin/env bash
# Makes the library AARs usable by plain Maven and Debian's aapt 1 (see BUILD-NOTES in the README):
# jetifies the ones built on android.support, unpacks their classes onto the class path, rewrites their
# res for aapt 1, runs aapt once for every R class and the resource apk, and writes Robolectric's
# test_config.properties. Args: build dir, jetifier class path, app package, app res folder.
set -euo pipefail
B=$1; JCP=$2; PKG=$3
ROOT=$(cd "$(dirname "$0")/.." && pwd)
RES=${4:-$ROOT/src/main/res}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
W=$B/aar-work
mkdir -p "$W" "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r"

stamp() { ls "$B/aars/main" "$B/aars/test" 2>/dev/null | md5sum | cut -c1-32; }
if [ "$(cat "$W/.stamp" 2>/dev/null)" != "$(stamp)" ]; then
  rm -rf "$W"; mkdir -p "$W/jet"
  # jetify everything but androidx, material and Play services/Firebase (already androidx)
  args=()
  for kind in main test; do
    for a in "$B/aars/$kind"/*.aar; do
      [ -e "$a" ] || continue
      n=$(basename "$a")
      case "$n" in
        androidx.*|com.google.android.material.*|com.google.android.gms.*|com.google.firebase.*|com.google.android.datatransport.*)
          ;;
        *) mkdir -p "$W/jet/$kind"; args+=("$a" "$W/jet/$kind/$n");;
      esac
    done
  done
  if [ ${#args[@]} -gt 0 ]; then java -cp "$JCP" "$ROOT/scripts/Jetify.java" "${args[@]}"; fi
  for kind in main test; do
    out=$B/classes; [ $kind = test ] && out=$B/test-classes
    for a in "$B/aars/$kind"/*.aar; do
      [ -e "$a" ] || continue
      n=$(basename "$a" .aar); src=$a
      [ -e "$W/jet/$kind/$n.aar" ] && src=$W/jet/$kind/$n.aar
      d=$W/$kind/$n; mkdir -p "$d"
      unzip -q -o "$src" -d "$d"
      if [ -e "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$out"; fi
      for j in "$d"/libs/*.jar; do if [ -e "$j" ]; then unzip -q -o "$j" -d "$out"; fi; done
    done
  done
  # aapt 1 rewrites of the libraries' res
  for r in "$W"/main/*/res; do
    [ -d "$r" ] || continue
    find "$r" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]*)">[^<]*</id>#<item type="id" name="\1"/>#g' {} +
    find "$r" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
      's{(<declare-styleable\b.*?</declare-styleable>)}{ my $s=$1; $s =~ s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; $s =~ s/<attr\s+format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g; $s }gse' {} +
  done
  rm -f "$B/classes/META-INF/MANIFEST.MF" "$B/test-classes/META-INF/MANIFEST.MF"
  stamp > "$W/.stamp"
fi

# ids that library layouts use before they are declared (aapt 1 resolves no forward @id): declare every
# id of the libraries' layouts in values, less those that values files already declare
LIBRES=()
for r in "$W"/main/*/res; do [ -d "$r" ] && LIBRES+=("$r"); done
fwd=$W/fwd-ids/values; mkdir -p "$fwd"
{
  echo '<resources>'
  comm -23 <(grep -rhoE '@\+?id/[A-Za-z0-9_]+' "${LIBRES[@]}" --include=*.xml | sed -E 's#@\+?id/##' | sort -u) \
           <(grep -rhoE '<item[^>]*type="id"[^>]*>|<item[^>]*name="[A-Za-z0-9_]+"[^>]*type="id"' "${LIBRES[@]}" "$RES" --include=*.xml 2>/dev/null \
               | grep -oE 'name="[^"]+"' | sed -E 's/name="|"//g' | sort -u) \
    | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'
} > "$fwd/fwd_ids.xml"

# R for every library whose R.txt is non-empty, and for the other packages the code reads R from
extra=com.normetia.viewranger:com.normetia.viewranger.utilsandroid:com.normetia.viewranger.map:com.normetia.viewranger.android.map:com.normetia.viewranger.android.fragments.route_list:com.normetia.viewranger.android.wizard.followroute:com.normetia.rxrunner:com.zenrerio.multiphotopicker:android.support.wearable
for d in "$W"/main/*; do
  [ -s "$d/R.txt" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && extra=$extra:$p
done
S=(-S "$RES" -S "$fwd/..")
for r in "${LIBRES[@]}"; do S+=(-S "$r"); done
A=(); [ -d "$ROOT/src/main/assets" ] && A=(-A "$ROOT/src/main/assets")

rm -rf "$B/generated-sources/r"; mkdir -p "$B/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" "${S[@]}" "${A[@]}" \
  -I "$FRAMEWORK" -J "$B/generated-sources/r" --extra-packages "$extra" -F "$B/resources.ap_"

cat > "$B/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=$PKG
P
