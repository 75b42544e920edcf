/*
 * Reads canvas layout records and decides which layouts a user may see. getUserSharedIds collects
 * the user's id plus the user's group ids, and getSharedLayouts turns those ids into layout ids
 * through CanvasSharing. getUserAccessCriteria turns that into a query filter, and
 * isLayoutAccessibile applies the same rules to one record in memory. Both combine the shared
 * layouts with the ACCESSIBILITY and CREATED_BY columns. The other helpers read a record or its
 * canvas id, count a module's layouts against a limit, take the module name from list search
 * criteria, screen design JSON, and build the CanvasDetails for an add or edit.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.zoho.canvas.pojo.CanvasDetails;

/**
 * Page layouts (canvases) of modules: the records of the canvas entity (its table; MODULE,
 * ACCESSIBILITY 1 private, 2 shared, 3 everyone; CREATED_BY, CANVAS_ID) and their sharing
 * (CanvasSharing LAYOUT_ID, SHARED_ID: users and groups, UserGroupMapping USERID, GROUPID).
 */
public class CanvasUtil {

    /**
     * Resolves the canvas entity's table name on each call, so every query here uses the table the
     * entity registry maps it to.
     */
    private static String table() {
        return Entity.getByName("canvas").getTableName();
    }

    /**
     * Copies every column of the first row with this ID into JSON under lower-cased keys. Null
     * values become JSONObject.NULL so the key is still present. When no row matches, the result
     * is an empty object, not null.
     */
    public static JSONObject getCanvasRecordFromMapTable(Long id) throws Exception {
        DataObject dobj = DataAccess.get(table(), new Criteria(Column.getColumn(table(), "ID"), id, QueryConstants.EQUAL));
        JSONObject record = new JSONObject();
        if (!dobj.isEmpty()) {
            Row row = dobj.getFirstRow(table());
            for (Object column : row.getColumns()) {
                Object value = row.get((String) column);
                record.put(((String) column).toLowerCase(), value == null ? JSONObject.NULL : value);
            }
        }
        return record;
    }

    /**
     * Matches rows on idColumn and returns canvasColumn of the first one, cast to Long, or null
     * when none matches. getCanvasDetailsObj calls it with ID and CANVAS_ID to find the canvas of
     * an existing record.
     */
    public static Long getCanvasIdFromMapTable(Long id, String idColumn, String canvasColumn) throws Exception {
        DataObject dobj = DataAccess.get(table(), new Criteria(Column.getColumn(table(), idColumn), id, QueryConstants.EQUAL));
        return dobj.isEmpty() ? null : (Long) dobj.getFirstRow(table()).get(canvasColumn);
    }

    /** The user and the groups the user is in. */
    public static List<Long> getUserSharedIds(Long userId) throws Exception {
        List<Long> ids = new ArrayList<>();
        // The user's own id goes first, so layouts shared directly with the user match as well as
        // group shares. It also means the list is never empty when passed to the IN criteria of
        // getSharedLayouts.
        ids.add(userId);
        // Each UserGroupMapping row of the user adds one GROUPID.
        for (Iterator<?> it = DataAccess.get("UserGroupMapping", new Criteria(Column.getColumn("UserGroupMapping", "USERID"), userId, QueryConstants.EQUAL)).getRows("UserGroupMapping"); it.hasNext();) {
            ids.add((Long) ((Row) it.next()).get("GROUPID"));
        }
        return ids;
    }

    /**
     * Collects LAYOUT_ID of every CanvasSharing row whose SHARED_ID is any of the given ids. A
     * layout shared with both the user and one of the user's groups appears twice, which the IN
     * and contains checks tolerate.
     */
    private static List<Long> getSharedLayouts(List<Long> sharedIds) throws Exception {
        List<Long> layouts = new ArrayList<>();
        DataObject dobj = DataAccess.get("CanvasSharing", new Criteria(Column.getColumn("CanvasSharing", "SHARED_ID"), sharedIds.toArray(), QueryConstants.IN));
        for (Iterator<?> it = dobj.getRows("CanvasSharing"); it.hasNext();) {
            layouts.add((Long) ((Row) it.next()).get("LAYOUT_ID"));
        }
        return layouts;
    }

