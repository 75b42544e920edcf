package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Operational hours (OperationalHoursDef: OPERATIONALHOURSDEFID, ISBASE, ISSPECIAL, ISDELETED) and their
 * associations to sites, regions and groups (OperationalHour{Site,Region,Group}Mapping); times are
 * "HH:mm" texts.
 */
public class OperationalHourUtil extends CommonDOUtil {

    public static final int MAX_SOH_OH_ASSOCIATION = Integer.getInteger("sdp.oh.max.special.associations", 20);

    /** Week day name to its number (Sunday 1 ... Saturday 7). */
    public static final Map<String, Integer> weekDayMap = new LinkedHashMap<>();

    /** Week day name to its message key. */
    public static final Map<String, String> weekDaysI18NKeys = new HashMap<>();

    static {
        String[] days = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
        for (int i = 0; i < days.length; i++) {
            weekDayMap.put(days[i], i + 1);
            weekDaysI18NKeys.put(days[i], "sdp.common." + days[i]);
        }
    }

    private static OperationalHourUtil util = null;

    public static synchronized OperationalHourUtil getInstance() {
        if (util == null) {
            util = new OperationalHourUtil();
        }
        return util;
    }

    /**
     * The numbers of a list such as "1,3-5" (with asNumbers) or of a bit mask such as "13" (bits 1, 3
     * and 4 set) when it is one value above 7.
     */
    public static ArrayList<Integer> uncompressData(String data, boolean asList) {
        ArrayList<Integer> numbers = new ArrayList<>();
        if (data == null || data.trim().isEmpty()) {
            return numbers;
        }
        String trimmed = data.trim();
        if (trimmed.matches("\\d+") && Integer.parseInt(trimmed) > 7 && !asList) {
            int mask = Integer.parseInt(trimmed);
            for (int bit = 0; bit < 31; bit++) {
                if ((mask & (1 << bit)) != 0) {
                    numbers.add(bit + 1);
                }
            }
            return numbers;
        }
        for (String part : trimmed.split(",")) {
            String[] range = part.trim().split("-");
            int from = Integer.parseInt(range[0].trim());
            int to = range.length > 1 ? Integer.parseInt(range[1].trim()) : from;
            for (int n = from; n <= to; n++) {
                if (!numbers.contains(n)) {
                    numbers.add(n);
                }
            }
        }
        return numbers;
    }

    public String getTime(Integer hours, Integer minutes) {
        return String.format("%02d:%02d", hours != null ? hours : 0, minutes != null ? minutes : 0);
    }

    public int getHours(String time) {
        return Integer.parseInt(time.trim().split(":")[0]);
    }

    public int getMinutes(String time) {
        String[] parts = time.trim().split(":");
        return parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
    }

    private static long dateOf(EntityBeanObject bean, String key) {
        Long value = bean.getDateTimeValue(key);
        return value != null ? value : 0L;
    }

    /**
     * Special operational hours may not overlap in their date ranges.
     */
    public void checkAndThrowErrorOnScheduleConflicts(ArrayList<EntityBeanObject> specialHours) throws SDPAPIException {
        for (int i = 0; i < specialHours.size(); i++) {
            for (int j = i + 1; j < specialHours.size(); j++) {
                EntityBeanObject first = specialHours.get(i);
                EntityBeanObject second = specialHours.get(j);
                if (dateOf(first, "start_date") <= dateOf(second, "end_date") && dateOf(second, "start_date") <= dateOf(first, "end_date")) {
                    throw new SDPAPIException("operationalhour.api.error.schedule.conflict", 4001, "special_operational_hours");
                }
            }
        }
    }

    /**
     * Each hours-of-operation id must belong to the operational hour, and each of its break ids to it.
     */
    public void checkForInvalidHOPData(Long operationalHourId, HashMap<Long, HashSet> hoursVsBreaks) throws Exception {
        for (Map.Entry<Long, HashSet> entry : hoursVsBreaks.entrySet()) {
            Object owner = firstValue("HoursOfOperation", "OPERATIONALHOURSDEFID", eq("HoursOfOperation", "HOURSOFOPERATIONID", entry.getKey()));
            if (owner == null || !String.valueOf(owner).equals(String.valueOf(operationalHourId))) {
                throw new SDPAPIException(4001, "hours");
            }
            for (Object breakId : entry.getValue()) {
                Object hours = firstValue("BreakHours", "HOURSOFOPERATIONID", eq("BreakHours", "BREAKHOURID", breakId));
                if (hours == null || !String.valueOf(hours).equals(String.valueOf(entry.getKey()))) {
                    throw new SDPAPIException(4001, "break_hours");
                }
            }
        }
    }

