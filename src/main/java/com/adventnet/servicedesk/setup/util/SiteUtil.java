package com.adventnet.servicedesk.setup.util;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.calvodex.sdpod.v3api.utils.CommonDOUtil.eq;

/**
 * Sites and their settings. Each setting of a site ("SiteConfigSettings": SITEID, CONFIGID,
 * SETTINGDETAIL = custom / copy / refer, REFER_TO_SITE_ID) is one of SETTINGSMAP. A deleted site
 * keeps its row with ISDELETED set; its assets, departments and groups move to the site the
 * request names ("associated_entity_site"), and the sites referring to it for a setting refer to
 * the site named for that ("configuration_entity_site", else the same site).
 */
public class SiteUtil {

    public static final Map<Integer, String> SETTINGSMAP = new LinkedHashMap<>();

    static {
        String[] names = {"holidays", "departments", "groups", "technicians", "sla"};
        for (int i = 0; i < names.length; i++) {
            SETTINGSMAP.put(i + 1, names[i]);
        }
    }

    /** The tables whose rows belong to a site (SITEID) and move with its entities. */
    private static final String[] ASSOCIATED_TABLES = {"Resources", "DepartmentDefinition", "QueueDefinition"};

    private static SiteUtil instance;

    public static synchronized SiteUtil getInstance() {
        if (instance == null) {
            instance = new SiteUtil();
        }
        return instance;
    }

    private static DataObject rows(String table, Criteria criteria) throws Exception {
        return DataAccessUtil.getInstance().get(table, criteria);
    }

    public int getConfigIdForName(String configName) {
        for (Map.Entry<Integer, String> e : SETTINGSMAP.entrySet()) {
            if (e.getValue().equals(configName)) {
                return e.getKey();
            }
        }
        return -1;
    }

    public JSONObject constructConfigurationModeJSON(String mode, Long referringSiteId) throws Exception {
        JSONObject json = new JSONObject().put("mode", mode);
        if (referringSiteId != null) {
            json.put("site", new JSONObject().put("id", referringSiteId).put("name", ServiceDeskUtil.getInstance().getSiteName(referringSiteId)));
        }
        return json;
    }

    /** The site a setting ({"mode", "site": {"id"}}) refers to, or null. */
    public Long getReferenceSiteId(JSONObject setting) {
        JSONObject site = setting.optJSONObject("site");
        return site == null || site.isNull("id") ? null : site.getLong("id");
    }

    private void fillSettingRow(Row row, JSONObject setting) {
        String mode = setting == null ? "custom" : setting.optString("mode", "custom");
        row.set("SETTINGDETAIL", mode);
        row.set("REFER_TO_SITE_ID", setting == null || "custom".equals(mode) ? null : getReferenceSiteId(setting));
    }

