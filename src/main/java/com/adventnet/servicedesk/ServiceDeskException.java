package com.adventnet.servicedesk;

/**
 * A failure of the service desk whose message may reach the client, with an optional error code.
 */
public class ServiceDeskException extends Exception {

    private int errorCode = -1;

    public ServiceDeskException(String message) {
        super(message);
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
