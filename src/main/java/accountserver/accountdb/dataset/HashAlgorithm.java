package accountserver.accountdb.dataset;

import dbcommons.dataset.PersistentResourceId;

import org.jetbrains.annotations.NotNull;

/**
 * How a password hash is made: the MessageDigest name, whether the salt goes before the password,
 * and the charset that turns the pair into bytes.
 */
public class HashAlgorithm extends PersistentDataSet {
    @NotNull
    private String name = "";
    /**
     * When false the password comes first. Changing this on a stored algorithm makes its existing
     * hashes stop matching.
     */
    private boolean saltThenPassword;
    /**
     * Turns salt and password into bytes, so it must stay the same for hashes already stored.
     */
    @NotNull
    private String charsetName = "";

    public HashAlgorithm() {
        super(PersistentResourceId.invalid());
    }

    @NotNull
    public String getName() {
        return name;
    }

    public void setName(@NotNull final String name) {
        this.name = name;
    }

    public boolean isSaltThenPassword() {
        return saltThenPassword;
    }

    public void setSaltThenPassword(final boolean saltThenPassword) {
        this.saltThenPassword = saltThenPassword;
    }

    @NotNull
    public String getCharsetName() {
        return charsetName;
    }

    public void setCharsetName(@NotNull final String charsetName) {
        this.charsetName = charsetName;
    }
}
