package org.valvino.core;

import java.io.IOException;
import java.net.HttpURLConnection;

/** The valvino service answered, but refused the request. */
public final class ValvinoApiException extends IOException {
    private static final long serialVersionUID = 1L;

    /** The HTTP status of the answer. */
    public final int status;

    /** The service's error code, such as invalid_key; null when the answer had none. */
    public final String error;

    public ValvinoApiException(int status, String error, String message) {
        super(message);
        this.status = status;
        this.error = error;
    }

    /** Whether the service refused the API key itself. */
    public boolean isInvalidKey() {
        return status == HttpURLConnection.HTTP_UNAUTHORIZED && "invalid_key".equals(error);
    }
}
