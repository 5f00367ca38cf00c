// Stand-in for the maker's accountServerMsgs library: RSA-encrypted data of the key exchange and the login, in both directions.
package accountServerMsgs.toClient;

import accountServerMsgs.AccountServerFactories;
import accountShardCommons.MsgFields;

import ioBase.IdedCppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

/**
 * The server sends it behind its id; the client sends it bare (AuthPipe knows what comes).
 */
public class RSAEncryptedMsg implements IdedCppSerializable, AccountServerFactories.ServerEvent {
    public static final short ID = 5;

    @NotNull
    private EncryptionMethod encryptionMethod = EncryptionMethod.NotEncrypted;
    @NotNull
    private byte[] data = new byte[0];

    public RSAEncryptedMsg() {
    }

    public RSAEncryptedMsg(@NotNull EncryptionMethod encryptionMethod, @NotNull byte[] data) {
        this.encryptionMethod = encryptionMethod;
        this.data = data;
    }

    public short getID() {
        return ID;
    }

    @NotNull
    public EncryptionMethod getEncryptionMethod() {
        return encryptionMethod;
    }

    @NotNull
    public byte[] getData() {
        return data;
    }

    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        encryptionMethod = MsgFields.readEnum(in, EncryptionMethod.values());
        data = MsgFields.readBytes(in);
    }

    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeInt(encryptionMethod.ordinal());
        out.writeBytes(data);
    }

    @Override
    @NotNull
    public String toString() {
        return "RSAEncryptedMsg(" + encryptionMethod + ", " + data.length + " bytes)";
    }

    /** Which keys the data is encrypted with. */
    public enum EncryptionMethod {
        /** Plain data. */
        NotEncrypted,
        /** With a built-in key. */
        SecretKey,
        /** With the key the peer generated for this login. */
        RandomKey,
        /** With the peer's generated key, then with a built-in key. */
        RandomAndSecretKey
    }
}
