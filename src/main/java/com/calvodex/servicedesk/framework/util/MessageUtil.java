package com.calvodex.servicedesk.framework.util;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import com.calvodex.servicedesk.framework.form.StatusMessageForm;

/**
 * Builds the status messages of the older API and keeps them on the request ("StatusMessage").
 */
public class MessageUtil {

    private static final MessageUtil INSTANCE = new MessageUtil();

    public static MessageUtil getInstance() {
        return INSTANCE;
    }

    public StatusMessageForm constructMSGForm(String statusType, String messageKey) {
        StatusMessageForm form = new StatusMessageForm();
        form.setStatusType(statusType);
        form.setMessageKey(messageKey);
        return form;
    }

    /** With a status code as key, the parameters are the message keys to show. */
    public StatusMessageForm constructMSGForm(String statusType, String messageKey, Object[] params) {
        StatusMessageForm form = constructMSGForm(statusType, messageKey.matches("\\d+") ? null : messageKey);
        if (messageKey.matches("\\d+")) {
            form.setConcatParams(params);
        } else {
            form.setParamsList(Arrays.asList(params));
        }
        return form;
    }

    public void appendMessageForm(HttpServletRequest request, StatusMessageForm form) {
        request.setAttribute("StatusMessage", form);
    }
}
