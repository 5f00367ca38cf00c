/*
 * Runs one cryptographic step of the login exchange as a thread-pool task. It holds the RSA
 * crypter, the client connection and the outgoing message queue, and subclasses read all three
 * through the getters. run fixes the error handling in one place: subclasses put their work in
 * cryptExecute. Any serialization, RSA setup or RSA failure thrown there is logged and turned into
 * a server-error login reply through UnexpectedDataInputPipe. Exceptions other than these three
 * checked ones are not caught here.
 */
package accountserver.loginSequence.cryptTasks;

import accountShardCommons.LoginResult;

import accountserver.pipes.UnexpectedDataInputPipe;

import asserts.Verify;

import ioBase.CppOutSerializable;
import ioBase.SerializationException;

import net.interfaces.Connection;
import net.interfaces.QueueOutPipe;

import org.jetbrains.annotations.NotNull;

import tools.concurrent.threadPool.Task;
import tools.crypto.RSACryptException;
import tools.crypto.exceptions.RSAInitException;

public abstract class AbstractCryptTask extends Task {
    @NotNull
    private final RSACrypter rsaCrypter;
    @NotNull
    private final Connection connection;
    @NotNull
    private final QueueOutPipe<CppOutSerializable> outPipe;

    public AbstractCryptTask(@NotNull final RSACrypter rsaCrypter,
                             @NotNull final Connection connection,
                             @NotNull final QueueOutPipe<CppOutSerializable> outPipe) {
        this.rsaCrypter = rsaCrypter;
        this.connection = connection;
        this.outPipe = outPipe;
    }

    /**
     * Final so that no subclass can bypass the shared handling; each of the three checked
     * exceptions maps to LoginResult.SERVERERROR and differs only in the reason text and the log
     * level.
     */
    public final void run() {
        try {
            cryptExecute();
        } catch (SerializationException e) {
            // A serialization failure goes through Verify.fail, while both RSA failures below are
            // only logged with Verify.warning.
            Verify.fail("error while deserializing message (" + connection.toString() + ')', e);
            UnexpectedDataInputPipe.handleErrorOnLogin(connection, outPipe, LoginResult.SERVERERROR,
                    "serialization error");
        } catch (RSAInitException e) {
            Verify.warning("error while reading data (" + connection.toString() + ')', e);
            UnexpectedDataInputPipe.handleErrorOnLogin(connection, outPipe, LoginResult.SERVERERROR,
                    "can't init RSA");
        } catch (RSACryptException e) {
            Verify.warning("error while reading data (" + connection.toString() + ')', e);
            UnexpectedDataInputPipe.handleErrorOnLogin(connection, outPipe, LoginResult.SERVERERROR, "RSA error");
        }
    }

    public abstract void cryptExecute() throws RSACryptException, SerializationException, RSAInitException;

    @NotNull
    public Connection getConnection() {
        return connection;
    }

    @NotNull
    public QueueOutPipe<CppOutSerializable> getOutPipe() {
        return outPipe;
    }

    @NotNull
    public RSACrypter getRsaCrypter() {
        return rsaCrypter;
    }
}
