#!/usr/bin/env bash
# Runs the real Solr 4.10.4 (solr home ./solr, core collection1) at http://localhost:8983/solr.
# bash solr.sh start: fetches the war and jetty-runner into target/, starts Solr in the background
# and waits until it answers. bash solr.sh stop: stops the Solr it started.
set -e
cd "$(dirname "$0")"
url="http://localhost:8983/solr/select?q=*:*"
if [ "$1" = stop ]; then
  kill "$(cat target/solr.pid)" && rm target/solr.pid
  exit
fi
if curl -sf "$url" > /dev/null; then
  exit 0
fi
# The war holds no logging jars: Solr needs commons-logging, served by jcl-over-slf4j.
for artifact in org.apache.solr:solr:4.10.4:war org.eclipse.jetty:jetty-runner:9.4.53.v20231009 org.slf4j:jcl-over-slf4j:1.7.36; do
  mvn -q -B dependency:copy -Dartifact=$artifact -DoutputDirectory=target -Dmdep.stripVersion=true
done
nohup java -Dsolr.solr.home=solr -jar target/jetty-runner.jar --jar target/jcl-over-slf4j.jar \
  --port 8983 --path /solr target/solr.war > target/solr.log 2>&1 &
echo $! > target/solr.pid
for i in $(seq 120); do
  curl -sf "$url" > /dev/null && exit 0
  sleep 1
done
echo "Solr did not answer; see target/solr.log" >&2
exit 1
