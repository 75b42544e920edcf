package com.adventnet.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Asset states ("ResourceState" by DISPLAYSTATE), cost factors ("ResourceCostFactor" by
 * COSTFACTOR), software suites ("SuiteSoftwares": SUITESOFTWAREID holds SOFTWAREID) and running scans
 * ("AuditTokens" IN_PROGRESS).
 */
public class CommonAssetUtil {

    private static CommonAssetUtil instance;

    public static synchronized CommonAssetUtil getInstance() {
        if (instance == null) {
            instance = new CommonAssetUtil();
        }
        return instance;
    }

    /** The id of the row whose name column holds the name (in any case), or null. */
    public static Long idOf(String table, String nameColumn, String name, String idColumn) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, nameColumn), name, QueryConstants.EQUAL, false));
        return dataObject.isEmpty() ? null : dataObject.getFirstRow(table).getLong(idColumn);
    }

    public Long getAssetStateId(String stateName) throws Exception {
        return idOf("ResourceState", "DISPLAYSTATE", stateName, "RESOURCESTATEID");
    }

    public Long getCostFactorId(String costFactor) throws Exception {
        return idOf("ResourceCostFactor", "COSTFACTOR", costFactor, "RESOURCECOSTFACTORID");
    }

    public DataObject getSuiteDetails() throws Exception {
        return DataAccessUtil.getInstance().get("SuiteSoftwares", (Criteria) null);
    }

    public boolean isSuiteSoftware(Long softwareId) throws Exception {
        return !DataAccessUtil.getInstance().get("SuiteSoftwares", new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), softwareId, QueryConstants.EQUAL)).isEmpty();
    }

    public boolean isSuiteComponentSoftware(Long softwareId) throws Exception {
        return !DataAccessUtil.getInstance().get("SuiteSoftwares", new Criteria(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), softwareId, QueryConstants.EQUAL)).isEmpty();
    }

    public boolean isAssetScanRunning() throws Exception {
        return !DataAccessUtil.getInstance().get("AuditTokens", new Criteria(Column.getColumn("AuditTokens", "DISCOVERY_STATUS"), "IN_PROGRESS", QueryConstants.EQUAL)).isEmpty();
    }

    public boolean isRemoteServer() {
        return ServiceDeskUtil.getInstance().isRemoteServer();
    }
}
