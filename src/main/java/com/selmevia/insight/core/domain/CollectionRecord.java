package com.selmevia.insight.core.domain;

import java.io.Serializable;

/**
 * Lightweight view of a collection: its id, the store it came from and its virtual/shared flags.
 * {@code id} and {@code source} are required.
 */
public final class CollectionRecord implements Serializable {

    /**
     * Kept fixed so that records serialized earlier stay readable while the fields remain
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /** Which store an entry came from. */
    public enum Source {
        LOCAL,
        SHARED
    }

    private final String id;
    private final Source source;
    private final boolean virtualCollection;
    private final boolean shared;

    public CollectionRecord(String id, Source source, boolean virtualCollection, boolean shared) {
        // Only id and source are checked; the two flags accept any value.
        if (id == null || source == null) {
            throw new IllegalArgumentException("id and source are required");
        }
        this.id = id;
        this.source = source;
        this.virtualCollection = virtualCollection;
        this.shared = shared;
    }

    public String getId() {
        return id;
    }

    public Source getSource() {
        return source;
    }

    public boolean isVirtualCollection() {
        return virtualCollection;
    }

    public boolean isShared() {
        return shared;
    }

    @Override
    public String toString() {
        return "CollectionRecord[" + source + ", virtual=" + virtualCollection + ", shared=" + shared + "]";
    }
}
