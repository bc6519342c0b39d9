#!/usr/bin/env bash
# Starts the ASim IDE that `tools/mvn.sh clean verify` materialised, with the stand-in host programs
# of stubs/bin (cmd.exe, ...) on the PATH and the tool-chain stand-ins of stubs/install in its install folder. The workspace is the first argument (default: ~/asim-workspace); further arguments go to Eclipse
# (e.g. -application asim.stubs.batch -consoleLog <Script> ... for the headless scripts).
set -e
top=$(cd "$(dirname "$0")/.." && pwd)
case "$(uname -m)" in aarch64|arm64) arch=aarch64 ;; *) arch=x86_64 ;; esac
if [ -z "${JAVA_HOME:-}" ] || ! "$JAVA_HOME/bin/java" -version 2>&1 | grep -q '"2[5-9]'; then
	JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
fi
export PATH="$top/stubs/bin:$PATH"
cd "$top/product/target/products/asim.ide/linux/gtk/$arch"
# The tool chains ASim looks for under its install location (cygwin/bin, mingw/bin): stand-ins.
cp -a "$top/stubs/install/." .
workspace=${1:-$HOME/asim-workspace}
[ $# -gt 0 ] && shift
exec "$JAVA_HOME/bin/java" -jar plugins/org.eclipse.equinox.launcher_*.jar -data "$workspace" "$@"
