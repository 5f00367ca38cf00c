/*
 * Keeps the account server's active sessions in a concurrent map keyed by session id and issues
 * random session and relogin ids. createSession builds a Session and saves a relogin record with
 * an expiry time through ReloginManager, but it does not register the session; putSession
 * registers it and schedules its removal. Expiry actions wait in a TimeoutsHolder that advances
 * only when tick runs, which happens once createAndAdd has put the holder in the context's
 * tickables. loadAndRemoveRelogin consumes a relogin record and returns its login.
 */
package accountserver.session;

import accountserver.accountdb.dataset.AccountDataSet;
import accountserver.accountdb.dataset.ReloginDataSet;
import accountserver.accountdb.manager.ReloginManager;
import accountserver.context.AccountServerContext;
import accountserver.context.AccountServerObj;

import asserts.Verify;

import dbcommons.exception.DatasetLoadingException;
import dbcommons.exception.DatasetRemovingException;
import dbcommons.exception.DatasetSavingException;
import dbcommons.exception.ServiceUnavailableException;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.connection.TimeoutsHolder;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import system.base.Context;
import system.base.context.Global;
import system.base.tickables.Tickable;

import tools.concurrent.ThreadSafe;

public class SessionHolder implements Tickable, AccountServerObj {
    /**
     * Context key used by both get and createAndAdd; nothing here reassigns it.
     */
    private static int s_accountContextId = -1;
    @NotNull
    private static final Logger log = Logger.getLogger(SessionHolder.class);
    private final int sessionTimeout;
    /**
     * Passed to createTimeout and also added to System.currentTimeMillis to build the DB expiry
     * time, so it is in milliseconds there.
     */
    private final int reloginTimeout;
    @NotNull
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    @NotNull
    private final SecureRandom randomGenerator;
    @NotNull
    private final ReloginManager manager;
    @NotNull
    private final TimeoutsHolder timeoutsHolder = new TimeoutsHolder();

    @NotNull
    public static SessionHolder get(@NotNull AccountServerContext context) {
        return context.sure(s_accountContextId);
    }

    public static void createAndAdd(@NotNull AccountServerContext context, int sessionTimeout, int reloginTimeout) {
        SessionHolder sessionHolder = new SessionHolder(context, sessionTimeout, reloginTimeout);
        // Registering as a tickable is what drives timeoutsHolder, so no session or relogin expiry
        // fires without it.
        context.getTickables().add(sessionHolder);
        context.add(s_accountContextId, sessionHolder);
    }

    private SessionHolder(@NotNull AccountServerContext context, int sessionTimeout, int reloginTimeout) {
        this.manager = context.getDbContext().getReloginManager();
        this.randomGenerator = context.getRandGen().get();
        this.sessionTimeout = sessionTimeout;
        this.reloginTimeout = reloginTimeout;
    }

    @Override
    public void tick(@NotNull Context<Global> context) {
        timeoutsHolder.tick();
    }

    @ThreadSafe
    @NotNull
    public Session createSession(@NotNull AccountDataSet account, @NotNull int [] collectionEditionResIds) {
        // The session is only built here; until putSession is called, findSession cannot see it.
        String sessionId = generateUniqueId();
        String reloginId = createReloginId(account.getLogin());
        return new Session(account.getLogin(), account.getPersistentId(), account.getAccessLevel(), account.getCurrentAccessLevel(),
                sessionId, reloginId, collectionEditionResIds);
    }

    @ThreadSafe
    @Nullable
    public Session findAndRemoveSession(@NotNull String sessionId) {
        return sessions.remove(sessionId);
    }

    @Nullable
    @ThreadSafe
    public Session findSession(@NotNull String sessionId) {
        return sessions.get(sessionId);
    }

    @ThreadSafe
    public boolean hasSessionOf(@NotNull String login) {
        // Scans every stored session, so the cost grows with the session count.
        return sessions.values().stream().anyMatch(session -> session.getLogin().equals(login));
    }

    @ThreadSafe
    @Nullable
    public String loadAndRemoveRelogin(@NotNull String reloginId) {
        try {
            // The record is removed right after it is read, so each relogin id yields its login at
            // most once; an unknown id returns null.
            ReloginDataSet dataSet = manager.readRelogin(reloginId);
            if (dataSet == null)
                return null;
            manager.removeDataSet(dataSet.getPersistentId());
            return dataSet.getLogin();
        } catch (ServiceUnavailableException e) {
            Verify.fail("DB unavailable, while checking relogin id", e);
        } catch (DatasetLoadingException e) {
            Verify.fail("Can't load relogin id from DB", e);
        } catch (DatasetRemovingException e) {
            Verify.fail("Can't remove relogin id from DB", e);
        }
        // Reached only after a DB exception, once Verify.fail has returned.
        return null;
    }

    @ThreadSafe
    public void putSession(@NotNull Session session) {
        sessions.put(session.getSessionId(), session);
        // The expiry action holds only the id, so a session already taken by findAndRemoveSession
        // makes the action a no-op.
        timeoutsHolder.createTimeout(sessionTimeout, new SessionExpiredAction(session.getSessionId()));
    }

    @ThreadSafe
    @NotNull
    private String createReloginId(@NotNull String login) {
        String reloginId = generateUniqueId();
        try {
            // For example, reloginTimeout 30000 at time 1000 stores expiry 31000.
            long expireTime = System.currentTimeMillis() + reloginTimeout;
            manager.saveDataSet(new ReloginDataSet(reloginId, login, expireTime));
            // The scheduled action removes every record expired by the time it runs, not just this
            // one.
            timeoutsHolder.createTimeout(reloginTimeout, new ReloginExpiredAction());
        } catch (DatasetSavingException e) {
            Verify.fail("Can't save relogin id to DB", e);
        } catch (ServiceUnavailableException e) {
            Verify.fail("DB unavailable", e);
        }
        return reloginId;
    }

    @ThreadSafe
    @NotNull
    private String generateUniqueId() {
        // Hex form of a random double in [0,1); for example 0.75 gives "0x1.8p-1".
        return Double.toHexString(randomGenerator.nextDouble());
    }

    private class SessionExpiredAction implements Runnable {
        @NotNull
        private final String id;

        public SessionExpiredAction(@NotNull String id) {
            this.id = id;
        }

        @ThreadSafe
        @Override
        public void run() {
            // Removing by id returns null when the session is already gone, so only a live session
            // logs its expiry.
            Session expireddSession = sessions.remove(id);
            if (expireddSession != null)
                log.info("Session of " + expireddSession.getLogin() + " is expired");
        }
    }

    private class ReloginExpiredAction implements Runnable {
        @ThreadSafe
        @Override
        public void run() {
            try {
                // Passes the current time so the manager drops all records whose stored expiry has
                // passed.
                manager.removeExpired(System.currentTimeMillis());
            } catch (ServiceUnavailableException e) {
                Verify.fail("DB unavailable, while checking relogin id", e);
            } catch (DatasetRemovingException e) {
                Verify.fail("Can't remove relogin id from DB", e);
            }
        }
    }
}
