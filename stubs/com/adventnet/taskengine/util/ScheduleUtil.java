// Stands in for the platform's task engine: reckons the times of a periodic schedule.
package com.adventnet.taskengine.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class ScheduleUtil {

    /**
     * The run after previousTime (epoch ms) of the schedule's Periodic row: TIME_PERIOD units of UNIT_OF_TIME
     * (Seconds, Minutes, Hours or Days; Hours when the row names none). With skipPast, whole periods are
     * added until the time lies ahead of now.
     */
    public static long calculateNextScheduleTime(DataObject scheduleDO, long previousTime, Boolean skipPast) throws Exception {
        Row periodic = scheduleDO.getRow("Periodic");
        long period = ((Number) periodic.get("TIME_PERIOD")).longValue();
        Object unit = periodic.get("UNIT_OF_TIME");
        long unitMillis = 3600000L;
        if ("Seconds".equalsIgnoreCase(String.valueOf(unit))) {
            unitMillis = 1000L;
        } else if ("Minutes".equalsIgnoreCase(String.valueOf(unit))) {
            unitMillis = 60000L;
        } else if ("Days".equalsIgnoreCase(String.valueOf(unit))) {
            unitMillis = 86400000L;
        }
        long step = Math.max(1L, period * unitMillis);
        long next = previousTime + step;
        while (Boolean.TRUE.equals(skipPast) && next <= System.currentTimeMillis()) {
            next += step;
        }
        return next;
    }
}
