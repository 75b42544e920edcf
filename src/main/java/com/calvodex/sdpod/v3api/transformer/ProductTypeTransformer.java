/*
 * Shapes product type records. On get operations it fills the module bean and marks default
 * product types as prominent. On asset builds, get, update and add operations lose icon_name. The
 * icon field is filled through the bean's own icon population in both list references and plain
 * puts, and putting the identifier field triggers the module population.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ProductTypeBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetConstants;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;

import java.util.Map;

public class ProductTypeTransformer extends DefaultEntityTransformer {
    public ProductTypeTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        APIRequest apiRequest = APIContext.getAPIRequest();
        // The instanceof check guards the cast. A non-ProductTypeBean on a get skips module
        // population and the prominent flag.
        if(AssetAPIRequestUtil.isGetOperation(apiRequest) && entityJSON instanceof ProductTypeBean){
            ProductTypeEntityUtil.getInstance().populateModuleBeanObject((ProductTypeBean)entityJSON);

            String internalType = ((ProductTypeBean) entityJSON).getInternalProductTypeName();
            // prominent is only ever set to true, so non-default types carry no prominent key.
            if(AssetConstants.DEFAULT_PRODUCTTYPES.contains(internalType)){
                entityJSON.put("prominent", true);
            }
        }
        if (ServiceDeskUtil.getInstance().isAssetBuild() && (AssetAPIRequestUtil.isGetOperation(apiRequest) || AssetAPIRequestUtil.isUpdateOperation(apiRequest) || AssetAPIRequestUtil.isAddOperation(apiRequest))) {
            entityJSON.remove("icon_name");
        }
    }

    /**
     * In list views the icon reference is built by the bean itself instead of from the passed
     * value, and other reference fields go through the parent. The cast requires entityJSON to be
     * a ProductTypeBean.
     */
    @Override
    public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception {
        if("icon".equals(currentField.getName())){
            ProductTypeBean productTypeBean = ((ProductTypeBean)entityJSON);
            productTypeBean.populateIconBeanObject();
        }else{
            super.putRefObjectForListView(entityJSON,currentField,refEntity,fieldInRefEntity,value,listInfo);
        }
    }

    @Override
    public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
        // The icon field is filled as a bean object instead of its raw value
        if("icon".equals(field.getName())){
            ProductTypeBean productTypeBean = ((ProductTypeBean)entityJSON);
            productTypeBean.populateIconBeanObject();
        }else{
            super.putInJSONObject(entityJSON,field,value,listInfo);
        }
        // This cast has no instanceof check, so any bean that receives an identifier field must be
        // a ProductTypeBean.
        if (field.isIdentifier()) {
            ProductTypeEntityUtil.getInstance().populateModuleBeanObject((ProductTypeBean) entityJSON);
        }
    }

}
