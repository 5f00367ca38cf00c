// Stand-in for the maker's accountShardCommons library: a front-end reports its users and how many play each faction.
package accountShardCommons;

import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

public class MsgFrontEndStats extends AccountFrontEndMsg {
    private static final short ID = 105;

    private int userNumber;
    @NotNull
    private int[] factionResourceIds = new int[0];
    @NotNull
    private int[] factionCounts = new int[0];

    public MsgFrontEndStats() {
    }

    /** The two arrays are parallel: {@code factionCounts[i]} users play faction {@code factionResourceIds[i]}. */
    public MsgFrontEndStats(int userNumber, @NotNull int[] factionResourceIds, @NotNull int[] factionCounts) {
        if (factionResourceIds.length != factionCounts.length) {
            throw new IllegalArgumentException(factionResourceIds.length + " faction ids but " +
                    factionCounts.length + " counts");
        }
        this.userNumber = userNumber;
        this.factionResourceIds = factionResourceIds;
        this.factionCounts = factionCounts;
    }

    public int getUserNumber() {
        return userNumber;
    }

    @NotNull
    public int[] getFactionResourceIds() {
        return factionResourceIds;
    }

    @NotNull
    public int[] getFactionCounts() {
        return factionCounts;
    }

    @Override
    public short getID() {
        return ID;
    }

    @Override
    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        userNumber = in.readInt();
        int size = in.readInt();
        if (size < 0 || size * 8L > in.available()) {
            throw new SerializationException("bad faction count " + size);
        }
        factionResourceIds = new int[size];
        factionCounts = new int[size];
        for (int i = 0; i < size; ++i) {
            factionResourceIds[i] = in.readInt();
            factionCounts[i] = in.readInt();
        }
    }

    @Override
    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeInt(userNumber);
        out.writeInt(factionResourceIds.length);
        for (int i = 0; i < factionResourceIds.length; ++i) {
            out.writeInt(factionResourceIds[i]);
            out.writeInt(factionCounts[i]);
        }
    }
}
