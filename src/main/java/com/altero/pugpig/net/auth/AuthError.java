/*
 * An immutable value that is handed to callers instead of being thrown. The one-argument
 * constructor leaves the underlying exception and the server text null.
 */
package com.altero.pugpig.net.auth;

/**
 * An authorisation failure. Codes: -1 unknown, -2 network failure, -4 subscription expired,
 * -7 sign-in failed, -9 no internet connection. The custom message is the server's own text.
 */
public class AuthError {
    private final int code;
    private final Exception originalError;
    private final String customMessage;

    /**
     * Use this where there is no exception or server text to carry.
     */
    public AuthError(int code) {
        this(code, null, null);
    }

    public AuthError(int code, Exception originalError, String customMessage) {
        this.code = code;
        this.originalError = originalError;
        this.customMessage = customMessage;
    }

    public int code() {
        return code;
    }

    public Exception originalError() {
        return originalError;
    }

    public String customMessage() {
        return customMessage;
    }
}
