/*
 * Adds failure and success details to scan-job entities when the current request is a GET. After
 * the inherited transformation, a job whose status id maps to FAILED gets an error_message and an
 * error_link. With an audit_id, the error code is looked up through the asset history tables and
 * is used only when it is a known code. Without one, a fixed no-response-for-ping error is used.
 * Separately, a status of SUCCESS adds a fixed message.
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

import org.json.JSONObject;

public class ScanJobsEntityTransformer extends EntityTransformer {

    public ScanJobsEntityTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

        APIRequest req = APIContext.getAPIRequest();
        // Other operations get only the parent transformation. The request comes from the
        // APIContext of the current call.
        if(req.operation == EntityOperation.GET) {

            // status is a nested object whose id is held as a string. It is parsed to a long for
            // the scan-status lookup, so a non-numeric id throws NumberFormatException.
            String statusId = entityJSON.getJSONObject("status").getString("id");
            if(SDPJobManager.getScanStatusString(Long.parseLong(statusId)).equals("FAILED")) {

                if (!entityJSON.isNull("audit_id")) {
                    // look up the error code recorded for the failed scan in the asset history
                    Long auditId = entityJSON.getLong("audit_id");
                    SelectQuery selQuery = new SelectQueryImpl(Table.getTable("AssetHistory"));
                    // Left joins keep the history row even when no group or operation code
                    // matches. Such cases come back as a DataObject without OperationCode rows.
                    Join join = new Join("AssetHistory", "AssetHistoryGroup", new String[]{"GROUP_ID"}, new String[]{"HISTORYID"}, Join.LEFT_JOIN);
                    selQuery.addJoin(join);
                    Join OperationCodeJoin = new Join("AssetHistoryGroup", "OperationCode", new String[]{"OPERATION_CODE"}, new String[]{"OPERATION_CODE_ID"}, Join.LEFT_JOIN);
                    selQuery.addJoin(OperationCodeJoin);
                    selQuery.addSelectColumn(Column.getColumn("AssetHistory", "HISTORYID"));
                    selQuery.addSelectColumn(Column.getColumn("AssetHistory", "GROUP_ID"));
                    selQuery.addSelectColumn(Column.getColumn("AssetHistoryGroup", "HISTORYID"));
                    selQuery.addSelectColumn(Column.getColumn("AssetHistoryGroup", "OPERATION_CODE"));
                    selQuery.addSelectColumn(Column.getColumn("OperationCode", "OPERATION_CODE_ID"));
                    selQuery.addSelectColumn(Column.getColumn("OperationCode", "CODE_ID"));
                    // Rows are limited to the history record whose HISTORYID equals the scan's
                    // audit id.
                    selQuery.setCriteria(new Criteria(Column.getColumn("AssetHistory", "HISTORYID"), auditId, QueryConstants.EQUAL));
                    DataObject dObj = DataAccessUtil.getInstance().get(selQuery);

                    // Both checks matter: an empty result, or one with no matched operation code,
                    // leaves the JSON without error fields.
                    if (!dObj.isEmpty() && dObj.containsTable("OperationCode")) {
                        // If several OperationCode rows match, only the first one is used.
                        Row errorRow = dObj.getFirstRow("OperationCode");
                        String errorCode = errorRow.get("CODE_ID").toString();
                        // Codes missing from the error-code map are skipped, so an unknown CODE_ID
                        // adds nothing. CODE_ID must hold an integer string or Integer.valueOf
                        // throws.
                        if (ErrorCodes.getErrorCodeMap("AdventNetErrorCode").get(Integer.valueOf(errorCode)) != null) {
                            String errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(Integer.valueOf(errorCode));
                            String errorMessage = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorString);
                            // The link points the troubleshooting page at the same error string
                            // that was used to fetch the message.
                            String errorLink = "/asset/Inventory_TroubleShooting.jsp#" + errorString;
                            entityJSON.put("error_message", errorMessage);
                            entityJSON.put("error_link", errorLink);
                        }
                    }
                } else {
                    // With no audit_id there is no history to query, so the fixed
                    // no-response-for-ping error is reported instead.
                    String errorMessage = ServiceDeskUtil.getInstance().getAdventNetErrorMsg("ER_NO_RESPONSE_FOR_PING");
                    String errorLink = "/asset/Inventory_TroubleShooting.jsp#ER_NO_RESPONSE_FOR_PING";
                    entityJSON.put("error_message", errorMessage);
                    entityJSON.put("error_link", errorLink);
                }

            }
            // This check reads the status key inside the status object, not the id mapped above.
            // It runs for every GET, whether or not the job failed.
            if( ((JSONObject) entityJSON.get("status") ).getString("status").equals("SUCCESS") ) {
               entityJSON.put("message","Asset Scanned Successfully");
            }

        }

    }

}
