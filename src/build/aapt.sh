#!/usr/bin/env bash
# Build step (called by pom.xml): explodes the AARs that maven-dependency-plugin copied, unzips their
# classes into target/classes (test AARs into target/test-classes) and makes R with Debian's aapt.
# $1: framework-res.apk to compile against.
set -euo pipefail
cd target
mkdir -p classes test-classes exploded generated-sources/r
res=() packages=()
for aar in aars/*.aar test-aars/*.aar; do
  [ -f "$aar" ] || continue
  dir="exploded/$(basename "$aar" .aar)"
  out=classes; case "$aar" in test-aars/*) out=test-classes ;; esac
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "../../$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$out" && jar xf "../$jar")
  done
  if [ "$out" = classes ] && [ -d "$dir/res" ]; then
    # aapt v1 rejects these library spellings: <id name=>, format on android: attrs, "@id/ in layouts
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
      -e 's/"@id\//"@+id\//g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I "$1" -J generated-sources/r --extra-packages "$extra" -F resources.ap_
