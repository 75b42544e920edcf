/*
 * Builds next month's table name as USERAUDITLOG_, the upper-case short English month, an
 * underscore and the year. It runs UserAuditActivityTask once and expects both that table and its
 * _ADV twin to exist exactly when local midnight of next month's first day is at most five days
 * away.
 */
package com.calvodex.servicedesk.asset.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

/** Within five days of a month's start the task makes that month's audit tables (main and _ADV); earlier it makes none. */
class UserAuditActivityTaskTest {

    @Test
    void nextMonthsAuditTablesExistOnlyInTheLastFiveDays() throws Exception {
        LocalDate next = LocalDate.now().plusMonths(1).withDayOfMonth(1);
        String table = "USERAUDITLOG_" + next.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toUpperCase() + "_" + next.getYear();
        // For example, at noon on the 27th of a 30-day month the gap is 3.5 days, so due is true;
        // on the 20th it is false.
        boolean due = next.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - System.currentTimeMillis() <= TimeUnit.DAYS.toMillis(5);

        Scheduler.getInstance().runNow("UserAuditActivityTask");

        assertEquals(due, UserAuditUtil.getInstance().isTableExists(table));
        assertEquals(due, UserAuditUtil.getInstance().isTableExists(table + "_ADV"));
    }
}
