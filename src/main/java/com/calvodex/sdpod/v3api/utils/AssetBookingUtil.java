package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetLoanBean;
import com.calvodex.sdpod.v3api.bean.BookingFieldBean;
import com.calvodex.sdpod.v3api.bean.BookingSettingsBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asset bookings: AssetBooking (BOOKINGID, USERID, STARTTIME, ENDTIME, STATUSID), its BookingItem rows
 * (ITEMID, BOOKINGID, PRODUCTTYPEID, CRITERIA, TOTALCOUNT, STATUSID) and their BookedAsset rows (ITEMID,
 * BOOKINGID, RESOURCEID); statuses by INTERNAL_NAME in AssetBookingStatus; the fields a product type can
 * be booked by in BookingField (PRODUCTTYPEID, GROUP_NAME, FIELD_NAME); the settings in BookingSettings.
 */
public class AssetBookingUtil extends CommonDOUtil {

    private static AssetBookingUtil util = null;

    public static synchronized AssetBookingUtil getInstance() {
        if (util == null) {
            util = new AssetBookingUtil();
        }
        return util;
    }

    /**
     * Users without a booking role (technician or admin) see and change only their own bookings.
     */
    public static boolean isRequesterOrNonBookingRole() {
        APIRequest apiRequest = APIContext.getAPIRequest();
        return apiRequest == null || !(apiRequest.isUserInRole("BookingTechnician") || apiRequest.isUserInRole("BookingAdmin"));
    }

    public BookingSettingsBean getBookingSettings() throws Exception {
        BookingSettingsBean settings = new BookingSettingsBean();
        DataObject dataObject = DataAccess.get("BookingSettings", (Criteria) null);
        Row row = dataObject.containsTable("BookingSettings") ? dataObject.getFirstRow("BookingSettings") : null;
        if (row != null) {
            settings.put("is_booking_enabled", Boolean.TRUE.equals(row.getBoolean("ISBOOKINGENABLED")));
            settings.put("booking_allowed_days", row.getLong("BOOKINGALLOWEDDAYS"));
            settings.put("pre_booking_min_days", row.getLong("PREBOOKINGMINDAYS"));
            settings.put("pre_booking_max_days", row.getLong("PREBOOKINGMAXDAYS"));
        }
        settings.getTrackedJSONKeys().clear();
        return settings;
    }

    private Long statusID(String internalName) throws Exception {
        return CommonUtil.getLong(firstValue("AssetBookingStatus", "STATUSID", eq("AssetBookingStatus", "INTERNAL_NAME", internalName)));
    }

    private String statusName(Long statusID) throws Exception {
        return (String) firstValue("AssetBookingStatus", "INTERNAL_NAME", eq("AssetBookingStatus", "STATUSID", statusID));
    }

    // booking fields
    public JSONArray getFields(Long productTypeID, boolean withDisplayDetails) throws Exception {
        JSONArray fields = new JSONArray();
        DataObject dataObject = DataAccess.get("BookingField", eq("BookingField", "PRODUCTTYPEID", productTypeID));
        if (dataObject.containsTable("BookingField")) {
            for (Iterator<Row> rows = dataObject.getRows("BookingField"); rows.hasNext(); ) {
                Row row = rows.next();
                BookingFieldBean field = new BookingFieldBean();
                field.put("group_name", row.get("GROUP_NAME"));
                field.put("field_name", row.get("FIELD_NAME"));
                if (withDisplayDetails) {
                    Field detail = getFieldDetailsToDisplay(productTypeID, row.getString("GROUP_NAME"), row.getString("FIELD_NAME"));
                    field.setDisplayName(detail != null ? detail.getDisplayValue() : row.getString("FIELD_NAME"));
                }
                fields.put(field);
            }
        }
        return fields;
    }

    /**
     * The field of the product type's module entity (inside the group when one is given).
     */
    public Field getFieldDetailsToDisplay(Long productTypeID, String group, String fieldName) {
        String apiName = AssetModuleEntityUtil.getInstance().getApiName(productTypeID);
        Entity entity = apiName != null ? Entity.getByName(apiName) : null;
        if (entity == null || fieldName == null) {
            return null;
        }
        Field field = entity.getFieldByName(fieldName);
        if (field == null && group != null) {
            Field groupField = entity.getFieldByName(group);
            Entity groupEntity = groupField != null ? groupField.getRefEntity() : null;
            field = groupEntity != null ? groupEntity.getFieldByName(fieldName) : null;
        }
        return field;
    }

