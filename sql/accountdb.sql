-- Schema of the account database (PostgreSQL). Safe to load again into the same database.
-- The version row must match AccountServerFactoryJDBCImpl.SCHEMA_VERSION.

CREATE TABLE IF NOT EXISTS schema_version (
    version integer NOT NULL
);
INSERT INTO schema_version (version) SELECT 1 WHERE NOT EXISTS (SELECT 1 FROM schema_version);

-- name is a java.security.MessageDigest algorithm, charset_name a java.nio charset.
CREATE TABLE IF NOT EXISTS hash_algorithm (
    id                 bigserial PRIMARY KEY,
    name               varchar(64) NOT NULL,
    salt_then_password boolean NOT NULL,
    charset_name       varchar(64) NOT NULL,
    is_default         boolean NOT NULL DEFAULT false
);
INSERT INTO hash_algorithm (name, salt_then_password, charset_name, is_default)
    SELECT 'SHA-256', true, 'UTF-8', true WHERE NOT EXISTS (SELECT 1 FROM hash_algorithm WHERE is_default);

-- Times are milliseconds since the epoch, 0 when never set.
CREATE TABLE IF NOT EXISTS account (
    id                   bigserial PRIMARY KEY,
    login                varchar(255) NOT NULL UNIQUE,
    salt                 varchar(255) NOT NULL,
    password_hash        varchar(255) NOT NULL,
    hash_algorithm_id    bigint NOT NULL REFERENCES hash_algorithm (id),
    access_level         varchar(16) NOT NULL DEFAULT 'User' CHECK (access_level IN ('User', 'Master', 'Developer')),
    current_access_level varchar(16) NOT NULL DEFAULT 'User'
                         CHECK (current_access_level IN ('User', 'Master', 'Developer')),
    status               varchar(16) NOT NULL DEFAULT 'Active' CHECK (status IN ('Active', 'Inactive')),
    flags                integer NOT NULL DEFAULT 0,
    last_shard_name      varchar(255) NOT NULL DEFAULT '',
    last_ip              varchar(64) NOT NULL DEFAULT '',
    last_shard_enter     bigint NOT NULL DEFAULT 0,
    last_shard_quit      bigint NOT NULL DEFAULT 0,
    last_avatar_name     varchar(255)
);

CREATE TABLE IF NOT EXISTS collection_edition (
    id          bigserial PRIMARY KEY,
    resource_id integer NOT NULL,
    info        text NOT NULL DEFAULT ''
);

-- An account may be linked to the same edition more than once.
CREATE TABLE IF NOT EXISTS account_edition (
    id         bigserial PRIMARY KEY,
    account_id bigint NOT NULL REFERENCES account (id) ON DELETE CASCADE,
    edition_id bigint NOT NULL REFERENCES collection_edition (id) ON DELETE CASCADE
);
CREATE INDEX IF NOT EXISTS account_edition_account ON account_edition (account_id);

CREATE TABLE IF NOT EXISTS account_shard_info (
    id            bigserial PRIMARY KEY,
    account_id    bigint NOT NULL REFERENCES account (id) ON DELETE CASCADE,
    shard_name    varchar(255) NOT NULL,
    avatars_count integer NOT NULL DEFAULT 0,
    UNIQUE (account_id, shard_name)
);

CREATE TABLE IF NOT EXISTS sanction (
    id            bigserial PRIMARY KEY,
    account_id    bigint NOT NULL REFERENCES account (id) ON DELETE CASCADE,
    sanction_type varchar(16) NOT NULL CHECK (sanction_type IN ('Ban')),
    is_on         boolean NOT NULL,
    expire_time   bigint NOT NULL,
    reason        text NOT NULL,
    gm_name       varchar(255) NOT NULL,
    UNIQUE (account_id, sanction_type)
);

CREATE TABLE IF NOT EXISTS relogin (
    id          bigserial PRIMARY KEY,
    relogin_id  varchar(64) NOT NULL UNIQUE,
    login       varchar(255) NOT NULL,
    expire_time bigint NOT NULL
);
CREATE INDEX IF NOT EXISTS relogin_expire ON relogin (expire_time);

-- hash_algorithm_id is not a foreign key: an operator may be registered before its algorithm.
CREATE TABLE IF NOT EXISTS operator_algorithm (
    id                bigserial PRIMARY KEY,
    operator_tag      varchar(255) NOT NULL UNIQUE,
    salt              varchar(255) NOT NULL,
    hash_algorithm_id bigint NOT NULL
);

-- next_id is the server id the shard gets next.
CREATE TABLE IF NOT EXISTS shard_server_id (
    shard_name varchar(255) PRIMARY KEY,
    next_id    integer NOT NULL
);
