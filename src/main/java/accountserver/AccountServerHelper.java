/*
 * Brings up the account server and takes it down again. start loads classes, initializes the
 * global context, builds an AccountServerContext and attaches the crypt pool, session, shard,
 * connected-client and queue holders to it before any listener or server is built from it. It then
 * optionally starts the Jetty HTTP API, prepares the authentication listener with RSA keys and two
 * prime stores, and opens the client authentication and session approval network servers. Checked
 * network and IO failures reach the caller as AccountServerLaunchException; shutDown stops the
 * approve listener, the crypt pool and, when one was started, the Jetty server.
 */
package accountserver;

import accountShardCommons.Consts;

import accountserver.accountdb.DBContext;
import accountserver.api.AccountAPIImplementation;
import accountserver.api.CollectionEditionAPIImpl;
import accountserver.api.SanctionAPIImpl;
import accountserver.api.routes.account.AccountDetailsRoute;
import accountserver.api.routes.account.AccountInfoRoute;
import accountserver.api.routes.account.AccountStatusRoute;
import accountserver.api.routes.account.BaseAccessLevelRoute;
import accountserver.api.routes.account.ChangePasswordRoute;
import accountserver.api.routes.account.CheckPasswordRoute;
import accountserver.api.routes.account.CreateAccountRoute;
import accountserver.api.routes.account.CurrentAccessLevelRoute;
import accountserver.api.routes.account.MaxUsersOnShardRoute;
import accountserver.api.routes.collectionEditions.AccountCollectionEditionsRoute;
import accountserver.api.routes.collectionEditions.CollectionEditionsRoute;
import accountserver.api.routes.sanctions.SanctionsRoute;
import accountserver.authenticator.Authenticator;
import accountserver.certificate.CertificateServerPart;
import accountserver.cfg.CryptoCfg;
import accountserver.cfg.MiscCfg;
import accountserver.cfg.NetCfg;
import accountserver.cfg.TimeoutsCfg;
import accountserver.clientQueues.ToAccountQueue;
import accountserver.context.AccountServerContext;
import accountserver.cryptPool.CryptThreadPool;
import accountserver.helper.LoginMsgHelper;
import accountserver.listeners.ApproveListener;
import accountserver.listeners.AuthentificationListener;
import accountserver.listeners.ConnectedClientsHolder;
import accountserver.loginSequence.PrimesStorage;
import accountserver.session.SessionHolder;
import accountserver.shard.ShardsHolder;

import asserts.Verify;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;

import net.NetVersion;
import net.connectConfig.BuffSize;
import net.connectConfig.ConnectParams;
import net.connectConfig.HostPort;
import net.connectConfig.Lag;
import net.listenThread.NetEngine;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.ServletHandler;
import org.mortbay.jetty.servlet.ServletHolder;

import system.base.context.ContextImpl;
import system.base.tickables.Tickables;

import tools.commons.logs.LogToLog4jHandler;
import tools.commons.net.NetException;
import tools.crypto.ClientValidationHashImpl;
import tools.crypto.RSAKeySet;
import tools.crypto.exceptions.RSAInitException;
import tools.jetty.JettyServerStarter;
import tools.reflection.ClassesLoader;
import tools.reflection.objectsFactory.ObjectSerializatorImpl;

public class AccountServerHelper {

    @NotNull
    private static final Logger log = Logger.getLogger( AccountServerHelper.class );
    @NotNull
    private static final BuffSize AUTH_CLIENT_NET_BUFF_SIZE = BuffSize.get( 10000 );
    @NotNull
    private static final Lag AUTH_CLIENT_NET_WRITE_LAG = Lag.get( 100, 0 );


