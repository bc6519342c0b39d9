#!/usr/bin/env bash
# Runs Maven 3.9 on the Temurin 25 JDK, as the Tycho build needs (see README.md).
# Maven 3.9 is fetched once by its coordinates through the machine's own Maven and kept in .tools/.
set -e
top=$(cd "$(dirname "$0")/.." && pwd)
if [ -z "${JAVA_HOME:-}" ] || ! "$JAVA_HOME/bin/java" -version 2>&1 | grep -q '"2[5-9]'; then
	JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
fi
export JAVA_HOME
maven="$top/.tools/apache-maven-3.9.11"
if [ ! -x "$maven/bin/mvn" ]; then
	(cd /tmp && mvn -q -B dependency:get -Dartifact=org.apache.maven:apache-maven:3.9.11:zip:bin)
	mkdir -p "$top/.tools"
	unzip -q -o "$HOME/.m2/repository/org/apache/maven/apache-maven/3.9.11/apache-maven-3.9.11-bin.zip" -d "$top/.tools"
fi
exec "$maven/bin/mvn" -f "$top/pom.xml" "$@"
