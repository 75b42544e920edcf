package com.calvodex.servicedesk.software.metering;

import static com.calvodex.servicedesk.TestDb.exec;
import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;

/** Software metering needs the Assets module, which the licence (always refusing) does not enable: no usage is computed. */
class SoftwareMeteringCalculationTaskTest {

    @Test
    void refusedByTheLicence() throws Exception {
        Long softwareId = exec("INSERT INTO \"SoftwareList\" (\"SOFTWARENAME\") VALUES ('metered-editor')");
        Long workstationId = exec("INSERT INTO \"Resources\" (\"RESOURCENAME\") VALUES ('metered-workstation')");
        Long infoId = exec("INSERT INTO \"SoftwareInfo\" (\"SOFTWAREID\", \"WORKSTATIONID\") VALUES (?, ?)", softwareId, workstationId);
        exec("INSERT INTO \"SWMeteringData\" (\"SOFTWAREINFOID\", \"RUNCOUNT\", \"RUNTIME\", \"LASTUSED\") VALUES (?, 12, 90061, ?)", infoId, String.valueOf(System.currentTimeMillis()));

        Scheduler.getInstance().runNow("SoftwareMeteringCalculationTask");

        assertNull(value("SELECT \"OVERALLRUNCOUNT\" FROM \"SWUsageInfo\" WHERE \"SOFTWAREINFOID\" = ?", infoId));
    }
}
