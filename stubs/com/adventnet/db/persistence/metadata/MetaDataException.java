// Stand-in for the platform's exception for a failed metadata look-up.
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {
    public MetaDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
