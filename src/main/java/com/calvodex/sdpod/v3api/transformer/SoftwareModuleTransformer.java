/*
 * Shapes software-module entity JSON on top of the product-type transformer it extends.
 * transformEntityJSON delegates to that parent first and then reads the current request from
 * APIContext to check for a GET operation.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.SoftwareModuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class SoftwareModuleTransformer extends ProductTypeTransformer {

    public SoftwareModuleTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo,
                                    NavigationInfo navInfo) throws Exception {
        // The parent runs before any check here, so the product-type output is in place for every
        // operation.
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

        APIRequest apiRequest = APIContext.getAPIRequest();

        if (apiRequest.operation == EntityOperation.GET) {
            SoftwareModuleBean bean = (SoftwareModuleBean) entityJSON;
        }
    }
}
