/*
 * Starts, ticks and stops an account server on top of ApplicationStarter. start first reads the
 * base server config, plus a separate build XML file named by its build attribute, into crypto,
 * net, timeout and misc config objects. It then creates a net engine whose uncaught-exception
 * handler shuts the server down, opens a writable and a read-only database context, and hands them
 * with an authenticator to AccountServerHelper.start. The resulting account context and a new
 * global context are kept in fields that isAlive, tick and shutdownSafe read, so start must
 * complete before any of them is called. Every launch failure is reported through Verify.fail and
 * rethrown as LaunchException.
 */
package accountserver;

import accountserver.AccountServerHelper.AccountServerLaunchException;
import accountserver.accountdb.AccountServerFactory;
import accountserver.accountdb.DBContext;
import accountserver.authenticator.Authenticator;
import accountserver.authenticator.AuthenticatorContext;
import accountserver.authenticator.AuthenticatorException;
import accountserver.cfg.CryptoCfg;
import accountserver.cfg.MiscCfg;
import accountserver.cfg.NetCfg;
import accountserver.cfg.TimeoutsCfg;
import accountserver.context.AccountServerContext;
import accountserver.listeners.ApproveListener;

import asserts.Verify;

import dbcommons.exception.DBContextCreationException;
import dbcommons.exception.InvalidVersionException;

import java.io.IOException;
import java.net.InetAddress;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import javax.management.RuntimeErrorException;

import launch.ApplicationStarter;

import net.listenThread.NetEngine;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import system.base.Context;
import system.base.LaunchException;
import system.base.LogFileAppender;
import system.base.context.ContextImpl;
import system.base.context.Global;

import tools.commons.cfgLoad.ServerBaseConfig;
import tools.commons.net.NetException;
import tools.commons.net.NetUtils;
import tools.concurrent.ThreadSafe;
import tools.crypto.RSAUtils;

@ThreadSafe
public class AccountServerStarter extends ApplicationStarter {
    @NotNull
    private static final Logger   log           = Logger.getLogger(AccountServerStarter.class);
  /**
   * Returned unchanged by every tick call: 100 milliseconds.
   */
  private static final long SLEEP_TIME_MS = 100;

    @NotNull
    private CryptoCfg         cryptoCfg;
    @NotNull
    private NetCfg            netCfg;
    @NotNull
    private TimeoutsCfg       timeoutsCfg;
    @NotNull
    private MiscCfg           miscCfg;
    @NotNull
    private AccountServerFactory factory;
    /**
     * Built by AccountServerHelper.start and read by isAlive, tick and shutdownSafe.
     */
    @NotNull
    private AccountServerContext accountContext;
    /**
     * Created at the end of start and passed to each tick of the account context's tickables.
     */
    @NotNull
    private Context<Global> globalContext;

    /** {@inheritDoc} */
    public boolean isAlive() {
        // The server counts as alive until the approve listener bound to the account context
        // reports that it is time to die.
        return !ApproveListener.get(accountContext).isTimeToDie();
    }


