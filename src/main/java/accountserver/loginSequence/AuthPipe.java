/*
 * Drives the encrypted part of the login dialog on one connection. Each incoming RSAEncryptedMsg
 * is matched against its encryption method and the current dialog state to pick a crypt task,
 * which then runs on the context's crypt thread pool. A method that does not fit the state, or a
 * failed read, ends the login with SERVERERROR. The state field advances as soon as a task is
 * chosen, before that task runs, so the next message is judged by the new state.
 */
package accountserver.loginSequence;

import accountServerMsgs.toClient.RSAEncryptedMsg;

import accountShardCommons.LoginResult;

import accountserver.context.AccountServerContext;
import accountserver.cryptPool.CryptThreadPool;
import accountserver.loginSequence.cryptTasks.AbstractCryptTask;
import accountserver.loginSequence.cryptTasks.CryptedLoginTask;
import accountserver.loginSequence.cryptTasks.DecryptCertificateTask;
import accountserver.loginSequence.cryptTasks.DecryptPublicKeyTask;
import accountserver.loginSequence.cryptTasks.FalseCryptTask;
import accountserver.loginSequence.cryptTasks.QuickLoginTask;
import accountserver.loginSequence.cryptTasks.RSACrypter;
import accountserver.pipes.UnexpectedDataInputPipe;

import asserts.Verify;

import ioBase.CppOutSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationException;

import java.io.IOException;

import net.interfaces.Connection;
import net.interfaces.InputPipe;
import net.interfaces.QueueOutPipe;

import org.jetbrains.annotations.NotNull;

public class AuthPipe implements InputPipe {

  @NotNull
  private final Connection connection;

  @NotNull
  private final QueueOutPipe<CppOutSerializable> outPipe;

  @NotNull
  private final RSACrypter rsaCrypter;

  @NotNull
  private final AccountServerContext context;

  /**
   * Starts at PublicKey. Only SecretKey and RandomKey messages move it forward, and no branch ever
   * moves it back.
   */
  @NotNull
  private DialogState dialogState = DialogState.PublicKey;

  private final int cryptTimeout;

  public AuthPipe( @NotNull AccountServerContext context, @NotNull Connection connection, @NotNull QueueOutPipe<CppOutSerializable> outPipe,
                   @NotNull RSACrypter rsaCrypter , int cryptTimeout) {
    this.connection = connection;
    this.outPipe = outPipe;
    this.rsaCrypter = rsaCrypter;
    this.context = context;
    this.cryptTimeout = cryptTimeout;
  }

  @Override
  public void receiveData( @NotNull SerializationDataInput in ) {
    try {
      RSAEncryptedMsg encryptedMsg = in.readObject(new RSAEncryptedMsg());
      byte[] data = encryptedMsg.getData();
      AbstractCryptTask task = null;
      switch (encryptedMsg.getEncryptionMethod()) {
        case NotEncrypted:
          // An unencrypted quick login is accepted only before any key exchange. The state is left
          // unchanged, and an UnexpectedDataInputPipe with the crypt timeout is attached to the
          // connection.
          if( dialogState == DialogState.PublicKey) {
            task = new QuickLoginTask(encryptedMsg.getData(), context, rsaCrypter, connection, outPipe);
            UnexpectedDataInputPipe.attach(connection, cryptTimeout, "quick login task is active");
          }
          break;
        case SecretKey:
          if( dialogState == DialogState.PublicKey ) {
            // With ciphering on, a DecryptPublicKeyTask runs and a certificate is expected next.
            // With ciphering off, a FalseCryptTask runs and the dialog skips straight to the
            // login-password step. For example, with ciphering on the accepted sequence is
            // SecretKey, RandomKey (certificate), RandomKey (login); with it off it is SecretKey,
            // RandomKey (login).
            task = context.isDoCipher() ? new DecryptPublicKeyTask(data, rsaCrypter, connection, outPipe): new FalseCryptTask(data, rsaCrypter, connection, outPipe);
            dialogState = context.isDoCipher() ? DialogState.EncryptedCertificate : DialogState.EncryptedLoginPassword;
          }
          break;
        case RandomKey:
          if( dialogState == DialogState.EncryptedLoginPassword ) {
            task = new CryptedLoginTask(data, context, rsaCrypter, connection, outPipe);
            UnexpectedDataInputPipe.attach(connection, cryptTimeout, "CryptedLoginTask is active");
          } else if( dialogState == DialogState.EncryptedCertificate ) {
            task = new DecryptCertificateTask(data, context, rsaCrypter, connection, outPipe);
            dialogState = DialogState.EncryptedLoginPassword;
          }
          break;
        default:break;
      }
      // A null task covers every mismatch, for example RandomKey while still in PublicKey, or a
      // second SecretKey after the key step has moved the state on.
      if( task == null ) {
        UnexpectedDataInputPipe.handleErrorOnLogin(connection, outPipe, LoginResult.SERVERERROR, "wrong encryption method or server state (" +  encryptedMsg.getEncryptionMethod() + " : " + dialogState );
      } else {
        CryptThreadPool.get(context).execute(task);
      }
    } catch (SerializationException e) {
      Verify.warning("error while deserializing key request (" + connection.toString() + ')', e);
      UnexpectedDataInputPipe.handleErrorOnLogin( connection, outPipe, LoginResult.SERVERERROR, "serialization error");
    } catch (IOException e) {
      Verify.warning("error while reading data (" + connection.toString() + ')', e);
      UnexpectedDataInputPipe.handleErrorOnLogin( connection, outPipe, LoginResult.SERVERERROR, "io error");
    }
  }

  private enum DialogState {
    PublicKey, EncryptedCertificate, EncryptedLoginPassword
  }
}