    /** One setting row per setting of SETTINGSMAP, as given (custom when not given). */
    public DataObject getSiteRelatedSettingsDOForAddOperation(JSONObject settings, Object siteId) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        for (Map.Entry<Integer, String> e : SETTINGSMAP.entrySet()) {
            Row row = new Row("SiteConfigSettings");
            row.set("SITEID", siteId);
            row.set("CONFIGID", e.getKey());
            row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
            fillSettingRow(row, settings == null ? null : settings.optJSONObject(e.getValue()));
            dataObject.addRow(row);
        }
        return dataObject;
    }

    /** The site's setting rows changed as given (rows missing so far are added). */
    public DataObject getSiteRelatedSettingsDOForEditOperation(JSONObject settings, Object siteId) throws Exception {
        DataObject dataObject = rows("SiteConfigSettings", eq("SiteConfigSettings", "SITEID", siteId));
        for (Map.Entry<Integer, String> e : SETTINGSMAP.entrySet()) {
            JSONObject setting = settings.optJSONObject(e.getValue());
            if (setting == null) {
                continue;
            }
            Row row = dataObject.getRow("SiteConfigSettings", eq("SiteConfigSettings", "CONFIGID", e.getKey()));
            if (row == null) {
                row = new Row("SiteConfigSettings");
                row.set("SITEID", siteId);
                row.set("CONFIGID", e.getKey());
                row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                fillSettingRow(row, setting);
                dataObject.addRow(row);
            } else {
                fillSettingRow(row, setting);
                dataObject.updateRow(row);
            }
        }
        return dataObject;
    }

    /** The sites whose setting is in the mode towards the site. */
    public ArrayList<Long> getSitesForConfig(int configId, String mode, Long siteId) throws Exception {
        ArrayList<Long> sites = new ArrayList<>();
        Criteria criteria = eq("SiteConfigSettings", "CONFIGID", configId).and(eq("SiteConfigSettings", "SETTINGDETAIL", mode)).and(eq("SiteConfigSettings", "REFER_TO_SITE_ID", siteId));
        Iterator<Row> it = rows("SiteConfigSettings", criteria).getRows("SiteConfigSettings");
        while (it.hasNext()) {
            sites.add(it.next().getLong("SITEID"));
        }
        return sites;
    }

    /** Puts the site's id into the other rows of the site (its contact and address rows). */
    public void updateDOForContactAndPostalMappingTable(DataObject dataObject, Object siteId) throws Exception {
        for (String table : dataObject.getTableNames()) {
            if ("SDOrganization".equals(table) || "SiteDefinition".equals(table)) {
                continue;
            }
            List<String> columns = MetaDataUtil.getColumnNames(table);
            String column = columns == null ? null : columns.contains("ORG_ID") ? "ORG_ID" : columns.contains("SITEID") ? "SITEID" : null;
            if (column == null) {
                continue;
            }
            Iterator<Row> it = dataObject.getRows(table);
            while (it.hasNext()) {
                Row row = it.next();
                row.set(column, siteId);
                dataObject.updateRow(row);
            }
        }
    }

    /** The site of the running request takes the technicians of the site it refers to for technicians. */
    public void addRowToUserSiteMapping() throws Exception {
        APIRequest request = APIContext.getAPIRequest();
        Long siteId = request.inputData.getCurrentEntityID() != null ? request.inputData.getCurrentEntityID() : request.entityId;
        Long referredSite = ServiceDeskUtil.getInstance().getReferedSiteID(siteId, getConfigIdForName("technicians"));
        DataObject mapping = rows("UserSiteMapping", eq("UserSiteMapping", "SITEID", referredSite));
        DataObject added = DataAccessUtil.getInstance().constructDataObject();
        Iterator<Row> it = mapping.getRows("UserSiteMapping");
        while (it.hasNext()) {
            Row row = new Row("UserSiteMapping");
            row.set("USERID", it.next().getLong("USERID"));
            row.set("SITEID", siteId);
            added.addRow(row);
        }
        DataAccessUtil.getInstance().add(added);
    }

    /** The support groups made for the site itself are deleted. */
    public void deleteCustomSiteSupportGroups(long siteId) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("QueueDefinition");
        query.setUpdateColumn("ISDELETED", true);
        query.setCriteria(eq("QueueDefinition", "SITEID", siteId));
        DataAccessUtil.getInstance().update(query);
    }

    /** The holidays made for the site itself ("Holidays") are deleted. */
    public void deleteCustomSiteHolidays(long siteId) throws Exception {
        DataAccessUtil.getInstance().delete(eq("Holidays", "SITEID", siteId));
    }

    // ---- delete ----

    /** The sites with their organisation rows. */
    public DataObject getBaseSiteDOForDelete(Long[] siteIds, Object criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SiteDefinition"));
        query.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        query.addJoin(new Join("SiteDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteIds, QueryConstants.IN));
        return DataAccessUtil.getInstance().get(query);
    }

    public DataObject getSiteDOForDeleteForMSP(Long[] siteIds, Object criteria) throws Exception {
        return getBaseSiteDOForDelete(siteIds, criteria);
    }

    private static List<Long> siteIdsOf(DataObject siteDO) throws Exception {
        List<Long> ids = new ArrayList<>();
        Iterator<Row> it = siteDO.getRows("SiteDefinition");
        while (it.hasNext()) {
            ids.add(it.next().getLong("SITEID"));
        }
        return ids;
    }

    /** The active sites, other than those being deleted, that can take their entities. */
    public JSONArray getValidSiteForAssociatedEntity(DataObject siteDO) throws Exception {
        List<Long> deleted = siteIdsOf(siteDO);
        JSONArray sites = new JSONArray();
        for (Long siteId : ServiceDeskUtil.getInstance().getAllSite(true)) {
            if (!deleted.contains(siteId)) {
                sites.put(new JSONObject().put("id", siteId).put("name", ServiceDeskUtil.getInstance().getSiteName(siteId)));
            }
        }
        return sites;
    }

    /**
     * For each setting that other sites take from a site being deleted, the sites they may refer
     * to instead: active, not being deleted and not referring themselves for that setting.
     */
    public JSONObject getValidSiteForConfigEntity(DataObject siteDO) throws Exception {
        List<Long> deleted = siteIdsOf(siteDO);
        JSONObject result = new JSONObject();
        for (Map.Entry<Integer, String> e : SETTINGSMAP.entrySet()) {
            boolean referred = false;
            for (Long siteId : deleted) {
                referred |= !getSitesForConfig(e.getKey(), "refer", siteId).isEmpty();
            }
            if (!referred) {
                continue;
            }
            JSONArray sites = new JSONArray();
            for (Long siteId : ServiceDeskUtil.getInstance().getAllSite(true)) {
                Row setting = rows("SiteConfigSettings", eq("SiteConfigSettings", "SITEID", siteId).and(eq("SiteConfigSettings", "CONFIGID", e.getKey())))
                        .getFirstRow("SiteConfigSettings");
                if (!deleted.contains(siteId) && (setting == null || !"refer".equals(setting.getString("SETTINGDETAIL")))) {
                    sites.put(new JSONObject().put("id", siteId).put("name", ServiceDeskUtil.getInstance().getSiteName(siteId)));
                }
            }
            result.put(e.getValue(), sites);
        }
        return result;
    }

    private static Long siteOf(JSONObject input, String key) {
        JSONObject site = input == null ? null : input.optJSONObject(key);
        return site == null || site.isNull("id") ? null : site.getLong("id");
    }

    /**
     * The sites the entities of the deleted sites move to: "associated_entity_site" and
     * "configuration_entity_site" of the input (the second defaults to the first, the first to the
     * default site). Neither may be one of the sites being deleted, nor a deleted site.
     */
    public HashMap<String, Object> validateAndModifyInputToEntityMovementHashMap(JSONObject input, Long[] siteIds) throws Exception {
        Long associated = siteOf(input, "associated_entity_site");
        if (associated == null) {
            associated = ServiceDeskUtil.getInstance().getDefaultSiteId();
        }
        Long configuration = siteOf(input, "configuration_entity_site");
        if (configuration == null) {
            configuration = associated;
        }
        List<Long> active = ServiceDeskUtil.getInstance().getAllSite(true);
        for (Long target : new Long[]{associated, configuration}) {
            if (target == null || Arrays.asList(siteIds).contains(target) || !active.contains(target)) {
                throw new SDPAPIException(4012, "associated_entity_site");
            }
        }
        HashMap<String, Object> movement = new HashMap<>();
        movement.put("associated_entity_site", associated);
        movement.put("configuration_entity_site", configuration);
        return movement;
    }

    private static Long currentSite(APIRequest apiRequest) {
        return apiRequest.inputData.getCurrentEntityID() != null ? apiRequest.inputData.getCurrentEntityID() : apiRequest.entityId;
    }

    /** Under the service-provider licence the default site cannot be deleted. */
    public boolean checkDeletionForMSP(APIRequest apiRequest, EntityMessages messages) throws Exception {
        boolean deletable = !currentSite(apiRequest).equals(ServiceDeskUtil.getInstance().getDefaultSiteId());
        if (!deletable) {
            messages.addFailure(new SDPAPIException("The default site cannot be deleted", 4000));
        }
        return deletable;
    }

    /** Moves the site's entities and the settings referring to it to the sites of the movement map. */
    public void preprocessSiteDelete(APIRequest apiRequest, HashMap<String, Object> movement) throws Exception {
        Long siteId = currentSite(apiRequest);
        for (String table : ASSOCIATED_TABLES) {
            UpdateQuery query = new UpdateQueryImpl(table);
            query.setUpdateColumn("SITEID", movement.get("associated_entity_site"));
            query.setCriteria(eq(table, "SITEID", siteId));
            DataAccessUtil.getInstance().update(query);
        }
        UpdateQuery refer = new UpdateQueryImpl("SiteConfigSettings");
        refer.setUpdateColumn("REFER_TO_SITE_ID", movement.get("configuration_entity_site"));
        refer.setCriteria(eq("SiteConfigSettings", "REFER_TO_SITE_ID", siteId));
        DataAccessUtil.getInstance().update(refer);
    }

    /** Marks the site deleted; the default site cannot be deleted. */
    public void handleSiteDelete(APIRequest apiRequest, EntityMessages messages) throws Exception {
        Long siteId = currentSite(apiRequest);
        if (siteId.equals(ServiceDeskUtil.getInstance().getDefaultSiteId())) {
            throw new SDPAPIException("The default site cannot be deleted", 4000);
        }
        UpdateQuery query = new UpdateQueryImpl("SiteDefinition");
        query.setUpdateColumn("ISDELETED", true);
        query.setCriteria(eq("SiteDefinition", "SITEID", siteId));
        DataAccessUtil.getInstance().update(query);
    }

    /** Drops the deleted site's settings and its technicians' mapping. */
    public void postprocessSiteDelete(APIRequest apiRequest) throws Exception {
        Long siteId = currentSite(apiRequest);
        DataObject site = rows("SiteDefinition", eq("SiteDefinition", "SITEID", siteId));
        if (!site.isEmpty() && Boolean.TRUE.equals(site.getFirstRow("SiteDefinition").getBoolean("ISDELETED"))) {
            DataAccessUtil.getInstance().delete(eq("SiteConfigSettings", "SITEID", siteId));
            DataAccessUtil.getInstance().delete(eq("UserSiteMapping", "SITEID", siteId));
        }
    }
}
