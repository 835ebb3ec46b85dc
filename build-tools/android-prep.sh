#!/bin/bash
# Run by exec-maven-plugin in generate-sources (after dependency:copy-dependencies).
#   0. react-native-splash-screen (npm, MIT): its SplashScreen.java -> target/npm-java, its res joins aapt
#   1. unpack every AAR of target/aar (compile+runtime) into target/aars/<name>/, its classes.jar
#      (+ libs/*.jar) into target/classes; test-only AARs (target/aar-test) into target/test-classes
#   2. copy app res to target/app-res (res/navigation -> res/xml: aapt v1 has no 'navigation' type)
#   3. patch aapt2-only syntax in library/app res so Debian's aapt v1 accepts it
#   4. ONE aapt package call -> target/resources.ap_ + R.java for app and every library package
set -euo pipefail
BASEDIR=${1:-$(pwd)}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
cd "$BASEDIR"
T=target
rm -rf $T/aars $T/app-res $T/generated-sources/r $T/npm-java
mkdir -p $T/aars $T/classes $T/test-classes $T/generated-sources/r $T/npm-java/org/devio/rn/splashscreen

SPLASH=$T/npm/package/android/src/main
if [ ! -d "$SPLASH" ]; then
  mkdir -p $T/npm
  (cd $T/npm && npm pack -q react-native-splash-screen@3.3.0 >/dev/null && tar xzf react-native-splash-screen-3.3.0.tgz)
fi
cp $SPLASH/java/org/devio/rn/splashscreen/SplashScreen.java $T/npm-java/org/devio/rn/splashscreen/
mkdir -p $T/aars/splash/res/values
cp $SPLASH/res/values/styles.xml $T/aars/splash/res/values/

unpack() {  # $1 = aar, $2 = classes destination
  local n; n=$(basename "$1" .aar)
  mkdir -p "$T/aars/$n"
  unzip -q -o "$1" -d "$T/aars/$n"
  for j in "$T/aars/$n/classes.jar" "$T/aars/$n"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$2"
  done
  return 0
}
for a in $T/aar/*.aar; do unpack "$a" $T/classes; done
for a in $T/aar-test/*.aar; do [ -f "$a" ] && unpack "$a" $T/test-classes; done

# --- app resources: navigation graphs become xml resources ---------------------------------
cp -r src/main/res $T/app-res
NAV_NAMES=()
if [ -d $T/app-res/navigation ]; then
  mkdir -p $T/app-res/xml
  for f in $T/app-res/navigation/*.xml; do NAV_NAMES+=("$(basename "$f" .xml)"); mv "$f" $T/app-res/xml/; done
  rmdir $T/app-res/navigation
  grep -rlZ '@navigation/' $T/app-res | xargs -0 -r sed -i 's#@navigation/#@xml/#g'
fi

# --- aapt2 -> aapt v1 syntax fixes ----------------------------------------------------------
RES_DIRS=($T/app-res)
PKGS=()
for d in $T/aars/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then RES_DIRS+=("$d/res"); fi
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # an R class is only needed for packages whose classes reference <pkg>/R$... (saves ~40% javac time)
  # (process substitution, not a pipe: with pipefail, grep -q closing early makes unzip die of SIGPIPE)
  # ... or whose R the app sources mention (e.g. com.google.android.material.R.style.X)
  if [ -s "$d/R.txt" ] && { grep -a -q "${pkg//.//}/R\\$" < <(unzip -p "$d/classes.jar" 2>/dev/null) \
       || grep -rqF "${pkg}.R" src/main 2>/dev/null; }; then PKGS+=("$pkg"); fi
done
# the app's own code packages and the splash screen's
PKGS+=(com.jaltezo.common com.jaltezo.sdk org.devio.rn.splashscreen)
# <id name="x"/> (lifecycle-runtime, lifecycle-viewmodel, savedstate) -> <item type="id" name="x"/>
# <attr format=".." name="android:x"/> inside declare-styleable (constraintlayout) -> drop format
find "${RES_DIRS[@]}" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
# aapt v1 cannot resolve forward references "@id/x" declared later with "@+id/x" (material
# timepicker layouts, nav graph startDestination/destination) -> always use "@+id/"
find "${RES_DIRS[@]}" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r sed -i 's#"@id/#"@+id/#g'

# --- one aapt run ---------------------------------------------------------------------------
S_ARGS=(); for r in "${RES_DIRS[@]}"; do S_ARGS+=(-S "$r"); done
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
set -x
"$AAPT" package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${S_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK_RES" -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -F $T/resources.ap_
set +x

# --- R.navigation.* aliases (values identical to R.xml.*) for code using R.navigation ------
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
APP_R=$T/generated-sources/r/${APP_PKG//.//}/R.java
if [ ${#NAV_NAMES[@]} -gt 0 ]; then
  NAV_CLASS="    public static final class navigation {"
  for n in "${NAV_NAMES[@]}"; do
    v=$(awk '/public static final class xml \{/{x=1} x && /^    \}/{x=0} x' "$APP_R" | sed -n "s/.*public static int $n=\(0x[0-9a-f]*\);.*/\1/p")
    NAV_CLASS+=$'\n'"        public static int $n=$v;"
  done
  NAV_CLASS+=$'\n'"    }"
  # insert before the closing brace of class R (last line of the file)
  [ "$(tail -n 1 "$APP_R")" = "}" ]
  { sed '$ d' "$APP_R"; printf '%s\n}\n' "$NAV_CLASS"; } > "$APP_R.tmp" && mv "$APP_R.tmp" "$APP_R"
fi
echo "android-prep: ${#RES_DIRS[@]} res dirs, ${#PKGS[@]} R packages, nav graphs: ${NAV_NAMES[*]:-none}"
