/*
 * Writes portal changes to the database. updateHelpDesk applies a licence name and a replacement
 * owner list taken from a portal JSON. deleteHelpdesk removes a portal's dependent rows. Both
 * report their outcome as a DTObject status.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.common.dto.DTObject;
import com.calvodex.sdpod.v3api.utils.CommonDOUtil;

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
        // The flag is raised before any write so that readers of isHelpDeskUpdateInProcess see the
        // change in progress; the finally block below clears it on every exit, including the early
        // licence-error return.
        MDHSettings.getInstance().setHelpDeskUpdateInProcess(true);
        try {
            if (portal.optBoolean("isLicenseAllocated")) {
                JSONObject license = portal.optJSONObject("license_details");
                // A licence object without the multi-help-desk licence returns 403 before anything
                // is written. With no license_details the check is skipped, so clearing a licence
                // is allowed on any edition.
                if (license != null && !MDHLicense.getInstance().isMDHLicense()) {
                    return new DTObject(403, null, "mdh.license.not.available");
                }
                // With no licence details a per-portal placeholder name is stored, for example
                // NO_LICENSE_ALLOCATED_12 for portal 12.
                String licenseName = license == null ? "NO_LICENSE_ALLOCATED_" + helpdeskId : license.getString("name");
                UpdateQuery query = new UpdateQueryImpl("HelpDeskAdditionalInfo");
                query.setUpdateColumn("LICENSE_COMPONENT_NAME", licenseName);
                query.setCriteria(CommonDOUtil.eq("HelpDeskAdditionalInfo", "HELPDESKID", helpdeskId));
                // The row is updated first and inserted only when no row matched, so a portal
                // without a licence row gets one.
                if (DataAccess.update(query) == 0) {
                    Row row = new Row("HelpDeskAdditionalInfo");
                    row.set("HELPDESKID", helpdeskId);
                    row.set("LICENSE_COMPONENT_NAME", licenseName);
                    DataObject dataObject = new WritableDataObject();
                    dataObject.addRow(row);
                    DataAccess.add(dataObject);
                }
            }
            if (portal.optBoolean("isOwnersAssigned")) {
                JSONArray owners = portal.optJSONArray("owners");
                // Owners are replaced, not merged: all existing rows are deleted first, so an
                // empty or missing owners array leaves the portal with no owners.
                DataAccess.delete(CommonDOUtil.eq("PortalOwners", "HELPDESKID", helpdeskId));
                DataObject dataObject = new WritableDataObject();
                for (int i = 0; owners != null && i < owners.length(); i++) {
                    Object owner = owners.get(i);
                    Row row = new Row("PortalOwners");
                    row.set("HELPDESKID", helpdeskId);
                    // Each entry may be an object with an id or a bare id; for example, [{"id":5},
                    // 7] gives users 5 and 7.
                    row.set("USERID", owner instanceof JSONObject ? ((JSONObject) owner).getLong("id") : owners.getLong(i));
                    dataObject.addRow(row);
                }
                DataAccess.add(dataObject);
                // This runs after the new rows are written, so it clears the cached accounts of
                // the new owner list.
                MDHSettings.getInstance().removeAllOwnersRoleCache(helpdeskId);
            }
            return new DTObject(200, "Help desk updated", null);
        } finally {
            MDHSettings.getInstance().setHelpDeskUpdateInProcess(false);
        }
    }

    /** Removes the portal's users, owners, licence and custom details before its row goes. */
    public DTObject deleteHelpdesk(Long helpdeskId) throws Exception {
        // Selects the ids of the portal's user rows. PortalTechnicians rows share those ids, so
        // they are deleted first through a subquery on these ids, before PortalUsers itself is
        // emptied.
        SelectQuery portalUsers = new SelectQueryImpl(Table.getTable("PortalUsers"));
        portalUsers.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
        portalUsers.setCriteria(CommonDOUtil.eq("PortalUsers", "HELPDESKID", helpdeskId));
        DataAccess.delete(new Criteria(Column.getColumn("PortalTechnicians", "ID"), new DerivedColumn("ID", portalUsers), QueryConstants.IN));
        for (String table : new String[]{"PortalUsers", "PortalOwners", "HelpDeskAdditionalInfo", "UserDefaultHelpdesk"}) {
            DataAccess.delete(CommonDOUtil.eq(table, "HELPDESKID", helpdeskId));
        }
        return new DTObject(200, "Help desk deleted", null);
    }
}
