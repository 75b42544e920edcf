/*
 * Finds, builds and writes the AssetHistoryGroup row that ties together the history rows of one
 * operation on an asset. A group reaches this code on a request's bean under "history_group",
 * either as a group bean or as JSON holding an id. Lookups walk the request, its parent requests
 * and the navigation parent bean to find it. addRow stores a new group row and returns a bean with
 * its generated id, which setHistoryGroupInNavigationInfo can place on the parent bean for later
 * requests to find.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.AssetHistoryGroupBean;
import com.calvodex.sdpod.v3api.bean.AssetSubBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.QEvent;

import org.json.JSONObject;

/**
 * Asset history groups (AssetHistoryGroup, key HISTORYID, which the history rows hold as GROUP_ID): one group row per operation on an asset, which
 * the history rows of the asset and its sub forms share. The group travels on the beans as
 * "history_group".
 */
public class AssetHistoryGroupUtil extends CommonDOUtil {

    private static final String TABLE = "AssetHistoryGroup";
    private static AssetHistoryGroupUtil util = null;

    public static synchronized AssetHistoryGroupUtil getInstance() {
        if (util == null) {
            util = new AssetHistoryGroupUtil();
        }
        return util;
    }

    private static AssetHistoryGroupBean groupOf(EntityBeanObject bean) {
        Object group = bean == null ? null : bean.opt("history_group");
        // A group bean is used as it is. JSON with an "id" key becomes a temp bean holding only
        // that id, and any other value, or a null bean, gives null.
        if (group instanceof AssetHistoryGroupBean) {
            return (AssetHistoryGroupBean) group;
        }
        if (group instanceof JSONObject && ((JSONObject) group).has("id")) {
            return getInstance().getTempBean(((JSONObject) group).optLong("id"));
        }
        return null;
    }

    public AssetHistoryGroupBean getTempBean(Long groupID) {
        AssetHistoryGroupBean bean = new AssetHistoryGroupBean();
        bean.setId(groupID);
        // Clearing after setId leaves the bean with no tracked keys, not even the id just set.
        bean.getTrackedJSONKeys().clear();
        return bean;
    }

    public Boolean isSubFormHistoryGroupAdded(APIRequest apiRequest) {
        return groupOf(CommonAPIRequestUtil.getCurrentBeanObject(apiRequest)) != null;
    }

    public AssetHistoryGroupBean getHistoryGroupFromParentRequest(APIRequest apiRequest) {
        // Reads only the immediate parent request's bean, not further ancestors or the navigation
        // parent.
        return groupOf(CommonAPIRequestUtil.getCurrentBeanObject(CommonAPIRequestUtil.getParentAPIRequest(apiRequest)));
    }

    public AssetHistoryGroupBean getHistoryGroupFromParentBean(APIRequest apiRequest) {
        try {
            return groupOf(CommonAPIRequestUtil.getParentBean(apiRequest));
        } catch (Exception e) {
            // Any failure in finding the parent bean is treated as having no group.
            return null;
        }
    }

    public void setHistoryGroupInNavigationInfo(APIRequest apiRequest, AssetHistoryGroupBean group) {
        EntityBeanObject parentBean;
        try {
            parentBean = CommonAPIRequestUtil.getParentBean(apiRequest);
        } catch (Exception e) {
            return;
        }
        // Only asset and asset sub beans can carry the group; other parents, or a failed lookup,
        // leave everything unchanged.
        if (parentBean instanceof AssetBean) {
            ((AssetBean) parentBean).setHistoryGroup(group);
        } else if (parentBean instanceof AssetSubBean) {
            ((AssetSubBean) parentBean).setHistoryGroup(group);
        }
    }

    /**
     * The group of the request: on its bean, a parent request's bean or the navigation parent.
     */
    public Long getGroupID(APIRequest apiRequest) {
        // Walks from the request up through its parent requests. At each level the request's own
        // bean is tried first, then its navigation parent bean. The first group with a non-null id
        // wins.
        for (APIRequest request = apiRequest; request != null; request = CommonAPIRequestUtil.getParentAPIRequest(request)) {
            AssetHistoryGroupBean group = groupOf(CommonAPIRequestUtil.getCurrentBeanObject(request));
            if (group == null) {
                group = getHistoryGroupFromParentBean(request);
            }
            // A group found without an id does not stop the walk; the search moves on to the next
            // parent request.
            if (group != null && group.getId() != null) {
                return group.getId();
            }
        }
        return null;
    }

    public Long getGroupID(QEvent event) {
        // The new bean is preferred and the old bean is used only when there is no new one.
        AssetHistoryGroupBean group = groupOf(event.getNewBean() != null ? event.getNewBean() : event.getOldBean());
        if (group != null && group.getId() != null) {
            return group.getId();
        }
        // Only entity events carry a request to fall back on; other events with no group on their
        // bean give null.
        return event instanceof EntityEvent ? getGroupID(((EntityEvent) event).request) : null;
    }

