package com.galravo.backup.network.APN;

/**
 * <p>Commit states of an APN, usable as bit flags</p>
 */
public enum Commit_State {
    /**
     * <p>Variable INSERT is APN that should be inserted to devices APNs list</p>
     */
    INSERT(1),
    /**
     * <p>Variable UPDATE is APN that should be updated in devices APNs list</p>
     */
    UPDATE(1 << 1),
    /**
     * <p>Variable DELETE is APN that should be deleted from devices APNs list</p>
     */
    DELETE(1 << 2);

    /**
     * Each state is a distinct bit so states can be OR-ed into one commit mask. For example,
     * INSERT | UPDATE = 3.
     */
    private Commit_State(int bitwise) {
        this.bitwise = bitwise;
    }

    public final int bitwise;
}
