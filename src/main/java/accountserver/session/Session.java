/*
 * Holds one logged-in account's session data, built by SessionHolder.createSession from an
 * AccountDataSet together with freshly generated session and relogin ids. The collection edition
 * array is stored and returned as given, so the caller and every getter user share the same array.
 */
package accountserver.session;

import dbcommons.dataset.PersistentResourceId;

import org.jetbrains.annotations.NotNull;

import replicationAnnotations.AccessLevel;

public class Session {
    @NotNull
	private final PersistentResourceId dbId;
    /**
     * Key under which SessionHolder stores this session in its map and schedules its expiry.
     */
    @NotNull
	private final String sessionId;
    /**
     * Id whose record SessionHolder saves to the DB with an expiry time and which
     * loadAndRemoveRelogin later consumes.
     */
    @NotNull
	private final String reloginId;
    @NotNull
	private final String login;
    @NotNull
	private final AccessLevel accessLevel;
    /**
     * Filled from the account's current access level, separately from accessLevel, which comes
     * from the account's own access level.
     */
    @NotNull
	private final AccessLevel currentAccessLevel;
    @NotNull
    private int [] collectionEditionResIds;

    public Session(@NotNull String login, @NotNull PersistentResourceId dbId, @NotNull AccessLevel accessLevel, @NotNull AccessLevel currentAccessLevel,
                   @NotNull String sessionId, @NotNull String reloginId, @NotNull int [] collectionEditionResIds) {
		this.dbId = dbId;
	    this.sessionId = sessionId;
	    this.accessLevel = accessLevel;
        this.currentAccessLevel = currentAccessLevel;
        this.login = login;
	    this.reloginId = reloginId;
	    this.collectionEditionResIds = collectionEditionResIds;
	}

    @NotNull
	public AccessLevel getAccessLevel() {
		return accessLevel;
	}

    @NotNull
    public int[] getCollectionEditionResIds() {
       return collectionEditionResIds;
    }

    @NotNull
    public AccessLevel getCurrentAccessLevel() {
        return currentAccessLevel;
    }

    @NotNull
    public PersistentResourceId getDbId() {
	    return dbId;
	}

    @NotNull
	public String getLogin() {
		return login;
	}

    @NotNull
	public String getReloginId() {
		return reloginId;
	}

    @NotNull
	public String getSessionId() {
		return sessionId;
	}
	
}
