/*
 * Answers a client's certificate challenge: cryptExecute decrypts a CertificateRequest with the
 * server key and passes its seed to handleCertificate. handleCertificate is public so that other
 * tasks can reuse it with a seed they already hold, as QuickLoginTask does. It asks
 * CertificateServerPart for a response built from the seed and then sends a CertificateResponse.
 */
package accountserver.loginSequence.cryptTasks;

import accountServerMsgs.fromClient.CertificateRequest;
import accountServerMsgs.toClient.CertificateResponse;

import accountserver.certificate.CertificateServerPart;
import accountserver.context.AccountServerContext;

import asserts.Verify;

import ioBase.CppOutSerializable;
import ioBase.SerializationException;

import java.security.DigestException;

import net.interfaces.Connection;
import net.interfaces.QueueOutPipe;

import org.jetbrains.annotations.NotNull;

import tools.crypto.RSACryptException;
import tools.crypto.exceptions.RSAInitException;

public class DecryptCertificateTask extends AbstractDecryptTask {
    public DecryptCertificateTask(@NotNull byte[] data,
                                  @NotNull AccountServerContext context,
                                  @NotNull RSACrypter rsaCrypter,
                                  @NotNull Connection conneciton,
                                  @NotNull QueueOutPipe<CppOutSerializable> outPipe) {
        super(data, context, rsaCrypter, conneciton, outPipe);
    }

    @Override
    public void cryptExecute() throws RSACryptException, SerializationException, RSAInitException {
        final CertificateRequest certificateRequest = getRsaCrypter().decryptMsg(getData(),
                new CertificateRequest());
        handleCertificate(certificateRequest.getSeed());
    }

    public void handleCertificate(@NotNull byte[] seed) {
        // Stays null when the context has no CertificateServerPart or when building the response
        // throws DigestException; the CertificateResponse is then built with null.
        byte[] responseData = null;
        CertificateServerPart certificate = CertificateServerPart.get(getContext());
        try {
            if (certificate != null) {
                responseData = certificate.createResponseToClient(seed);
            }
        } catch (DigestException e) {
            // The digest failure is only logged, and execution goes on to send the reply.
            Verify.warning("can''t create certificate response to client", e);
        }
        final CertificateResponse response = new CertificateResponse(responseData);
        // Sends the response once, through the encrypt-or-plain path.
        new SendEncryptedMsgTask(response, getRsaCrypter(), getConnection(), getOutPipe(),
                getContext().isDoCipher()).run();
    }
}
