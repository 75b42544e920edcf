// Stands in for the platform's configuration layer: a failure to read or write configuration data.
package com.adventnet.cli.config;

public class DataException extends Exception {

    public DataException(String message) {
        super(message);
    }
}
