#!/usr/bin/env bash
# Android steps Maven has no plug-in for: puts the AARs' classes on the class path, packs the
# resources with aapt (checking the ids against the checked-in R.java).
# Usage: android.sh main <framework-res.apk> | android.sh test
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target

unpack_classes() { # $1 aar folder, $2 class folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}

if [ "$1" = test ]; then
  unpack_classes "$target/aars/test" "$target/test-classes"
  exit 0
fi

framework=$2
unpack_classes "$target/aars/main" "$target/classes"

# Resources: the app's and every AAR's, in one aapt run.
res_args=(-S "$base/src/main/res")
extra=()
for dir in "$target"/aar/*/; do
  [ -d "$dir/res" ] || continue
  # Debian's aapt is API 29: write ids its way and drop an attribute it doesn't know.
  find "$dir/res" -path '*values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\s*\/>/d'
  res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
gen=$target/aapt-gen
rm -rf "$gen" "$target/generated-sources/aapt"
mkdir -p "$gen" "$target/generated-sources/aapt" "$target/android"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -F "$target/android/resources.ap_"

# The libraries' R classes compile; the app's own R.java is the checked-in one, compared here.
app_r=$gen/com/dorrafen/guitar/R.java
python3 - "$base/src/main/java/com/dorrafen/guitar/R.java" "$app_r" <<'PY'
import re, sys
def ids(path):
    out, cls = {}, None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m: cls = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', line)
        if m: out[(cls, m.group(1))] = int(m.group(2), 16)
    return out
checked, packed = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f"R.{c}.{n}: R.java {v:#x}, aapt {packed.get((c, n), 0):#x}" for (c, n), v in checked.items() if packed.get((c, n)) != v]
if bad:
    sys.exit("Resource ids drifted from R.java:\n" + "\n".join(bad))
PY
rm "$app_r"
cp -r "$gen"/. "$target/generated-sources/aapt/"
