// Stands in for the platform's licence: a licence server that refuses every licence. It answers no licensed
// type (no trial, no edition), and nothing can set it otherwise.
package com.adventnet.tools.prevalent;

public final class Wield {

    private static final Wield INSTANCE = new Wield();

    private Wield() {
    }

    public static Wield getInstance() {
        return INSTANCE;
    }

    /** The type of the licence in force: the server refuses, so it is none. */
    public String getUserType() {
        return "Unlicensed";
    }
}
