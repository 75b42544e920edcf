/*
 * Resolves a template placeholder to its value at call time, and reads the display text of a
 * placeholder name from the resource key sdp.common. followed by that name.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;

/**
 * Fills the placeholders of templates ($(current_user), $(current_time), $(current_date)) and names the relative dates.
 */
public class PlaceHolderUtil {

    public static Object autoFill(String placeHolder, Object context, EntityOperation operation) throws Exception {
        // Strips one leading $( or ${ and one trailing ) or }, each on its own, so
        // $(current_user), ${current_user} and a bare current_user all become current_user.
        String name = placeHolder.replaceAll("^\\$[({]|[)}]$", "");
        switch (name) {
            case "current_user":
                return ServiceDeskUtil.getInstance().getUserId();
            case "current_time":
                return System.currentTimeMillis();
            case "current_date":
                return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            default:
                throw new IllegalArgumentException("Unknown placeholder " + placeHolder);
        }
    }

    public static String getI18NValueForPlaceHolders(String name) throws Exception {
        return SDPAPIUtil.getI18NString("sdp.common." + name);
    }
}
