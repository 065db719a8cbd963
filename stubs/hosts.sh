#!/usr/bin/env bash
# Hosts of chat-service for local runs and tests (see README): PostgreSQL database `chat`, a host JVM with Kafka
# (9092) and the HTTP stand-ins (permission 8091, people 8092, drive 8093, juno 8094), Solr (8983), GreenMail
# (SMTP 3025, IMAP 3143, API 8086) and ejabberd (HTTP API 5280). Logs and data: stubs/run/ (ejabberd: $EJ below).
# Usage: stubs/hosts.sh start | stop | run -- CMD... | records TOPIC
set -euo pipefail
S=$(cd "$(dirname "$0")" && pwd)
RUN=$S/run
EJ=/tmp/chat-service-ejabberd # config, database and logs of ejabberd: a place the user ejabberd can reach
EJCTL="/usr/sbin/ejabberdctl --config-dir $EJ"
GREENMAIL=com.icegreen:greenmail-standalone:2.1.13
mkdir -p "$RUN"

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
post() { # port path json: plain HTTP/1.0 POST, prints the response
  exec 3<>"/dev/tcp/127.0.0.1/$1"
  printf 'POST %s HTTP/1.0\r\nHost: localhost\r\nContent-Type: application/json\r\nContent-Length: %s\r\n\r\n%s' "$2" "${#3}" "$3" >&3
  cat <&3; exec 3<&-
}
alive() { [ -f "$RUN/$1.pid" ] && kill -0 "$(cat "$RUN/$1.pid")" 2>/dev/null; }
ejabberd_up() { up 5280 && post 5280 /api/status '{}' | grep -q '200 OK'; }
solr_up() { up 8983 && grep -q 'solr up' "$RUN/solr.log"; }

mvnq() { mvn -B "$@" > "$RUN/build.log" 2>&1 || { cat "$RUN/build.log" >&2; exit 1; }; }

classpath() { # builds the module when needed (downloads from Maven Central the first time), prints its classpath
  local m=$S/$1
  if [ ! -f "$m/target/classpath.txt" ] || [ -n "$(find "$m/pom.xml" "$m/src" -newer "$m/target/classpath.txt")" ]; then
    mvnq -f "$m/pom.xml" compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
    touch "$m/target/classpath.txt"
  fi
  echo "$m/target/classes:$(cat "$m/target/classpath.txt")"
}

launch() { # name java-args...: starts a JVM unless it runs already
  local name=$1; shift
  alive "$name" && return
  nohup java "$@" > "$RUN/$name.log" 2>&1 &
  echo $! > "$RUN/$name.pid"
}

wait_for() { # name check: waits until the check passes
  for _ in $(seq 240); do
    if $2; then return; fi
    if [ "$1" != ejabberd ] && ! alive "$1"; then break; fi
    sleep 1
  done
  echo "hosts.sh: $1 did not come up, see $RUN/$1.log" >&2; exit 1
}

start() {
  psql -h 127.0.0.1 -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname = 'chat'" | grep -q 1 \
    || psql -q -h 127.0.0.1 -U postgres -c "CREATE DATABASE chat"
  if [ ! -x /usr/sbin/ejabberdctl ]; then
    apt-get update -q > "$RUN/apt.log" && DEBIAN_FRONTEND=noninteractive apt-get install -y -q ejabberd >> "$RUN/apt.log"
    /usr/sbin/ejabberdctl stop > /dev/null 2>&1 || true # the packaged instance, where the install started it
  fi
  local hosts_cp solr_cp
  hosts_cp=$(classpath hosts)
  solr_cp=$(classpath solr)
  [ -f "$S/hosts/target/greenmail-standalone.jar" ] || mvnq -f "$S/hosts/pom.xml" dependency:copy \
    -Dartifact=$GREENMAIL -DoutputDirectory=target -Dmdep.stripVersion=true
  up 3025 || launch greenmail -Xmx256m -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.imap \
    -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.api.hostname=127.0.0.1 -Dgreenmail.api.port=8086 \
    -Dgreenmail.auth.disabled -jar "$S/hosts/target/greenmail-standalone.jar"
  if ! up 8094 && ! alive hosts; then
    rm -rf "$RUN/hosts-data"
    launch hosts -Xmx1g -cp "$hosts_cp" hosts.Hosts "$S/seed.json" "$RUN/hosts-data"
  fi
  up 8983 || launch solr -Xmx1g -Dsolr.log.dir="$RUN" -cp "$solr_cp" hosts.SolrHost \
    "$S/../src/main/solr/chat/conf" "$RUN/solr-home"
  if ! ejabberd_up; then
    mkdir -p "$EJ/db" "$EJ/log"
    cp "$S/ejabberd/ejabberd.yml" /etc/ejabberd/inetrc "$EJ/"
    { cat /etc/ejabberd/ejabberdctl.cfg; printf '%s\n' "EJABBERD_CONFIG_PATH=$EJ/ejabberd.yml" \
      "SPOOL_DIR=$EJ/db" "LOGS_DIR=$EJ/log" "EJABBERD_PID_PATH=$EJ/ejabberd.pid"; } > "$EJ/ejabberdctl.cfg"
    chown -R ejabberd:ejabberd "$EJ"
    $EJCTL status > /dev/null 2>&1 || $EJCTL start
  fi
  wait_for greenmail "up 8086"
  wait_for hosts "up 8094"
  wait_for solr solr_up
  wait_for ejabberd ejabberd_up
  echo "hosts.sh: all hosts up (logs in $RUN)"
}

stop() {
  local n
  for n in hosts solr greenmail; do if alive $n; then kill "$(cat "$RUN/$n.pid")"; fi; done
  for n in hosts solr greenmail; do
    for _ in $(seq 30); do alive $n || break; sleep 1; done
    if alive $n; then kill -9 "$(cat "$RUN/$n.pid")"; fi
    rm -f "$RUN/$n.pid"
  done
  if [ -f "$EJ/ejabberdctl.cfg" ] && $EJCTL status > /dev/null 2>&1; then $EJCTL stop > /dev/null; $EJCTL stopped; fi
  echo "hosts.sh: hosts stopped"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  run) shift; [ "${1:-}" = -- ] && shift
    trap stop EXIT; start
    rc=0; "$@" || rc=$?
    exit $rc ;;
  records) java -cp "$(classpath hosts)" hosts.Hosts records "$2" ;;
  *) echo "usage: $0 start | stop | run -- CMD... | records TOPIC" >&2; exit 2 ;;
esac
