package org.valvino.core;

/**
 * One captured error block: the full text, plus a short summary of its first
 * error line.
 */
public final class ErrorBlock {

    /** The block's lines, context included. */
    public final String text;

    /** A one-line gist, also the key for alert cooldowns. */
    public final String summary;

    /**
     * Both are stored as given; LogWatcher cuts the summary to 200 characters before building one.
     */
    public ErrorBlock(String text, String summary) {
        this.text = text;
        this.summary = summary;
    }
}
