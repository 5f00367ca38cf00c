// Stand-in for the maker's accountShardCommons library: a front-end's registration and its live user counts.
package accountShardCommons;

import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * The front-end sends the fields it was built with; the user number and faction counts are kept
 * here by the account server from later messages.
 */
public class FrontEndInfo extends AccountFrontEndMsg {
    private static final short ID = 106;

    @NotNull
    public static final FrontEndInfo DEFAULT_FRONT_END_INFO = new FrontEndInfo("", 0, "", "", 0, 0);

    @NotNull
    private String host = "";
    private int port;
    @NotNull
    private String shardName = "";
    @NotNull
    private String shardComment = "";
    private volatile int maxUsersOnShard;
    private int realmMode;
    @NotNull
    private volatile String realIP = "";
    private volatile int userNumber = 0;
    @NotNull
    private volatile FactionCount[] factionCounts = new FactionCount[0];

    public FrontEndInfo() {
    }

    public FrontEndInfo(@NotNull String host, int port, @NotNull String shardName, @NotNull String shardComment,
                        int maxUsersOnShard, int realmMode) {
        this.host = host;
        this.port = port;
        this.shardName = shardName;
        this.shardComment = shardComment;
        this.maxUsersOnShard = maxUsersOnShard;
        this.realmMode = realmMode;
        this.realIP = host;
    }

    @NotNull
    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @NotNull
    public String getShardName() {
        return shardName;
    }

    @NotNull
    public String getShardComment() {
        return shardComment;
    }

    public int getMaxUsersOnShard() {
        return maxUsersOnShard;
    }

    public void setMaxUsersOnShard(int maxUsersOnShard) {
        this.maxUsersOnShard = maxUsersOnShard;
    }

    public int getRealmMode() {
        return realmMode;
    }

    /** The address clients reach the front-end at, as the account server saw it connect. */
    @NotNull
    public String getRealIP() {
        return realIP;
    }

    public void setRealIP(@NotNull String realIP) {
        this.realIP = realIP;
    }

    public int getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(int userNumber) {
        this.userNumber = userNumber;
    }

    @NotNull
    public FactionCount[] getFactionCounts() {
        return factionCounts;
    }

    public void setFactionCounts(@NotNull FactionCount[] factionCounts) {
        this.factionCounts = factionCounts;
    }

    @Override
    public short getID() {
        return ID;
    }

    @Override
    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        host = MsgFields.readString(in);
        port = in.readInt();
        shardName = MsgFields.readString(in);
        shardComment = MsgFields.readString(in);
        maxUsersOnShard = in.readInt();
        realmMode = in.readInt();
        realIP = MsgFields.readString(in);
    }

    @Override
    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeString(host);
        out.writeInt(port);
        out.writeString(shardName);
        out.writeString(shardComment);
        out.writeInt(maxUsersOnShard);
        out.writeInt(realmMode);
        out.writeString(realIP);
    }

    @Override
    @NotNull
    public String toString() {
        return "FrontEndInfo{shard=" + shardName + " (" + shardComment + "), " + host + ':' + port +
                ", realIP=" + realIP + ", users=" + userNumber + '/' + maxUsersOnShard +
                ", realmMode=" + realmMode + ", factions=" + Arrays.toString(factionCounts) + '}';
    }
}
