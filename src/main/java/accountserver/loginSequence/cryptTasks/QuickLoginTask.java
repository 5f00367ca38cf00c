/*
 * Performs a relogin from a session id issued earlier. The received bytes are read directly as a
 * ReloginMsg, with no RSA decryption, and the id is resolved to a login through
 * SessionHolder.loadAndRemoveRelogin. On a match, the connection is named after the stored login
 * and the client's public key from the message is installed. The certificate challenge carried in
 * the message is then answered, and LoginMsgHelper.quickLogin runs; its result, if any, is sent
 * encrypted. An id that resolves to null yields a WRONGAUTHINFO login error.
 */
package accountserver.loginSequence.cryptTasks;

import accountServerMsgs.fromClient.ReloginMsg;
import accountServerMsgs.toClient.LoginResultMsg;

import accountShardCommons.LoginResult;

import accountserver.context.AccountServerContext;
import accountserver.helper.LoginMsgHelper;
import accountserver.pipes.UnexpectedDataInputPipe;
import accountserver.session.SessionHolder;

import basement.save.ServerSerializationFactory;

import io.cppSerialization.SerializationInParams;
import io.cppSerialization.cppStreams.CppObjectInput;

import ioBase.CppOutSerializable;
import ioBase.SerializationException;

import java.nio.ByteBuffer;

import net.interfaces.Connection;
import net.interfaces.QueueOutPipe;

import org.jetbrains.annotations.NotNull;

import tools.crypto.RSACryptException;
import tools.crypto.exceptions.RSAInitException;

public class QuickLoginTask extends AbstractDecryptTask {
    public QuickLoginTask(@NotNull byte[] data,
                          @NotNull AccountServerContext context,
                          @NotNull RSACrypter rsaCrypter,
                          @NotNull Connection conneciton,
                          @NotNull QueueOutPipe<CppOutSerializable> outPipe) {
        super(data, context, rsaCrypter, conneciton, outPipe);
    }

    @Override
    public void cryptExecute() throws RSACryptException, SerializationException, RSAInitException {
        CppObjectInput cppObjectInput = new CppObjectInput(ByteBuffer.wrap(getData()),
                new SerializationInParams(ServerSerializationFactory.instance(), 1));
        ReloginMsg reloginMsg = cppObjectInput.readObject(new ReloginMsg());
        String login = SessionHolder.get(getContext()).loadAndRemoveRelogin(reloginMsg.getReloginId());
        if (login != null) {
            getConnection().setName(login);
            // Must run before handleCertificate and the result send, because both encrypt with the
            // received client key.
            getRsaCrypter().initPublicKey(reloginMsg.getModulus(), reloginMsg.getExponent());
            // A temporary DecryptCertificateTask is built only to reuse handleCertificate; its
            // cryptExecute is never run, so the data passed here is not decrypted.
            new DecryptCertificateTask(getData(), getContext(), getRsaCrypter(), getConnection(), getOutPipe())
                    .handleCertificate(reloginMsg.getCertificateRequest());
            final LoginResultMsg resultMsg = LoginMsgHelper.get(getContext()).quickLogin(getConnection(), getOutPipe(), login);
            if (resultMsg != null) {
                new SendEncryptedMsgTask(resultMsg, getRsaCrypter(), getConnection(), getOutPipe(),
                        getContext().isDoCipher()).run();
            }
        } else {
            UnexpectedDataInputPipe.handleErrorOnLogin(getConnection(), getOutPipe(), LoginResult.WRONGAUTHINFO,
                    "relogin id not found");
        }
    }
}
