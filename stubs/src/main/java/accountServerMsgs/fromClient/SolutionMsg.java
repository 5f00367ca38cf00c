// Stand-in for the maker's accountServerMsgs library: the client's two factors of the server's problem number, read bare.
package accountServerMsgs.fromClient;

import ioBase.CppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

public class SolutionMsg implements CppSerializable {
    private long first;
    private long second;

    public SolutionMsg() {
    }

    public SolutionMsg(long first, long second) {
        this.first = first;
        this.second = second;
    }

    public long getFirst() {
        return first;
    }

    public long getSecond() {
        return second;
    }

    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        first = in.readLong();
        second = in.readLong();
    }

    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeLong(first);
        out.writeLong(second);
    }

    @Override
    @NotNull
    public String toString() {
        return "SolutionMsg(" + first + " * " + second + ')';
    }
}
