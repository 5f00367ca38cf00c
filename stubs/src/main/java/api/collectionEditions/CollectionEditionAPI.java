// Stand-in for the maker's api library: collection editions and their links to accounts.
package api.collectionEditions;

import api.ExecuteResult;

import org.jetbrains.annotations.NotNull;

public interface CollectionEditionAPI {
    @NotNull
    CollectionEditionList getCollectionEditions();

    @NotNull
    EditionOfAccountList getEditionsOfAccount(@NotNull String accountName);

    @NotNull
    ExecuteResult addEditionToAccount(int editionResourceId, @NotNull String accountName);

    @NotNull
    ExecuteResult removeEditionFromAccount(int editionResourceId, @NotNull String accountName);
}
