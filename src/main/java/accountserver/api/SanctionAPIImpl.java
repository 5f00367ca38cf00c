/*
 * Turns sanctions on, turns them off, and reports them for an account named by login, with one
 * record per account and sanction type. Every call first resolves the login through the read-only
 * account manager and returns NOTFOUND when no account matches. Put and cancel load the record for
 * that account and type from the writable context's sanction manager, change its fields and save
 * it back, while getSanctionsInfo reads all of the account's records through the read-only
 * context. Loading, saving and unavailability exceptions are each reported through Verify.fail and
 * returned as DBERROR with a fixed message.
 */
package accountserver.api;

import accountserver.accountdb.DBContext;
import accountserver.accountdb.DBContextReadOnly;
import accountserver.accountdb.dataset.SanctionDataSet;
import accountserver.accountdb.manager.AccountManagerReadOnly;
import accountserver.context.AccountServerContext;

import api.APIResult;
import api.ExecuteResult;
import api.sanctions.SanctionInfo;
import api.sanctions.SanctionInfoResult;
import api.sanctions.SanctionType;
import api.sanctions.SanctionsInterface;

import asserts.Verify;

import dbcommons.dataset.PersistentResourceId;
import dbcommons.exception.DatasetLoadingException;
import dbcommons.exception.DatasetSavingException;
import dbcommons.exception.ServiceUnavailableException;

import org.jetbrains.annotations.NotNull;

public class SanctionAPIImpl implements SanctionsInterface
{
	/* Database access */
	@NotNull private final transient DBContext dbContext;
	/**
	 * Used only to resolve logins and to read sanction lists, while loading and saving a single
	 * sanction go through dbContext.
	 */
	@NotNull private final transient DBContextReadOnly dbContextRead;

	public SanctionAPIImpl(@NotNull AccountServerContext context) {
		dbContext = context.getDbContext();
		dbContextRead = context.getDbContextRead();
	}

	@Override
	@NotNull
	public ExecuteResult putSanction(
			@NotNull String login, @NotNull SanctionType sanction, long expireTime, @NotNull String reason, @NotNull String gmName)
	{
		try {
			final AccountManagerReadOnly accountManager = dbContextRead.getAccountManager();
			final PersistentResourceId accountId = accountManager.readIdByname(login);
			if (null == accountId) {
				return new ExecuteResult(APIResult.NOTFOUND, "account not found");
			}

			// This works as an upsert: an existing record for the account and type is reused, so
			// putting the same sanction twice updates one record instead of adding a second.
			SanctionDataSet sanctionDataSet = dbContext.getSanctionManager().loadSanction(accountId, sanction);
			if (null == sanctionDataSet) {
				sanctionDataSet = new SanctionDataSet(accountId, sanction);
			}
			sanctionDataSet.setOn(true);
			// The expiry, reason and GM name from any earlier put are overwritten, and the
			// caller's expireTime is stored unchanged.
			sanctionDataSet.setExpireTime(expireTime);
			sanctionDataSet.setReason(reason);
			sanctionDataSet.setGmName(gmName);
			dbContext.getSanctionManager().saveDataSet(sanctionDataSet);
		} catch (ServiceUnavailableException e) {
			Verify.fail("db is unavailable", e);
			return new ExecuteResult(APIResult.DBERROR, "db is unavailable");
		} catch (DatasetLoadingException e) {
			Verify.fail("can't load data", e);
			return new ExecuteResult(APIResult.DBERROR, "can't load data set");
		} catch (DatasetSavingException e) {
			Verify.fail("can't save data", e);
			return new ExecuteResult(APIResult.DBERROR, "can't save data");
		}
		return new ExecuteResult(APIResult.SUCCESS, "OK");
	}

	@Override
	@NotNull
	public ExecuteResult cancelSanction(
			@NotNull String login, @NotNull SanctionType sanction, @NotNull String reason, @NotNull String gmName)
	{
		try {
			final AccountManagerReadOnly accountManager = dbContextRead.getAccountManager();
			final PersistentResourceId accountId = accountManager.readIdByname(login);
			if (null == accountId) {
				return new ExecuteResult(APIResult.NOTFOUND, "account not found");
			}

			// Cancelling needs an existing record, so a type that was never put gives NOTFOUND
			// instead of creating an inactive record.
			SanctionDataSet sanctionDataSet = dbContext.getSanctionManager().loadSanction(accountId, sanction);
			if (null == sanctionDataSet) {
				return new ExecuteResult(APIResult.NOTFOUND, "sanction not found");
			}

			// The record is kept and only switched off, so its earlier expire time stays stored,
			// and the reason and GM name now describe the cancellation.
			sanctionDataSet.setOn(false);
			sanctionDataSet.setReason(reason);
			sanctionDataSet.setGmName(gmName);
			dbContext.getSanctionManager().saveDataSet(sanctionDataSet);
		} catch (ServiceUnavailableException e) {
			Verify.fail("db is unavailable", e);
			return new ExecuteResult(APIResult.DBERROR, "db is unavailable");
		} catch (DatasetLoadingException e) {
			Verify.fail("can't load data", e);
			return new ExecuteResult(APIResult.DBERROR, "can't load data set");
		} catch (DatasetSavingException e) {
			Verify.fail("can't save data", e);
			return new ExecuteResult(APIResult.DBERROR, "can't save data");
		}
		return new ExecuteResult(APIResult.SUCCESS, "OK");
	}

	@Override
	@NotNull
	public SanctionInfoResult getSanctionsInfo(@NotNull String login)
	{
		try {
			final AccountManagerReadOnly accountManager = dbContextRead.getAccountManager();
			final PersistentResourceId accountId = accountManager.readIdByname(login);
			if (null == accountId) {
				return new SanctionInfoResult(APIResult.NOTFOUND, "account not found");
			}

			// Every record of the account is returned, cancelled ones included with isOn false,
			// and an account with no records yields an empty array.
			final SanctionDataSet[] sanctionDataSet = dbContextRead.getSanctionManager().loadByAccountId(accountId);
			final SanctionInfo[] infos = new SanctionInfo[sanctionDataSet.length];
			for (int i = 0; i < sanctionDataSet.length; i++) {
				infos[i] = convertDataSet(login, sanctionDataSet[i]);
			}
			return new SanctionInfoResult(infos);
		} catch (ServiceUnavailableException e) {
			Verify.fail("db is unavailable", e);
			return new SanctionInfoResult(APIResult.DBERROR, "db is unavailable");
		} catch (DatasetLoadingException e) {
			Verify.fail("can't load data", e);
			return new SanctionInfoResult(APIResult.DBERROR, "can't load data set");
		}
	}

	/**
	 * The login comes from the request rather than from the stored record, and the other fields
	 * are copied one by one from the data set.
	 */
	@NotNull
	private SanctionInfo convertDataSet(@NotNull String login, @NotNull SanctionDataSet dataSet) {
		return new SanctionInfo(
				login, dataSet.getSanctionType(), dataSet.isOn(), dataSet.getExpireTime(), dataSet.getReason(), dataSet.getGmName());
	}
}
