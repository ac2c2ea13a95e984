#!/usr/bin/env bash
# Stand-in for the JDK 1.5 and IDE installation that PatchPlugin reads: lays the three jars of its
# class pool at the fixed paths it names. glassfishIntegration.jar holds the stand-in
# GlassfishServer from this folder, rt.jar the running JDK's java.base classes (javassist compiles
# the inserted code against the pool's jars alone), and openapi.jar only has to exist.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p /opt/jdk1.5.0_10/jre/lib /opt/idea-6180/lib /opt/idea-6180/plugins/Glassfish/lib "$work/gf" "$work/empty"
javac -d "$work/gf" "$here/com/fuhrer/idea/glassfish/server/GlassfishServer.java"
jar cf /opt/idea-6180/plugins/Glassfish/lib/glassfishIntegration.jar -C "$work/gf" .
jar cf /opt/idea-6180/lib/openapi.jar -C "$work/empty" .
jimage extract --dir="$work/modules" "$jdk/lib/modules"
rm -f "$work/modules/java.base/module-info.class"
jar cf /opt/jdk1.5.0_10/jre/lib/rt.jar -C "$work/modules/java.base" .
echo "Laid the jars under /opt/jdk1.5.0_10 and /opt/idea-6180"
