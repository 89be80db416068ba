package org.valvino.core;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The whole communication model: one API key, its handshake, its webhooks, and
 * a small bounded outgoing rate.
 */
public final class ValvinoConnection {
    public static final String KEY_ID = "key";

    /** mlk_ plus 32 unreserved characters -- local validation only. */
    private static final Pattern KEY_FORMAT = Pattern.compile("mlk_[A-Za-z0-9_-]{32}");

    /** Most alerts allowed out in any one minute. */
    private static final int ALERTS_PER_MINUTE = 12;

    /** The same error is not sent twice inside this window. */
    private static final long SAME_ALERT_MILLIS = 20_000;

    private static final long MINUTE_MILLIS = 60_000;

    private final ValvinoClient client;
    private final TokenStore keys;
    private final ServerInfo info;

    /**
     * Times of alerts allowed in the last minute, oldest first.
     */
    private final ArrayDeque<Long> recent = new ArrayDeque<>();
    /**
     * Last allowed time per summary. Entries older than a minute are pruned on every check.
     */
    private final Map<String, Long> lastSeen = new HashMap<>();

    private ConnectResult state;

    public ValvinoConnection(ValvinoClient client, TokenStore keys, ServerInfo info) {
        this.client = client;
        this.keys = keys;
        this.info = info;
    }

    /** Local shape check, before spending a request on a typo. */
    public static boolean looksLikeKey(String value) {
        return value != null && KEY_FORMAT.matcher(value).matches();
    }

    /** Whether a key is on file. */
    public synchronized boolean hasKey() {
        String key = keys.get(KEY_ID);
        return key != null && !key.isEmpty();
    }

    public synchronized boolean connected() {
        return state != null;
    }

    public synchronized String serverName() {
        return state == null ? null : state.serverName;
    }

    public synchronized List<String> webhookHandles() {
        return state == null ? Collections.<String>emptyList() : state.handles();
    }

    public synchronized List<WebhookInfo> webhooks() {
        // Hands out the connect result's unmodifiable list itself.
        return state == null ? Collections.<WebhookInfo>emptyList() : state.webhooks;
    }

    // ---- Connecting ----

    /**
     * Connects with {@code key}. A key proven live is kept; one the server
     * refuses is not written, so a mistyped paste never overwrites a working
     * one.
     */
    public ConnectResult authenticate(String key) throws IOException {
        if (!looksLikeKey(key)) {
            throw new IOException(Messages.keyLooksWrong());
        }
        // Runs outside the lock so readers are not held up by the request. Nothing is stored
        // unless it returns normally.
        ConnectResult result = client.connect(key, info);
        synchronized (this) {
            // Key and state change under one lock so no reader sees one without the other.
            keys.put(KEY_ID, key);
            state = result;
        }
        return result;
    }

    /**
     * Re-checks the stored key. The key is forgotten only when the server
     * calls it invalid, never over another failure. A key that authenticate
     * stored meanwhile is neither forgotten nor given the old key's state.
     */
    public ConnectResult reconnect() throws IOException {
        String key = currentKey();
        ConnectResult result;
        try {
            result = client.connect(key, info);
        } catch (ValvinoApiException refused) {
            synchronized (this) {
                if (refused.isInvalidKey() && key.equals(keys.get(KEY_ID))) {
                    forget();
                }
            }
            // Rethrown in every case; state is untouched unless the key was forgotten.
            throw refused;
        }
        synchronized (this) {
            if (key.equals(keys.get(KEY_ID))) {
                state = result;
            }
        }
        return result;
    }

    /** Drops the stored key and the connection state. */
    public synchronized void forget() {
        keys.remove(KEY_ID);
        state = null;
    }

    // ---- Sending ----

    public AlertResult sendAlert(ErrorBlock block, List<String> webhooks) throws IOException {
        return client.sendAlert(currentKey(), block.text, block.summary, webhooks);
    }

    public int sendEvent(EventMessage message) throws IOException {
        return client.sendEvent(currentKey(), message);
    }

    /**
     * Whether an alert may go out now: at most ALERTS_PER_MINUTE in any
     * minute, and the same summary not again within SAME_ALERT_MILLIS.
     */
    public synchronized boolean allowAlert(String summary, long now) {
        // An entry exactly 60 000 ms old still counts; it leaves only after a full minute.
        while (!recent.isEmpty() && now - recent.peekFirst() > MINUTE_MILLIS) {
            recent.removeFirst();
        }
        Iterator<Map.Entry<String, Long>> it = lastSeen.entrySet().iterator();
        while (it.hasNext()) {
            if (now - it.next().getValue() > MINUTE_MILLIS) it.remove();
        }
        Long same = lastSeen.get(summary);
        // A repeat after 19 999 ms is refused; after 20 000 ms it may go.
        if (same != null && now - same < SAME_ALERT_MILLIS) return false;
        if (recent.size() >= ALERTS_PER_MINUTE) return false;
        // Only an allowed alert is recorded, so a refusal neither uses a slot nor restarts the
        // cooldown.
        recent.addLast(now);
        lastSeen.put(summary, now);
        return true;
    }

    /**
     * Read from the store each time, so a new or forgotten key applies to the next send.
     */
    private synchronized String currentKey() throws IOException {
        String key = keys.get(KEY_ID);
        if (key == null || key.isEmpty()) {
            throw new IOException(Messages.notConnected());
        }
        return key;
    }
}
