// Stand-in for the maker's net library: protocol versions that both peers of a connection check.
package net;

public final class NetVersion {
    private static final int ACCOUNT_SERVER = 17;
    private static final int FRONT_END_ACCOUNT_SERVER = 9;

    private NetVersion() {
    }

    /** Version of the game client <-> account server protocol. */
    public static int accountServer() {
        return ACCOUNT_SERVER;
    }

    /** Version of the shard front end <-> account server protocol. */
    public static int frontEndAccountServer() {
        return FRONT_END_ACCOUNT_SERVER;
    }
}
