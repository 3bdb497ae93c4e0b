#!/usr/bin/env bash
# Android resource step (media.picker, the picker library's own package, gets its R from --extra-packages) of the Maven build (run by maven-antrun-plugin in generate-sources, after
# maven-dependency-plugin has copied the aars to target/aar/main (compile+runtime) and target/aar/all (+test)).
#   target/classes/**            <- classes.jar (+ libs/*.jar) of every main aar
#   target/test-classes/**       <- classes.jar of test-only aars (androidx.test:monitor from Robolectric)
#   target/generated-sources/r   <- app R.java (aapt v1) + one R.java per aar package with resources
#   target/resources.ap_         <- compiled resources + manifest, read by Robolectric
#   target/test-classes/com/android/tools/test_config.properties  <- tells Robolectric where they are
set -euo pipefail
shopt -s nullglob
B="$(cd "$(dirname "$0")" && pwd)"; T="$B/target"
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  echo "build-res: needs 'apt-get install -y aapt android-framework-res'" >&2; exit 1
fi

rm -rf "$T/aars" "$T/generated-sources/r" "$T/merged-assets" "$T/rtxt" "$T/resources.ap_"
mkdir -p "$T/aars" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/merged-assets" "$T/rtxt"

res=(); declare -A libs=()   # libs[package]="R.txt files"
for aar in "$T"/aar/main/*.aar; do
  d="$T/aars/$(basename "$aar" .aar)"
  unzip -qq -o "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qq -o "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$T/merged-assets/"; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aar resources are written for aapt2; rewrite the three constructs aapt v1 rejects:
    #   <id name="x"/>                          -> <item type="id" name="x"/>
    #   <attr format=".." name="android:foo"/>   -> <attr name="android:foo"/>  (no redefining framework attrs)
    #   "@id/x" used before its "@+id/x"         -> "@+id/x"
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then   # the aar's code reads <its package>.R
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    libs[$pkg]="${libs[$pkg]:-} $d/R.txt"
  fi
done
for aar in "$T"/aar/all/*.aar; do   # test-scope-only aars: classes only
  if [ -f "$T/aar/main/$(basename "$aar")" ]; then continue; fi
  d="$T/aars/test-$(basename "$aar" .aar)"; unzip -qq -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qq -o "$d/classes.jar" -d "$T/test-classes"; fi
done
if [ -d "$B/src/main/assets" ]; then cp -r "$B/src/main/assets/." "$T/merged-assets/"; fi

# app res first = highest priority; --auto-add-overlay lets later -S dirs add new resources
aapt package -f -m --auto-add-overlay --no-version-vectors --extra-packages media.picker \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" \
  -A "$T/merged-assets" -I "$FW" \
  -J "$T/generated-sources/r" --output-text-symbols "$T/rtxt" -F "$T/resources.ap_"

# Library R classes, as AGP makes them: the symbols of each aar's R.txt with the final ids from the app's
# R.txt. (aapt --extra-packages works too but writes the full 3 MB R.java per package, ~90 MB in all.)
for pkg in "${!libs[@]}"; do
  out="$T/generated-sources/r/${pkg//.//}/R.java"; mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    NR == FNR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; jt[k] = $1; next }
    { k = $2 " " $3
      if (k in seen) next
      if (!(k in val)) { miss++; next }    # resource of an older dependency version: dropped
      seen[k] = 1
      if (!($2 in cnt)) order[++n] = $2
      line[$2, ++cnt[$2]] = "    public static final " jt[k] " " $3 " = " val[k] ";" }
    END { printf "package %s;\n\npublic final class R {\n", pkg
          for (i = 1; i <= n; i++) { t = order[i]; printf "  public static final class %s {\n", t
            for (j = 1; j <= cnt[t]; j++) print line[t, j]
            print "  }" }
          print "}"
          if (miss) printf "build-res: %s: %d symbols of its R.txt not in the app\n", pkg, miss > "/dev/stderr" }' \
    "$T/rtxt/R.txt" ${libs[$pkg]} > "$out"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
P
echo "build-res: ${#libs[@]} library R classes, $(( ${#res[@]} / 2 )) aar res dirs"
