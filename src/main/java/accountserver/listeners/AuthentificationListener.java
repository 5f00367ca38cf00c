/*
 * Accepts new client connections to the account server and, for each one, builds a chain of input
 * pipes: a network version check, then a message digest check, then an initial stage holding a
 * number built from two primes, then authentication. Every stage replies through one queued output
 * pipe per connection. A nested generator hands out that number and, on each tick, regenerates its
 * prime stores once the configured timeout has passed. createAndAdd registers the listener in the
 * server context and in its tick list.
 */
package accountserver.listeners;

import accountServerMsgs.AccountServerFactories;

import accountserver.cfg.CryptoCfg;
import accountserver.clientQueues.ToAccountQueue;
import accountserver.clientQueues.ToShardQueue;
import accountserver.context.AccountServerContext;
import accountserver.context.AccountServerObj;
import accountserver.loginSequence.AuthPipe;
import accountserver.loginSequence.InitialPipe;
import accountserver.loginSequence.PrimesStorage;
import accountserver.loginSequence.cryptTasks.RSACrypter;
import accountserver.shard.ShardsHolder;

import clientMsgsFactory.ClientMsgFactory;
import clientMsgsFactory.DigestListChecker;

import ioBase.CppOutSerializable;
import ioBase.IdedCppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import java.security.SecureRandom;

import net.NetVersion;
import net.helpers.DefaultHandlers;
import net.interfaces.Connection;
import net.interfaces.InputPipe;
import net.interfaces.NetListener;
import net.interfaces.QueueOutPipe;
import net.pipes.OutSerializator;
import net.pipes.QueueOutPipeImpl;
import net.pipes.msgQueues.ThreadSafeMsgQueue;
import net.version.MsgVersionCheck;
import net.version.VersionCheckInputPipe;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

import system.base.Context;
import system.base.context.Global;
import system.base.tickables.Tickable;

import tools.crypto.RSAKeySet;

public class AuthentificationListener implements NetListener, Tickable, AccountServerObj {
    @NotNull
    private static final Logger logger = Logger.getLogger(AuthentificationListener.class);

    private static int s_accountContextId = -1;

    @NotNull
    public static AuthentificationListener get(@NotNull AccountServerContext context) {
        // Looks up the instance that createAndAdd registered under s_accountContextId.
        return context.sure(s_accountContextId);
    }

    @NotNull
    public static AuthentificationListener createAndAdd(@NotNull AccountServerContext context,
                                                        @NotNull RSAKeySet rsaKeySet,
                                                        int sessionTimeout,
                                                        @NotNull PrimesStorage smallPrimes,
                                                        @NotNull PrimesStorage bigPrimes,
                                                        @NotNull CryptoCfg cryptoCfg
    ) {
        // Construction reads ToAccountQueue from the context, so that queue has to be registered
        // before this call.
        AuthentificationListener listener = new AuthentificationListener(context, rsaKeySet, sessionTimeout, smallPrimes, bigPrimes, cryptoCfg);
        context.add(s_accountContextId, listener);
        // Adding the listener to the tickables is what makes tick, and so prime regeneration, run.
        context.getTickables().add(listener);
        return listener;
    }

    @NotNull
    private final AccountServerContext context;
    @NotNull
    private final ToAccountQueue clientQueue;
    /**
     * One SecureRandom per thread, taken from the context and shared by every connection's
     * RSACrypter.
     */
    @NotNull
    private final ThreadLocal<SecureRandom> rndGen;
    @NotNull
    private final RSAKeySet rsaKeySet;
    private final int sessionTimeout;
    @NotNull
    private final ProblemGenerator problemGenerator;
    @NotNull
    private CryptoCfg cryptoCfg;

    private AuthentificationListener(@NotNull AccountServerContext context, @NotNull RSAKeySet rsaKeySet, int sessionTimeout, @NotNull PrimesStorage smallPrimes, @NotNull PrimesStorage bigPrimes, @NotNull CryptoCfg cryptoCfg) {
        this.context = context;
        this.rndGen = context.getRandGen();
        this.rsaKeySet = rsaKeySet;
        this.sessionTimeout = sessionTimeout;

        clientQueue = ToAccountQueue.get(context);

        this.cryptoCfg = cryptoCfg;
        // The regen timeout from the config is in seconds; ProblemGenerator turns it into
        // milliseconds.
        this.problemGenerator = new ProblemGenerator(smallPrimes, bigPrimes, cryptoCfg.getRegentPrimesTimeout(), cryptoCfg.isFakeProblem());
    }

    @Override
    public void connectionClosed(@NotNull Connection connection, @NotNull String reason, @Nullable Exception e) {
        // Only logs the closing with its reason and the exception, which may be null.
        logger.info(connection + " closed (" + reason + "; " + e + ')');
    }

