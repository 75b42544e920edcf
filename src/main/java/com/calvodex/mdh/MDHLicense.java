package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.sdpod.v3api.utils.CommonDOUtil;

/**
 * The multi-help-desk side of the licence, read through the licence server (Wield).
 */
public class MDHLicense {

    private static final MDHLicense INSTANCE = new MDHLicense();

    public static MDHLicense getInstance() {
        return INSTANCE;
    }

    /** Several help desks are licensed only under the Enterprise or MSP editions. */
    public boolean isMDHLicense() {
        String type = Wield.getInstance().getUserType();
        return "Enterprise".equals(type) || "MSP".equals(type);
    }

    public static boolean isMSPLicense() {
        return "MSP".equals(Wield.getInstance().getUserType());
    }

    public static boolean isSCPLicense() {
        return "SCP".equals(Wield.getInstance().getUserType());
    }

    /** The technicians that the portal's licence covers: its portal technicians. */
    public int getTechnicianCount(Long helpdeskId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
        query.addSelectColumn(Column.getColumn("PortalTechnicians", "*"));
        query.addJoin(new Join("PortalTechnicians", "PortalUsers", new String[]{"ID"}, new String[]{"ID"}, Join.INNER_JOIN));
        query.setCriteria(CommonDOUtil.eq("PortalUsers", "HELPDESKID", helpdeskId));
        return DataAccess.get(query).size("PortalTechnicians");
    }
}
