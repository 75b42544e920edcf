/*
 * On GET requests, rewrites the jobs array of an asset scan response so that each failed job
 * carries an error message and a troubleshooting link. The base transform runs first. Each job's
 * status id is then mapped through SDPJobManager to a status string, and only jobs reported as
 * FAILED are changed. A failed job with an audit id is traced through asset history to an
 * operation code, and a code found in the error code map gives a specific message and anchor. Any
 * failed job still without a message gets the generic discovery-failure one. All jobs are
 * collected into a new array that replaces the jobs key.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ErrorCodes;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.asset.util.SDPJobManager;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetScanEntityTransformer extends EntityTransformer {
	
	public AssetScanEntityTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		APIRequest req = APIContext.getAPIRequest();
		// Other operations keep the JSON exactly as the base transform left it; on GET, a missing
		// jobs key makes getJSONArray throw.
		if(req.operation == EntityOperation.GET){
			JSONArray allJobs = entityJSON.getJSONArray("jobs");
			JSONArray allJobsMod = new JSONArray();
			for(int i=0; i<allJobs.length(); i++){
				JSONObject currJob = allJobs.getJSONObject(i);
				// The status id is a string that must parse as a long, otherwise parseLong throws
				// and the whole transform fails.
				String statusId = currJob.getJSONObject("status").getString("id");
				if(SDPJobManager.getScanStatusString(Long.parseLong(statusId)).equals("FAILED")){
					// isNull is true both when audit_id is absent and when it holds JSON null, so
					// such jobs skip the history lookup and reach the generic message below.
					if(!currJob.isNull("audit_id")){
						Long auditId = currJob.getLong("audit_id");
						SelectQuery selQuery = new SelectQueryImpl(Table.getTable("AssetHistory"));
						// Left joins chain the history row to its group (AssetHistory.GROUP_ID to
						// AssetHistoryGroup.HISTORYID) and the group to its operation code, so a
						// group without a code yields no usable OperationCode row.
						Join join = new Join("AssetHistory","AssetHistoryGroup",new String[] {"GROUP_ID"}, new String[] {"HISTORYID"},Join.LEFT_JOIN);		
						selQuery.addJoin(join);
						Join OperationCodeJoin = new Join("AssetHistoryGroup","OperationCode",new String[] {"OPERATION_CODE"}, new String[] {"OPERATION_CODE_ID"},Join.LEFT_JOIN);		
						selQuery.addJoin(OperationCodeJoin);
						selQuery.addSelectColumn(Column.getColumn("AssetHistory","HISTORYID"));
						selQuery.addSelectColumn(Column.getColumn("AssetHistory","GROUP_ID"));
						selQuery.addSelectColumn(Column.getColumn("AssetHistoryGroup","HISTORYID"));
						selQuery.addSelectColumn(Column.getColumn("AssetHistoryGroup","OPERATION_CODE"));
						selQuery.addSelectColumn(Column.getColumn("OperationCode","OPERATION_CODE_ID"));
						selQuery.addSelectColumn(Column.getColumn("OperationCode","CODE_ID"));				
						selQuery.setCriteria(new Criteria(Column.getColumn("AssetHistory","HISTORYID"), auditId, QueryConstants.EQUAL));	
						DataObject dObj = DataAccessUtil.getInstance().get(selQuery);
						// Only the first OperationCode row is read. A CODE_ID missing from the
						// error code map leaves the job for the fallback below; if a CODE_ID of 7
						// is in the map, the link anchor is the string returned for 7.
						if(!dObj.isEmpty() && dObj.containsTable("OperationCode")){
							Row errorRow = dObj.getFirstRow("OperationCode");
							String errorCode = errorRow.get("CODE_ID").toString();				
					
							if(ErrorCodes.getErrorCodeMap("AdventNetErrorCode").get(Integer.valueOf(errorCode))!=null){
								String errorString=ServiceDeskUtil.getInstance().getAdventNetErrorString(Integer.valueOf(errorCode));
								String errorMessage = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorString);
								String errorLink = "/asset/Inventory_TroubleShooting.jsp#" + errorString;
								currJob.remove("error_link");
								currJob.remove("error_message");
								currJob.put("error_message", errorMessage);
								currJob.put("error_link", errorLink);
							}
						}
					}
					// Covers failed jobs left without a message by a missing audit id, no history
					// match or an unmapped code, while an error_message already present on the job
					// is kept.
					if(currJob.isNull("error_message")){
						String errorMessage = ServiceDeskUtil.getInstance().getAdventNetErrorMsg("ER_DISCOVERY_FAILURE");
						String errorLink = "/asset/Inventory_TroubleShooting.jsp#ER_DISCOVERY_FAILURE";
						currJob.remove("error_link");
						currJob.remove("error_message");
						currJob.put("error_message", errorMessage);
						currJob.put("error_link", errorLink);
					}
				}				
				allJobsMod.put(currJob);				
			}
			entityJSON.remove("jobs");
			entityJSON.put("jobs", allJobsMod);
		}
	}

}
