// Stand-in for the maker's accountShardCommons library: reading and writing of the fields the messages share.
package accountShardCommons;

import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MsgFields {
    private MsgFields() {
    }

    /** Reads a string that must be present. */
    @NotNull
    public static String readString(@NotNull SerializationDataInput in) throws SerializationException {
        String value = in.readString();
        if (value == null) {
            throw new SerializationException("missing string");
        }
        return value;
    }

    /** Reads a byte array that must be present. */
    @NotNull
    public static byte[] readBytes(@NotNull SerializationDataInput in) throws SerializationException {
        byte[] value = in.readBytes();
        if (value == null) {
            throw new SerializationException("missing byte array");
        }
        return value;
    }

    /** Writes the enum's ordinal, or -1 for null. */
    public static void writeEnum(@NotNull SerializationDataOutput out, @Nullable Enum<?> value)
            throws SerializationException {
        out.writeInt(value == null ? -1 : value.ordinal());
    }

    @NotNull
    public static <E extends Enum<E>> E readEnum(@NotNull SerializationDataInput in, @NotNull E[] values)
            throws SerializationException {
        E value = readEnumOrNull(in, values);
        if (value == null) {
            throw new SerializationException("missing enum value");
        }
        return value;
    }

    @Nullable
    public static <E extends Enum<E>> E readEnumOrNull(@NotNull SerializationDataInput in, @NotNull E[] values)
            throws SerializationException {
        int ordinal = in.readInt();
        if (ordinal == -1) {
            return null;
        }
        if (ordinal < 0 || ordinal >= values.length) {
            throw new SerializationException("enum ordinal " + ordinal + " out of range 0.." + (values.length - 1));
        }
        return values[ordinal];
    }
}
