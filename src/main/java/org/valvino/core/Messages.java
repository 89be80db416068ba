package org.valvino.core;

/** The user-facing texts that the library throws. */
public final class Messages {

    private Messages() {
    }

    public static String keyLooksWrong() {
        return "That does not look like a valvino API key: it should be mlk_ followed by 32"
                + " letters, digits, - or _.";
    }

    public static String notConnected() {
        return "Not connected to valvino: connect with an API key first.";
    }
}
