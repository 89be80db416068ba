/*
 * Carries what a handshake returned, and derives the list of webhook handles from its webhooks.
 */
package org.valvino.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What a successful handshake established. */
public final class ConnectResult {

    public final String serverName;
    public final List<String> events;
    public final List<WebhookInfo> webhooks;
    public final int eventsPerMinute;

    public ConnectResult(String serverName, List<String> events,
            List<WebhookInfo> webhooks, int eventsPerMinute) {
        this.serverName = serverName;
        this.events = Collections.unmodifiableList(events);
        this.webhooks = Collections.unmodifiableList(webhooks);
        this.eventsPerMinute = eventsPerMinute;
    }

    /**
     * Builds a new mutable list on each call, one handle per webhook in list order, so changing it
     * does not touch this object.
     */
    public List<String> handles() {
        List<String> out = new ArrayList<>();
        for (WebhookInfo w : webhooks) out.add(w.handle);
        return out;
    }
}
