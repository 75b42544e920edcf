package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;

/**
 * Users: their state, manager and import source ("SDUser": USERID, STATUS, REPORTINGTO,
 * DATAFROM, OBJECTGUID), department ("UserDepartment") and department head.
 */
public class UserAdminUtil {

    private static UserAdminUtil instance;

    public static synchronized UserAdminUtil getInstance() {
        if (instance == null) {
            instance = new UserAdminUtil();
        }
        return instance;
    }

    private static Row sdUser(Long userId) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL));
        return dataObject.isEmpty() ? null : dataObject.getFirstRow("SDUser");
    }

    /** Keeps the user's directory object id (as the identity provider names him). */
    public static void addingObjectGUIDForUser(long userId, Object domain, Object dn, Object source, String objectGUID, boolean overwrite) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL));
        if (dataObject.isEmpty()) {
            return;
        }
        Row row = dataObject.getFirstRow("SDUser");
        if (overwrite || row.get("OBJECTGUID") == null) {
            row.set("OBJECTGUID", objectGUID);
            dataObject.updateRow(row);
            DataAccessUtil.getInstance().update(dataObject);
        }
    }

    public Long getReportingTo(Long userId) throws Exception {
        Row row = sdUser(userId);
        return row == null ? null : row.getLong("REPORTINGTO");
    }

    public Long getUserDepartment(Long userId) throws Exception {
        return ServiceDeskUtil.getInstance().getUserDeptID(userId);
    }

    public Long getUserDepartmentHead(Long userId) throws Exception {
        Long deptId = getUserDepartment(userId);
        if (deptId == null) {
            return null;
        }
        DataObject dataObject = DataAccessUtil.getInstance().get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL));
        return dataObject.isEmpty() ? null : dataObject.getFirstRow("DepartmentDefinition").getLong("DEPTHEADID");
    }

    public boolean isActiveUser(Long userId) throws Exception {
        Row row = sdUser(userId);
        return row != null && "ACTIVE".equalsIgnoreCase(row.getString("STATUS"));
    }

    public boolean isRequester(Long userId) throws Exception {
        return "Requester".equals(ServiceDeskUtil.getInstance().getUserType(userId));
    }

    /** How many technicians imported from the source are deleted. */
    public Long getDeletedTechCountForPortal(String source) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "DELETED", QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("SDUser", "DATAFROM"), source, QueryConstants.EQUAL, false));
        Iterator<Row> it = DataAccessUtil.getInstance().get("SDUser", criteria).getRows("SDUser");
        long count = 0;
        while (it.hasNext()) {
            if ("Technician".equals(ServiceDeskUtil.getInstance().getUserType(it.next().getLong("USERID")))) {
                count++;
            }
        }
        return count;
    }
}
