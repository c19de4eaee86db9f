#!/usr/bin/env bash
# Compiles the app's and the libraries' resources with Debian's aapt (v1): writes R.java for the app
# and for every library package, the resources file Robolectric loads, and Robolectric's config.
# Usage: android-res.sh <app module dir> <src/main dir> <folder of AARs> [package to skip ...]
set -euo pipefail
module=$1 main=$2 aars=$3; shift 3
skip=" $* "
out=$module/target
libs=$out/aar-res && gen=$out/generated-sources/aapt
rm -rf "$libs" "$gen" && mkdir -p "$libs" "$gen" "$out/test-classes/com/android/tools"
res_args=() pkgs=()
for aar in $(ls "$aars"/*.aar | sort); do
    dir=$libs/$(basename "$aar" .aar)
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    [ -d "$dir/res" ] || continue
    # aapt v1 wants <item type="id">, no format on android: attrs in styleables, and @+id in layouts.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    case "$skip" in *" $pkg "*) ;; *) pkgs+=("$pkg") ;; esac
    res_args+=(-S "$dir/res")
done
# aapt v1 knows no "navigation" resource type: the graphs go in as xml resources of a staged copy
# of res/, and the app's R gets a navigation class that names them (below).
app_res=$out/app-res && rm -rf "$app_res" && cp -r "$main/res" "$app_res" && rm -rf "$app_res/navigation"
graphs=()
if [ -d "$main/res/navigation" ]; then
    mkdir -p "$app_res/xml" && cp "$main/res/navigation"/*.xml "$app_res/xml/"
    graphs=($(basename -s .xml "$main/res/navigation"/*.xml))
fi
assets=()
[ -d "$main/assets" ] && assets=(-A "$main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -M "$main/AndroidManifest.xml" -S "$app_res" "${res_args[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$out/resources.ap_"
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$main/AndroidManifest.xml" | head -1)
if [ ${#graphs[@]} -gt 0 ]; then
    r=$gen/${app_pkg//.//}/R.java
    fields=$(for g in "${graphs[@]}"; do
        sed -n "/public static final class xml {/,/}/s/.* int $g=\(0x[0-9a-f]*\);/        public static final int $g=\1;/p" "$r"
    done)
    printf '%s\n' '    public static final class navigation {' "$fields" '    }' '}' > "$r.nav"
    sed -i '$d' "$r" && cat "$r.nav" >> "$r" && rm "$r.nav"
fi
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(realpath "$main/AndroidManifest.xml")
android_resource_apk=$(realpath "$out/resources.ap_")
android_custom_package=$app_pkg
PROPS