    @Override
    public void newConnection(@NotNull Connection connection) {
        // Each connection gets its own number, taken before any pipe is built; with the fake flag
        // it is always 6.
        long toFactorize = problemGenerator.getProblem();
        // One output queue per connection, shared by every stage of the chain so each can reply on
        // the same connection.
        QueueOutPipe<CppOutSerializable> outPipe =
                new QueueOutPipeImpl<>(connection, new AccountToClientSerializator(), new ThreadSafeMsgQueue(), DefaultHandlers.<CppOutSerializable>create());
        AuthPipe authPipe = new AuthPipe(
                context,
                connection, outPipe,
                new RSACrypter(rndGen, rsaKeySet),
                cryptoCfg.getCryptTimeout()
        );
        // InitialPipe holds the number for this connection and is given authPipe as its successor.
        InitialPipe initialPipe = new InitialPipe(connection, outPipe, toFactorize, authPipe, context);

        MsgVersionCheck msgVersionCheck = new AccountMsgVersionCheck(
                AccountServerFactories.getCmdInstance(),
                AccountServerFactories.getEventInstance(),
                connection,
                outPipe,
                initialPipe
        );

        // The first stage to see client data: it checks against NetVersion.accountServer() and has
        // msgVersionCheck as its next pipe.
        VersionCheckInputPipe versionPipe = new AccountServerVersionPipe(
                NetVersion.accountServer(),
                connection,
                msgVersionCheck,
                outPipe
        );
        connection.attachOutputPipe(outPipe);
        connection.attachInputPipe(versionPipe);
        // The whole login sequence must finish within sessionTimeout, or the connection times out
        // with the given reason.
        connection.setTimeout(sessionTimeout, "authentification timeout expired", null);
    }

    @Override
    public void tick(@NotNull Context<Global> tickContext) {
        // Runs on every tick; regeneration itself happens only once the timeout has passed.
        problemGenerator.checkRegen();
    }

    @NotNull
    @TestOnly
    public ToAccountQueue getQueue() {
        return clientQueue;
    }

    @Nullable
    @TestOnly
    public ToShardQueue getQueueToShard(@NotNull String shardName) {
        return ShardsHolder.get(context).getQueueToShard(shardName);
    }

    /**
     * Produces the per-connection number and refreshes both prime stores on a timer;
     * lastUpdateTime starts at construction, so the first regeneration waits a full timeout.
     */
    private static class ProblemGenerator {
        @NotNull
        private final PrimesStorage smallPrimes;
        @NotNull
        private final PrimesStorage bigPrimes;
        private long lastUpdateTime = System.currentTimeMillis();
        private final long regenTimeout;
        private final boolean isFakeProblem;

        public ProblemGenerator(@NotNull PrimesStorage smallPrimes, @NotNull PrimesStorage bigPrimes, int regenTimeout, boolean isFakeProblem) {
            this.smallPrimes = smallPrimes;
            this.bigPrimes = bigPrimes;
            // Seconds to milliseconds; the long literal keeps the product in long, so 3600 becomes
            // 3600000 and large values do not overflow int.
            this.regenTimeout = regenTimeout * 1000L;
            this.isFakeProblem = isFakeProblem;
        }

        public void checkRegen() {
            // With the fake problem the primes are never regenerated, since getProblem does not
            // use them then.
            if (isFakeProblem) {
                return;
            }
            long now = System.currentTimeMillis();
            // The timeout must be strictly exceeded: with a 60000 ms timeout and a last update at
            // 1000, regeneration happens at 61001, not at 61000.
            if (lastUpdateTime + regenTimeout < now) {
                lastUpdateTime = now;
                smallPrimes.regeneratePrimes();
                bigPrimes.regeneratePrimes();
            }
        }

        public long getProblem() {
            // Multiplies one prime from each store into a long.
            return isFakeProblem ? 6 : smallPrimes.getPrime() * bigPrimes.getPrime();
        }

    }

    private static class AccountToClientSerializator implements OutSerializator<CppOutSerializable> {
        @Override
        public void serializeMsg(@NotNull CppOutSerializable msg, @NotNull SerializationDataOutput out) throws SerializationException {
            // Only identified messages get a short ID prefix; others, such as the version reply,
            // are written as bare payload.
            if (msg instanceof IdedCppSerializable) {
                out.writeShort(((IdedCppSerializable) msg).getID());
            }
            msg.writeCpp(out);
        }
    }

    /**
     * Checks the digest lists of the command and event factories before data reaches the next
     * input pipe.
     */
    public static class AccountMsgVersionCheck extends MsgVersionCheck {
        public AccountMsgVersionCheck(@NotNull ClientMsgFactory<?, ?> cmdFactory,
                                      @NotNull ClientMsgFactory<?, ?> eventFactory,
                                      @NotNull Connection connection,
                                      @NotNull QueueOutPipe<CppOutSerializable> outPipe, @NotNull InputPipe nextInputPipe) {
            super(new DigestListChecker[]{cmdFactory, eventFactory}, connection, outPipe, nextInputPipe);
        }

        @Override
        public void receiveData(@NotNull SerializationDataInput in) {
            super.receiveData(in);
        }
    }

    /**
     * Version stage that answers the client through the connection's shared output queue.
     */
    private static class AccountServerVersionPipe extends VersionCheckInputPipe {
        @NotNull
        private final QueueOutPipe<CppOutSerializable> outPipe;

        public AccountServerVersionPipe(int version,
                                        @NotNull Connection connection,
                                        @NotNull InputPipe nextPipe,
                                        @NotNull QueueOutPipe<CppOutSerializable> outPipe
        ) {
            super(version, connection, nextPipe);
            this.outPipe = outPipe;
        }

        @Override
        public void versionChecked(boolean isGoodVersion, final int ourVersion, final int clientVersion) {
            // Replies with the server's own version as a bare int and flushes at once; the reply
            // is the same whether or not the version matched.
            outPipe.addMsgToQueue(new CppOutSerializable() {
                @Override
                public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
                    out.writeInt(ourVersion);
                }
            });
            outPipe.flushAndSend();
        }
    }
}