    /**
     * Runs the whole launch sequence in order and returns the populated context; the caller keeps
     * it and passes it to shutDown later.
     */
    @NotNull
    public static AccountServerContext start( @NotNull CryptoCfg cryptoCfg, @NotNull NetCfg netCfg,
                                              @NotNull TimeoutsCfg timeoutsCfg, @NotNull MiscCfg miscCfg,
                                              @NotNull DBContext dbContext, @NotNull DBContext dbContextRead,
                                              @NotNull Authenticator authenticator )
            throws AccountServerLaunchException
    {
        AccountServerContext ret;
        try {
            // Classes are loaded and the global context initialized before the first object that
            // depends on them is built.
            ClassesLoader.loadClasses( ClassesLoader.getDefauldClassesPaths() );
            ContextImpl.init();

            ret = new AccountServerContext( authenticator, new ClientValidationHashImpl(), dbContext, dbContextRead );
            Tickables tickables = new Tickables();
            ret.setTickables( tickables );
            ret.setDoCipher( cryptoCfg.doCipher() );
            CryptThreadPool.createAndAdd( ret, cryptoCfg.getCryptPoolSize() );
            SessionHolder.createAndAdd( ret, timeoutsCfg.getSessionTimeout(), timeoutsCfg.getReloginTimeout() );

            ShardsHolder.createAndAdd( ret, timeoutsCfg.getShardsRecountTimeout(), miscCfg.getShardQueueFactor(),
                                       miscCfg.getMaxHidden() );
            ConnectedClientsHolder.createAndAdd( ret );
            ToAccountQueue.createAndAdd( ret, miscCfg.getMaxActiveOnAccountServer(), miscCfg.getQueueLength() );
            // The HTTP routes built in createAccountAPIs get their own AccountAPIImplementation
            // instance rather than this one.
            ret.setAccountApi( new AccountAPIImplementation( ret ) );

            // Null when the API host or port is not configured or Jetty fails to start, so the
            // context may hold no server; shutDown checks for that.
            Server jettyServer = createAccountAPIs( netCfg, ret );
            ret.setJettyServer( jettyServer );

            // Can throw AccountServerLaunchException itself; it is not caught below and so reaches
            // the caller unchanged.
            AuthentificationListener authListener = createAuthListener( ret, cryptoCfg, netCfg.getTimeout(),
                                                                        miscCfg.getVersionToCheckOnLogin() );
            ApproveListener appListener = new ApproveListener( ret );
            appListener.addToContext( ret );
            // The authentication server is opened before the approve server, after both listeners
            // exist.
            createAuthServer( netCfg, authListener );
            createApproveServer( netCfg, appListener );

            log.info( "account server started, client <-> account server version = " +
                      NetVersion.accountServer() + ", shard <-> account server version = " +
                      NetVersion.frontEndAccountServer() );
        } catch ( UnknownHostException e ) {
            throw new AccountServerLaunchException( "Unknown host", e );
        } catch ( NetException e ) {
            throw new AccountServerLaunchException( "unable to get ip address", e );
        } catch ( IOException e ) {
            throw new AccountServerLaunchException( "can't create account server", e );
        }
        return ret;
    }

    /**
     * Stops the approve listener, then the crypt pool, then Jetty; a failure stopping Jetty is
     * only logged, so shutDown itself does not throw for it.
     */
    public static void shutDown( @NotNull AccountServerContext context ) {
        ApproveListener.get( context ).shutDown();
        CryptThreadPool.get( context ).shutDown();

        Server jettyServer = context.getJettyServer();
        try {
            if ( jettyServer != null ) jettyServer.stop();
        } catch ( Exception e ) {
            log.error( "unable to stop jetty server", e );
        }

    }

    /**
     * Unlike the authentication server, this uses the full ConnectParams constructor so the
     * configured approve ping timeout is applied, together with the shared shard buffer size and
     * write lag.
     */
    private static void createApproveServer( @NotNull NetCfg netCfg, @NotNull ApproveListener appListener )
            throws IOException
    {
        log.info( "creating server for session approvement " + netCfg.getApproveIP() + ":" +
                  netCfg.getApprovePort() );
        NetEngine.createServerOnPort( "approve server", appListener, new ConnectParams( HostPort
                .get( netCfg.getApproveIP(), netCfg.getApprovePort() ), Consts.ACCOUNT_SRV_SHARD_NET_BUFF_SIZE,
                Consts.ACCOUNT_SRV_NET_WRITE_LAG, ObjectSerializatorImpl.simpleInstance(), netCfg
                .getApprovePingTimeout() ) );
        log.info( "session approvement server created" );
    }


