/*
 * Stamps the modifying user and time onto a resource's AssetActivityField row when that resource
 * is modified through the API, then saves the row.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.v3api.utils.PlaceHolder;

public class AssetActivityUtil {

	private static AssetActivityUtil assetActivityUtil = null;
	
	public static AssetActivityUtil getInstance(){
		if(assetActivityUtil == null) {
			assetActivityUtil = new AssetActivityUtil();
		}
		return assetActivityUtil;
	}
	
    /**
     * Uses the parent ID from the request's navigation info as the resource ID, and does nothing
     * when there is no navigation info or the ID is not a valid Long. The row is marked with
     * updateRow in the data object before DataAccessUtil.update writes that data object.
     */
    public void updateForModify(APIRequest apiRequest) throws DataAccessException{
		
        Long resourceID = apiRequest.navigationInfo!=null?apiRequest.navigationInfo.getParentId():null;
        if(CommonUtil.isValidLong(resourceID)){
    		DataObject dataObject = AssetActivityDO.getInstance().getDataObject(resourceID);
    		Row assetActivityRow = dataObject.getFirstRow("AssetActivityField");
    		AssetActivityDO.getInstance().setModifiedBy((Long)PlaceHolder.UPDATED_BY.returnValue(null),assetActivityRow);
    		AssetActivityDO.getInstance().setModifiedTime((Long)PlaceHolder.UPDATED_TIME.returnValue(null),assetActivityRow);
    		dataObject.updateRow(assetActivityRow);
    		DataAccessUtil.getInstance().update(dataObject);
        }
	}
	
}
