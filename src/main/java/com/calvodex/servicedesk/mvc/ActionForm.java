package com.calvodex.servicedesk.mvc;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The request's parameters handed to an action (first value of each parameter).
 */
public class ActionForm {

    private final Map<String, String> values = new HashMap<>();

    public ActionForm(HttpServletRequest request) {
        request.getParameterMap().forEach((key, vals) -> values.put(key, vals.length > 0 ? vals[0] : null));
    }

    public String get(String name) {
        return values.get(name);
    }
}
