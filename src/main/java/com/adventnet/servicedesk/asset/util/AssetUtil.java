package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static com.calvodex.sdpod.v3api.utils.CommonDOUtil.eq;

/**
 * Assets ("Resources"), their products ("ComponentDefinition") and product types
 * ("ComponentType"), costs ("ResourceCost"), installed software ("SoftwareInfo") and replenishment
 * rules ("AssetReplenishments").
 */
public class AssetUtil {

    /** Whether this server is a remote office server (setting sdp.remote.server). */
    public static boolean isRemote = ServiceDeskUtil.getInstance().isRemoteServer();

    private static AssetUtil instance;

    public static synchronized AssetUtil getInstance() {
        if (instance == null) {
            instance = new AssetUtil();
        }
        return instance;
    }

    public static boolean getIsRemote() {
        return isRemote;
    }

    private static DataObject rows(String table, String column, Object value) throws Exception {
        return DataAccessUtil.getInstance().get(table, eq(table, column, value));
    }

    private static Object value(String table, String column, Object value, String wanted) throws Exception {
        DataObject dataObject = rows(table, column, value);
        return dataObject.isEmpty() ? null : dataObject.getFirstValue(table, wanted);
    }

    /** The user may see the asset when his access is not restricted or the asset is on one of his sites. */
    public boolean isUserAllowed(Long userId, Long resourceId) throws Exception {
        if (!ServiceDeskUtil.getInstance().isRestrictedAccess(null, userId)) {
            return true;
        }
        Object siteId = value("Resources", "RESOURCEID", resourceId, "SITEID");
        return siteId != null && ServiceDeskUtil.getInstance().getUserSites(userId).containsKey(((Number) siteId).longValue());
    }

    public String getAssetName(Long resourceId) throws Exception {
        return (String) value("Resources", "RESOURCEID", resourceId, "RESOURCENAME");
    }

    public HashMap<Long, String> getAssetNames(ArrayList resourceIds) throws Exception {
        HashMap<Long, String> names = new LinkedHashMap<>();
        if (resourceIds.isEmpty()) {
            return names;
        }
        Iterator<Row> it = rows("Resources", "RESOURCEID", resourceIds.toArray()).getRows("Resources");
        while (it.hasNext()) {
            Row row = it.next();
            names.put(row.getLong("RESOURCEID"), row.getString("RESOURCENAME"));
        }
        return names;
    }

    public String getComponentName(Long componentId) throws Exception {
        return (String) value("ComponentDefinition", "COMPONENTID", componentId, "COMPONENTNAME");
    }

    public String getComponentTypeByName(Long componentTypeId) throws Exception {
        return (String) value("ComponentType", "COMPONENTTYPEID", componentTypeId, "COMPONENTTYPENAME");
    }

