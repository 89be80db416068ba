package org.valvino.core;

/** What the server said about a delivered alert. */
public final class AlertResult {
    /**
     * Server-given values, stored as they arrive; nothing here checks them.
     */
    public final String id;
    public final int occurrences;
    /** Whether this was the first occurrence of its error. */
    public final boolean isNew;

    public AlertResult(String id, int occurrences, boolean isNew) {
        this.id = id;
        this.occurrences = occurrences;
        this.isNew = isNew;
    }
}
