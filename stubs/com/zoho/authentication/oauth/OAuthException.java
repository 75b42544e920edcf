// Stands in for the platform's OAuth sign-in: a failed step of it, with its error code.
package com.zoho.authentication.oauth;

public class OAuthException extends Exception {

    private final int errorCode;

    public OAuthException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
