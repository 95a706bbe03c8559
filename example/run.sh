#!/bin/sh
# Builds the project, generates the example metamodel with GenMM, compiles the example against it
# and runs it. Run from anywhere; works in the project folder.
set -e
cd "$(dirname "$0")/.."
if [ ! -d target/classes ]; then
	mvn -B -q -DskipTests package
fi
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
rm -rf target/example
java -cp "$CP" ru.jallezo.mdf.generator.GenMM -model example/example.xmi -d target/example/gen -config example/gen.properties -version mof14
mkdir -p target/example/classes
javac -nowarn -d target/example/classes -cp "$CP" $(find target/example/gen example/src -name '*.java')
java -cp "target/example/classes:$CP" example.Example
