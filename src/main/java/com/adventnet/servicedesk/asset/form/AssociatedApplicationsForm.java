/*
 * Holds the settings and action fields of the endpoint-management server form. The constructor
 * copies each request parameter once into the field of the same name through the inherited get, so
 * later changes to the request are not seen. After that, only the setters and clearAllFileds
 * change the fields.
 */
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

import javax.servlet.http.HttpServletRequest;

/**
 * The endpoint-management server settings form: the request parameters of the same names.
 */
public class AssociatedApplicationsForm extends ActionForm {

    /**
     * save, remove and operation carry the submitted action. The remaining fields carry the
     * server's settings.
     */
    private String save;
    private String remove;
    private String serverName;
    private String serverPort;
    private String serverProtocol;
    private String operation;
    private String apiKey;
    private String syncToDC;
    private String syncDataToDC;
    private String showDCMenu;
    private String showDCMDMMenu;

    /**
     * Each field ends up holding whatever get returns for its parameter. Nothing is trimmed or
     * checked here.
     */
    public AssociatedApplicationsForm(HttpServletRequest request) {
        super(request);
        save = get("save");
        remove = get("remove");
        serverName = get("serverName");
        serverPort = get("serverPort");
        serverProtocol = get("serverProtocol");
        operation = get("operation");
        apiKey = get("apiKey");
        syncToDC = get("syncToDC");
        syncDataToDC = get("syncDataToDC");
        showDCMenu = get("showDCMenu");
        showDCMDMMenu = get("showDCMDMMenu");
    }

    /** Empties the server fields (and the action fields when asked). */
    public void clearAllFileds(boolean clearActions) {
        serverName = null;
        serverPort = null;
        serverProtocol = null;
        apiKey = null;
        syncToDC = null;
        syncDataToDC = null;
        if (clearActions) {
            save = null;
            remove = null;
            operation = null;
        }
    }

    public String getSave() {
        return save;
    }

    public void setSave(String save) {
        this.save = save;
    }

    public String getRemove() {
        return remove;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerPort() {
        return serverPort;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public String getServerProtocol() {
        return serverProtocol;
    }

    public void setServerProtocol(String serverProtocol) {
        this.serverProtocol = serverProtocol;
    }

    public String getOperation() {
        return operation;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getSyncToDC() {
        return syncToDC;
    }

    public String getSyncDataToDC() {
        return syncDataToDC;
    }

    public void setShowDCMenu(String showDCMenu) {
        this.showDCMenu = showDCMenu;
    }

    public void setShowDCMDMMenu(String showDCMDMMenu) {
        this.showDCMDMMenu = showDCMDMMenu;
    }
}
