package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

import javax.servlet.http.HttpServletRequest;

/**
 * The auto-assign form: the checked assets ("checkbox" parameters) and whether the user's site is
 * kept on the asset ("retainUserSiteToAsset").
 */
public class AutoAssignForm extends ActionForm {

    private final String[] checkbox;
    private final Boolean retainUserSiteToAsset;

    public AutoAssignForm(HttpServletRequest request) {
        super(request);
        String[] values = request.getParameterValues("checkbox");
        checkbox = values != null ? values : new String[0];
        retainUserSiteToAsset = Boolean.valueOf(get("retainUserSiteToAsset"));
    }

    public String[] getCheckbox() {
        return checkbox;
    }

    public Boolean getRetainUserSiteToAsset() {
        return retainUserSiteToAsset;
    }
}
