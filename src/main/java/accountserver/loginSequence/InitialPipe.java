/*
 * Runs the first stage of a client login as a message sequence. A SolutionHandler checks the
 * client's factorization of numberToFactorize, and a ValidationResponseHandler checks the client's
 * hash of a random seed. Each handler's initialAction queues and flushes its challenge, either a
 * ProblemMsg or a ValidationRequest. A correct hash puts the connection into the to-account queue,
 * and once that queue is passed, the connection's input moves to the AuthPipe. Any failure ends
 * the login through UnexpectedDataInputPipe.handleErrorOnLogin.
 */
package accountserver.loginSequence;

import accountServerMsgs.fromClient.SolutionMsg;
import accountServerMsgs.fromClient.ValidationResponse;
import accountServerMsgs.toClient.ProblemMsg;
import accountServerMsgs.toClient.ValidationRequest;

import accountShardCommons.LoginResult;

import accountserver.clientQueues.ClientQueue;
import accountserver.clientQueues.ToAccountQueue;
import accountserver.context.AccountServerContext;
import accountserver.pipes.UnexpectedDataInputPipe;

import asserts.Verify;

import ioBase.CppOutSerializable;
import ioBase.CppSerializable;
import ioBase.SerializationException;

import java.util.Arrays;

import javax.crypto.IllegalBlockSizeException;

import net.interfaces.Connection;
import net.interfaces.QueueOutPipe;
import net.pipes.MessageSequenceInputPipe;

import org.jetbrains.annotations.NotNull;

public class InitialPipe extends MessageSequenceInputPipe<CppSerializable> {
  private final long numberToFactorize;
  @NotNull
  private final Connection connection;
  @NotNull
  private final QueueOutPipe<CppOutSerializable> outPipe;
  @NotNull
  private final AuthPipe nextPipe;
  @NotNull
  private final AccountServerContext context;

  public InitialPipe( @NotNull Connection connection,  @NotNull QueueOutPipe<CppOutSerializable> outPipe,
                      long numberToFactorize, @NotNull AuthPipe nextPipe, @NotNull AccountServerContext context ) {
    super(connection , new UnexpectedDataInputPipe( connection, "problem pipe"), 2);
    this.connection = connection;
    this.outPipe = outPipe;
    this.numberToFactorize = numberToFactorize;
    this.context = context;
    this.nextPipe = nextPipe;
    addMsgClassAndHandler( SolutionMsg.class, new SolutionHandler() );
    addMsgClassAndHandler( ValidationResponse.class, new ValidationResponseHandler() );
  }


  protected void handleSerializationError( @NotNull SerializationException e ) {
    handleError( LoginResult.SERVERERROR, "serialization error, " + e.getMessage());
  }

  private void handleError( @NotNull LoginResult result, @NotNull String reason) {
    UnexpectedDataInputPipe.handleErrorOnLogin( connection, outPipe, result, reason );
  }

  private class SolutionHandler implements Handler<SolutionMsg> {

    public void initialAction() {
      outPipe.addMsgToQueue( new ProblemMsg(numberToFactorize));
      outPipe.flushAndSend();
    }

    @Override
    public void handle( @NotNull SolutionMsg obj ) {
      long firstFactor = obj.getFirst();
      long secondFactor = obj.getSecond();
      // Both factors must exceed 1, so trivial answers like 1 × n fail; a product past the range
      // of a long (a non-zero high half) fails too, so one that wraps around to the number does not pass.
      if ( Math.multiplyHigh( firstFactor, secondFactor ) != 0 || firstFactor * secondFactor != numberToFactorize
           || firstFactor <= 1 || secondFactor <= 1) {
        // A correct answer sends nothing here; only a wrong one ends the login, with
        // CLIENTVALIDATIONFAILED. For example, with 77 the pair 7 and 11 passes, while 1 and 77
        // fails the lower-bound check.
        handleError( LoginResult.CLIENTVALIDATIONFAILED, "wrong factorization");
      }
    }
  }

  private class ValidationResponseHandler implements Handler<ValidationResponse> {
    /**
     * Sized to the validation hash's block size and filled with fresh random bytes in the
     * constructor, so each pipe gets its own seed. The field initializer runs before the
     * constructor body, so the array already exists when nextBytes fills it.
     */
    @NotNull
    private final byte[] validationSeed = new byte[context.getValidationHash().getBlockSize()];

    public ValidationResponseHandler() {
      context.getRandGen().get().nextBytes(validationSeed);
    }

    public void initialAction() {
      outPipe.addMsgToQueue( new ValidationRequest(validationSeed));
      outPipe.flushAndSend();
    }
    @Override
    public void handle( @NotNull ValidationResponse obj ) {
      try {
        byte[] expectedHash = context.getValidationHash().getHash(validationSeed);
        // The client must return exactly the hash of the seed; a different length or any single
        // differing byte fails the check.
        if(Arrays.equals(expectedHash, obj.getHashValue())) {
          ClientQueue.QueuePassedCallback callback = new LoginQueueCallback();
          // A false return from addInQueue is treated as an overloaded server, and the login ends
          // with SERVERISOVERLOADED.
          if( !ToAccountQueue.get(context).addInQueue(outPipe, connection, callback) ) {
            handleError( LoginResult.SERVERISOVERLOADED, "account server is overloaded");
          }
        }  else {
          handleError( LoginResult.CLIENTVALIDATIONFAILED, "wrong validation hash value" );
        }
      } catch (IllegalBlockSizeException e) {
        Verify.fail( "Wrong block size for hash function", e );
        handleError( LoginResult.CLIENTVALIDATIONFAILED, "wrong block size");
      }

    }

  }

  private class LoginQueueCallback implements ClientQueue.QueuePassedCallback {
    @Override
    public void execute( boolean queueDroped ) {
      // A dropped queue closes the connection. Otherwise AuthPipe takes over the connection's
      // input and the encrypted login dialog begins.
      if( queueDroped ) {
        connection.close("client queue to account server droped", null);
      } else {
        connection.attachInputPipe( nextPipe );
      }
    }

  }

}
