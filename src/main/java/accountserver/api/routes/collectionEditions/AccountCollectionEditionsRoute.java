/*
 * Maps account-specific edition requests onto the shared CollectionEditionAPIImpl. Each handler
 * reads userName from the request JSON, plus editionResourceId for add and remove, makes one API
 * call and has the returned result write itself into resData.
 */
package accountserver.api.routes.collectionEditions;

import accountserver.api.CollectionEditionAPIImpl;

import api.APIRoute;
import api.ExecuteResult;
import api.collectionEditions.EditionOfAccountList;

import net.sf.json.JSONObject;

import org.jetbrains.annotations.NotNull;

public class AccountCollectionEditionsRoute extends APIRoute {
    /**
     * Set once by the constructor; transient, so it is skipped if the route is serialized.
     */
    private final transient CollectionEditionAPIImpl collectionEditionAPI;

    public AccountCollectionEditionsRoute(final CollectionEditionAPIImpl collectionEditionAPI) {
        this.collectionEditionAPI = collectionEditionAPI;
    }

    @Override
    protected void delete(final @NotNull JSONObject reqData, final @NotNull JSONObject resData) {
        final String userName = reqData.getString("userName");
        final int editionResourceId = reqData.getInt("editionResourceId");

        final ExecuteResult result = this.collectionEditionAPI.removeEditionFromAccount(editionResourceId, userName);

        result.writeJson(resData);
    }

    @Override
    protected void post(final @NotNull JSONObject reqData, final @NotNull JSONObject resData) {
        final String userName = reqData.getString("userName");

        final EditionOfAccountList result = this.collectionEditionAPI.getEditionsOfAccount(userName);

        result.writeJson(resData);
    }

    @Override
    protected void put(final @NotNull JSONObject reqData, final @NotNull JSONObject resData) {
        final String userName = reqData.getString("userName");
        final int editionResourceId = reqData.getInt("editionResourceId");

        final ExecuteResult result = this.collectionEditionAPI.addEditionToAccount(editionResourceId, userName);

        result.writeJson(resData);
    }
}