    /** The layouts the user may see: everyone's, the user's own, and those shared with the user or the user's groups. */
    public static Criteria getUserAccessCriteria(APIRequest request, List<Long> sharedIds, Long userId) throws Exception {
        // Uses the request entity's table when it has one, so the columns refer to the table being
        // queried; otherwise it uses the canvas table.
        String table = request.entity.getTableName() != null ? request.entity.getTableName() : table();
        // Layouts for everyone (3) or created by the user are visible without any sharing lookup.
        Criteria criteria = new Criteria(Column.getColumn(table, "ACCESSIBILITY"), 3, QueryConstants.EQUAL)
                .or(new Criteria(Column.getColumn(table, "CREATED_BY"), userId, QueryConstants.EQUAL));
        List<Long> shared = getSharedLayouts(sharedIds);
        // The shared clause is added only when some layout is shared, so no IN with an empty array
        // is built. A shared layout must still have ACCESSIBILITY 2: a layout with ACCESSIBILITY 1
        // that has a CanvasSharing row stays hidden from others.
        if (!shared.isEmpty()) {
            criteria = criteria.or(new Criteria(Column.getColumn(table, "ACCESSIBILITY"), 2, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(table, "ID"), shared.toArray(), QueryConstants.IN)));
        }
        return criteria;
    }

    /**
     * Applies the same three rules as getUserAccessCriteria for the current user on one record's
     * values. The sharing tables are queried only when the first two rules fail.
     */
    public static boolean isLayoutAccessibile(Long id, long accessibility, long createdBy) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if (accessibility == 3 || userId.longValue() == createdBy) {
            return true;
        }
        return accessibility == 2 && getSharedLayouts(getUserSharedIds(userId)).contains(id);
    }

    /** The module is active and, when it keeps its records to their creators' circle, open to the user. */
    public static boolean isModuleAccessible(Long moduleId) throws Exception {
        SDModule module = SDModuleUtil.getModuleDetails(moduleId);
        // An unknown or inactive module is refused before any permission check.
        if (module == null || !module.isActive()) {
            return false;
        }
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // A module without a module permission is open to all. Otherwise CustomPermissionUtil
        // decides for the GET operation, given the current user id for both user arguments.
        return module.getModulePermission() == null || CustomPermissionUtil.isUserAllowed(module.getName(), EntityOperation.GET, userId, userId);
    }

    public static boolean hasModuleLimitReached(Long moduleId, long limit) throws Exception {
        DataObject dobj = DataAccess.get(table(), new Criteria(Column.getColumn(table(), "MODULE"), moduleId, QueryConstants.EQUAL));
        int count = 0;
        // Counts by loading every layout row of the module and stepping the iterator. The limit is
        // reached when the count equals or exceeds it; for example, 10 layouts with limit 10 gives
        // true.
        for (Iterator<?> it = dobj.getRows(table()); it.hasNext(); it.next()) {
            count++;
        }
        return count >= limit;
    }

    /** The module named by the list's search criteria (field module.api_plural_name). */
    public static String getModulePluralName(ListInfo listInfo) {
        Object criteria = listInfo.getListInfo().opt("search_criteria");
        // search_criteria may be one object or an array, and a single object is wrapped so both
        // are scanned alike. When it is absent, the wrapped null is not an object, so the loop
        // finds nothing and the method throws.
        JSONArray all = criteria instanceof JSONArray ? (JSONArray) criteria : new JSONArray().put(criteria);
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.optJSONObject(i);
            // The first criterion on that field wins. Its value is returned as a string, empty
            // when the criterion has no value.
            if (item != null && "module.api_plural_name".equals(item.optString("field"))) {
                return item.optString("value");
            }
        }
        throw new IllegalArgumentException("The list names no module");
    }

    /** A design is an object of elements; text that carries script is refused. */
    public static void validateCanvasDesign(JSONObject design) {
        // Rejects an empty design, and any design whose lower-cased JSON text contains "<script",
        // "javascript:" or an on-word followed by "=", such as onclick=. (?s) lets the dot cross
        // line breaks, so the whole text is searched.
        if (design.isEmpty() || design.toString().toLowerCase().matches("(?s).*(<script|javascript:|on[a-z]+\\s*=).*")) {
            throw new IllegalArgumentException("Invalid canvas design");
        }
    }

    /** The canvas of a layout record: its name, design and module; on edit, the canvas the record points to. */
    public static CanvasDetails getCanvasDetailsObj(EntityBeanObject bean, boolean isAdd) throws Exception {
        CanvasDetails details = new CanvasDetails();
        // The name stays null when the bean has none.
        details.setName(bean.optString("name", null));
        Object design = bean.opt("design");
        // An absent or JSON-null design leaves the canvas JSON unset. A non-object value is parsed
        // from its text, which throws when the text is not a JSON object.
        if (design != null && !JSONObject.NULL.equals(design)) {
            details.setCanvasJson(design instanceof JSONObject ? (JSONObject) design : new JSONObject(design.toString()));
        }
        Object module = bean.opt("module");
        // The module always goes into the props, as JSONObject.NULL when absent, so the key exists
        // either way.
        details.setCanvasProps(new JSONObject().put("module", module == null ? JSONObject.NULL : module));
        if (!isAdd) {
            // Only an edit sets a canvas id. An explicit canvas_id in the bean wins; otherwise the
            // id is read from the record's own row, giving null if that row is missing.
            details.setCanvasId(bean.has("canvas_id") ? bean.getLong("canvas_id") : getCanvasIdFromMapTable(bean.getId(), "ID", "CANVAS_ID"));
        }
        return details;
    }
}