    /**
     * Opens the listening socket for clients on the authentication address, using default
     * connection parameters with this class's own buffer size and write lag.
     */
    private static void createAuthServer( @NotNull NetCfg netCfg, @NotNull AuthentificationListener authListener )
            throws IOException
    {
        log.info( "creating server for client authentification " + netCfg.getAuthentificationIP() + ":" +
                  netCfg.getAuthentificationPort() );

        NetEngine.createServerOnPort( "account server", authListener,
                                      ConnectParams.createDefault( HostPort
                                                                           .get( netCfg.getAuthentificationIP(),
                                                                                 netCfg.getAuthentificationPort() ),
                                                                   AUTH_CLIENT_NET_BUFF_SIZE, AUTH_CLIENT_NET_WRITE_LAG,
                                                                   ObjectSerializatorImpl.simpleInstance() ) );
        log.info( "client authentification server created" );
    }

    /**
     * Builds the RSA key set, two PrimesStorage instances sized from the configured degree, and
     * the certificate part, then registers the listener and the login message helper on the
     * context.
     */
    @NotNull
    private static AuthentificationListener createAuthListener( @NotNull AccountServerContext context,
                                                                @NotNull CryptoCfg cryptoCfg, int timeout, int version )
            throws AccountServerLaunchException
    {
        AuthentificationListener ret;
        try {
            log.info( "initializing RSA keys..." );

            RSAKeySet rsaKeySet = new RSAKeySet( context.getRandGen(), cryptoCfg.getMaxReuse(), cryptoCfg
                    .getClientBuiltInPublicKey(), cryptoCfg.getServerBuiltInPrivateKey() );

            log.info( "rsa keys initialized" );
            // The degree is rejected before any power of ten is computed from it.
            if ( cryptoCfg.getToFactorizeDegree() > 18 ) {
                throw new AccountServerLaunchException( "Degree " + cryptoCfg
                        .getToFactorizeDegree() + " to factorize is too large for long" );
            }

            // The degree is split so the small order is about two powers of ten below half of it.
            // Example: degree 10 gives smallDegree 4, smallOrder 10000 and bigOrder 10^6. An odd
            // degree 9 gives smallDegree 3.5, smallOrder (long)10^3.5 = 3162 and bigOrder
            // (long)10^5.5 = 316227, since the cast truncates.
            double smallDegree = ( ( double ) cryptoCfg.getToFactorizeDegree() / 2 ) - 1;
            long smallOrder = ( long ) StrictMath.pow( 10, smallDegree );
            long bigOrder = ( long ) StrictMath.pow( 10, cryptoCfg.getToFactorizeDegree() - smallDegree );

            // The range given is 9/10 of the order up to the order; for smallOrder 10000 that is
            // 9000 to 10000. Each storage takes its own value from the random generator.
            PrimesStorage smallPrimes = new PrimesStorage( cryptoCfg
                                                                   .getPrimesNumber(), ( 9 * smallOrder ) / 10,
                                                           smallOrder, context.getRandGen().get() );
            PrimesStorage bigPrimes = new PrimesStorage( cryptoCfg.getPrimesNumber(),
                                                         ( 9 * bigOrder ) / 10, bigOrder,
                                                         context.getRandGen().get() );

            // Must succeed before the listener is created; an IOException here is reported as an
            // unreadable certificate file.
            CertificateServerPart.init( cryptoCfg.getCertificatePath(), context );
            ret = AuthentificationListener
                    .createAndAdd( context, rsaKeySet, timeout, smallPrimes, bigPrimes, cryptoCfg );
            // Stores the version that login handling checks against.
            LoginMsgHelper.createAndAdd( context, version );
        } catch ( RSAInitException e ) {
            throw new AccountServerLaunchException( "can't initialize RSA keys", e );
        } catch ( IOException e ) {
            throw new AccountServerLaunchException( "can't read certificate file", e );
        } catch ( NoSuchAlgorithmException e ) {
            throw new AccountServerLaunchException( "can't init certificate", e );
        }
        return ret;
    }

