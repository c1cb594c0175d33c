#!/usr/bin/env bash
# Makes the androidx AARs usable from plain Maven: unpacks their classes into target/classes
# (test-only ones into target/test-classes), runs Debian's aapt over the app's and the AARs'
# resources into target/resources.ap_ with R.java for the app, writes an R.java for each library
# package from its R.txt with the app's ids, and tells Robolectric where the manifest and the
# resources are. Run by Maven in generate-sources, from the project's root.
set -euo pipefail
framework_res=$1
target=target
work=$target/aar-work
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$work/symbols"

unpack_classes() { # aar, destination
    local dir=$work/$(basename "$1" .aar)
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    rm -f "$2"/module-info.class "$2"/META-INF/*.SF "$2"/META-INF/*.RSA "$2"/META-INF/MANIFEST.MF
}

res_args=(-S src/main/res)
libraries=()
for aar in "$target"/aars/main/*.aar; do
    unpack_classes "$aar" "$target/classes"
    dir=$work/$(basename "$aar" .aar)
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects two forms that AAPT2 wrote into these resources.
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ]; then
        libraries+=("$dir")
    fi
done
for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || unpack_classes "$aar" "$target/test-classes"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
    "${res_args[@]}" -A src/main/assets -J "$target/generated-sources/r" \
    --output-text-symbols "$work/symbols" -F "$target/resources.ap_"

# One R per library package, holding that library's symbols with the ids aapt gave them.
for dir in "${libraries[@]}"; do
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && [ "$package" != com.welberen.callsdk.demo ] || continue
    out=$target/generated-sources/r/${package//.//}
    mkdir -p "$out"
    awk -v package="$package" '
        FNR == NR { wanted[$2 " " $3] = 1; next }
        !(($2 " " $3) in wanted) { next }
        {
            type = $2; name = $3; value = $4
            for (i = 5; i <= NF; i++) value = value " " $i
            if ($1 == "int[]") line = "public static final int[] " name " = " value ";"
            else line = "public static final int " name " = " value ";"
            body[type] = body[type] "    " line "\n"
        }
        END {
            print "package " package ";\n\npublic final class R {"
            for (type in body) print "  public static final class " type " {\n" body[type] "  }"
            print "}"
        }' "$dir/R.txt" "$work/symbols/R.txt" > "$out/R.java"
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.welberen.callsdk.demo
PROPS
