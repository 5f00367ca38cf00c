// Stand-in for the maker's accountServerMsgs library: reading of the fields a message cannot do without.
package accountServerMsgs;

import ioBase.SerializationDataInput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

public final class MsgFields {
    private MsgFields() {
    }

    @NotNull
    public static String readString(@NotNull SerializationDataInput in, @NotNull String field) throws SerializationException {
        String value = in.readString();
        if (value == null) {
            throw new SerializationException(field + " is null");
        }
        return value;
    }

    @NotNull
    public static byte[] readBytes(@NotNull SerializationDataInput in, @NotNull String field) throws SerializationException {
        byte[] value = in.readBytes();
        if (value == null) {
            throw new SerializationException(field + " is null");
        }
        return value;
    }

    /** An enum travels as its ordinal int. */
    @NotNull
    public static <E extends Enum<E>> E readEnum(@NotNull SerializationDataInput in, @NotNull Class<E> type)
            throws SerializationException {
        int ordinal = in.readInt();
        E[] values = type.getEnumConstants();
        if (ordinal < 0 || ordinal >= values.length) {
            throw new SerializationException("no " + type.getSimpleName() + " with ordinal " + ordinal);
        }
        return values[ordinal];
    }
}
