package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sync of devices from monitoring products into assets: the service's sync settings
 * (IntegrationServiceConf: SERVICEID, SYNC_TO, ENABLE_DEBUG_PRINTS, SYNC_IN_PROGRESS, LAST_SYNC_START,
 * LAST_SYNC_END, CONFIGURED_BY), its device types (IntegrationDeviceType: TYPE_ID, NAME, SYNC_TO,
 * META_INFO; IntegrationDeviceTypeField: TYPE_ID, NAME, DISPLAY_NAME), and the device to asset links
 * (IntegrationDeviceLink: SERVICEID, DEVICEID, RESOURCEID, PRODUCTTYPEID). The caller's product, URL and
 * edition are kept per thread while a sync request runs.
 */
public class IntegrationDataSyncUtil extends CommonDOUtil {

    private static final Logger LOGGER = Logger.getLogger(IntegrationDataSyncUtil.class.getName());
    private static final ThreadLocal<Map<String, String>> CURRENT = new ThreadLocal<>();
    private static IntegrationDataSyncUtil util = null;

    public static synchronized IntegrationDataSyncUtil getInstance() {
        if (util == null) {
            util = new IntegrationDataSyncUtil();
        }
        return util;
    }

    public static Map<Long, String> getErrorCodeMap() {
        Map<Long, String> messages = new HashMap<>();
        messages.put(IntegrationSyncRuleConstants.SUCCESS, "Success");
        messages.put(IntegrationSyncRuleConstants.RELATIONSHIP_AVAILABLE, "Relationship already exists");
        messages.put(IntegrationSyncRuleConstants.RELATIONSHIP_BULK_DELETE_SUCCESS, "Relationships deleted");
        messages.put(IntegrationSyncRuleConstants.INVALID_INPUT, "Invalid input");
        messages.put(IntegrationSyncRuleConstants.DEVICE_NOT_SYNCED, "Device is not synced");
        messages.put(IntegrationSyncRuleConstants.UNKNOWN_ERROR, "Unknown error");
        return messages;
    }

    // per-request state
    public void initCurrentSyncObject() {
        CURRENT.set(new HashMap<>());
    }

    public void resetCurrentSyncObject() {
        CURRENT.remove();
    }

    private void setCurrent(String key, String value) {
        if (CURRENT.get() == null) {
            initCurrentSyncObject();
        }
        CURRENT.get().put(key, value);
    }

    public void setProbName(String probName) {
        setCurrent("prob_name", probName);
    }

    public void setServiceURL(String serviceURL) {
        setCurrent("service_url", serviceURL);
    }

    public void setOPMEdition(String edition) {
        setCurrent("opm_edition", edition);
    }

    public void printStackTrace(Exception e) {
        LOGGER.log(Level.SEVERE, "Integration sync failed" + (CURRENT.get() != null ? " for " + CURRENT.get() : ""), e);
    }

    // service settings
    /**
     * The service's sync settings, or null before it is configured.
     */
    public HashMap<String, Object> getServiceConf(Long serviceId) throws Exception {
        DataObject dataObject = DataAccess.get("IntegrationServiceConf", eq("IntegrationServiceConf", "SERVICEID", serviceId));
        Row row = dataObject.containsTable("IntegrationServiceConf") ? dataObject.getFirstRow("IntegrationServiceConf") : null;
        if (row == null) {
            return null;
        }
        HashMap<String, Object> conf = new HashMap<>();
        conf.put("sync_to", row.get("SYNC_TO"));
        conf.put("enable_debug_prints", Boolean.TRUE.equals(row.getBoolean("ENABLE_DEBUG_PRINTS")));
        conf.put("sync_in_progress", Boolean.TRUE.equals(row.getBoolean("SYNC_IN_PROGRESS")));
        return conf;
    }

    /**
     * Settings of the service's first device type, for a service not yet configured.
     */
    public HashMap<String, Object> getFirstServiceConf(Long serviceId) throws Exception {
        DataObject dataObject = DataAccess.get("IntegrationDeviceType", eq("IntegrationDeviceType", "SERVICEID", serviceId));
        Row row = dataObject.containsTable("IntegrationDeviceType") ? dataObject.getFirstRow("IntegrationDeviceType") : null;
        if (row == null) {
            return null;
        }
        HashMap<String, Object> conf = new HashMap<>();
        conf.put("sync_to", row.get("SYNC_TO"));
        return conf;
    }

    public void updateSyncInProgress(Long serviceId, boolean inProgress, Long startTime, Long endTime, Long configuredBy) throws Exception {
        DataObject dataObject = DataAccess.get("IntegrationServiceConf", eq("IntegrationServiceConf", "SERVICEID", serviceId));
        if (!dataObject.containsTable("IntegrationServiceConf")) {
            return;
        }
        Row row = dataObject.getFirstRow("IntegrationServiceConf");
        row.set("SYNC_IN_PROGRESS", inProgress);
        row.set("LAST_SYNC_START", startTime);
        row.set("LAST_SYNC_END", endTime);
        row.set("CONFIGURED_BY", configuredBy);
        dataObject.updateRow(row);
        DataAccess.update(dataObject);
    }

