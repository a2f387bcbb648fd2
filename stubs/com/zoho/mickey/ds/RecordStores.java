// Replaces the builder of the maker's in-memory record store.
package com.zoho.mickey.ds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class RecordStores {

    private RecordStores() {
    }

    public static Builder indexedStoreBuilder() {
        return new Builder();
    }

    /** Collects indexes, then builds the store. */
    public static final class Builder {
        private final List<Index> indexes = new ArrayList<>();

        public Builder addIndex(Index... index) {
            indexes.addAll(Arrays.asList(index));
            return this;
        }

        public RecordStore asIndexStore() {
            return new RecordStore(indexes);
        }
    }
}
