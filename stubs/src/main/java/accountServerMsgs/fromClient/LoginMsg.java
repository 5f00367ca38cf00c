// Stand-in for the maker's accountServerMsgs library: the client's login, password and version, read bare after RSA decryption.
package accountServerMsgs.fromClient;

import accountShardCommons.MsgFields;

import ioBase.CppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

public class LoginMsg implements CppSerializable {
    @NotNull
    private String userName = "";
    @NotNull
    private String password = "";
    private int versionNumber;

    public LoginMsg() {
    }

    public LoginMsg(@NotNull String userName, @NotNull String password, int versionNumber) {
        this.userName = userName;
        this.password = password;
        this.versionNumber = versionNumber;
    }

    @NotNull
    public String getUserName() {
        return userName;
    }

    @NotNull
    public String getPassword() {
        return password;
    }

    public int getVersionNumber() {
        return versionNumber;
    }

    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        userName = MsgFields.readString(in);
        password = MsgFields.readString(in);
        versionNumber = in.readInt();
    }

    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeString(userName);
        out.writeString(password);
        out.writeInt(versionNumber);
    }

    @Override
    @NotNull
    public String toString() {
        return "LoginMsg(" + userName + ", version " + versionNumber + ')';
    }
}
