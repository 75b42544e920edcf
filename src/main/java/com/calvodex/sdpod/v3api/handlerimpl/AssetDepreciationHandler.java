/*
 * Handles the asset depreciation entity as a partial-data handler. It narrows the fields offered
 * for allowed values, adds the chosen depreciation type's rows to the data object built from a
 * request, and uses a temporary bean fetched by id as the partial object for parent history.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.DepreciationDetailDO;
import com.calvodex.sdpod.v3api.utils.DepreciationTypeDO;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

public class AssetDepreciationHandler extends  PartialDataHandler {
    public AssetDepreciationHandler(Entity e)
    {
        super(e);
    }

    /**
     * Returns id, name and depreciation_type, plus the inactive field's name when the entity has
     * an inactive field; that makes four names instead of three.
     */
    protected String[] getFieldsForAllowedValues()
    {
        Field deletedField = APIFrameworkUtil.getInactiveField(entity);
        if(deletedField != null)
        {
            return new String[]{"id","name","depreciation_type", deletedField.getName()};
        }
        return new String[]{"id","name","depreciation_type"};
    }
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        // The base conversion must run first, because the depreciation type id on the next lines
        // is read from the data object it builds.
        DataObject dataObject = super.convertToDO(apiRequest);
        DepreciationDetailDO depreciationDetailDO=DepreciationDetailDO.getInstance();
        Long depreciationTypeID=depreciationDetailDO.getDepreciationTypeID(dataObject);
        DepreciationTypeDO depreciationTypeDO=DepreciationTypeDO.getInstance();
        DataObject depreciationTypeObject=depreciationTypeDO.getDataObject(depreciationTypeID);
        // Merges the type's rows into the request's data object, so the returned object carries
        // both the depreciation detail and its type.
        dataObject.merge(depreciationTypeObject);
        return dataObject;
    }

    protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newdo) throws Exception {
        EntityBeanObject partialObject = EntityBeanObject.getNewBeanObject(entity);
        Field identifierField = EntityFields.getIdentifierField(entity);
        // Without a valid identifier field, the method returns the empty bean created just above.
        if(CommonUtil.isValid(identifierField)){
            Long id = (Long)getValue(newdo, identifierField);
            partialObject = EntityBeanUtil.getTempObject(entity, id);
            return partialObject;
        }
        return partialObject;
    }
}
