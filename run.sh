#!/usr/bin/env bash
# Builds and runs the project under Robolectric.
#   bash run.sh test [Class]  install, build, run all tests, or those of Class (in a private network namespace)
#   bash run.sh start [secs]  install, build, start the services for secs seconds (default 20)
#   bash run.sh compile       generate sources and compile only (no install step)
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$PWD
TARGET=$ROOT/target
GEN=$TARGET/generated-sources
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk

install_tools() {
	local need=""
	for t in aidl aapt gcc prosody ip unshare; do command -v $t >/dev/null || need=1; done
	[ -f $FRAMEWORK_RES ] || need=1
	if [ -n "$need" ]; then
		apt-get update -qq
		DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aidl aapt android-framework-res gcc prosody iproute2 util-linux >/dev/null
	fi
}

# Builds online once, so that everything Maven needs is there for the offline runs in the namespace.
build() {
	generate
	mvn -B -q test -DskipTests dependency:resolve-plugins >/dev/null
	unpack_aars
}

unpack_aars() {
	for a in monitor idling; do
		mkdir -p $TARGET/aar/$a && (cd $TARGET/aar/$a && jar xf ../$a.aar classes.jar)
	done
}

generate() {
	rm -rf $GEN/aidl $GEN/r && mkdir -p $GEN/aidl $GEN/r $TARGET/native
	(cd src/main/aidl && for f in $(find com -name '*.aidl'); do
		aidl --lang=java -p parcelables.aidl -I . -o $GEN/aidl $f
	done)
	aapt package -f -m -J $GEN/r -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
		-I $FRAMEWORK_RES -F $TARGET/resources.ap_
	local jh
	jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
	if [ -f stubs/discovery/discovery_jni.c ]; then gcc -shared -fPIC -I"$jh/include" -I"$jh/include/linux" -o $TARGET/native/libdiscovery_jni.so \
		stubs/discovery/discovery_jni.c; fi
}

# Runs "$@" inside a new network namespace whose loopback carries multicast (for mDNS),
# with 127.0.0.2 as a second LAN address, prosody and the replacement server running.
in_namespace() {
	unshare -n bash "$ROOT/run.sh" _inside "$@"
}

inside() {
	ip link set lo up
	ip link set lo multicast on
	ip addr add 127.0.0.2/8 dev lo 2>/dev/null || true
	ip route add 224.0.0.0/4 dev lo
	local run=$TARGET/run cfg=$ROOT/stubs/prosody/prosody.cfg.lua
	rm -rf $run && mkdir -p $run/prosody
	export PROSODY_DATA=$run/prosody
	prosody -F --config $cfg >$run/prosody.out 2>&1 &
	local prosody_pid=$!
	export UPDATE_INFO=$run/update.properties
	printf 'hostVersion=1.0.0.1\nfileName=IgrsBase.apk\nfileSize=123\n' > $UPDATE_INFO
	PROSODYCTL="prosodyctl --config $cfg" java $ROOT/stubs/server/StubServer.java --http-port 8080 \
		--https-port 8843 --domain localhost --prosody-data $PROSODY_DATA \
		--update-info $UPDATE_INFO >$run/server.out 2>&1 &
	local server_pid=$!
	trap "kill $server_pid $prosody_pid 2>/dev/null; wait 2>/dev/null || true" EXIT
	until grep -q "stub server ready" $run/server.out 2>/dev/null; do sleep 0.5; done
	for a in igrsuser peer friend; do prosodyctl --config $cfg register $a localhost secret; done
	"$@"
}

mode=${1:-test}
case "$mode" in
	_inside) shift; inside "$@" ;;
	compile)
		generate
		mvn -o -B -q test-compile
		unpack_aars
		;;
	test)
		install_tools
		build
		in_namespace mvn -o -B test ${2:+-Dtest=$2}
		;;
	start)
		install_tools
		build
		in_namespace mvn -o -B -q surefire:test -Dtest=Start -Dstart.seconds="${2:-20}" -DtrimStackTrace=false
		;;
	*) echo "usage: bash run.sh test | start [seconds] | compile" >&2; exit 2 ;;
esac
