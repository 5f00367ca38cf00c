/*
 * Serves collection-edition requests: it lists every edition, lists the edition resource ids
 * linked to an account, and links an edition to an account or unlinks it. Listing queries go
 * through the read-only database context, while add and remove resolve the account through the
 * writable one. Add and remove refer to an edition by its numeric resource id and turn it into a
 * persistent id by scanning all editions loaded through loadAllEditions. An unknown account is
 * reported before any edition work is done, and a DatabaseException is passed to Verify.fail and
 * then returned as a DBERROR result carrying the exception message.
 */
package accountserver.api;

import accountserver.accountdb.DBContext;
import accountserver.accountdb.DBContextReadOnly;
import accountserver.accountdb.dataset.AccountEdition;
import accountserver.accountdb.dataset.CollectionEdition;
import accountserver.accountdb.manager.AccountManager;
import accountserver.accountdb.manager.AccountManagerReadOnly;
import accountserver.accountdb.manager.CollectionEditionManager;
import accountserver.accountdb.manager.CollectionEditionManagerReadOnly;
import accountserver.context.AccountServerContext;

import api.APIResult;
import api.ExecuteResult;
import api.collectionEditions.CollectionEditionAPI;
import api.collectionEditions.CollectionEditionInfo;
import api.collectionEditions.CollectionEditionList;
import api.collectionEditions.EditionOfAccountList;

import asserts.Verify;

