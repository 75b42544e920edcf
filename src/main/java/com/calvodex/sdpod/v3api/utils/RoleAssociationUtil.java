/*
 * Serves support-group role association requests. It resolves a queue ID by name and site from the
 * cached queue definitions, and deletes one user's role-to-queue mappings through a bulk delete
 * call. It lists the support groups a role is not yet mapped to by rewriting the caller's
 * list_info into search criteria for the support_group list call. It also merges stored role
 * associations into incoming ones. When the current user lacks the SDAdmin role, results are
 * limited to that user's sites; errors in the two request handlers are logged and returned as a
 * response_status object with status_code 4004.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoleAssociationUtil {

	private static final Logger LOGGER = Logger.getLogger(RoleAssociationUtil.class.getName());
	
    /**
     * Built once by the static initializer below, so getInstance never returns null and needs no
     * locking.
     */
    private static RoleAssociationUtil util = null;

    static 
    {
    	util = new RoleAssociationUtil();
    }
    
    /**
     * Declares Exception but only returns the prebuilt instance.
     */
    public static RoleAssociationUtil getInstance() throws Exception
    {
    	return util;
    }
	
 	/**
 	 * Looks the queue up in the cached QueueDefinition rows rather than querying the database, and
 	 * returns null when no row matches both the name pattern and the resolved site.
 	 */
 	public Long getQueueID(String queueName,Long siteID)throws Exception {
		Long queueID = null;
		if (siteID != null && !siteID.equals("") && !siteID.equals("0")) {
			// Only a non-null site ID is passed to getReferedSiteID, with the fixed argument 4,
			// and its result replaces the caller's value.
			siteID = AdminOperationalUtil.getInstance().getReferedSiteID(siteID, 4);
		}
		// -1 and 0 both stand for "no specific site"
		if (siteID != null && (siteID.longValue() == -1 || siteID.longValue() == 0)) {
			siteID = null;
		}
		DataObject queueDO = ServiceDeskUtil.getInstance().getAllQueuesDOFromCache();
		Criteria c1 = new Criteria(new Column("QueueDefinition", "QUEUENAME"), queueName, QueryConstants.LIKE, false);
		// When the site was cleared above, this criterion compares SITEID against null.
		Criteria c2 = new Criteria(new Column("QueueDefinition", "SITEID"), siteID, QueryConstants.EQUAL);
		c1 = c1.and(c2);
		if (queueDO.getValue("QueueDefinition", "QUEUEID", c1) != null) {
			queueID = (Long) queueDO.getValue("QueueDefinition", "QUEUEID", c1);
		}
		return queueID;
	}
 
 	/**
 	 * Expects input shaped as {delete_association:{userId, roleId}}. It collects the MAPPINGID of
 	 * every QueueRoleToUserMapping row for that role and user and deletes them in one bulk call.
 	 * The validation exceptions are thrown inside the try block, so a missing key also ends in the
 	 * 4004 failure response carrying the exception message.
 	 */
 	public APIResult deleteSupportGroupRoleToUserAssociations(APIRequest apiRequest) { 
 		JSONObject response = new JSONObject();
		try {
			Long roleId = null;
			Long userId = null;
			ArrayList<Long> associationMappingIds = new ArrayList<Long>();
			JSONObject inputJSON = (apiRequest.inputData.getInputJSON() != null) ? 
					apiRequest.inputData.getInputJSON() : new JSONObject();
			
			if (!inputJSON.has("delete_association")) {
				throw new SDPAPIException(4001, "remove_grouproletouser_associations");
			} else {
				inputJSON = inputJSON.getJSONObject("delete_association");
			}
			if ((!inputJSON.has("userId"))
					|| !inputJSON.has("roleId")) {
				throw new SDPAPIException(4001, "delete_association");
			} else {
				// getLong throws when a value is not numeric, and that also ends in the catch
				// block.
				userId = inputJSON.getLong("userId");
				roleId = inputJSON.getLong("roleId");
			}
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("QueueRoleToUserMapping"));
			query.addSelectColumn(Column.getColumn("QueueRoleToUserMapping", "MAPPINGID"));
			
			Criteria c1 = new Criteria(Column.getColumn("QueueRoleToUserMapping", "ORGROLEID"), roleId, QueryConstants.EQUAL);
			c1 = c1.and(new Criteria(Column.getColumn("QueueRoleToUserMapping", "USERID"), userId, QueryConstants.EQUAL));
			
			// Non-admin users are restricted to the sites they can access
			if (!ServiceDeskUtil.getInstance()
					.isUserContainsRole("SDAdmin")) {
				// The left join brings in each mapping's queue so its SITEID can be matched
				// against the sites returned for the requesting user; mappings on queues outside
				// those sites are not selected and so are not deleted.
				Join join = new Join("QueueRoleToUserMapping", "QueueDefinition",
						new String[] { "QUEUEID" }, new String []{"QUEUEID"},
						Join.LEFT_JOIN);
				query.addJoin(join);
				c1 = c1.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), ServiceDeskUtil
						.getInstance()
						.getSites(apiRequest.userId, null)
						.toArray(), QueryConstants.IN));
			}
			query.setCriteria(c1);
			DataObject dataObject = DataAccessUtil.getInstance().get(query);
			// When no mapping matches, the ID list stays empty.
			if (dataObject.containsTable("QueueRoleToUserMapping")) {
				Iterator iterator = dataObject.getRows("QueueRoleToUserMapping");
				while(iterator.hasNext()) {
					Row row = (Row) iterator.next();
					associationMappingIds.add((Long) row.get("MAPPINGID"));
				}
			}
			// The whole ID array goes to invokeBulkDelete under the support_group_role_association
			// entity, and every other argument is passed as a fixed value.
			APIRequest deleteRequest = SDPAPIUtil.invokeBulkDelete("support_group_role_association", 
					associationMappingIds.toArray(new Long[associationMappingIds.size()]),null, null, false, true, false,null,Boolean.FALSE);
			response = deleteRequest.result.getResultJSON(EntityOperation.DELETE);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while deleting role associations : ", e);
			JSONObject jObj = new JSONObject();
			jObj.put("status", "failed");
			jObj.put("status_code", Integer.valueOf(4004));
			jObj.put("message", e.getMessage());
			response.put("response_status", jObj);
		}
		// Built on both the success and the failure path, so the caller always gets the
		// remove_grouproletouser_associations wrapper around either the delete result or the error
		// status.
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("remove_grouproletouser_associations",
				false);
		er.setData(response);
		return new APIResult(er);
	} 
 	

	 /**
	  * Needs list_info with either search_fields or search_criteria, not both, and a group_role.id
	  * in whichever form is used. It fetches the queue IDs already mapped to that role and
	  * rewrites list_info into criteria that exclude those IDs and deleted groups. It then runs
	  * the support_group list call; any error returns a get_unassociated_supportgroups response
	  * with status_code 4004.
	  */
	 public APIResult getUnassociatedSupportGroups(APIRequest apiRequest) { 
		JSONObject response = new JSONObject();
		ArrayList<Long> associatedSupGrpIds = new ArrayList<Long>();
		try {
			Long roleId = null;
			Long userId = null;
			JSONObject inputJSON = (apiRequest.inputData.getInputJSON() != null) ? 
					apiRequest.inputData.getInputJSON() : new JSONObject();
			JSONObject list_info = null;
			JSONObject search_fields = new JSONObject();
			JSONArray search_criteria =  new JSONArray();
			JSONArray modifiedSearchCrit =  new JSONArray();
			
			if(!inputJSON.has("list_info")) {	
				throw new SDPAPIException(4001, "get_unassociated_supportgroups");
			} else {
				list_info = inputJSON.getJSONObject("list_info");
			}
			if(list_info.has("search_fields")) {
				search_fields = list_info.getJSONObject("search_fields");
				// search_fields may hold group_role.id plus at most two more keys; only user.id
				// and name are turned into criteria below.
				if(!search_fields.has("group_role.id") || search_fields.length()>3) {
					throw new SDPAPIException(4001, "get_unassociated_supportgroups");
				}
			} else if(list_info.has("search_criteria")) {
				if(list_info.get("search_criteria") instanceof JSONArray) {
					search_criteria = list_info.getJSONArray("search_criteria");
				} else if(list_info.get("search_criteria") instanceof JSONObject) {
					// A single criterion object is wrapped in an array so both shapes are handled
					// the same way.
					search_criteria.put(list_info.get("search_criteria"));
				}
				// A copy is passed because validateAndModifySearchCriteria edits the entries it
				// keeps, while the untouched search_criteria is echoed back later. A null roleId
				// means either an unknown field or no group_role.id entry.
				roleId = validateAndModifySearchCriteria(new JSONArray(search_criteria.toString()), modifiedSearchCrit);
				if(roleId==null || (roleId!=null && search_criteria.length()>3)) {
					throw new SDPAPIException(4001, "get_unassociated_supportgroups");
				}
			}
			// The search_fields branch above has already run in this case, so mixing both forms is
			// rejected here rather than parsed.
			if(list_info.has("search_fields") && list_info.has("search_criteria")) {
				throw new SDPAPIException(4001, "get_unassociated_supportgroups");
			}
			if(search_fields.has("group_role.id") && roleId==null) {
				roleId = search_fields.optLong("group_role.id");
			}
			if(roleId==null) {
				throw new SDPAPIException(4001, "get_unassociated_supportgroups");
			}
			
			Criteria c1 = new Criteria(Column.getColumn("QueueRoleToUserMapping", "ORGROLEID"), roleId, QueryConstants.EQUAL);
			// Mappings for every user count, so a queue mapped to the role for any user is
			// excluded.
			DataObject dataObject = DataAccessUtil.getInstance().get("QueueRoleToUserMapping", c1);
			if (dataObject.containsTable("QueueRoleToUserMapping")) {
				Iterator iterator = dataObject.getRows("QueueRoleToUserMapping");
				while(iterator.hasNext()) {
					Row row = (Row) iterator.next();
					associatedSupGrpIds.add((Long) row.get("QUEUEID"));
				}
			}
			JSONObject crit = new JSONObject();
			crit.put("field", "id");
			crit.put("values", associatedSupGrpIds);
			crit.put("condition", "not in");
			// The first entry in the array carries no logical_operator; one is added only when
			// kept caller criteria come before it. Example: criteria [group_role.id, user.id]
			// leave one kept entry, so the not-in entry gets and.
			if(modifiedSearchCrit.length()>0) {				
				crit.put("logical_operator", "and");
			}
			modifiedSearchCrit.put(crit);
			crit = new JSONObject();
			crit.put("field", "deleted");
			crit.put("value", false);
			crit.put("condition", "is");
			crit.put("logical_operator", "and");
			modifiedSearchCrit.put(crit);
			// list_info holds this same JSONArray object, so the site, technician and name entries
			// appended after this line still reach the list call.
			list_info.put("search_criteria", modifiedSearchCrit);
			
			if (!ServiceDeskUtil.getInstance()
					.isUserContainsRole("SDAdmin")) {
				crit = new JSONObject();
				crit.put("field", "site.id");
				crit.put("values", ServiceDeskUtil.getInstance().getSites(
						apiRequest.userId, null));
				crit.put("condition", "in");
				crit.put("logical_operator", "and");
				modifiedSearchCrit.put(crit);
			}
			if(search_fields.length()>0) {
				if(search_fields.has("user.id")) {
					crit = new JSONObject();
					userId = search_fields.optLong("user.id");
					// The user filter keeps groups that have this technician.
					crit.put("field", "technicians.id");
					crit.put("value", userId);
					crit.put("condition", "is");
					crit.put("logical_operator", "and");
					modifiedSearchCrit.put(crit);
				}
				if(search_fields.has("name") && search_fields.get("name")!=null) {
					crit = new JSONObject();
					crit.put("field", "name");
					crit.put("value", search_fields.get("name").toString());
					// The name is matched with like, not is.
					crit.put("condition", "like");
					crit.put("logical_operator", "and");
					modifiedSearchCrit.put(crit);
				}
				// Removed so the list call sees only the rebuilt search_criteria.
				list_info.remove("search_fields");
			}
				APIResult result = SDPAPIUtil.invokeListAPICall("support_group", 
						list_info, null, null, Boolean.valueOf(true), Boolean.valueOf(false)).result;
				// Echo back the caller's original search input instead of the rewritten criteria
				JSONObject resp_listinfo = result.getResultJSON(EntityOperation.GET).getJSONObject("list_info");
				if(search_fields.length()>0) {
					resp_listinfo.put("search_fields", search_fields);
					resp_listinfo.remove("search_criteria");
				} else {
					resp_listinfo.put("search_criteria", search_criteria);	
				}
				return result;
		}
		 catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "Exception while getting support groups for updating associations: ", e);
			JSONObject jObj = new JSONObject();
			jObj.put("status", "failed");
			jObj.put("status_code", Integer.valueOf(4004));
			jObj.put("message", e.getMessage());
			response.put("response_status", jObj);
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_unassociated_supportgroups", false);
			er.setData(response);
			return new APIResult(er); 
		}				
	 }
	 
	 /**
	  * Walks the caller's criteria, returning the group_role.id value and copying the other
	  * allowed entries into modifiedSearchCrit with fields renamed for the support_group list
	  * call. The group_role.id entry itself is not copied. Any other field makes it return null at
	  * once, even after a role ID was seen. Example:
	  * [{field:group_role.id,value:5},{field:user.id,value:9}] returns 5 and keeps one entry, now
	  * with field technicians.id.
	  */
	 public Long validateAndModifySearchCriteria(JSONArray searchCriteria,JSONArray modifiedSearchCrit) {
		 Long roleId = null;
		 for(int i=0;i< searchCriteria.length();i++) {
				JSONObject searchJSON = searchCriteria.getJSONObject(i);
				// getString throws if an entry has no field key.
				if("group_role.id".equals(searchJSON.getString("field"))) {
					roleId = searchJSON.getLong("value");
				}
				else if("support_group.name".equals(searchJSON.getString("field"))) {
					// The entry is added before it is changed. The later changes still show up
					// because both arrays hold the same object.
					modifiedSearchCrit.put(searchJSON);
					searchJSON.put("field","name");
					// support_group.name becomes a name criterion with a child site.name like
					// criterion joined by or, using the same values, so a group matches on its own
					// name or its site's name.
					JSONArray childCrit = new JSONArray().put(new JSONObject().put("field", "site.name")
							.put("values", searchJSON.getJSONArray("values")).put("condition", "like").put("logical_operator","or"));
					searchJSON.put("children", childCrit);
				}
				else if("user.id".equals(searchJSON.getString("field"))) {
					modifiedSearchCrit.put(searchJSON);
					searchJSON.put("field","technicians.id");
				}
				else {
					return null;
				}
			}
		 return roleId;
	 }
	 
	 /**
	  * Uses org_role as the key holding the role inside each association.
	  */
	 public void handleRoleAssociationInput(JSONArray oldRoleAssociations,
				JSONArray inputRoleAssociations, boolean isBulkOperation) {
		 handleRoleAssociationInput(oldRoleAssociations, inputRoleAssociations, isBulkOperation, "org_role");
	 }
	 
	 /**
	  * Merges stored associations into the input array in place. In bulk mode, a stored
	  * association whose role matches no input entry by ID or name is appended to the input so it
	  * is kept. Otherwise each input entry without an id, whose role matches the stored one by
	  * name or ID, gets the stored association's id. Example: stored
	  * [{id:"7",org_role:{id:3,name:"A"}},{id:"8",org_role:{id:5,name:"B"}}] with bulk input
	  * [{org_role:{id:3}}]: the input entry gets id 7 and the role-5 association is appended.
	  */
	 public void handleRoleAssociationInput(JSONArray oldRoleAssociations,
						JSONArray inputRoleAssociations, boolean isBulkOperation, String orgRoleFieldName) {
				ArrayList<Long> inputOrgRolesID = new ArrayList<Long>();
				ArrayList<String> inputOrgRolesName = new ArrayList<String>();
				// Captured before any appends, so the matching loop below never visits
				// associations added from the stored list.
				int inputRoleAssociationsLength = inputRoleAssociations.length();
				if (isBulkOperation) {
					for (int j = 0; j < inputRoleAssociationsLength; j++) {
						JSONObject newRoleObj = inputRoleAssociations.getJSONObject(j).getJSONObject(orgRoleFieldName);
						long newOrgRoleID = newRoleObj.optLong("id");
						String newOrgRoleName = newRoleObj.optString("name");
						// An input role is recorded by ID when its id is non-zero, otherwise by
						// name.
						if (newOrgRoleID != 0L) {
							inputOrgRolesID.add(newOrgRoleID);
						} else if (newOrgRoleName != null) {
							inputOrgRolesName.add(newOrgRoleName);
						}
					}
				}
				int len = oldRoleAssociations.length();
				for (int i = 0; i < len; i++) {
					JSONObject oldRoleAssociation = (JSONObject) oldRoleAssociations.get(i);
					JSONObject oldOrgRole = oldRoleAssociation.getJSONObject(orgRoleFieldName);
					long oldOrgRoleID = oldOrgRole.getLong("id");
					String oldOrgRoleName = oldOrgRole.getString("name");
					if (isBulkOperation && !inputOrgRolesID.contains(Long.valueOf(oldOrgRoleID))
							&& !inputOrgRolesName.contains(oldOrgRoleName)) {
						inputRoleAssociations.put(oldRoleAssociation);
					} else {
						for (int j = 0; j < inputRoleAssociationsLength; j++) {
							JSONObject inputRoleAssociation = inputRoleAssociations.getJSONObject(j);
							long newRoleAssociationID = inputRoleAssociation.optLong("id");
							if (newRoleAssociationID == 0L) {
								JSONObject newOrgRole = inputRoleAssociation.getJSONObject(orgRoleFieldName);
								long newOrgRoleID = newOrgRole.optLong("id");
								String newOrgRoleName = newOrgRole.optString("name");
								if (oldOrgRoleName.equals(newOrgRoleName) || newOrgRoleID == oldOrgRoleID) {
									// The stored id is read as a string and converted to Long
									// before being set on the input entry.
									inputRoleAssociations.getJSONObject(j).put("id", Long.valueOf(oldRoleAssociation.getString("id")));
								}
							}
						}
					}
				}
			}
}
