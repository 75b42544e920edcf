package com.adventnet.servicedesk.software.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Software types ("SoftwareType") and suites ("SuiteSoftwares": SUITESOFTWAREID holds SOFTWAREID).
 */
public class SoftwareRepository {

    public Long getSoftwareTypeId(String softwareType) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get("SoftwareType", new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), softwareType, QueryConstants.EQUAL, false));
        return dataObject.isEmpty() ? null : dataObject.getFirstRow("SoftwareType").getLong("SOFTWARETYPEID");
    }

    public List<Long> getSuiteComponentSoftwareIds(Long suiteId) throws Exception {
        List<Long> components = new ArrayList<>();
        Iterator<Row> it = DataAccessUtil.getInstance().get("SuiteSoftwares", new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), suiteId, QueryConstants.EQUAL)).getRows("SuiteSoftwares");
        while (it.hasNext()) {
            components.add(it.next().getLong("SOFTWAREID"));
        }
        return components;
    }
}
