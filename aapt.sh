#!/usr/bin/env bash
# Unpacks the AARs (their classes go into the class output), then makes prirorex.R, the
# libraries' R classes, and the resources file that Robolectric loads.
# Usage: aapt.sh <AAR folder> <R sources out> <resources.ap_ out> <classes out>
set -eu
aars=$1 out=$2 apk=$3 classes=$4
cd "$(dirname "$0")"
mkdir -p "$out" "$classes"
args=() pkgs=()
for f in "$aars"/*.aar; do
  d=${f%.aar}
  if [[ ! -d $d ]]; then
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [[ -f $j ]] && unzip -q -o "$j" -d "$classes" -x 'META-INF/*'; done
    # aapt 0.2 rejects <id name="x"/> in values: rewrite to <item type="id" name="x"/>
    [[ -d $d/res ]] && find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
  fi
  [[ -d $d/res ]] && args+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [[ -n $pkg ]] && pkgs+=("$pkg")
done
aapt package -f -m -J "$out" -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -F "$apk" \
  --custom-package prirorex --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
