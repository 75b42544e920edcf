package com.calvodex.servicedesk.asset.dc;

/**
 * A failure of the Endpoint Central integration.
 */
public class DCAPIException extends Exception {

    public DCAPIException(String message, Throwable cause) {
        super(message, cause);
    }
}
