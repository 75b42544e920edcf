/*
 * Creates an installation of software 1 on workstation 1 through /api/v3. It then posts metering
 * data for that installation and user 1 through Http.behind. First it runs
 * SoftwareMeteringCalculationTask through the scheduler and expects no overall run count for the
 * installation. Then it calls SoftwareMeteringCalculatorUtil directly and expects the posted run
 * count and a usage type.
 */
package com.calvodex.servicedesk.software.metering;

import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.server.Http;
import com.calvodex.servicedesk.software.util.SoftwareMeteringCalculatorUtil;

/**
 * Software metering needs the Assets module, which the licence (always refusing) does not enable: the scheduled run computes no
 * usage. From just behind that check, the calculation sums an installation's metering data into its usage.
 */
class SoftwareMeteringCalculationTaskTest {

    @Test
    void usageIsComputedBehindTheLicence() throws Exception {
        int[] status = new int[1];
        long installation = Http.v3("POST", "softwares/1/installations", new JSONObject().put("software_installation", new JSONObject()
                .put("workstation", new JSONObject().put("id", 1)).put("location", "C:\\Metered")), status).getJSONObject("software_installation").getLong("id");
        // start_used_time is 30 days back: 30L × 24 × 3600 × 1000 = 2,592,000,000 ms. That exceeds
        // Integer.MAX_VALUE, so the leading long literal is needed to avoid int overflow.
        // last_used is now, as a string.
        JSONObject data = new JSONObject().put("metering_data", new JSONObject().put("installation", new JSONObject().put("id", installation))
                .put("user", new JSONObject().put("id", 1)).put("run_count", 12).put("run_time", 90061).put("last_used", String.valueOf(System.currentTimeMillis()))
                .put("start_used_time", new JSONObject().put("value", System.currentTimeMillis() - 30L * 24 * 3600 * 1000)));
        Http.behind("POST", "metering_data", data, 200);

        Scheduler.getInstance().runNow("SoftwareMeteringCalculationTask");
        // The installation id is what SWUsageInfo stores as SOFTWAREINFOID. The scheduled run
        // leaves OVERALLRUNCOUNT null for it.
        assertNull(value("SELECT \"OVERALLRUNCOUNT\" FROM \"SWUsageInfo\" WHERE \"SOFTWAREINFOID\" = ?", installation));

        SoftwareMeteringCalculatorUtil.getInstance().calculateSoftwareMetering();
        // The direct calculation puts the single record's run_count of 12 into OVERALLRUNCOUNT.
        // The value is read through Number so the check holds for any numeric type the column
        // returns.
        assertEquals(12L, ((Number) value("SELECT \"OVERALLRUNCOUNT\" FROM \"SWUsageInfo\" WHERE \"SOFTWAREINFOID\" = ?", installation)).longValue());
        // The usage type name comes from joining SWUsageInfo to SoftwareUsageTypes on
        // SOFTWAREUSAGETYPEID.
        assertEquals("Frequently Used", value("SELECT t.\"USAGETYPE\" FROM \"SWUsageInfo\" u JOIN \"SoftwareUsageTypes\" t ON t.\"SOFTWAREUSAGETYPEID\" = u.\"SOFTWAREUSAGETYPEID\""
                + " WHERE u.\"SOFTWAREINFOID\" = ?", installation));
    }
}