    public void start(@NotNull String mapsFileName, @NotNull ServerBaseConfig cfg) {
        log.info("starting account server...");

        try {
            // Must run first, because the factory and every config object used below are assigned
            // inside loadConfig.
            loadConfig(cfg);
            // The handler logs the failure and shuts the server down. It rethrows only Errors,
            // wrapped in RuntimeErrorException; other throwables stop the server without being
            // rethrown.
            NetEngine.create(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(@Nullable Thread t, @Nullable Throwable e) {
                    log.error("unhandled exception " + e + " in thread " + t + ", stopping account server", e);
                    shutdown();
                    if (e instanceof Error) {
                        throw new RuntimeErrorException((Error) e);
                    }
                }
            });

            // The writable context is shared by the server helper and the authenticator, while the
            // read-only context goes only to the helper.
            final DBContext dbContext = factory.createContext();
            final DBContext dbContextRead = factory.createReadOnlyContext();
            accountContext = AccountServerHelper.start(cryptoCfg, netCfg, timeoutsCfg, miscCfg, dbContext, dbContextRead,
                    Authenticator.createInstance(cfg.server(),
                            new AuthenticatorContext(dbContext)));
            globalContext = new ContextImpl<Global>(Global.class);
            // Flushes the log appenders once startup has finished.
            LogFileAppender.flushAppenders();
        } catch (AccountServerLaunchException e) {
            // LaunchException can be thrown here without a throws clause, so it is unchecked and
            // propagates to whatever called start.
            Verify.fail("exception running account server", e);
            throw new LaunchException(e);
        } catch (IOException e) {
            Verify.fail("", e);
            throw new LaunchException(e);
        } catch (InvalidVersionException e) {
            Verify.fail(e);
            throw new LaunchException(e);
         } catch (DBContextCreationException e) {
            Verify.fail(e);
            throw new LaunchException(e);
        } catch (AuthenticatorException e) {
            Verify.fail(e);
            throw new LaunchException(e);
        }
    }

    /**
     * Drives one round of every tickable registered in the account context, then returns the fixed
     * sleep value.
     */
    public long tick() {
        accountContext.getTickables().tick(globalContext);
        return SLEEP_TIME_MS;
    }

    @Override
    protected void shutdownSafe() {
        // Stops the account server through its helper, then the net engine, and flushes the log
        // appenders last.
        AccountServerHelper.shutDown(accountContext);
        NetEngine.shutDown();
        LogFileAppender.flushAppenders();
    }

    /**
     * Reads the primes and encryption settings from the build file. Missing primes number,
     * toFactorizeDegree or regenTimeoutS makes getInt throw NoSuchElementException, which
     * loadConfig catches. Key files default to paths under keys/. Key loading errors (I/O, key
     * spec, algorithm) are turned into AccountServerLaunchException.
     */
    private void createCryptoCfg(@NotNull Configuration build) throws AccountServerLaunchException {
        try {
            int primesNumber = build.getInt("primes[@number]");
            int toFactorizeDegree = build.getInt("primes[@toFactorizeDegree]");
            int regenPrimesTimeout = build.getInt("primes[@regenTimeoutS]");
            boolean isFakeProblem = build.getBoolean("primes[@fakeProblem]", false);
            // Defaults: rsaMaxReuse 1000, doCypher true, cryptTimeout -1, cryptPoolSize 20,
            // fakeProblem false.
            int maxReuse = build.getInt("encryption[@rsaMaxReuse]", 1000);

            String publicClientKeyModulus = build.getString("encryption.publicClientKey[@modulus]", "keys/rsa.client.modulus.bin");
            String publicClientKeyExponent = build.getString("encryption.publicClientKey[@exponent]", "keys/rsa.client.pubExponent.bin");
            // The client public key and the server private key are each rebuilt from a modulus
            // file and an exponent file.
            PublicKey clientBuiltInPublicKey = RSAUtils.loadPublicKey(publicClientKeyModulus, publicClientKeyExponent);

            String privateServerKeyModulus = build.getString("encryption.privateServerKey[@modulus]", "keys/rsa.server.modulus.bin");
            String privateServerKeyExponent = build.getString("encryption.privateServerKey[@exponent]", "keys/rsa.server.prvExponent.bin");
            PrivateKey serverBuiltInPrivateKey = RSAUtils.loadPrivateKey(privateServerKeyModulus, privateServerKeyExponent);

            // No default is given, so a missing certificate attribute yields null rather than an
            // exception.
            String certificatePath = build.getString("encryption[@certificate]");

            boolean doCypher = build.getBoolean("encryption[@doCypher]", true);
            int cryptTimeout = build.getInt("encryption[@cryptTimeout]", -1);
            int cryptPoolSize = build.getInt("encryption[@cryptPoolSize]", 20);

            // Turning off encryption or the primes problem is only logged here; both flags still
            // go to CryptoCfg unchanged.
            if (!doCypher) {
                log.info("encryption is switched off!");
            }
            if (isFakeProblem) {
                log.info("ddos protection is switched off!");
            }

            cryptoCfg = CryptoCfg.create(maxReuse, toFactorizeDegree, primesNumber, regenPrimesTimeout, isFakeProblem,
                    clientBuiltInPublicKey, serverBuiltInPrivateKey, certificatePath, doCypher, cryptTimeout, cryptPoolSize);
        } catch (IOException e) {
            throw new AccountServerLaunchException("failed to load crypto cfg", e);
        } catch (InvalidKeySpecException e) {
            throw new AccountServerLaunchException("failed to load crypto cfg", e);
        } catch (NoSuchAlgorithmException e) {
            throw new AccountServerLaunchException("failed to load crypto cfg", e);
        }
    }

    /**
     * Resolves a fallback bind address, reads the build file, then fills the net, crypto, timeout
     * and misc configs and the database factory. Ports and the build-file keys are required, and a
     * missing one surfaces as NoSuchElementException. That exception is converted to
     * AccountServerLaunchException.
     */
    private void loadConfig(@NotNull ServerBaseConfig cfg) throws AccountServerLaunchException {
        String anyAddr;
        try {
            InetAddress anyIP = NetUtils.getAnyLocalIP();
            anyAddr = anyIP.getHostAddress();
        }
        catch (NetException e) {
            Verify.warning("failed to receive any local ip, making 127.0.0.1", e);
            anyAddr = "127.0.0.1";
        }

        String buildFileName = cfg.server().getString("[@build]");
        // -1 when versionOnLogin is absent; the value is passed on to MiscCfg.
        int version = cfg.server().getInt("[@versionOnLogin]", -1);

        log.info("loading build from " + buildFileName);
        XMLConfiguration configuration;
        try {
            // A build file that cannot be read or parsed stops the launch here, before any other
            // setting is read.
            configuration = new XMLConfiguration(buildFileName);
        } catch (ConfigurationException e) {
            throw new AccountServerLaunchException("can't read build file " + buildFileName, e);
        }

        try {
            int authentificatePort = cfg.server().getInt("auth[@port]");
            String authentificateIP = cfg.server().getString("auth[@ip]", anyAddr);

            int approvePort = cfg.server().getInt("approve[@port]");
            String approveIP = cfg.server().getString("approve[@ip]", anyAddr);

            int apiPort = cfg.server().getInt("api[@port]");
            String apiHost = cfg.server().getString("api[@host]", anyAddr);

            int timeout = cfg.server().getInt("auth[@timeout]", -1);

            // Defaults to one minute expressed in milliseconds, that is 60000.
            int approvePingTimeout = cfg.server().getInt("approve[@pingTimeout]", (int) TimeUnit.MINUTES.toMillis(1));

            // Crypto settings come from the build file, not from the server section.
            createCryptoCfg(configuration);
            netCfg = new NetCfg(timeout, authentificateIP, authentificatePort, approveIP, approvePort, apiHost, apiPort,
                    approvePingTimeout);
            // Session, relogin and shardsRecount timeouts have no defaults and must all be present
            // in the build file.
            timeoutsCfg = new TimeoutsCfg(configuration.getInt("timeouts[@session]"), configuration.getInt("timeouts[@relogin]"),
                    configuration.getLong("timeouts[@shardsRecount]"));

            miscCfg = new MiscCfg(configuration.getInt("[@clientsLimit]"), configuration.getInt("queues[@queueLength]"),
                    version, configuration.getDouble("queues[@shardFactor]"), configuration.getInt("[@maxHidden]"));

            // A null factory is treated as a launch failure, just like a missing key.
            factory = AccountServerFactory.createInstance(cfg.server());
            if (factory == null) {
                throw new AccountServerLaunchException("can't create account server factory");
            }

            log.info("configuration loaded");
        } catch (NoSuchElementException e) {
            throw new AccountServerLaunchException("can't configure server", e);
        }
    }
}
