// Stands in for the platform's SAML sign-in: a refused sign-in and its error code.
package com.adventnet.authentication.saml;

public class SamlException extends Exception {

    private final int errorCode;

    public SamlException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
