/*
 * Handler for maintenance entities. On plain edits sent by a client it checks the stored STATE
 * against whether the request named a scheduler, and re-enables the maintenance when one was
 * given. Enable and suspend are routed to MaintenanceUtil, and failures that are not already API
 * errors become error 4004. The diff overrides keep the maintenancestate column out of the diff
 * list and turn its values into localized text when a diff row is built.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.MaintenanceBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.MaintenanceConstants;
import com.calvodex.sdpod.v3api.utils.MaintenanceUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MaintenanceHandler extends DefaultEntityHandler {
    private static final Logger logger = Logger.getLogger(MaintenanceHandler.class.getName());

	public MaintenanceHandler(Entity entity) {
		super(entity);
	}

    @Override
    protected void updateDOForEdit(APIRequest apiRequest,DataObject swoDO) throws Exception {
        // Runs after the default edit handling, so STATE is read from swoDO as that step left it.
        super.updateDOForEdit(apiRequest, swoDO);
        // Only plain edits from a client are checked; convenience operations such as enable and
        // suspend go through handleOperation instead.
        if (apiRequest.convenienceOperationName == null && apiRequest.requestPolicy.fromClient) {
            Row srow = swoDO.getFirstRow("MaintenanceDetails");
			Integer maintennaceState = (Integer) srow.get("STATE");
			MaintenanceBean woBean = (MaintenanceBean) apiRequest.inputData.getCurrentBeanObject();
			// When STATE is 2 and the request body did not include scheduler, the edit fails with
			// error 4012 naming that field.
			if (maintennaceState.intValue() == 2 && (woBean == null || !woBean.isUserGivenField("scheduler"))) {
				throw new SDPAPIException(4012, "scheduler");
			}
            // A scheduler given while the state is anything other than the enable constant forces
            // STATE to 1; handleEnableStatus receives the state read before this change.
            if (!maintennaceState.equals(MaintenanceConstants.MAINTENANCE_STATE_ENABLE) && woBean != null && woBean.isUserGivenField("scheduler") ) {
                	srow.set("STATE",Integer.valueOf(1));
	            swoDO.updateRow(srow);
			MaintenanceUtil.getInstance().handleEnableStatus(swoDO, apiRequest,maintennaceState);
            }
            
		}
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
    	String operationName = apiRequest.convenienceOperationName;
        try {
       
		// Enable and suspend skip the default operation handling completely.
		if("enable".equals(operationName) || "suspend".equals(operationName)) {
			return MaintenanceUtil.getInstance().handlePMOperation(apiRequest);
		}
		else {
			return super.handleOperation(apiRequest);
		}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			// API errors pass through unchanged; every other exception is logged and reported to
			// the client only as error 4004.
			if (e instanceof SDPAPIException) {
				throw e;
			}
			throw new SDPAPIException(4004);
		}
		
	}

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo,DataObject newdo) throws Exception {
        List<FieldDiff> diffList = super.getDiff(olddo,newdo);
        List<FieldDiff> returnList = new ArrayList<>();
        for ( FieldDiff diff : diffList ) {
            String colName = diff.getFieldOrColName();
            // Any maintenancestate diff is left out of the list, so state changes do not appear
            // among the field changes.
            if ( "maintenancestate".equals(colName)  ) {
                continue;
            }
            returnList.add(diff);
        }

        return returnList;
    }

	@Override
	protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal)
			throws Exception {
		if ( "maintenancestate".equals(fieldOrColName) ) {
			// Both values become resource keys through String.valueOf, so a null value is looked
			// up as the text "null".
			curVal  = SDPAPIUtil.getI18NString(String.valueOf(curVal));
			prevVal = SDPAPIUtil.getI18NString(String.valueOf(prevVal));
		}
		return super.getJSONForDiffRow(fieldOrColName, curVal, prevVal);
	}
}
