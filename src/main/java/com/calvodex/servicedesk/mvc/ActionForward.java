package com.calvodex.servicedesk.mvc;

/**
 * Where an action sends the request after it ran: a forward name and the path mapped to it.
 */
public class ActionForward {

    private final String name;
    private final String path;

    public ActionForward(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
