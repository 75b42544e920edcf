/*
 * Lists the portals the current user can reach as one JSON object per portal: id, name, short
 * name, status, type, description, logo URL, whether the user is a technician there, whether it is
 * their default, and, for non-custom portals, licence details. Asset builds, and data with no
 * HelpDeskDetails table, get an empty list. The loop points the thread's current helpdesk at each
 * portal in turn before reading per-portal values, and the finally block puts the caller's portal
 * back. The row count returned equals the number of portals actually added.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDHAccessiblePortalHandler extends DefaultEntityHandler {
    public MDHAccessiblePortalHandler(Entity entity) {
        super(entity);
    }

    @Override
    public ListResponse getList(ListInfo listInfo, APIRequest apiRequest) throws Exception {
        JSONArray helpdeskJSONArray = new JSONArray();
        int rowCount = 0;
        Long userId = MDHThreadLocal.getUserId();
        if (!MDHSettings.getInstance().isAssetBuild()) {
	String imageType = null;
            Map params = apiRequest.inputData.getParams();
            // Request parameter values arrive as String arrays, so only the first value counts;
            // "true" in any case selects 120x120 logos, while any other value, or no parameter,
            // selects "thumb".
            if(params != null && params.containsKey("fetch_large_size_logo")){
                imageType = Boolean.valueOf(((String[]) params.get("fetch_large_size_logo"))[0]) ? "120x120" :"thumb";
            } else {
                imageType = "thumb";
            }
	boolean isReqFromMobile = MDHThreadLocal.isRequestFromSDPMobileNative();
	// Keys are the portal ids to list and values are the display names written to "name"; the
	// iteration order of this map is the order of the output array.
	Map<Long, String> accessibleHelpdesks = MDHSettings.getInstance().getAccessiblePortals(apiRequest.userId, true);
            Map portalTypesNames = MDHSettings.getInstance().getPortalTypeDetails();
	DataObject helpdeskDetailsDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
	DataObject dObject = MDHSettings.getInstance().getCustomHelpDeskDetailsDOCache();
	// Without this table no portal rows exist to read, so the response is an empty list with a
	// count of zero.
	if (helpdeskDetailsDO.containsTable("HelpDeskDetails")) {
		// Saved so the finally block can restore the caller's helpdesk after the loop has switched
		// it for each portal.
		Long threadLocalPortalId = MDHThreadLocal.getHelpdesk();
		try {
		Long userDefaultPortal = MDHSettings.getInstance().getUserDefaultHelpdesk();
		boolean isCustomInstance = false;
		for (Long helpdeskId : accessibleHelpdesks.keySet()){
			JSONObject obj = new JSONObject();
                                    // Switches the thread's helpdesk to this portal so the
                                    // following calls that consult it see this portal; the finally
                                    // block undoes it.
                                    MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
                                    boolean isPortalTech = MDHUsers.getInstance().isPortalTechnician(userId, helpdeskId);
			// Requesters on the native mobile app get a portal only if mobile apps are allowed for
			// requesters; technicians of that portal are always listed.
			if(isReqFromMobile && !isPortalTech ) {            
				if (!SDPAPIUtil.getInstance().getAllowMobileAppsForRequester()) {
						continue;
			}
			}
			Row currHelpdeskIdRow = null;
			// Custom portals read their details row from the separate custom cache and skip the
			// licence block below; all other portals read from the main cache.
			isCustomInstance = MDHSettings.getInstance().isCustomHelpdesk (helpdeskId ) ;
			if(isCustomInstance){
				currHelpdeskIdRow = dObject.getRow("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId, QueryConstants.EQUAL));
			} else {
				currHelpdeskIdRow = helpdeskDetailsDO.getRow("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId, QueryConstants.EQUAL));
			}
			obj.put("id", helpdeskId);
                                    obj.put("name", accessibleHelpdesks.get(helpdeskId));
                                    obj.put("short_name", MDHSettings.getInstance().getAbbreviatePortalName(helpdeskId));
                                    obj.put("status", MDHSettings.getInstance().getHelpdeskStatus(helpdeskId));
                                    // TYPEID is resolved to a display name through the portal-type
                                    // map, so "type" holds the name rather than the numeric id.
                                    obj.put("type", portalTypesNames.get((Long) currHelpdeskIdRow.get("TYPEID")));
                                    obj.put("description", currHelpdeskIdRow.get("DESCRIPTION"));
                                    obj.put("is_portal_tech", isPortalTech);
                                    obj.put("logo_url", MDHSettings.getInstance().getPortalLogoPath(imageType, helpdeskId));
			// The default flag is written explicitly as true or false for every portal, so clients
			// never need to handle a missing key.
			if(helpdeskId.equals(userDefaultPortal)) obj.put("is_default", Boolean.valueOf(true));
			else obj.put("is_default", Boolean.valueOf(false));
			if(!isCustomInstance){
                                            Row rowObj = helpdeskDetailsDO.getRow("HelpDeskAdditionalInfo",new Criteria(
                                                        Column.getColumn("HelpDeskAdditionalInfo","HELPDESKID"),helpdeskId,QueryConstants.EQUAL));
                                            String license_name = (String) rowObj.get("LICENSE_COMPONENT_NAME");
				if (license_name != null) {
					JSONObject res = new JSONObject();
					// A licence name of the form NO_LICENSE_ALLOCATED_<id> means no licence; for
					// portal 5 with "NO_LICENSE_ALLOCATED_5" the object holds only "name", without
					// edition or technician count.
					if(!license_name.equals("NO_LICENSE_ALLOCATED_" + helpdeskId)) {
						res.put("edition",ServiceDeskUtil.getInstance().getLicenseType());
                                            res.put("no_of_techs", MDHLicense.getInstance().getTechnicianCount(helpdeskId));
					}
					// put returns the same JSONObject, so license_details receives the object with
					// "name" added to any edition and count fields.
					obj.put("license_details", res.put("name" ,license_name));
				}
			}
			// Counted only after every check has passed, so skipped portals are not included in
			// the total.
			rowCount++;
			helpdeskJSONArray.put(obj);
                                }
		} catch(Exception e) {
			// Any exception ends the loop, but portals already added are still returned with their
			// count.
			e.printStackTrace();
		} finally {
			MDHThreadLocal.loadHelpdeskDetails(threadLocalPortalId);
		}
		}
		}
		// Returns a fresh ListInfo and false for the final flag, so the whole list is sent in one
		// response.
		return new ListResponse(apiRequest.getEntityOrRelationshipName(), helpdeskJSONArray, new ListInfo(), new EntityMessages(), rowCount, false);
	}
}
