#!/bin/bash
# Writes town.map from town.osm (run once; town.map is committed). The mapsforge writer 0.4.1 needs
# its own mapsforge-core, so it runs in its own JVM with jars fetched into a temporary folder.
set -e
cd "$(dirname "$0")"
tmp=$(mktemp -d)
cat > "$tmp/pom.xml" <<'POM'
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>tmp</groupId><artifactId>mapwriter</artifactId><version>1</version><dependencies>
<dependency><groupId>org.mapsforge</groupId><artifactId>mapsforge-map-writer</artifactId><version>0.4.1</version></dependency>
<dependency><groupId>org.openstreetmap.osmosis</groupId><artifactId>osmosis-core</artifactId><version>0.43.1</version></dependency>
<dependency><groupId>org.openstreetmap.osmosis</groupId><artifactId>osmosis-xml</artifactId><version>0.43.1</version></dependency>
</dependencies></project>
POM
mvn -B -q -f "$tmp/pom.xml" dependency:copy-dependencies -DoutputDirectory="$tmp/lib"
java -cp "$tmp/lib/*" org.openstreetmap.osmosis.core.Osmosis \
	-p org.mapsforge.map.writer.osmosis.MapFileWriterPluginLoader \
	--read-xml file=town.osm --mapfile-writer file=town.map
rm -rf "$tmp"