    private void addField(Long productTypeID, String group, String fieldName) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("BookingField");
        row.set("PRODUCTTYPEID", productTypeID);
        row.set("GROUP_NAME", group);
        row.set("FIELD_NAME", fieldName);
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }

    /**
     * A new module starts with the booking fields of its parent module.
     */
    public void addBookingFieldsFromParent(EntityBeanObject moduleBean) throws Exception {
        Long moduleID = moduleBean.getId();
        Long parentID = AssetModuleEntityUtil.getInstance().getParentID(moduleID);
        JSONArray parentFields = parentID != null ? getFields(parentID, false) : new JSONArray();
        for (int i = 0; i < parentFields.length(); i++) {
            JSONObject field = parentFields.getJSONObject(i);
            addField(moduleID, field.optString("group_name", null), field.optString("field_name", null));
        }
    }

    /**
     * After the module's fields change, drops the booking fields whose field the module no longer has.
     */
    public void addOrDeleteBookingFields(Long productTypeID, Map<String, FieldDiff> differingValues) throws Exception {
        JSONArray fields = getFields(productTypeID, false);
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            if (getFieldDetailsToDisplay(productTypeID, field.optString("group_name", null), field.optString("field_name", null)) == null) {
                DataAccess.delete(eq("BookingField", "PRODUCTTYPEID", productTypeID).and(eq("BookingField", "FIELD_NAME", field.optString("field_name"))));
            }
        }
    }

    // criteria of a booking item: {field name: value}
    public Boolean isValidCriteria(JSONObject criteria, Long productTypeID) throws Exception {
        if (criteria == null) {
            return true;
        }
        Set<String> allowed = new HashSet<>();
        JSONArray fields = getFields(productTypeID, false);
        for (int i = 0; i < fields.length(); i++) {
            allowed.add(fields.getJSONObject(i).optString("field_name"));
        }
        return allowed.containsAll(criteria.keySet());
    }

    /**
     * The criteria with each field's display name: {field: {"value": v, "name": display name}}.
     */
    public JSONObject getCriteriaWithName(Long productTypeID, JSONObject criteria) {
        if (criteria == null) {
            return null;
        }
        JSONObject named = new JSONObject();
        for (String key : criteria.keySet()) {
            Object value = criteria.opt(key);
            if (value instanceof JSONObject && ((JSONObject) value).has("value")) {
                value = ((JSONObject) value).opt("value");
            }
            Field field = getFieldDetailsToDisplay(productTypeID, null, key);
            named.put(key, new JSONObject().put("value", value).put("name", field != null ? field.getDisplayValue() : key));
        }
        return named;
    }

    public String convertCriteriaToString(Long productTypeID, JSONObject criteria) {
        JSONObject named = getCriteriaWithName(productTypeID, criteria);
        if (named == null || named.isEmpty()) {
            return "-";
        }
        List<String> parts = new ArrayList<>();
        for (String key : named.keySet()) {
            JSONObject entry = named.getJSONObject(key);
            parts.add(entry.optString("name") + " : " + entry.opt("value"));
        }
        return String.join(", ", parts);
    }

    // availability
    private Set<Long> bookedAssetsBetween(long startTime, long endTime, Long exceptBookingID) throws Exception {
        Set<Long> booked = new HashSet<>();
        Criteria overlap = new Criteria(Column.getColumn("AssetBooking", "STARTTIME"), endTime, QueryConstants.LESS_THAN)
                .and(new Criteria(Column.getColumn("AssetBooking", "ENDTIME"), startTime, QueryConstants.GREATER_THAN));
        Long canceled = statusID("Canceled");
        if (canceled != null) {
            overlap = overlap.and(new Criteria(Column.getColumn("AssetBooking", "STATUSID"), canceled, QueryConstants.NOT_EQUAL)
                    .or(new Criteria(Column.getColumn("AssetBooking", "STATUSID"), null, QueryConstants.EQUAL)));
        }
        if (exceptBookingID != null) {
            overlap = overlap.and(new Criteria(Column.getColumn("AssetBooking", "BOOKINGID"), exceptBookingID, QueryConstants.NOT_EQUAL));
        }
        List<Object> bookingIDs = values("AssetBooking", "BOOKINGID", overlap);
        if (!bookingIDs.isEmpty()) {
            List<Object> resources = values("BookedAsset", "RESOURCEID", new Criteria(Column.getColumn("BookedAsset", "BOOKINGID"), bookingIDs.toArray(), QueryConstants.IN));
            for (Object id : resources) {
                booked.add(CommonUtil.getLong(id));
            }
        }
        return booked;
    }

    /**
     * Loanable assets of the product type (and the modules below it) that meet the criteria and are
     * not booked in the window (their ids); at most the required count.
     */
    public JSONArray getLoanableAssets(Long userID, long startTime, long endTime, Long productTypeID, JSONObject criteria, int requiredCount) throws Exception {
        JSONArray assets = new JSONArray();
        Criteria loanable = new Criteria(Column.getColumn("Resources", "ISLOANABLE"), true, QueryConstants.EQUAL);
        if (productTypeID != null) {
            loanable = loanable.and(new Criteria(Column.getColumn("Resources", "ENTITY_ID"), AssetModuleEntityUtil.getInstance().getProductCompatibleProductTypeIDs(productTypeID).toArray(), QueryConstants.IN));
        }
        Set<Long> booked = bookedAssetsBetween(startTime, endTime, null);
        DataObject dataObject = DataAccess.get("Resources", loanable);
        if (dataObject.containsTable("Resources")) {
            for (Iterator<Row> rows = dataObject.getRows("Resources"); rows.hasNext() && assets.length() < requiredCount; ) {
                Row row = rows.next();
                Long id = row.getLong("RESOURCEID");
                if (!booked.contains(id) && meets(id, productTypeID, criteria)) {
                    assets.put(id);
                }
            }
        }
        return assets;
    }

    private boolean meets(Long assetID, Long productTypeID, JSONObject criteria) throws Exception {
        if (criteria == null || criteria.isEmpty()) {
            return true;
        }
        EntityBeanObject asset = EntityBeanUtil.getTempObject("asset", assetID);
        for (String key : criteria.keySet()) {
            Object wanted = criteria.opt(key);
            wanted = wanted instanceof JSONObject ? ((JSONObject) wanted).opt(((JSONObject) wanted).has("id") ? "id" : "value") : wanted;
            Object actual = asset.opt(key);
            actual = actual instanceof JSONObject ? ((JSONObject) actual).opt(((JSONObject) actual).has("id") ? "id" : "value") : actual;
            if (!String.valueOf(wanted).equals(String.valueOf(actual))) {
                return false;
            }
        }
        return true;
    }

    public void updateTotalCount(Long bookingItemID) throws Exception {
        int count = values("BookedAsset", "RESOURCEID", eq("BookedAsset", "ITEMID", bookingItemID)).size();
        DataObject dataObject = DataAccess.get("BookingItem", eq("BookingItem", "ITEMID", bookingItemID));
        if (dataObject.containsTable("BookingItem")) {
            Row row = dataObject.getFirstRow("BookingItem");
            row.set("TOTALCOUNT", count);
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
        }
    }

    private EntityMessages setStatus(String table, String idColumn, Long id, String internalName, String comments) throws Exception {
        EntityMessages messages = new EntityMessages(id);
        DataObject dataObject = DataAccess.get(table, eq(table, idColumn, id));
        if (!dataObject.containsTable(table)) {
            messages.addFailure(new SDPAPIException(4007));
            return messages;
        }
        Long statusId = statusID(internalName);
        if (statusId == null) {
            throw new IllegalStateException("No booking status " + internalName + " in AssetBookingStatus");
        }
        Row row = dataObject.getFirstRow(table);
        row.set("STATUSID", statusId);
        if (comments != null && row.hasColumn("COMMENTS")) {
            row.set("COMMENTS", comments);
        }
        dataObject.updateRow(row);
        DataAccess.update(dataObject);
        messages.addLocalizedSuccessMessage(internalName);
        return messages;
    }

    /**
     * Cancels the booking items and frees their booked assets.
     */
    public EntityMessages cancelBookingItem(Long[] itemIDs, String comments) throws Exception {
        EntityMessages messages = new EntityMessages();
        for (Long itemID : itemIDs) {
            messages = setStatus("BookingItem", "ITEMID", itemID, "Canceled", comments);
            DataAccess.delete(eq("BookedAsset", "ITEMID", itemID));
        }
        return messages;
    }

    public EntityMessages markAsReadyForPickUp(APIRequest apiRequest) throws Exception {
        return setStatus("BookingItem", "ITEMID", apiRequest.entityId, "Ready For Pickup", null);
    }

    /**
     * A booking can be rescheduled until it is canceled, loaned or over.
     */
    public Boolean canRescheduleBooking(EntityBeanObject booking) throws Exception {
        if (booking == null || booking.getId() == null) {
            return false;
        }
        Row row = DataAccess.get("AssetBooking", eq("AssetBooking", "BOOKINGID", booking.getId())).getFirstRow("AssetBooking");
        if (row == null) {
            return false;
        }
        String status = statusName(row.getLong("STATUSID"));
        Long end = row.getLong("ENDTIME");
        return !"Canceled".equals(status) && !"Loaned".equals(status) && (end == null || end > System.currentTimeMillis());
    }

    /**
     * Moves the booking to the new start_time/end_time ({"value": millis} or millis) when its booked
     * assets are free then.
     */
    public EntityMessages rescheduleBooking(Long bookingID, JSONObject input) throws Exception {
        long start = millis(input.opt("start_time"));
        long end = millis(input.opt("end_time"));
        List<Object> own = values("BookedAsset", "RESOURCEID", eq("BookedAsset", "BOOKINGID", bookingID));
        DataObject dataObject = DataAccess.get("AssetBooking", eq("AssetBooking", "BOOKINGID", bookingID));
        Row row = dataObject.containsTable("AssetBooking") ? dataObject.getFirstRow("AssetBooking") : null;
        if (row == null) {
            throw new SDPAPIException(4007);
        }
        Set<Long> booked = bookedAssetsBetween(start, end, bookingID);
        for (Object id : own) {
            if (booked.contains(CommonUtil.getLong(id))) {
                throw new SDPAPIException("booking.count.failure", 4001, "start_time");
            }
        }
        row.set("STARTTIME", start);
        row.set("ENDTIME", end);
        dataObject.updateRow(row);
        DataAccess.update(dataObject);
        EntityMessages messages = new EntityMessages(bookingID);
        messages.addLocalizedSuccessMessage("reschedule");
        return messages;
    }

    private static long millis(Object value) {
        if (value instanceof JSONObject) {
            value = ((JSONObject) value).opt("value");
        }
        Long millis = CommonUtil.getLong(value);
        return millis != null ? millis : 0L;
    }

    /**
     * When an asset changes so that it may no longer meet its future bookings, it is taken out of them.
     */
    public void checkAndUpdateBookings(Long assetID, boolean futureOnly, boolean checkFields) throws Exception {
        DataObject assetDO = AssetDO.getInstance().getDataObject(assetID);
        Row asset = assetDO.containsTable("Resources") ? assetDO.getFirstRow("Resources") : null;
        boolean loanable = asset != null && Boolean.TRUE.equals(asset.getBoolean("ISLOANABLE"));
        DataObject bookedDO = DataAccess.get("BookedAsset", eq("BookedAsset", "RESOURCEID", assetID));
        if (!bookedDO.containsTable("BookedAsset")) {
            return;
        }
        for (Iterator<Row> rows = bookedDO.getRows("BookedAsset"); rows.hasNext(); ) {
            Row bookedAsset = rows.next();
            Row item = DataAccess.get("BookingItem", eq("BookingItem", "ITEMID", bookedAsset.get("ITEMID"))).getFirstRow("BookingItem");
            Row booking = DataAccess.get("AssetBooking", eq("AssetBooking", "BOOKINGID", bookedAsset.get("BOOKINGID"))).getFirstRow("AssetBooking");
            boolean future = booking == null || booking.getLong("ENDTIME") == null || booking.getLong("ENDTIME") > System.currentTimeMillis();
            boolean fits = loanable && (!checkFields || item == null
                    || meets(assetID, item.getLong("PRODUCTTYPEID"), item.get("CRITERIA") != null ? new JSONObject(String.valueOf(item.get("CRITERIA"))) : null));
            if ((!futureOnly || future) && !fits) {
                DataAccess.delete(eq("BookedAsset", "RESOURCEID", assetID).and(eq("BookedAsset", "ITEMID", bookedAsset.get("ITEMID"))));
                if (item != null) {
                    updateTotalCount(item.getLong("ITEMID"));
                }
            }
        }
    }

    /**
     * A loan made from a booking must be for the booking's user and of its booked assets.
     */
    public void handleBookingValidations(Long bookingID, AssetLoanBean loan) throws Exception {
        Row booking = DataAccess.get("AssetBooking", eq("AssetBooking", "BOOKINGID", bookingID)).getFirstRow("AssetBooking");
        if (booking == null) {
            throw new SDPAPIException(4001, "booking");
        }
        if (loan.getUserID() != null && !loan.getUserID().equals(booking.getLong("USERID"))) {
            throw new SDPAPIException(4001, "loaned_to");
        }
        Set<Long> bookedAssets = new HashSet<>();
        for (Object id : values("BookedAsset", "RESOURCEID", eq("BookedAsset", "BOOKINGID", bookingID))) {
            bookedAssets.add(CommonUtil.getLong(id));
        }
        JSONArray loaned = loan.getLoanedAssets();
        for (int i = 0; loaned != null && i < loaned.length(); i++) {
            JSONObject asset = loaned.getJSONObject(i).optJSONObject("asset");
            Long assetID = asset != null ? asset.optLongObject("id", null) : loaned.getJSONObject(i).optLongObject("id", null);
            if (assetID != null && !bookedAssets.contains(assetID)) {
                throw new SDPAPIException(4001, "loaned_assets");
            }
        }
    }

    /**
     * Cancels the user's bookings that are not over yet (of the help desk when one is given).
     */
    public void cancelAllUserBookings(long userID, Long helpdeskID) throws Exception {
        Criteria criteria = eq("AssetBooking", "USERID", userID).and(new Criteria(Column.getColumn("AssetBooking", "ENDTIME"), System.currentTimeMillis(), QueryConstants.GREATER_THAN));
        if (helpdeskID != null) {
            criteria = criteria.and(eq("AssetBooking", "HELPDESKID", helpdeskID));
        }
        for (Object bookingID : values("AssetBooking", "BOOKINGID", criteria)) {
            setStatus("AssetBooking", "BOOKINGID", CommonUtil.getLong(bookingID), "Canceled", null);
            List<Object> items = values("BookingItem", "ITEMID", eq("BookingItem", "BOOKINGID", bookingID));
            if (!items.isEmpty()) {
                List<Long> itemIDs = new ArrayList<>();
                items.forEach(id -> itemIDs.add(CommonUtil.getLong(id)));
                cancelBookingItem(itemIDs.toArray(new Long[0]), null);
            }
        }
    }

    /**
     * The values the assets of the request's product type hold for one booking field (list_info
     * search "field_name"): each distinct value once.
     */
    public ListResponse getBookingFieldValues(APIRequest apiRequest) throws Exception {
        JSONObject listInfo = apiRequest.inputData.getListInfo() != null ? apiRequest.inputData.getListInfo().getListInfo() : new JSONObject();
        JSONObject search = listInfo.optJSONObject("search_fields");
        String fieldName = search != null ? search.optString("field_name", null) : null;
        Long productTypeID = search != null ? search.optLongObject("product_type", null) : null;
        Set<String> seen = new HashSet<>();
        JSONArray values = new JSONArray();
        if (fieldName != null) {
            Criteria criteria = new Criteria(Column.getColumn("Resources", "ISLOANABLE"), true, QueryConstants.EQUAL);
            if (productTypeID != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resources", "ENTITY_ID"), AssetModuleEntityUtil.getInstance().getProductCompatibleProductTypeIDs(productTypeID).toArray(), QueryConstants.IN));
            }
            for (Object id : values("Resources", "RESOURCEID", criteria)) {
                Object value = EntityBeanUtil.getTempObject("asset", CommonUtil.getLong(id)).opt(fieldName);
                if (value != null && value != JSONObject.NULL && seen.add(String.valueOf(value))) {
                    values.put(new JSONObject().put("value", value));
                }
            }
        }
        return new ListResponse("booking_field_values", values, apiRequest.inputData.getListInfo(), null, values.length(), false);
    }
}
