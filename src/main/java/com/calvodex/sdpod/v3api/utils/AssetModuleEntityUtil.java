package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.AssetModuleBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The asset modules: EntityDefinition rows (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, PARENT_ID)
 * with their product type row of ComponentType (COMPONENTTYPEID = ENTITY_ID: COMPONENTTYPENAME,
 * RESOURCETYPEID, RESOURCECATEGORYID, INACTIVE), and the module hierarchy by PARENT_ID.
 */
public class AssetModuleEntityUtil extends CommonDOUtil {

    private static final Logger LOGGER = Logger.getLogger(AssetModuleEntityUtil.class.getName());
    private static AssetModuleEntityUtil util = null;

    public static synchronized AssetModuleEntityUtil getInstance() {
        if (util == null) {
            util = new AssetModuleEntityUtil();
        }
        return util;
    }

    public static AssetModuleEntityUtil getInstance(Long moduleID) {
        return getInstance();
    }

    public static AssetModuleEntityUtil getInstance(String apiName) {
        return getInstance();
    }

    /**
     * Module id to its EntityDefinition row and ComponentType row (either may be missing).
     */
    private Map<Long, Row[]> modules() {
        Map<Long, Row[]> modules = new HashMap<>();
        try {
            DataObject definitions = DataAccess.get("EntityDefinition", (Criteria) null);
            if (definitions.containsTable("EntityDefinition")) {
                for (Iterator<Row> rows = definitions.getRows("EntityDefinition"); rows.hasNext(); ) {
                    Row row = rows.next();
                    modules.computeIfAbsent(row.getLong("ENTITY_ID"), k -> new Row[2])[0] = row;
                }
            }
            DataObject types = DataAccess.get("ComponentType", (Criteria) null);
            if (types.containsTable("ComponentType")) {
                for (Iterator<Row> rows = types.getRows("ComponentType"); rows.hasNext(); ) {
                    Row row = rows.next();
                    modules.computeIfAbsent(row.getLong("COMPONENTTYPEID"), k -> new Row[2])[1] = row;
                }
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
        }
        return modules;
    }

    private static Long parentOf(Map<Long, Row[]> modules, Long moduleID) {
        Row[] rows = moduleID == null ? null : modules.get(moduleID);
        return rows != null && rows[0] != null ? CommonUtil.getLong(rows[0].get("PARENT_ID")) : null;
    }

    private static Long idOf(Map<Long, Row[]> modules, String apiName) {
        for (Map.Entry<Long, Row[]> module : modules.entrySet()) {
            Row definition = module.getValue()[0];
            if (definition != null && apiName != null && apiName.equals(definition.get("API_NAME"))) {
                return module.getKey();
            }
        }
        return null;
    }

    private Object definition(Long moduleID, String column) {
        Row[] rows = moduleID == null ? null : modules().get(moduleID);
        return rows != null && rows[0] != null ? rows[0].get(column) : null;
    }

    private Object productType(Long moduleID, String column) {
        Row[] rows = moduleID == null ? null : modules().get(moduleID);
        return rows != null && rows[1] != null ? rows[1].get(column) : null;
    }

    public Long getID(String apiName) {
        return idOf(modules(), apiName);
    }

    public String getApiName(Long moduleID) {
        return (String) definition(moduleID, "API_NAME");
    }

    public String getApiPluralName(Long moduleID) {
        return (String) definition(moduleID, "API_PLURAL_NAME");
    }

    public String getDisplayName(Long moduleID) {
        Object name = definition(moduleID, "DISPLAY_NAME");
        return (String) (name != null ? name : productType(moduleID, "COMPONENTTYPENAME"));
    }

    public String getDisplayName(String apiName) {
        return getDisplayName(getID(apiName));
    }

    public Long getParentID(Long moduleID) {
        return CommonUtil.getLong(definition(moduleID, "PARENT_ID"));
    }

    public Long getAssetTypeID(Long moduleID) {
        return CommonUtil.getLong(productType(moduleID, "RESOURCETYPEID"));
    }

    public Long getAssetCategoryID(Long moduleID) {
        return CommonUtil.getLong(productType(moduleID, "RESOURCECATEGORYID"));
    }

    /**
     * Depth in the module tree; the root module is level 1.
     */
    public Integer getHierarchyLevel(Long moduleID) {
        Map<Long, Row[]> modules = modules();
        if (moduleID == null || !modules.containsKey(moduleID)) {
            return null;
        }
        int level = 0;
        for (Long id = moduleID; id != null && level < 100; id = parentOf(modules, id)) {
            level++;
        }
        return level;
    }

    public Boolean isActive(String apiName) {
        Long moduleID = getID(apiName);
        return moduleID != null && !Boolean.TRUE.equals(productType(moduleID, "INACTIVE"));
    }

    public Boolean isAsset(Long moduleID) {
        return AssetTypeEntityUtil.getInstance().isAsset(getAssetTypeID(moduleID));
    }

    public Boolean isITAsset(Long moduleID) {
        return AssetCategoryEntityUtil.getInstance().isIT(getAssetCategoryID(moduleID));
    }

    public Boolean isITAsset(String apiName) {
        return isITAsset(getID(apiName));
    }

    private boolean isInHierarchy(Long moduleID, String rootApiName) {
        return isInHierarchy(modules(), moduleID, rootApiName);
    }

    private static boolean isInHierarchy(Map<Long, Row[]> modules, Long moduleID, String rootApiName) {
        Long rootID = idOf(modules, rootApiName);
        for (int depth = 0; moduleID != null && rootID != null && depth < 100; depth++, moduleID = parentOf(modules, moduleID)) {
            if (rootID.equals(moduleID)) {
                return true;
            }
        }
        return false;
    }

    private boolean isInHierarchy(Entity entity, String rootApiName) {
        return entity != null && isInHierarchy(getID(entity.getName()), rootApiName);
    }

    /**
     * The module with the given api name and all modules below it.
     */
    private Collection<Long> getHierarchyIDs(String rootApiName) {
        List<Long> ids = new ArrayList<>();
        Map<Long, Row[]> modules = modules();
        for (Long moduleID : modules.keySet()) {
            if (isInHierarchy(modules, moduleID, rootApiName)) {
                ids.add(moduleID);
            }
        }
        return ids;
    }

    public boolean isComputerHierarchy(Long moduleID) {
        return isInHierarchy(moduleID, "asset_computer");
    }

    public boolean isComputerHierarchy(Entity entity) {
        return isInHierarchy(entity, "asset_computer");
    }

    public boolean isMobileDeviceHierarchy(Entity entity) {
        return isInHierarchy(entity, "asset_mobile_device");
    }

    public boolean isPrinterHierarchy(Entity entity) {
        return isInHierarchy(entity, "asset_printer");
    }

    public boolean isRoomSensorHierarchy(Entity entity) {
        return isInHierarchy(entity, "asset_room_sensor");
    }

    public boolean isRouterHierarchy(Entity entity) {
        return isInHierarchy(entity, "asset_router");
    }

    public boolean isStorageDeviceHierarchy(Entity entity) {
        return isInHierarchy(entity, "asset_storage_device");
    }

    public boolean isSwitchHierarchy(Entity entity) {
        return isInHierarchy(entity, "asset_switch");
    }

    public boolean isVideoEncoderHierarchy(Entity entity) {
        return isInHierarchy(entity, "asset_video_encoder");
    }

    public Collection<Long> getComputerHierarchyIDs() {
        return getHierarchyIDs("asset_computer");
    }

    public Collection<Long> getMobileDeviceHierarchyIDs() {
        return getHierarchyIDs("asset_mobile_device");
    }

    public Collection<Long> getCiscoIPPhoneHierarchyIDs() {
        return getHierarchyIDs("asset_cisco_ip_phone");
    }

    /**
     * Product types whose products an instance of the module may use: the module and those below it.
     */
    public Collection<Long> getProductCompatibleProductTypeIDs(Long moduleID) {
        return getHierarchyIDs(getApiName(moduleID));
    }

    public boolean isCompatibleForInstance(Long productTypeID, Long moduleID) {
        return productTypeID != null && moduleID != null && isInHierarchy(productTypeID, getApiName(moduleID));
    }

    /**
     * The nearest module, from the given one upwards, that is an entity of its own in the registry.
     */
    public String getApiNameOfClosestTemplate(String apiName, APIRequest apiRequest) {
        Long moduleID = getID(apiName);
        for (int depth = 0; moduleID != null && depth < 100; depth++, moduleID = getParentID(moduleID)) {
            String name = getApiName(moduleID);
            if (name != null && EntityLocator.getRegisteredEntity(name) != null) {
                return name;
            }
        }
        return EntityLocator.getRegisteredEntity(apiName) != null ? apiName : null;
    }

    public String getTemplateName(Long moduleID, String apiName, APIRequest apiRequest) {
        String name = moduleID != null ? getApiName(moduleID) : null;
        return getApiNameOfClosestTemplate(name != null ? name : apiName, apiRequest);
    }

    public AssetModuleBean getBeanObject(Long moduleID) {
        Row[] rows = moduleID == null ? null : modules().get(moduleID);
        if (rows == null) {
            return null;
        }
        AssetModuleBean bean = new AssetModuleBean();
        bean.setId(moduleID);
        bean.put("name", getApiName(moduleID));
        bean.put("api_plural_name", getApiPluralName(moduleID));
        bean.put("display_name", getDisplayName(moduleID));
        bean.put("display_plural_name", definition(moduleID, "DISPLAY_PLURAL_NAME"));
        bean.put("hierarchy_level", getHierarchyLevel(moduleID));
        bean.put("inactive", Boolean.TRUE.equals(productType(moduleID, "INACTIVE")));
        putRef(bean, "parent", getParentID(moduleID));
        putRef(bean, "asset_category", getAssetCategoryID(moduleID));
        putRef(bean, "asset_type", getAssetTypeID(moduleID));
        bean.getTrackedJSONKeys().clear();
        return bean;
    }

    private static void putRef(AssetModuleBean bean, String key, Long id) {
        if (id != null) {
            EntityBeanObject ref = new EntityBeanObject();
            ref.setId(id);
            bean.put(key, ref);
        }
    }

    /**
     * Keeps the module's display name (EntityDefinition) the same as the product type name that the update wrote.
     */
    public void updateCTNameAsEntityName(Long productTypeID, String name) throws DataAccessException {
        UpdateQueryImpl query = new UpdateQueryImpl("EntityDefinition");
        query.setUpdateColumn("DISPLAY_NAME", name);
        query.setCriteria(eq("EntityDefinition", "ENTITY_ID", productTypeID));
        DataAccess.update(query);
    }
}
