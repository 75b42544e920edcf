package com.calvodex.servicedesk.mvc;

/**
 * The mapping of one action path; a forward name resolves to the page /{action}/{forward}.jsp.
 */
public class ActionMapping {

    private final String path;

    public ActionMapping(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public ActionForward findForward(String name) {
        return new ActionForward(name, path + "/" + name + ".jsp");
    }
}