    public ArrayList<Long> getAssociatedSitesForRegion(Long regionId) throws Exception {
        ArrayList<Long> sites = new ArrayList<>();
        for (Object site : values("SiteDefinition", "SITEID", eq("SiteDefinition", "REGIONID", regionId))) {
            sites.add(CommonUtil.getLong(site));
        }
        return sites;
    }

    private Long operationalHourOf(String mapping, String column, Long id) throws Exception {
        return CommonUtil.getLong(firstValue(mapping, "OPERATIONALHOURID", eq(mapping, column, id)));
    }

    /**
     * Puts the operational hour associated to the site, region or group (by the navigation's parent, else
     * the site) on the bean.
     */
    public void getOHDataForAssociationBasedOnType(NavigationInfo navInfo, Long id, EntityBeanObject bean) throws Exception {
        String parent = navInfo != null && navInfo.getParentEntity() != null ? navInfo.getParentEntity().getName() : "site";
        Long ohId;
        if ("region".equals(parent)) {
            ohId = operationalHourOf("OperationalHourRegionMapping", "REGIONID", id);
        } else if ("group".equals(parent)) {
            ohId = operationalHourOf("OperationalHourGroupMapping", "QUEUEID", id);
        } else {
            ohId = operationalHourOf("OperationalHourSiteMapping", "SITEID", id);
        }
        if (ohId != null) {
            bean.put("operational_hour", new JSONObject().put("id", ohId));
        }
    }

    /**
     * The operational hour of each site: {site id, operational_hour id}.
     */
    public APIResult getOHDataForSites(APIRequest apiRequest) throws Exception {
        JSONArray sites = new JSONArray();
        DataObject dataObject = DataAccess.get("OperationalHourSiteMapping", (Criteria) null);
        if (dataObject.containsTable("OperationalHourSiteMapping")) {
            dataObject.getRows("OperationalHourSiteMapping").forEachRemaining(row -> sites.put(new JSONObject()
                    .put("id", row.get("SITEID")).put("operational_hour", new JSONObject().put("id", row.get("OPERATIONALHOURID")))));
        }
        return new APIResult(new ListResponse("sites", sites, apiRequest.inputData.getListInfo(), null, sites.length(), false));
    }

    /**
     * Makes the operational hour the default (base) one, and the former base an ordinary one.
     */
    public APIResult markAsDefault(APIRequest apiRequest) throws Exception {
        Long id = apiRequest.entityId;
        Object deleted = firstValue("OperationalHoursDef", "ISDELETED", eq("OperationalHoursDef", "OPERATIONALHOURSDEFID", id));
        if (deleted == null || Boolean.TRUE.equals(deleted)) {
            throw new SDPAPIException(4007);
        }
        UpdateQueryImpl clear = new UpdateQueryImpl("OperationalHoursDef");
        clear.setUpdateColumn("ISBASE", false);
        clear.setCriteria(new Criteria(Column.getColumn("OperationalHoursDef", "ISBASE"), true, QueryConstants.EQUAL));
        DataAccess.update(clear);
        UpdateQueryImpl mark = new UpdateQueryImpl("OperationalHoursDef");
        mark.setUpdateColumn("ISBASE", true);
        mark.setCriteria(eq("OperationalHoursDef", "OPERATIONALHOURSDEFID", id));
        DataAccess.update(mark);
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("mark_default");
        EntityMessages messages = new EntityMessages(id);
        messages.addLocalizedSuccessMessage("mark_default");
        er.addMessages(messages);
        return new APIResult(er);
    }

    /**
     * Keeps the operational hour as it was before an update (OperationalHoursVersion: one row per
     * update with the former definition).
     */
    public void insertVersionData(EntityEvent event) throws Exception {
        if (event.old_ro_beanobj == null || event.new_beanobj == null || event.differingValues == null || event.differingValues.isEmpty()) {
            return;
        }
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("OperationalHoursVersion");
        row.set("OPERATIONALHOURSDEFID", event.old_ro_beanobj.getId());
        row.set("VERSIONDATA", event.old_ro_beanobj.toString());
        row.set("CREATEDTIME", System.currentTimeMillis());
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }

    /**
     * Per-id details that list views ask for ("associated_sites_count"), left on the request as
     * "summary_details" for the transformer.
     */
    public void appendCustomDataOnDemand(List<String> requiredFields, ArrayList<Long> ids, APIRequest apiRequest) throws Exception {
        if (requiredFields == null || !requiredFields.contains("associated_sites_count") || ids.isEmpty()) {
            return;
        }
        Map<Long, JSONObject> summary = new HashMap<>();
        for (Long id : ids) {
            int count = values("OperationalHourSiteMapping", "SITEID", eq("OperationalHourSiteMapping", "OPERATIONALHOURID", id)).size();
            summary.put(id, new JSONObject().put("associated_sites_count", count));
        }
        apiRequest.setTransientValue("summary_details", summary);
    }
}
