#!/usr/bin/env bash
# Starts the app with what it needs: the stand-in server of stubs/ on localhost:8765, then the launcher
# (src/test/java/.../AppLauncher.java) under Robolectric. Extra arguments go to Maven, e.g.
# -DapplicationId=com.droid.mobile.posonbrowser for another target.
set -euo pipefail
cd "$(dirname "$0")/.."
java stubs/ClubServer.java 8765 &
server=$!
trap 'kill $server' EXIT
sleep 3
mvn -B -q test -Dtest=AppLauncher -DskipTargetTests=true -Dsurefire.failIfNoSpecifiedTests=false "$@"
