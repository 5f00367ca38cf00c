/*
 * Gives a connection an input pipe for when no more client input is expected. sendAndAttach
 * optionally queues and flushes one last message, sets a close timeout, then attaches the pipe.
 * The pipe drops the first batch of data it receives message by message, and any data after that
 * closes the connection with the state text. handleErrorOnLogin and attach are shortcuts for a
 * login failure reply and for attaching without a message.
 */
package accountserver.pipes;

import accountServerMsgs.toClient.LoginResultMsg;

import accountShardCommons.LoginResult;

import asserts.Verify;

import ioBase.CppOutSerializable;
import ioBase.IdedCppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationException;

import net.interfaces.Connection;
import net.interfaces.InputPipe;
import net.interfaces.QueueOutPipe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UnexpectedDataInputPipe implements InputPipe {
  @NotNull
  private final Connection connection;
  @NotNull
  private final String message;
  /**
   * Starts true, so the first receiveData call drains everything pending and only later calls
   * close the connection.
   */
  private boolean justAttached = true;

  public static void handleErrorOnLogin(@NotNull Connection connection, @NotNull QueueOutPipe<CppOutSerializable> outPipe,
                                        @NotNull LoginResult result, @NotNull String reason) {
    final LoginResultMsg msg = new LoginResultMsg(result, reason, "");
    final int timeoutLongMillis = 10000;
    sendAndAttach(connection, outPipe, msg, timeoutLongMillis, "login error: " + reason);
  }

  public static void sendAndAttach(@NotNull Connection connection, @Nullable QueueOutPipe<CppOutSerializable> outPipe, @Nullable IdedCppSerializable msgToSend,
                                   int closeTimeout, @NotNull String message) {
    final UnexpectedDataInputPipe inputPipe = new UnexpectedDataInputPipe(connection, message);
    // The final message is queued and flushed before the timeout is set and the pipe is attached,
    // and only when both the pipe and the message are non-null.
    if (outPipe != null && msgToSend != null) {
      outPipe.addMsgToQueue(msgToSend);
      outPipe.flushAndSend();
    }
    connection.setTimeout(closeTimeout, "close timeout expired, timeout " + closeTimeout + ", state \"" + message + '"', null);
    connection.attachInputPipe(inputPipe);
  }

  public static void attach(@NotNull Connection connection, int closeTimeout, @NotNull String message) {
    sendAndAttach(connection, null, null, closeTimeout, message);
  }

  public UnexpectedDataInputPipe(@NotNull Connection connection, @NotNull String message) {
    this.connection = connection;
    // For example, the state "login error: bad" becomes "unexpected data (login error: bad)",
    // which is the close reason used by receiveData.
    this.message = "unexpected data (" + message + ')';
  }

  @Override
  public void receiveData(@NotNull SerializationDataInput in) {
    if (justAttached) {
      justAttached = false;
      try {
        // Skips whole messages until the input is empty, so a batch that arrives right after
        // attaching is dropped rather than parsed.
        while (in.available() > 0)
          in.skipMsg();
      } catch (SerializationException e) {
        Verify.fail("serialization exception", e);
      }
    } else { connection.close(message, null); }
  }
}
