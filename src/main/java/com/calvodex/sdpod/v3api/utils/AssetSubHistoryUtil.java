/*
 * Helpers for asset sub-entity history. They build a mapping row that links a history diff row to
 * a sub-history row, and copy the history group and IDs onto AssetSubBean objects. Other helpers
 * decide whether a bean needs sub-history or belongs to a group add. setSubHistoryID reads the
 * operation field of APIContext.getAPIRequest() without a null check, so it expects a current API
 * request.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AssetHistoryGroupBean;
import com.calvodex.sdpod.v3api.bean.AssetSubBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

public class AssetSubHistoryUtil {
    
    private static AssetSubHistoryUtil assetSubHistoryUtil = null;

    public static AssetSubHistoryUtil getInstance() {
        if (assetSubHistoryUtil == null) {
            assetSubHistoryUtil = new AssetSubHistoryUtil();
        }
        return assetSubHistoryUtil;
    }

    /**
     * Returns a new row that has not been persisted, with MAPPINGID left unset. Each ID read from
     * the two source rows is written only if the DO setter's validity check accepts it. The
     * secondary key is written only when valid here.
     */
    public Row fillAssetSubHistoryMapping(Row subHistoryRow, Row assetHistoryDiffRow, Object secPKValue) throws Exception {
        Row subHistoryMappingRow = new Row("AssetSubHistoryMapping");
        AssetSubHistoryMappingDO assetSubHistoryMappingDO = AssetSubHistoryMappingDO.getInstance();
        assetSubHistoryMappingDO.setAssetHistoryDiffID(AssetHistoryDiffDO.getInstance().getHistoryDiffID(assetHistoryDiffRow), subHistoryMappingRow);
        assetSubHistoryMappingDO.setAssetSubHistoryID(AssetSubHistoryDO.getInstance().getHistoryID(subHistoryRow), subHistoryMappingRow);
        if (CommonUtil.isValid(secPKValue)) {
            assetSubHistoryMappingDO.setSecPKValue(secPKValue, subHistoryMappingRow);
        }
        return subHistoryMappingRow;
    }

    public void setHistoryDetails(AssetSubBean currentBeanObject, AssetHistoryGroupBean assetHistoryGroupBean, Long assetHistoryID) {
        // The instanceof pattern mainly binds assetSubBean; a null or invalid bean is left
        // unchanged.
        if (CommonUtil.isValid(currentBeanObject) && ((Object) currentBeanObject) instanceof AssetSubBean assetSubBean) {
            assetSubBean.setHistoryGroup(assetHistoryGroupBean);
            assetSubBean.setHistoryID(assetHistoryID);
        }
    }
        
    public void setSubHistoryID(Object subHistoryID, EntityBeanObject oldBean, EntityBeanObject newBean) {
        APIRequest apiRequest = APIContext.getAPIRequest();
        EntityOperation entityOperation = apiRequest.operation;
        // Nothing is set for an invalid ID. Add and update operations stamp the new bean. Only
        // delete operations stamp the old bean, and a non-AssetSubBean new bean in an add or
        // update gets nothing.
        if(CommonUtil.isValid(subHistoryID)){
            if(newBean != null && (AssetSubAPIRequestUtil.isAddOperation(entityOperation) || AssetSubAPIRequestUtil.isUpdateOperation(entityOperation))){
                if (newBean instanceof AssetSubBean){
                    ((AssetSubBean) newBean).setSubHistoryID(subHistoryID);
                }
            } else if(oldBean != null && AssetSubAPIRequestUtil.isDeleteOperation(entityOperation) && oldBean instanceof AssetSubBean){
                ((AssetSubBean)oldBean).setSubHistoryID(subHistoryID);
            }
        }
    }
    
    public Boolean isGroupAddOperation(EntityBeanObject newBean) {
        // TRUE only for an AssetSubBean whose history group is valid and whose group operation
        // equals "add"; every other case, null included, gives FALSE.
        if (newBean != null && newBean instanceof AssetSubBean assetSubBean && CommonUtil.isValidEntityBeanObject(assetSubBean.fetchHistoryGroup(null))) {
            String groupOperation = assetSubBean.fetchHistoryGroup(null).getOperation();
            if (CommonUtil.isValidString(groupOperation) && CommonUtil.isEqual("add", groupOperation)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
    
    public Boolean isSubHistoryNeeded(EntityBeanObject currentBean) {
        // An AssetSubBean needs sub-history when it carries a sub-history ID but no history diff
        // ID yet. Other beans need it when their entity or relation name is in
        // HISTORY_NEEDED_SUBENTITIES.
        if(currentBean instanceof AssetSubBean assetSubBean) {
            if (CommonUtil.isValid(assetSubBean.fetchSubHistoryID(null)) && !CommonUtil.isValid(assetSubBean.fetchAssetHistoryDiffID(null))) {
                return true;
            }
        } else if (SoftwareAPIConstants.HISTORY_NEEDED_SUBENTITIES.contains(currentBean.getEntityOrRelationName())) {
            return true;
        }
        return false;
    }
}
