/*
 * Serves the full list of collection editions: get takes no request data, asks the shared API
 * object for the list and has it write itself into resData.
 */
package accountserver.api.routes.collectionEditions;

import accountserver.api.CollectionEditionAPIImpl;

import api.APIRoute;
import api.collectionEditions.CollectionEditionList;

import net.sf.json.JSONObject;

import org.jetbrains.annotations.NotNull;

public class CollectionEditionsRoute extends APIRoute {
    /**
     * Set once by the constructor and never replaced.
     */
    private final transient CollectionEditionAPIImpl collectionEditionAPI;

    public CollectionEditionsRoute(final CollectionEditionAPIImpl collectionEditionAPI) {
        this.collectionEditionAPI = collectionEditionAPI;
    }

    @Override
    protected void get(final @NotNull JSONObject resData) {
        final CollectionEditionList result = this.collectionEditionAPI.getCollectionEditions();

        result.writeJson(resData);
    }
}
