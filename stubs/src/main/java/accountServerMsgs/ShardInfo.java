// Stand-in for the maker's accountServerMsgs library: one shard as the client's shard list shows it.
package accountServerMsgs;

import accountShardCommons.FrontEndInfo;
import accountShardCommons.MsgFields;

import gnu.trove.TIntIntHashMap;

import ioBase.CppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShardInfo implements CppSerializable {
    /** Stands for a shard whose front-ends could not be read. */
    @NotNull
    public static final ShardInfo DEFAULT_SHARD_INFO = new ShardInfo();

    @NotNull
    private String shardName = "";
    @Nullable
    private String shardComment;
    @NotNull
    private String host = "";
    private int port;
    private int population;
    private int maxUsersOnShard;
    /** Avatars the receiving account has on this shard. */
    private int avatarNum;
    private int maxHidden;
    @NotNull
    private int[] factionIds = new int[0];
    @NotNull
    private int[] factionCounts = new int[0];

    public ShardInfo() {
    }

    /**
     * The shard as reached through its front-end {@code info}, with the population and faction
     * counts summed over all its front-ends.
     */
    @NotNull
    public static ShardInfo createShardInfo(@NotNull FrontEndInfo info, int population,
                                            @NotNull TIntIntHashMap factionIds2counts, int maxHidden) {
        ShardInfo shard = new ShardInfo();
        shard.shardName = info.getShardName();
        shard.shardComment = info.getShardComment();
        shard.host = info.getHost();
        shard.port = info.getPort();
        shard.population = population;
        shard.maxUsersOnShard = info.getMaxUsersOnShard();
        shard.maxHidden = maxHidden;
        shard.factionIds = factionIds2counts.keys();
        Arrays.sort(shard.factionIds);
        shard.factionCounts = new int[shard.factionIds.length];
        for (int i = 0; i < shard.factionIds.length; i++) {
            shard.factionCounts[i] = factionIds2counts.get(shard.factionIds[i]);
        }
        return shard;
    }

    @NotNull
    public static ShardInfo duplicateInfoWithAvatarNum(@NotNull ShardInfo info, int avatarNum) {
        ShardInfo shard = new ShardInfo();
        shard.shardName = info.shardName;
        shard.shardComment = info.shardComment;
        shard.host = info.host;
        shard.port = info.port;
        shard.population = info.population;
        shard.maxUsersOnShard = info.maxUsersOnShard;
        shard.avatarNum = avatarNum;
        shard.maxHidden = info.maxHidden;
        shard.factionIds = info.factionIds;
        shard.factionCounts = info.factionCounts;
        return shard;
    }

    @NotNull
    public String getShardName() {
        return shardName;
    }

    @Nullable
    public String getShardComment() {
        return shardComment;
    }

    @NotNull
    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getPopulation() {
        return population;
    }

    public int getMaxUsersOnShard() {
        return maxUsersOnShard;
    }

    public int getAvatarNum() {
        return avatarNum;
    }

    public int getMaxHidden() {
        return maxHidden;
    }

    @NotNull
    public int[] getFactionIds() {
        return factionIds;
    }

    /** Counts in the order of {@link #getFactionIds()}. */
    @NotNull
    public int[] getFactionCounts() {
        return factionCounts;
    }

    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        shardName = MsgFields.readString(in);
        shardComment = in.readString();
        host = MsgFields.readString(in);
        port = in.readInt();
        population = in.readInt();
        maxUsersOnShard = in.readInt();
        avatarNum = in.readInt();
        maxHidden = in.readInt();
        int factions = in.readInt();
        if (factions < 0 || factions > in.available() / 8) {
            throw new SerializationException("wrong faction number " + factions);
        }
        factionIds = new int[factions];
        factionCounts = new int[factions];
        for (int i = 0; i < factions; i++) {
            factionIds[i] = in.readInt();
            factionCounts[i] = in.readInt();
        }
    }

    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeString(shardName);
        out.writeString(shardComment);
        out.writeString(host);
        out.writeInt(port);
        out.writeInt(population);
        out.writeInt(maxUsersOnShard);
        out.writeInt(avatarNum);
        out.writeInt(maxHidden);
        out.writeInt(factionIds.length);
        for (int i = 0; i < factionIds.length; i++) {
            out.writeInt(factionIds[i]);
            out.writeInt(factionCounts[i]);
        }
    }

    @Override
    @NotNull
    public String toString() {
        StringBuilder factions = new StringBuilder();
        for (int i = 0; i < factionIds.length; i++) {
            factions.append(i == 0 ? "" : ",").append(factionIds[i]).append(':').append(factionCounts[i]);
        }
        return shardName + '@' + host + ':' + port + " users " + population + '/' + maxUsersOnShard +
                " avatars " + avatarNum + " maxHidden " + maxHidden + " factions [" + factions + ']';
    }
}
