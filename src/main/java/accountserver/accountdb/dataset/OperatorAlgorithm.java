/*
 * Records, for one operator tag, the salt and the id of the hash algorithm row to apply to that
 * operator's hashes. All three fields start empty or invalid and are set afterwards.
 */
package accountserver.accountdb.dataset;

import dbcommons.dataset.PersistentResourceId;

import org.jetbrains.annotations.NotNull;

/**
 * The salt and hash algorithm an operator uses for the hashes it hands over, found by its tag.
 */
public class OperatorAlgorithm extends PersistentDataSet {
    @NotNull
    private String operatorTag = "";
    @NotNull
    private String salt = "";
    /**
     * Only the id is kept, not the HashAlgorithm itself; the object can be looked up in
     * DBCache.getHashAlgorithms, which is keyed by persistent id.
     */
    @NotNull
    private PersistentResourceId hashAlgorithmId = PersistentResourceId.invalid();

    public OperatorAlgorithm() {
        super(PersistentResourceId.invalid());
    }

    @NotNull
    public String getOperatorTag() {
        return operatorTag;
    }

    public void setOperatorTag(@NotNull final String operatorTag) {
        this.operatorTag = operatorTag;
    }

    @NotNull
    public String getSalt() {
        return salt;
    }

    public void setSalt(@NotNull final String salt) {
        this.salt = salt;
    }

    @NotNull
    public PersistentResourceId getHashAlgorithmId() {
        return hashAlgorithmId;
    }

    public void setHashAlgorithmId(@NotNull final PersistentResourceId hashAlgorithmId) {
        this.hashAlgorithmId = hashAlgorithmId;
    }
}
