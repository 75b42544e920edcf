package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetSubHistoryDO;
import com.calvodex.sdpod.v3api.utils.AssetHistoryDiffUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

/**
 * The handler of the software_installation sub-entity: writes its sub-history (under an asset its id, sub_history_id, on
 * the record for the asset's history) and renders its history diffs under the parent field.
 */
public class SoftwareInfoHandler extends DefaultEntityHandler {

    public SoftwareInfoHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        List<FieldDiff> diffs = super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
        if (info != null && AssetAPIRequestUtil.isAsset(info.getParentEntity())) { // the asset's history maps it
            ("delete".equals(operation) ? oldBean : newBean).put("sub_history_id", AssetSubHistoryDO.getInstance().getHistoryID(newdo));
        }
        return diffs;
    }

    public void constructHistoryDiffJSON(String parentFieldDisplayName, String secPKValue, String fieldName, Object previousValue, Object currentValue, String operationName, JSONArray diff, Row diffrow) throws Exception {
        Object transformedObj = transformHistoryDiffRow(diffrow, operationName, fieldName, previousValue, currentValue, false);
        JSONArray transformed = transformedObj instanceof JSONArray ? (JSONArray) transformedObj : new JSONArray().put(transformedObj);
        for (int i = 0; i < transformed.length(); i++) {
            JSONObject obj = transformed.optJSONObject(i);
            if (obj != null) {
                JSONObject dr = getJSONForDiffRow(obj.getString("COLUMNNAME"), obj.opt("CURRENT_VALUE"), obj.opt("PREV_VALUE"), diffrow);
                if (CommonUtil.isValidJSONObject(dr)) {
                    diff.put(AssetHistoryDiffUtil.getInstance().appendParentDisplayName(diffrow, dr, parentFieldDisplayName, secPKValue));
                }
            }
        }
    }
}
