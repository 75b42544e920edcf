package com.calvodex.mdh;

import com.adventnet.tools.prevalent.Wield;

import java.util.List;
import java.util.Map;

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
        List<Map<String, Object>> rows = MDHSettings.query("SELECT COUNT(*) AS N FROM PortalTechnicians pt JOIN PortalUsers pu ON pu.ID = pt.ID WHERE pu.HELPDESKID = ?", helpdeskId);
        return ((Number) rows.get(0).get("N")).intValue();
    }
}
