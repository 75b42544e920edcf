package com.calvodex.mdh;

import com.calvodex.common.dto.DTObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Changes the licence and owners of a help desk, and removes a help desk's own rows.
 */
public class MDHFactory {

    /**
     * Applies the licence (when isLicenseAllocated) and the owners (when isOwnersAssigned) of the
     * portal JSON. Allocating a licence needs the multi-help-desk licence.
     */
    public Object updateHelpDesk(JSONObject portal) throws Exception {
        Long helpdeskId = portal.getLong("id");
        MDHSettings.getInstance().setHelpDeskUpdateInProcess(true);
        try {
            if (portal.optBoolean("isLicenseAllocated")) {
                JSONObject license = portal.optJSONObject("license_details");
                if (license != null && !MDHLicense.getInstance().isMDHLicense()) {
                    return new DTObject(403, null, "mdh.license.not.available");
                }
                String licenseName = license == null ? "NO_LICENSE_ALLOCATED_" + helpdeskId : license.getString("name");
                if (MDHSettings.execute("UPDATE HelpDeskAdditionalInfo SET LICENSE_COMPONENT_NAME = ? WHERE HELPDESKID = ?", licenseName, helpdeskId) == 0) {
                    MDHSettings.execute("INSERT INTO HelpDeskAdditionalInfo (HELPDESKID, LICENSE_COMPONENT_NAME) VALUES (?, ?)", helpdeskId, licenseName);
                }
            }
            if (portal.optBoolean("isOwnersAssigned")) {
                JSONArray owners = portal.optJSONArray("owners");
                MDHSettings.execute("DELETE FROM PortalOwners WHERE HELPDESKID = ?", helpdeskId);
                for (int i = 0; owners != null && i < owners.length(); i++) {
                    Object owner = owners.get(i);
                    Long ownerId = owner instanceof JSONObject ? ((JSONObject) owner).getLong("id") : owners.getLong(i);
                    MDHSettings.execute("INSERT INTO PortalOwners (HELPDESKID, USERID) VALUES (?, ?)", helpdeskId, ownerId);
                }
                MDHSettings.getInstance().removeAllOwnersRoleCache(helpdeskId);
            }
            return new DTObject(200, "Help desk updated", null);
        } finally {
            MDHSettings.getInstance().setHelpDeskUpdateInProcess(false);
        }
    }

    /** Removes the portal's users, owners, licence and custom details before its row goes. */
    public DTObject deleteHelpdesk(Long helpdeskId) throws Exception {
        MDHSettings.execute("DELETE FROM PortalTechnicians WHERE ID IN (SELECT ID FROM PortalUsers WHERE HELPDESKID = ?)", helpdeskId);
        MDHSettings.execute("DELETE FROM PortalUsers WHERE HELPDESKID = ?", helpdeskId);
        MDHSettings.execute("DELETE FROM PortalOwners WHERE HELPDESKID = ?", helpdeskId);
        MDHSettings.execute("DELETE FROM HelpDeskAdditionalInfo WHERE HELPDESKID = ?", helpdeskId);
        MDHSettings.execute("DELETE FROM UserDefaultHelpdesk WHERE HELPDESKID = ?", helpdeskId);
        return new DTObject(200, "Help desk deleted", null);
    }
}
