/*
 * Builds an event message through chained field and to calls, then renders it as a JSON object by
 * hand, quoting each string through ValvinoClient.quote. Title, message, level, fields and
 * webhooks are written only when present, with fields in the order they were added.
 */
package org.valvino.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A valvino event message. */
public final class EventMessage {

    public final String event;
    public final String title;
    public final String message;
    // Left as a bare string and sent as given.
    public final String level;
    /**
     * Insertion-ordered, so fields appear in the JSON in the order they were first added; a
     * repeated name keeps its first position but takes the newest value.
     */
    public final Map<String, String> fields = new LinkedHashMap<>();
    /** Target webhook handles; left out of the JSON when empty. */
    public final List<String> webhooks = new ArrayList<>();

    public EventMessage(String event, String title, String message, String level) {
        this.event = event;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    /**
     * Silently skips the pair when either the name or the value is null, and returns this for
     * chaining.
     */
    public EventMessage field(String name, String value) {
        if (name != null && value != null) fields.put(name, value);
        return this;
    }

    public EventMessage to(List<String> handles) {
        if (handles != null) this.webhooks.addAll(handles);
        return this;
    }

    String toJson() {
        StringBuilder b = new StringBuilder("{\"event\":").append(ValvinoClient.quote(event));
        if (title != null && !title.isEmpty()) {
            b.append(",\"title\":").append(ValvinoClient.quote(title));
        }
        if (message != null && !message.isEmpty()) {
            b.append(",\"message\":").append(ValvinoClient.quote(message));
        }
        if (level != null && !level.isEmpty()) {
            b.append(",\"level\":").append(ValvinoClient.quote(level));
        }
        if (!fields.isEmpty()) {
            b.append(",\"fields\":{");
            // Puts a comma before every entry but the first, so two fields give one comma between
            // them and none trailing.
            boolean first = true;
            for (Map.Entry<String, String> e : fields.entrySet()) {
                if (!first) b.append(',');
                first = false;
                b.append(ValvinoClient.quote(e.getKey())).append(':').append(ValvinoClient.quote(e.getValue()));
            }
            b.append('}');
        }
        // Webhooks come last and are skipped when the list is empty, so an untargeted message
        // carries no webhooks key at all.
        appendWebhooks(b, webhooks);
        return b.append('}').toString();
    }

    /**
     * Adds a webhooks array carrying raw handles, unless there are none.
     */
    static void appendWebhooks(StringBuilder b, List<String> webhooks) {
        if (webhooks == null || webhooks.isEmpty()) return;
        b.append(",\"webhooks\":[");
        for (int i = 0; i < webhooks.size(); i++) {
            if (i > 0) b.append(',');
            b.append(ValvinoClient.quote(webhooks.get(i)));
        }
        b.append(']');
    }
}
