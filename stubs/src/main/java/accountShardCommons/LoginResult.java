// Stand-in for the maker's accountShardCommons library: the outcome of a login or a session approval.
package accountShardCommons;

public enum LoginResult {
    LOGINSUCCESS,
    WRONGVERSION,
    WRONGAUTHINFO,
    ACCOUNT_INACTIVE,
    ACCOUNT_INACTIVE_TEMPORARY,
    BANNED,
    CLIENTVALIDATIONFAILED,
    SERVERISOVERLOADED,
    OTHERCLIENTINGAME,
    SERVERERROR
}
