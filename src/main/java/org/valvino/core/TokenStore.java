package org.valvino.core;

/** Where the API key is kept between runs; the library's caller hands one in. */
public interface TokenStore {
    /** The value stored under {@code id}, or null when there is none. */
    String get(String id);

    void put(String id, String value);

    void remove(String id);
}
