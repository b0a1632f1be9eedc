package com.galravo.backup.utils;

/**
 * A pair of an item and what goes with it; AutoStartSyncAdapter keeps a setting's value as the name
 * and its label's string id as the value.
 */
public class TLVItem<N, V> {
    private final N name;
    private final V value;

    public TLVItem(N name, V value) {
        this.name = name;
        this.value = value;
    }

    public N getName() {
        return name;
    }

    public V getValue() {
        return value;
    }
}
