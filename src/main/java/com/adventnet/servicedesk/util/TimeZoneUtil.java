/*
 * Formats an epoch-millisecond time with the given pattern in the locale and time zone that
 * ResourcesUtil reports for the user.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Times in the user's time zone.
 */
public class TimeZoneUtil {

    public static String getDatePersonalized(long time, String pattern, Long userId) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, ResourcesUtil.getInstance().getLocale(userId));
        format.setTimeZone(TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(userId)));
        return format.format(new Date(time));
    }
}
