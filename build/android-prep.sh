#!/usr/bin/env bash
# Run by maven-antrun-plugin in generate-sources (see pom.xml).
#  1. unzips each AAR that maven-dependency-plugin copied to $OUT/aar-files/{main,test}
#  2. puts its classes.jar and libs/*.jar into target/classes (main) or target/test-classes (test)
#  3. rewrites the few library resources that aapt v1 (Android 10) cannot read
#  4. runs aapt: resource table ($OUT/app.ap_) + R classes of every library that has resources
#  5. pins the ids of checked-in R.java files (generated public.xml), checks them against the
#     table, and drops aapt's own copy of those classes
# Env: OUT BASEDIR FRAMEWORK_RES APP_PACKAGE
set -euo pipefail
: "${OUT:?}" "${BASEDIR:?}" "${FRAMEWORK_RES:?}" "${APP_PACKAGE:?}"
AAR_DIR="$OUT/aar"
GEN="$OUT/generated-sources/aapt"
rm -rf "$AAR_DIR" "$GEN"
mkdir -p "$AAR_DIR" "$GEN"

for scope in main test; do
  if [ "$scope" = main ]; then classes="$OUT/classes"; else classes="$OUT/test-classes"; fi
  mkdir -p "$classes"
  for f in "$OUT/aar-files/$scope"/*.aar; do
    [ -e "$f" ] || continue
    d="$AAR_DIR/$(basename "$f" .aar)"
    unzip -qo "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then
        unzip -qo "$j" -d "$classes"
      fi
    done
  done
  rm -rf "$classes/META-INF/MANIFEST.MF" "$classes/META-INF/versions"
done

# aapt v1 does not know the <id name=".."/> tag (aapt2 syntax) nor android:lStar (API 31).
find "$AAR_DIR" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
  -e '/<attr name="android:lStar"[[:space:]]*\/>/d'

res_args=()
pkgs=()
for d in "$AAR_DIR"/*/; do
  d="${d%/}"
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    p="$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
    if [ -n "$p" ] && [ "$p" != "$APP_PACKAGE" ]; then pkgs+=("$p"); fi
  fi
done
extra="$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)"

# R classes checked in with fixed ids (src/main/java/**/R.java): pin those ids in the table
# with a public.xml generated from them, put into a copy of src/main/res.
APP_RES="$OUT/app-res"
rm -rf "$APP_RES"; cp -r "$BASEDIR/src/main/res" "$APP_RES"; mkdir -p "$APP_RES/values"
mapfile -t given < <(find "$BASEDIR/src/main/java" -name R.java | sort)
awk '
  BEGIN { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- generated from the checked-in R.java files -->\n<resources>" }
  /static final class [a-z_]+/ { match($0, /class [a-z_]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
  type != "styleable" && /public static (final )?int [A-Za-z0-9_]+ = [0-9]+;/ {
    match($0, /int [A-Za-z0-9_]+ = [0-9]+/); split(substr($0, RSTART + 4, RLENGTH - 4), kv, " = ")
    key = type "/" kv[1]
    if (key in seen) { if (seen[key] != kv[2]) { print "conflicting ids for " key > "/dev/stderr"; exit 1 } next }
    seen[key] = kv[2]
    # R field names stand for style names with dots; ids that only layouts create (@+id) need
    # a definition here, or aapt calls their public symbol undefined.
    name = kv[1]; if (type == "style") gsub(/_/, ".", name)
    if (type == "id") printf "    <item type=\"id\" name=\"%s\" />\n", name
    printf "    <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />\n", type, name, kv[2]
  }
  END { print "</resources>" }
' "${given[@]}" > "$APP_RES/values/public-given.xml"

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$APP_RES" "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" --extra-packages "$extra" \
  --output-text-symbols "$OUT" \
  -F "$OUT/app.ap_"

# Check each checked-in R.java against the table aapt built, then drop aapt's copy of that class.
for r in "${given[@]}"; do
  awk -v file="${r#$BASEDIR/}" '
    function num(s,   i, n) { if (s !~ /^0x/) return s + 0; n = 0; s = tolower(substr(s, 3))
      for (i = 1; i <= length(s); i++) n = n * 16 + index("0123456789abcdef", substr(s, i, 1)) - 1
      return n }
    FNR == NR { if ($1 == "int") id[$2 "/" $3] = num($4); next }
    /static final class [a-z_]+/ { match($0, /class [a-z_]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
    /public static (final )?int [A-Za-z0-9_]+ = [0-9]+;/ {
      match($0, /int [A-Za-z0-9_]+ = [0-9]+/); split(substr($0, RSTART + 4, RLENGTH - 4), kv, " = ")
      n++; key = type "/" kv[1]
      if (!(key in id)) { printf "%s: %s not in the table\n", file, key; if (type != "styleable") bad++; else warn++; next }
      if (id[key] != kv[2] + 0) { printf "%s: %s given %s, table %.0f\n", file, key, kv[2], id[key]; if (type != "styleable") bad++; else warn++ }
    }
    END { printf "%s: %d ids checked, %d mismatches, %d styleable warnings\n", file, n, bad, warn; if (bad) exit 1 }
  ' "$OUT/R.txt" "$r"
  rm -f "$GEN/${r#$BASEDIR/src/main/java/}"
done
echo "aapt: $(find "$GEN" -name R.java | wc -l) library R classes, packages: $extra"
