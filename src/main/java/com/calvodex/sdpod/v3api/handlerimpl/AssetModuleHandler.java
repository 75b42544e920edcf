package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;

/**
 * The handler of asset modules (product types).
 */
public class AssetModuleHandler extends ModuleHandler {

    public AssetModuleHandler(Entity entity) {
        super(entity);
    }

    /** A reference to a module also gives its API names, which the asset handlers read (its entity and URL). */
    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception {
        EntityBeanObject partial = super.getPartialData(id);
        if (partial != null) {
            partial.put("name", AssetModuleEntityUtil.getInstance().getApiName(id));
            partial.put("api_plural_name", AssetModuleEntityUtil.getInstance().getApiPluralName(id));
        }
        return partial;
    }

    /** A new module's EntityDefinition row has the product type's name as its display name, as a rename keeps it (CTSyncListener). */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dobj = super.convertToDO(apiRequest);
        dobj.getFirstRow("EntityDefinition").set("DISPLAY_NAME", dobj.getFirstValue("ComponentType", "COMPONENTTYPENAME"));
        return dobj;
    }
}
