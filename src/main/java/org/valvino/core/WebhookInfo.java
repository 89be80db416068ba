package org.valvino.core;

/** A webhook record as the connect response describes it. */
public final class WebhookInfo {
    public final String handle;
    public final String name;
    public final String kind;
    public final boolean enabled;

    /**
     * Stored as given; handles() lists the handle whether enabled or not.
     */
    public WebhookInfo(String handle, String name, String kind, boolean enabled) {
        this.handle = handle;
        this.name = name;
        this.kind = kind;
        this.enabled = enabled;
    }
}