    /**
     * A bell (technician-space) notification of the sync to the user who configured it.
     */
    public void sendBellNotification(Long serviceId, String notifyType, Long userId) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row notification = new Row("DynamicNotifications");
        notification.set("MODULEID", serviceId);
        notification.set("MODULE", "integration");
        notification.set("NOTIFY_TIME", System.currentTimeMillis());
        notification.set("NOTIFY_TYPE", notifyType);
        notification.set("OWNERID", userId);
        dataObject.addRow(notification);
        Row user = new Row("UserNotifications");
        user.set("DYNAMICNOTIFICATIONID", notification.get("DYNAMICNOTIFICATIONID"));
        user.set("USERID", userId);
        user.set("ISREAD", false);
        dataObject.addRow(user);
        DataAccess.add(dataObject);
    }

    // device types
    public String getDeviceTypeName(Long deviceTypeId) throws Exception {
        return (String) firstValue("IntegrationDeviceType", "NAME", eq("IntegrationDeviceType", "TYPE_ID", deviceTypeId));
    }

    public String getSyncToByDeviceTypeID(Long deviceTypeId) throws Exception {
        return (String) firstValue("IntegrationDeviceType", "SYNC_TO", eq("IntegrationDeviceType", "TYPE_ID", deviceTypeId));
    }

    public JSONObject getMetaInfo(Long deviceTypeId) throws Exception {
        Object metaInfo = firstValue("IntegrationDeviceType", "META_INFO", eq("IntegrationDeviceType", "TYPE_ID", deviceTypeId));
        return metaInfo != null ? new JSONObject(String.valueOf(metaInfo)) : new JSONObject();
    }

    public String getDisplayNameOfDeviceTypeField(String fieldName, Long deviceTypeId) throws Exception {
        Object name = firstValue("IntegrationDeviceTypeField", "DISPLAY_NAME", eq("IntegrationDeviceTypeField", "TYPE_ID", deviceTypeId).and(eq("IntegrationDeviceTypeField", "NAME", fieldName)));
        return name != null ? String.valueOf(name) : fieldName;
    }

    /**
     * Records a device type the service sent that is not known yet (IntegrationUnknownDeviceType): the device type
     * that the input's "type" names, which a sync rule of that type clears.
     */
    public void addUnknowFailureInfo(JSONObject input, Long serviceId) {
        try {
            DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("IntegrationUnknownDeviceType");
            row.set("TYPE_ID", input == null || !input.has("type") ? null : firstValue("IntegrationDeviceType", "TYPE_ID", eq("IntegrationDeviceType", "NAME", input.get("type"))));
            row.set("SERVICEID", serviceId);
            row.set("DATA", input == null ? null : input.toString());
            row.set("CREATEDTIME", System.currentTimeMillis());
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // devices
    private Long linkedResource(Long serviceId, String deviceId) throws Exception {
        return CommonUtil.getLong(firstValue("IntegrationDeviceLink", "RESOURCEID", eq("IntegrationDeviceLink", "SERVICEID", serviceId).and(eq("IntegrationDeviceLink", "DEVICEID", deviceId))));
    }

    private void link(Long serviceId, String deviceId, Long resourceId, Long productTypeId) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("IntegrationDeviceLink");
        row.set("SERVICEID", serviceId);
        row.set("DEVICEID", deviceId);
        row.set("RESOURCEID", resourceId);
        row.set("PRODUCTTYPEID", productTypeId);
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }

    public void deleteLink(Long resourceId, Long productTypeId) throws Exception {
        Criteria criteria = eq("IntegrationDeviceLink", "RESOURCEID", resourceId);
        if (productTypeId != null) {
            criteria = criteria.and(eq("IntegrationDeviceLink", "PRODUCTTYPEID", productTypeId));
        }
        DataAccess.delete(criteria);
    }

    /**
     * Adds or updates the asset of each device of the input ("data": [{id, name, ...}]) and answers with
     * a status per device.
     */
    public List<HashMap<String, Object>> handleModuleCRUDListener(JSONObject input, Long serviceId) throws Exception {
        List<HashMap<String, Object>> responses = new ArrayList<>();
        JSONArray devices = input.optJSONArray("data") != null ? input.optJSONArray("data") : new JSONArray().put(input);
        Entity asset = Entity.getByName("asset");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            HashMap<String, Object> response = new HashMap<>();
            String deviceId = device.optString("id", device.optString("deviceName", null));
            String name = device.optString("name", device.optString("displayName", deviceId));
            if (deviceId == null || name == null || asset == null) {
                response.put("status_code", IntegrationSyncRuleConstants.INVALID_INPUT);
                responses.add(response);
                continue;
            }
            Long resourceId = linkedResource(serviceId, deviceId);
            JSONObject record = new JSONObject().put("name", name);
            InternalAPICallDetail.InternalAPICallResult result = resourceId != null
                    ? InternalAPICallDetail.InternalAPICallBuilder.getBuilderForBulkAPI(asset, EntityOperation.UPDATE, new Long[]{resourceId}, record).buildAndInvoke()
                    : InternalAPICallDetail.InternalAPICallBuilder.getBuilderForBulkAPI(asset, EntityOperation.ADD, null, record).buildAndInvoke();
            if (result.isAPICallSuccessfull()) {
                Object data = result.getOutputData();
                if (resourceId == null && data instanceof JSONObject) {
                    resourceId = ((JSONObject) data).optLongObject("id", null);
                    if (resourceId != null) {
                        link(serviceId, deviceId, resourceId, AssetModuleEntityUtil.getInstance().getID("asset_asset"));
                    }
                }
                response.put("status_code", IntegrationSyncRuleConstants.SUCCESS);
                response.put("id", resourceId);
            } else {
                response.put("status_code", IntegrationSyncRuleConstants.UNKNOWN_ERROR);
                response.put("message", String.valueOf(result.getResultJSON()));
            }
            responses.add(response);
        }
        return responses;
    }

    /**
     * Relationships between synced devices ("relationships": [{source_device_id, destination_device_id}])
     * as links between their assets; operation "delete" removes them.
     */
    public List<HashMap<String, Long>> handleRelationshipCRUDOperation(JSONObject input, Long serviceId, String operation) throws Exception {
        List<HashMap<String, Long>> responses = new ArrayList<>();
        JSONArray relationships = input.optJSONArray("relationships") != null ? input.optJSONArray("relationships") : new JSONArray().put(input);
        Long assetModule = AssetModuleEntityUtil.getInstance().getID("asset_asset");
        boolean delete = "delete".equalsIgnoreCase(operation);
        for (int i = 0; i < relationships.length(); i++) {
            JSONObject relationship = relationships.getJSONObject(i);
            HashMap<String, Long> response = new HashMap<>();
            Long source = linkedResource(serviceId, relationship.optString("source_device_id"));
            Long destination = linkedResource(serviceId, relationship.optString("destination_device_id"));
            if (source == null || destination == null) {
                response.put("status_code", IntegrationSyncRuleConstants.DEVICE_NOT_SYNCED);
                responses.add(response);
                continue;
            }
            Criteria same = eq("EntityInstanceAssociation", "INSTANCE_ID", source).and(eq("EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", destination));
            boolean exists = !values("EntityInstanceAssociation", "INSTANCE_ID", same).isEmpty();
            if (delete) {
                DataAccess.delete(same);
                response.put("status_code", IntegrationSyncRuleConstants.RELATIONSHIP_BULK_DELETE_SUCCESS);
            } else if (exists) {
                response.put("status_code", IntegrationSyncRuleConstants.RELATIONSHIP_AVAILABLE);
            } else {
                DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
                CMDBApiUtil.getInstance().updateEntityInstanceAssociationRow(dataObject, source, assetModule, destination, assetModule);
                DataAccess.add(dataObject);
                response.put("status_code", IntegrationSyncRuleConstants.SUCCESS);
                response.put("source_instance_id", source);
                response.put("destination_instance_id", destination);
            }
            responses.add(response);
        }
        return responses;
    }

    /**
     * Runs the devices linked under the rule (or the given linked assets) through the sync again: their
     * links are kept and the assets are read back, which lets the asset listeners apply current rules.
     */
    public void resyncDevices(Long ruleId, Long serviceId) throws Exception {
        List<Object> resources = values("IntegrationDeviceLink", "RESOURCEID", eq("IntegrationDeviceLink", "SERVICEID", serviceId));
        List<Long> ids = new ArrayList<>();
        resources.forEach(id -> ids.add(CommonUtil.getLong(id)));
        resyncDevices(ids.toArray(new Long[0]), serviceId);
    }

    public void resyncDevices(Long[] resourceIds, Long serviceId) throws Exception {
        if (resourceIds == null || resourceIds.length == 0) {
            return;
        }
        Entity asset = Entity.getByName("asset");
        for (Long id : resourceIds) {
            InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder
                    .getBuilderForBulkAPI(asset, EntityOperation.UPDATE, new Long[]{id}, new JSONObject().put("last_scan_time", System.currentTimeMillis())).buildAndInvoke();
            if (!result.isAPICallSuccessfull()) {
                LOGGER.log(Level.WARNING, "Resync of asset {0} failed: {1}", new Object[]{id, result.getResultJSON()});
            }
        }
    }

    /**
     * Before a service action is deleted, the workflow actions that run it stop referring to it.
     */
    public void preDeleteAction(Long serviceId, Long actionId) throws Exception {
        DataAccess.delete(eq("WFActionServiceAction", "ACTIONID", actionId));
        LOGGER.log(Level.INFO, "Service action {0} of {1} removed by {2}", new Object[]{actionId, serviceId, APIContext.getLoggedInUserId()});
    }
}
