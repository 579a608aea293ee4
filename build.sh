#!/bin/bash
# Unpacks the Android libraries into target/classes, makes R with aapt, runs mvn test.
set -eo pipefail
T=target
mkdir -p $T/gen $T/aar
mvn -q -Pandroid org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree -Dverbose -DoutputFile=$T/tree.txt
grep -oE '[[:alnum:]_.-]+:[[:alnum:]_.-]+:[ja]ar:[^:]+' $T/tree.txt | grep -v '^org.jetbrains' | sed -E 's/:[ja]ar:/ /' |
  sort -k1,1 -k2,2Vr | while read ga v; do
    g=${ga%%:*} a=${ga#*:}; f=~/.m2/repository/${g//.//}/$a/$v/$a-$v
    [ "$ga" = "$last" ] || [ ! -f $f.pom ] && continue
    last=$ga p=jar
    grep -q '<packaging>aar<' $f.pom && p=aar
    [ -f $f.$p ] || mvn -q dependency:get -Dartifact=$ga:$v:$p -Dtransitive=false
    if [ $p = aar ]; then unzip -qo $f.aar -d $T/aar/$a && f=$T/aar/$a/classes; fi
    unzip -qo $f.jar -d $T/classes
  done
sed -i -E 's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g; s/"@id\//"@+id\//g' $T/aar/*/res/*/*.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $(ls -d $T/aar/*/res | sed 's/^/-S /') -J $T/gen -F $T/app.apk \
  --extra-packages $(grep -ho 'package="[^"]*' $T/aar/*/AndroidManifest.xml | cut -d'"' -f2 | sort -u | paste -sd:)
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
mvn -B test "$@"
