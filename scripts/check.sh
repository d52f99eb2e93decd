#!/bin/bash
# Development check, safe to run concurrently: aapt + javac of the whole tree into a scratch dir.
# Needs one `mvn generate-sources` run first (target/aar, target/cp.txt).
cd "$(dirname "$0")/.."
S=$(mktemp -d /tmp/check.XXXX); trap 'rm -rf $S' EXIT
RES=(); PKGS=()
for d in target/aar/*/; do [ -d $d/res ] && [ -n "$(ls -A $d/res)" ] && { RES+=(-S $d/res); PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)); }; done
mkdir -p $S/r $S/out
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $S/r --extra-packages "$(IFS=:; echo "${PKGS[*]}")" || { echo "AAPT FAILED"; exit 1; }
CP=$(cat target/cp.txt):$(ls target/aar/*/classes.jar | tr '\n' ':')
{ find $S/r -name '*.java'; find src/main/java -name '*.java' ! -path '*/app/R.java' ! -path '*/androidx/cardview/R.java' ! -path '*/androidx/recyclerview/R.java' ! -path '*/penfeizhou/*/R.java'; } > $S/files
[ "$1" = stubs ] && find stubs/java -name '*.java' >> $S/files
javac -nowarn -encoding UTF-8 --release 17 -proc:none -Xmaxerrs 1000 -d $S/out -cp "$CP" @$S/files 2>&1 | grep -v '^Note:' ; rc=${PIPESTATUS[0]}
echo "javac rc=$rc"