    public Long getComponentTypeId(String componentTypeName, boolean includeInactive) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), componentTypeName, QueryConstants.EQUAL, false);
        if (!includeInactive) {
            criteria = criteria.and(new Criteria(Column.getColumn("ComponentType", "INACTIVE"), false, QueryConstants.EQUAL));
        }
        DataObject dataObject = DataAccessUtil.getInstance().get("ComponentType", criteria);
        return dataObject.isEmpty() ? null : dataObject.getFirstRow("ComponentType").getLong("COMPONENTTYPEID");
    }

    /** The product type's name as it is stored now, for a name given in any case. */
    public String getEditedProductType(String componentTypeName) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), componentTypeName, QueryConstants.EQUAL, false));
        return dataObject.isEmpty() ? componentTypeName : dataObject.getFirstRow("ComponentType").getString("COMPONENTTYPENAME");
    }

    /** The product types with their resource types ("ResourceType"). */
    public DataObject getComponentTypes() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ComponentType"));
        query.addSelectColumn(Column.getColumn("ComponentType", "*"));
        query.addSelectColumn(Column.getColumn("ResourceType", "*"));
        query.addJoin(new Join("ComponentType", "ResourceType", new String[]{"RESOURCETYPEID"}, new String[]{"RESOURCETYPEID"}, Join.LEFT_JOIN));
        return DataAccessUtil.getInstance().get(query);
    }

    public DataObject getAllComponentsDO() throws Exception {
        return DataAccessUtil.getInstance().get("ComponentDefinition", (Criteria) null);
    }

    /** Product id to name, for the products of the type (all products for no type). */
    public Map<String, String> getProductsMap(Long componentTypeId) throws Exception {
        Map<String, String> products = new LinkedHashMap<>();
        DataObject dataObject = componentTypeId != null && componentTypeId > 0 ? rows("ComponentDefinition", "COMPONENTTYPEID", componentTypeId) : getAllComponentsDO();
        Iterator<Row> it = dataObject.getRows("ComponentDefinition");
        while (it.hasNext()) {
            Row row = it.next();
            products.put(String.valueOf(row.getLong("COMPONENTID")), row.getString("COMPONENTNAME"));
        }
        return products;
    }

    /** An asset is a resource whose product type is not a component type (RESOURCETYPEID of type "Component"). */
    public Boolean isAsset(Long resourceId) throws Exception {
        Object componentId = value("Resources", "RESOURCEID", resourceId, "COMPONENTID");
        return componentId != null && !isComponent(((Number) componentId).longValue());
    }

    /** Whether the product's type is of the resource type "Component". */
    public boolean isComponent(Long componentId) throws Exception {
        Object typeId = value("ComponentDefinition", "COMPONENTID", componentId, "COMPONENTTYPEID");
        Object resourceTypeId = typeId == null ? null : value("ComponentType", "COMPONENTTYPEID", typeId, "RESOURCETYPEID");
        Object type = resourceTypeId == null ? null : value("ResourceType", "RESOURCETYPEID", resourceTypeId, "TYPE");
        return "Component".equalsIgnoreCase(String.valueOf(type));
    }

    /** The asset the resource is attached to, or null. */
    public Long getParentResourceID(Long resourceId) throws Exception {
        Object parent = value("ResourceAssociation", "RESOURCEID", resourceId, "ASSTTORESOURCEID");
        return parent == null ? null : ((Number) parent).longValue();
    }

    public DataObject getResourceCosts(Long resourceId) throws Exception {
        return rows("ResourceCost", "RESOURCEID", resourceId);
    }

    /** The costs of the components attached to the asset. */
    public DataObject getResourceComponentCosts(Long resourceId) throws Exception {
        DataObject children = rows("ResourceAssociation", "ASSTTORESOURCEID", resourceId);
        ArrayList<Long> ids = new ArrayList<>();
        Iterator<Row> it = children.getRows("ResourceAssociation");
        while (it.hasNext()) {
            ids.add(it.next().getLong("RESOURCEID"));
        }
        return ids.isEmpty() ? DataAccessUtil.getInstance().constructDataObject() : rows("ResourceCost", "RESOURCEID", ids.toArray());
    }

    public Long getSiteId(String siteName) throws Exception {
        return ServiceDeskUtil.getInstance().getSiteId(siteName);
    }

    public DataObject getSoftwareForWS(Long workstationId) throws Exception {
        return rows("SoftwareInfo", "WORKSTATIONID", workstationId);
    }

    /** Removes the given installed-software rows. */
    public void deleteInstalledCount(ArrayList softwareInfoIds) throws Exception {
        if (!softwareInfoIds.isEmpty()) {
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), softwareInfoIds.toArray(), QueryConstants.IN));
        }
    }

    /** The licences allocated to the software installed on the asset are freed. */
    public void handleDeallocateSWLicense(Long resourceId) throws Exception {
        DataObject installed = getSoftwareForWS(resourceId);
        Iterator<Row> it = installed.getRows("SoftwareInfo");
        while (it.hasNext()) {
            Row row = it.next();
            if (row.get("LICENSEID") != null) {
                row.set("LICENSEID", null);
                installed.updateRow(row);
            }
        }
        DataAccessUtil.getInstance().update(installed);
    }

    public void handleProductDeletionForReplenishments(Long[] productIds) throws Exception {
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("AssetReplenishments", "PRODUCTID"), productIds, QueryConstants.IN));
    }

    /** The whole days from the first date to the second (negative when the second is earlier). */
    public int printDiff(Date start, Date end, Object startLabel, Object endLabel) {
        return (int) TimeUnit.MILLISECONDS.toDays(end.getTime() - start.getTime());
    }
}
