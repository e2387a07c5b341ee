#!/usr/bin/env bash
# Installs PostgreSQL and PostGIS (Debian packages), starts the cluster and creates the
# database named in src/main/webapp/WEB-INF/web.xml (role dbmap, password dbmap, database dbmap)
# with PostGIS and its legacy.sql, which holds AsBinary, GeomFromWKB, GeomFromText, distance and
# Extent for DbMAP.utils.spatial.PostGisDatabase. Safe to run twice. Run as root.
set -euo pipefail

if ! dpkg -s postgresql postgresql-15-postgis-3 >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql postgresql-15-postgis-3
fi

pg_ctlcluster 15 main status >/dev/null 2>&1 || pg_ctlcluster 15 main start

psql_admin() { PGOPTIONS='-c client_min_messages=warning' runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@"; }

psql_admin -c "DO \$\$ BEGIN
  IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'dbmap') THEN
    CREATE ROLE dbmap LOGIN PASSWORD 'dbmap';
  END IF; END \$\$;"
if [ -z "$(psql_admin -c "SELECT 1 FROM pg_database WHERE datname = 'dbmap'")" ]; then
  psql_admin -c "CREATE DATABASE dbmap OWNER dbmap"
fi
psql_admin -d dbmap -c "CREATE EXTENSION IF NOT EXISTS postgis"
if [ -z "$(psql_admin -d dbmap -c "SELECT 1 FROM pg_proc WHERE proname = 'extent'")" ]; then
  psql_admin -d dbmap -f "$(ls /usr/share/postgresql/15/contrib/postgis-*/legacy.sql | tail -n 1)" >/dev/null
fi
echo "database dbmap ready on localhost:5432"