    /**
     * Returns null without starting anything when the API host is missing or the port is -1;
     * otherwise maps every route under a fixed path on one ServletHandler and starts Jetty.
     */
    @Nullable
    private static Server createAccountAPIs( @NotNull NetCfg netcfg, @NotNull AccountServerContext context ) {
        if ( netcfg.getApiHost() == null ) {
            log.info( "api host not specified, skipping account api creation" );
            return null;
        }

        if ( netcfg.getApiPort() == -1 ) {
            log.info( "api port not specified, skipping account api creation" );
            return null;
        }

        log.info( "Starting account api at " + netcfg.getApiHost() + ':' + netcfg.getApiPort() );

        LogToLog4jHandler.setup( Level.WARNING );

        Server server = new Server();

        // Non-blocking NIO connector bound to the configured host and port.
        Connector connector = new SelectChannelConnector();
        connector.setHost( netcfg.getApiHost() );
        connector.setPort( netcfg.getApiPort() );
        server.addConnector( connector );

        ServletHandler handler = new ServletHandler();
        // The account routes share this one AccountAPIImplementation instance, and the two
        // collection-edition routes share another API object.
        AccountAPIImplementation accountAPI = new AccountAPIImplementation( context );
        handler.addServletWithMapping( new ServletHolder( new CreateAccountRoute( accountAPI ) ), "/createAccount" );
        handler.addServletWithMapping( new ServletHolder( new AccountStatusRoute( accountAPI ) ), "/accountStatus" );
        handler.addServletWithMapping( new ServletHolder( new AccountDetailsRoute( accountAPI ) ), "/accountDetails" );
        handler.addServletWithMapping( new ServletHolder( new AccountInfoRoute( accountAPI ) ), "/accountInfo" );
        handler.addServletWithMapping( new ServletHolder( new BaseAccessLevelRoute( accountAPI ) ), "/baseAccessLevel" );
        handler.addServletWithMapping( new ServletHolder( new ChangePasswordRoute( accountAPI ) ), "/changePassword" );
        handler.addServletWithMapping( new ServletHolder( new CheckPasswordRoute( accountAPI ) ), "/checkPassword" );
        handler.addServletWithMapping( new ServletHolder( new CurrentAccessLevelRoute( accountAPI ) ), "/currentAccessLevel" );
        handler.addServletWithMapping( new ServletHolder( new MaxUsersOnShardRoute( accountAPI ) ), "/maxUsersOnShard" );

        CollectionEditionAPIImpl collectionEditionAPI = new CollectionEditionAPIImpl( context );
        handler.addServletWithMapping( new ServletHolder( new CollectionEditionsRoute( collectionEditionAPI ) ), "/collectionEditions" );
        handler.addServletWithMapping( new ServletHolder( new AccountCollectionEditionsRoute( collectionEditionAPI ) ), "/accountCollectionEditions" );

        SanctionAPIImpl sanctionAPI = new SanctionAPIImpl( context );
        handler.addServletWithMapping( new ServletHolder( new SanctionsRoute( sanctionAPI ) ), "/sanctions" );

        server.addHandler( handler );

        try {
            JettyServerStarter.start( server );
        } catch ( Exception e ) {
            // If Verify.fail returns, null is returned and start goes on without an HTTP API.
            Verify.fail( "error running api-server", e );
            return null;
        }
        log.info( "Account api started" );

        return server;
    }


    /**
     * Carries every launch failure out of start, usually wrapping the lower-level exception as its
     * cause.
     */
    public static final class AccountServerLaunchException extends Exception {

        public AccountServerLaunchException( @NotNull String msg ) {
            super( msg );
        }

        public AccountServerLaunchException( @NotNull String msg, @Nullable Throwable cause ) {
            super( msg, cause );
        }


        public AccountServerLaunchException( @Nullable Throwable cause ) {
            super( cause );
        }
    }


    /**
     * Private so the class, which only has static methods, is never instantiated.
     */
    private AccountServerHelper() {

    }
}