    /**
     * The group row of the same asset that already carries the operation identifier, if any.
     */
    public Row getExistingGroupRow(Row assetHistoryRow, String operationIdentifier) throws Exception {
        // Assumes the history row holds RESOURCEID. Both the identifier and the asset must match,
        // so the same identifier on another asset is not reused.
        Criteria criteria = eq(TABLE, "OPERATION_IDENTIFIER", operationIdentifier).and(eq(TABLE, "RESOURCEID", assetHistoryRow.get("RESOURCEID")));
        DataObject dataObject = DataAccess.get(TABLE, criteria);
        // Only the first matching row is returned, so duplicates beyond it are ignored.
        return dataObject.containsTable(TABLE) ? dataObject.getFirstRow(TABLE) : null;
    }

    /**
     * Column values of the group row to write for the request: the request's module, the given additional
     * values and the operation details the request's asset bean carries.
     */
    public JSONObject getAssetHistoryGroupDetail(APIRequest apiRequest, JSONObject additionalInfo) {
        JSONObject details = AssetHistoryUtil.getInstance().getAssetHistoryDetail(apiRequest, additionalInfo); // the module (ENTITY_ID) and the given values
        EntityBeanObject bean = CommonAPIRequestUtil.getCurrentBeanObject(apiRequest);
        if (bean instanceof AssetBean) {
            AssetBean asset = (AssetBean) bean;
            // putIfValid never overwrites keys already present, so values from the history detail
            // and additionalInfo take precedence over those read from the bean.
            putIfValid(details, "OPERATION_IDENTIFIER", asset.fetchOperationIdentifier(null));
            putIfValid(details, "ASSET_IDENTIFIER", asset.fetchAssetIdentifier(null));
            putIfValid(details, "DESCRIPTION", asset.fetchHistoryDescription(null));
            putIfValid(details, "TRIGGERED_BY", idOf(asset.fetchOperationTriggeredBy(null)));
            putIfValid(details, "DATASOURCE_INFO_ID", idOf(asset.fetchDataSourceInfo(null)));
            putIfValid(details, "STATUS", idOf(asset.fetchOperationStatus(null)));
            putIfValid(details, "OPERATION_CODE", idOf(asset.fetchOperationStatusCode(null)));
            // The bean's own id is used as RESOURCEID only when no earlier source supplied one.
            if (!details.has("RESOURCEID") && asset.getId() != null) {
                details.put("RESOURCEID", asset.getId());
            }
        }
        return details;
    }

    private static Long idOf(EntityBeanObject bean) {
        return bean != null ? bean.getId() : null;
    }

    private static void putIfValid(JSONObject details, String key, Object value) {
        if (value != null && !details.has(key)) {
            details.put(key, value);
        }
    }

    /**
     * Writes a new group row for the request's operation on its asset and gives it as a bean.
     */
    public AssetHistoryGroupBean addRow(DataObject dataObject, APIRequest apiRequest) throws Exception {
        Long resourceID = CommonAPIRequestUtil.getParentID(apiRequest);
        // The navigation parent's id is the asset; with none, the request's own entity id is used.
        if (resourceID == null && apiRequest != null) {
            resourceID = apiRequest.entityId;
        }
        long now = System.currentTimeMillis();
        // The operation enum name is stored in lower case, and it defaults to "edit" when there is
        // no request or no operation.
        String operation = apiRequest != null && apiRequest.operation != null ? apiRequest.operation.toString().toLowerCase() : "edit";
        Row row = new Row(TABLE);
        row.set("RESOURCEID", resourceID);
        row.set("OPERATIONTIME", now);
        row.set("OPERATION", operation);
        row.set("OPERATIONOWNERID", apiRequest != null ? apiRequest.userId : null);
        Entity parent = CommonAPIRequestUtil.getParentEntity(apiRequest);
        if (parent instanceof DynamicEntity) {
            // Set only when the parent entity is dynamic; otherwise ENTITY_ID is left unset on the
            // row.
            row.set("ENTITY_ID", ((DynamicEntity) parent).getSubModuleId()); // the module of the asset, as its history rows hold it
        }
        dataObject.addRow(row);
        // Stores the whole data object, including any rows the caller had already put in it.
        DataAccess.add(dataObject);
        Object groupID = row.get("HISTORYID");
        if (groupID instanceof UniqueValueHolder) {
            // HISTORYID is read after the add. If the row still holds a UniqueValueHolder, its
            // value is taken before conversion to Long.
            groupID = ((UniqueValueHolder) groupID).getValue();
        }
        AssetHistoryGroupBean bean = getTempBean(CommonUtil.getLong(groupID));
        bean.setOperation(operation);
        bean.setOperationTime(now);
        // Clearing again after the setters leaves the returned bean with no tracked keys, so the
        // operation and time set above are not tracked.
        bean.getTrackedJSONKeys().clear();
        return bean;
    }
}
