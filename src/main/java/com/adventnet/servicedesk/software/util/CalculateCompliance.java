package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;

/**
 * Licence compliance of software: its installations ("SoftwareInfo") against the installations
 * its licences allow ("SoftwareLicenses": SOFTWAREID, INSTALLATIONSALLOWED). The result is kept on
 * the software ("SoftwareList": INSTALLEDCOUNT, PURCHASEDCOUNT, COMPLIANCETYPE Compliant /
 * Under Licensed / Over Licensed).
 */
public class CalculateCompliance {

    public void calculate(Long[] softwareIds) throws Exception {
        ComplianceCalculationUtil.RUNNING.incrementAndGet();
        try {
            DataAccessUtil dataAccess = DataAccessUtil.getInstance();
            for (Long softwareId : softwareIds) {
                DataObject software = dataAccess.get("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, QueryConstants.EQUAL));
                if (software.isEmpty()) {
                    continue;
                }
                long installed = dataAccess.get("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, QueryConstants.EQUAL)).size("SoftwareInfo");
                long purchased = 0;
                Iterator<Row> licenses = dataAccess.get("SoftwareLicenses", new Criteria(Column.getColumn("SoftwareLicenses", "SOFTWAREID"), softwareId, QueryConstants.EQUAL)).getRows("SoftwareLicenses");
                while (licenses.hasNext()) {
                    Long allowed = licenses.next().getLong("INSTALLATIONSALLOWED");
                    purchased += allowed == null ? 0 : allowed;
                }
                Row row = software.getFirstRow("SoftwareList");
                row.set("INSTALLEDCOUNT", installed);
                row.set("PURCHASEDCOUNT", purchased);
                row.set("COMPLIANCETYPE", installed == purchased ? "Compliant" : installed > purchased ? "Under Licensed" : "Over Licensed");
                software.updateRow(row);
                dataAccess.update(software);
            }
        } finally {
            ComplianceCalculationUtil.RUNNING.decrementAndGet();
        }
    }
}
