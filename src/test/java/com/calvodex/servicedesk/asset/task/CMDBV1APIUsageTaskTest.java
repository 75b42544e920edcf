package com.calvodex.servicedesk.asset.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

/** A call of the older CMDB API is kept; the usage task then records that the CMDB v1 API is in use. */
class CMDBV1APIUsageTaskTest {

    @Test
    void recentCmdbV1CallIsRecordedInGlobalConfig() throws Exception {
        Http.call("POST", "/api/cmdb/citype", "OPERATION_NAME", "read", "INPUT_DATA", "<API version=\"1.0\"><citype><name>Server</name></citype></API>");

        Scheduler.getInstance().runNow("CMDBV1APIUsageTask");

        assertEquals("true", TestDb.value("SELECT \"PARAMVALUE\" FROM \"GlobalConfig\" WHERE \"PARAMETER\" = 'CMDB_V1_API_USAGE' AND \"CATEGORY\" = 'CMDB'"));
    }
}
