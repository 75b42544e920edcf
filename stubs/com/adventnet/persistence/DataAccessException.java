// Stand-in for the platform's data access exception: a failed read or write, with its error code.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    private int errorCode;

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
        if (cause instanceof java.sql.SQLException) {
            errorCode = ((java.sql.SQLException) cause).getErrorCode();
        }
    }

    public DataAccessException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
