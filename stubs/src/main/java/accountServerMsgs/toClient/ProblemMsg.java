// Stand-in for the maker's accountServerMsgs library: the number the client must split into two factors.
package accountServerMsgs.toClient;

import accountServerMsgs.AccountServerFactories;

import ioBase.IdedCppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

public class ProblemMsg implements IdedCppSerializable, AccountServerFactories.ServerEvent {
    public static final short ID = 2;

    private long numberToFactorize;

    public ProblemMsg() {
    }

    public ProblemMsg(long numberToFactorize) {
        this.numberToFactorize = numberToFactorize;
    }

    public short getID() {
        return ID;
    }

    public long getNumberToFactorize() {
        return numberToFactorize;
    }

    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        numberToFactorize = in.readLong();
    }

    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeLong(numberToFactorize);
    }

    @Override
    @NotNull
    public String toString() {
        return "ProblemMsg(" + numberToFactorize + ')';
    }
}
