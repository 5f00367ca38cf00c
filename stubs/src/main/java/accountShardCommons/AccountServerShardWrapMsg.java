// Stand-in for the maker's accountShardCommons library: an account server -> front-end message behind its id.
package accountShardCommons;

import ioBase.IdedCppSerializable;
import ioBase.CppOutSerializable;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

public class AccountServerShardWrapMsg implements CppOutSerializable {
    @NotNull
    private final IdedCppSerializable msg;

    public AccountServerShardWrapMsg(@NotNull IdedCppSerializable msg) {
        this.msg = msg;
    }

    @Override
    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeShort(msg.getID());
        msg.writeCpp(out);
    }
}
