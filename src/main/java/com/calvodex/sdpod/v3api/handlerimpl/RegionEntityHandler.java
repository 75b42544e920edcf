/*
 * Handles regions through the cached handler, rewriting region role association history into
 * readable form and refusing to delete a region that sites still reference. For those history
 * entries, the operation name's suffix after the last underscore is read as an org role id. User
 * ids in the diff values become user names, and each diff field is named after the role, or after
 * the role id when the role cannot be resolved.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegionEntityHandler extends CachedEntityHandler
{
    public RegionEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
        // The parent fills historyJson first; this method then edits that same object in place and
        // returns it.
        super.transformHistoryJson(historyJson, historyRowData);
        // Only operation names starting with region_role_association are rewritten.
        if(historyRowData.getString("OPERATION").startsWith("region_role_association")){
            JSONArray diffJSONArray = historyJson.getJSONArray("diff");
            for(int i=0; i<diffJSONArray.length(); i++)
            {
                JSONObject unitJSONObject = diffJSONArray.getJSONObject(i);
                JSONObject field = unitJSONObject.getJSONObject("field");
                String previous_value = unitJSONObject.optString("previous_value");
                String current_value = unitJSONObject.optString("current_value");
                // Empty values are left unchanged. A non-empty value is parsed as a user id and
                // replaced by that user's name, falling back to the raw id when the lookup returns
                // nothing. A non-numeric value throws NumberFormatException.
                if(!previous_value.equals(""))
                {
                    JSONObject previousUser = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), Long.parseLong(previous_value));
                    String previous_name = (previousUser == null || previousUser.length() == 0) ? previous_value : previousUser.optString("name", previous_value);
                    unitJSONObject.put("previous_value",previous_name);
                }
                if(!current_value.equals(""))
                {
                    JSONObject currentUser = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), Long.parseLong(current_value));
                    String current_name = (currentUser == null || currentUser.length() == 0) ? current_value : currentUser.optString("name", current_value);
                    unitJSONObject.put("current_value",current_name);
                }
                String operationName = historyRowData.getString("OPERATION");
                // For example, "region_role_association_12" gives the suffix "12", and so org role
                // id 12.
                String orgRoleIDString =  operationName.substring(operationName.lastIndexOf("_")+1);
                operationName = operationName.substring(0, operationName.lastIndexOf("_"));
                Long orgRoleID = Long.parseLong(orgRoleIDString);
                JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("org_role"), orgRoleID);
                if(partialData == null || partialData.length() == 0)
                {
                    // A role missing from live data is looked up among deleted records. Any
                    // exception there is swallowed, leaving the role id as the field name.
                    try {
                        partialData = this.getPartialDataForDeletedRecords(Entity.getByName("org_role"),orgRoleID);
                    }
                    catch (Exception E){  }
                }
                if(partialData == null || partialData.length() == 0) field.put("name",orgRoleID);
                else
                {
                    Object orgRoleName = partialData.get("name");
                    field.put("name",orgRoleName);
                }
                // The history entry is reported as an edit whatever its stored operation name.
                historyJson.put("operation","edit");
            }
        }
        return historyJson;
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        // Looks up every SiteDefinition row that references this region's REGIONID.
        DataObject dataObject = DataAccessUtil.getInstance().get("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "REGIONID"), entityDO.getFirstValue("RegionDefinition","REGIONID"), QueryConstants.EQUAL));
        // The delete proceeds only when no site row comes back; otherwise error 4510 is raised
        // against the status field.
        if (!dataObject.containsTable("SiteDefinition")) {
            super.handleDelete(entityDO, apiRequest, entityJSON);
        }
        else {
            throw new SDPAPIException("sdp.admin.region.delete.failure.siteerror",null,4510,"status");
        }
    }
}