import dbcommons.dataset.PersistentResourceId;
import dbcommons.exception.DatabaseException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CollectionEditionAPIImpl implements CollectionEditionAPI {
	@NotNull private static final Logger logger = Logger.getLogger(
					AccountAPIImplementation.class);

	/* Database access */
	@NotNull
	private final transient DBContext dbContext;

	/**
	 * Used only by the two listing queries; the writable dbContext serves add, remove and the
	 * edition scan.
	 */
	@NotNull
	private final transient DBContextReadOnly dbContextRead;

	/**
	 * Both contexts are taken once from the server context, and the instance keeps no other state
	 * between calls.
	 */
	public CollectionEditionAPIImpl(@NotNull AccountServerContext context)
	{
		dbContext = context.getDbContext();
		dbContextRead = context.getDbContextRead();
	}

	@Override
	@NotNull
	public CollectionEditionList getCollectionEditions()
	{
		CollectionEditionInfo[] infoArray;
		logger.debug("Executing getCollectionEditions");
		CollectionEditionManagerReadOnly editionManager = dbContextRead.getCollectionEditionManager();
		List<PersistentResourceId> editionIds;
		try {
			// The ids are enumerated first and each edition is then loaded separately, so the
			// method makes one load per edition, and an empty id list gives a SUCCESS result with
			// an empty array.
			editionIds = editionManager.enumerateEntities();
			
			List<CollectionEditionInfo> infoList = new ArrayList<CollectionEditionInfo>(editionIds.size());
			for(PersistentResourceId editionId : editionIds) {
				CollectionEdition edition = editionManager.loadDataSet(editionId);
				// Each entry pairs the edition's numeric resource id with its info, and that
				// resource id is the value add and remove later match against.
				infoList.add(new CollectionEditionInfo(edition.getResourceId(), edition.getInfo()));
			}
		
			infoArray = new CollectionEditionInfo[infoList.size()];
			infoList.toArray(infoArray);
		} catch (DatabaseException e) {
			// On failure the partly built list is dropped and only the exception message reaches
			// the caller.
			Verify.fail(e);
			return new CollectionEditionList(APIResult.DBERROR, e.getMessage());
		}
		
		CollectionEditionList result = new CollectionEditionList(APIResult.SUCCESS, 
			"", infoArray);

		return result;
	}

	@NotNull
	public EditionOfAccountList getEditionsOfAccount(@NotNull String accountName)
	{
		logger.debug("Executing getEditionsOfAccount, account name = " + accountName);
		AccountManagerReadOnly accountManager = dbContextRead.getAccountManager();
		PersistentResourceId accountId;
		int[] editionResIds;

		try {
			accountId = accountManager.readIdByname(accountName);
			if (null == accountId) {
				return new EditionOfAccountList(APIResult.NOTFOUND, "account not found by name: " + accountName);
			}
			// These are the editions' numeric resource ids as stored for the account, not their
			// persistent ids.
			editionResIds = dbContextRead.getAccountManager().readAccountEditionResIds(accountId);
		} catch (DatabaseException e) {
			Verify.fail(e);
			return new EditionOfAccountList(APIResult.DBERROR, e.getMessage());
		}

		EditionOfAccountList result = new EditionOfAccountList(APIResult.SUCCESS, "", editionResIds);
		return result;
	}

	@NotNull
	public ExecuteResult addEditionToAccount(int editionResourceId, @NotNull String accountName)
	{
		logger.debug("Adding edition with resource id = " + editionResourceId + " to account " + accountName);
		AccountManager accountManager = dbContext.getAccountManager();
		PersistentResourceId accountId;

		try {
			// The account is checked first, so an unknown account gives not-found even when the
			// edition resource id is invalid as well.
			accountId = accountManager.readIdByname(accountName);
			if (null == accountId) {
				return ExecuteResult.notFound(accountName);
			}

			// This scan loads every edition on each call, and an unmatched resource id is reported
			// as INVALID_ARGUMENT rather than NOTFOUND.
			PersistentResourceId editionId = findEditionByResourceId(editionResourceId);
			if (null == editionId) {
				return new ExecuteResult(APIResult.INVALID_ARGUMENT,
						"No collection edition with resource id = " + editionResourceId);
			}

			// The link record refers to both sides by persistent id, and nothing in this method
			// checks whether the account already holds this edition.
			AccountEdition edition = new AccountEdition();
			edition.setAccountId(accountId);
			edition.setEditionId(editionId);
			accountManager.addAccountEdition(edition);
		} catch (DatabaseException e) {
			Verify.fail(e);
			return new EditionOfAccountList(APIResult.DBERROR, e.getMessage());
		}
		return ExecuteResult.success();
	}

	@NotNull
	public ExecuteResult removeEditionFromAccount(int editionResourceId, @NotNull String accountName)
	{
		logger.debug("Removing edition with resource id = " + editionResourceId + " from account " + accountName);
		AccountManager accountManager = dbContext.getAccountManager();
		PersistentResourceId accountId;

		try {
			accountId = accountManager.readIdByname(accountName);
			if (null == accountId) {
				return ExecuteResult.notFound(accountName);
			}

			PersistentResourceId editionId = findEditionByResourceId(editionResourceId);
			if (null == editionId) {
				return new ExecuteResult(APIResult.INVALID_ARGUMENT,
						"No collection edition with resource id = " + editionResourceId);
			}

			// Only the first link whose edition matches is removed, and the method returns at
			// once, so any further matching links stay in place.
			Collection<AccountEdition> editions = accountManager.readAccountEditions(accountId);
			for (AccountEdition accountEdition : editions) {
				if (accountEdition.getEditionId().equals(editionId)) {
					accountManager.removeAccountEdition(accountEdition.getPersistentId());
					return ExecuteResult.success();
				}
			}
			// Reached when the account and the edition both exist but are not linked.
			return new ExecuteResult(APIResult.FAILED, "Account '" + accountName +
					"' has no edition with resource id = " + editionResourceId);
		} catch (DatabaseException e) {
			Verify.fail(e);
			return new ExecuteResult(APIResult.DBERROR, e.getMessage());
		}
	}

	/**
	 * This is a linear search that returns the persistent id of the first edition with a matching
	 * resource id, or null when none matches.
	 */
	@Nullable
	private PersistentResourceId findEditionByResourceId(int editionResourceId) throws DatabaseException {
		List<CollectionEdition> editions = loadAllEditions();
		for (CollectionEdition edition : editions) {
			if (edition.getResourceId() == editionResourceId) {
				return edition.getPersistentId();
			}
		}
		return null;
	}

	/**
	 * Each edition is loaded in full, one loadDataSet call per enumerated id, through the writable
	 * context.
	 */
	@NotNull
	private List<CollectionEdition> loadAllEditions() throws DatabaseException {
		CollectionEditionManager editionManager = dbContext
				.getCollectionEditionManager();
		List<PersistentResourceId> editionIds = editionManager.enumerateEntities();
		List<CollectionEdition> editions = new ArrayList<CollectionEdition>(editionIds.size());
		for (PersistentResourceId editionId : editionIds) {
			editions.add(editionManager.loadDataSet(editionId));
		}
		return editions;
	}
}
