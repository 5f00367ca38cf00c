#!/usr/bin/env bash
# Creates (anew) the role and database of config/accountdb.xml and loads sql/accountdb.sql; run as root.
set -euo pipefail
cd "$(dirname "$0")/.."
su postgres -c "psql -v ON_ERROR_STOP=1 -q" <<'SQL'
DROP DATABASE IF EXISTS accountdb;
DO $$ BEGIN
    IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'accountserver') THEN
        CREATE ROLE accountserver LOGIN PASSWORD 'accountserver';
    END IF;
END $$;
CREATE DATABASE accountdb OWNER accountserver;
SQL
PGPASSWORD=accountserver psql -v ON_ERROR_STOP=1 -q -h 127.0.0.1 -U accountserver -d accountdb -f sql/accountdb.sql
