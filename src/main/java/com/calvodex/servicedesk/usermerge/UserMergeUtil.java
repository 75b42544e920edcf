/*
 * Serves the admin screens for merging duplicate requesters: it builds the queries listing
 * duplicate login names or emails and the users behind them, turns rows into API JSON, and records
 * a submitted merge. UserMergeHistory links the calls: canAllowMerge checks for a pending entry,
 * getLastMergeAsJSON and the workflow-diagram check read the newest entry, and
 * sanitizeAndPersistUserData adds a SCHEDULED entry only after every chosen id resolves to a
 * non-technician user. The filter's criteria value picks login name ("0") or email ("1") in each
 * query builder.
 */
package com.calvodex.servicedesk.usermerge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Merging duplicate requesters: duplicates are users (AaaUser, AaaLogin, AaaContactInfo, SDUser)
 * sharing a login name (criteria "0") or an email (criteria "1"); technicians (HelpDeskCrew
 * TECHNICIANID) are never merged. A submitted merge is kept in UserMergeHistory (STATUS SCHEDULED,
 * RUNNING, COMPLETED or FAILED) and no new one is taken while one is pending.
 */
public class UserMergeUtil {

    private static final UserMergeUtil INSTANCE = new UserMergeUtil();
    /**
     * Column keys of the merge view in display order; each also forms the i18n key
     * sdp.admin.usermerge.header.<key>, and "department" has no search column in
     * setSearchCriteria.
     */
    private static final String[] HEADERS = {"name", "login_name", "email_id", "domain", "department"};

    public static UserMergeUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Every history read goes through here: sorted by SCHEDULEDTIME descending so getFirstRow is
     * the latest entry; a null criteria reads all entries.
     */
    private static DataObject history(Criteria criteria) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("UserMergeHistory"));
        sq.addSelectColumn(Column.getColumn("UserMergeHistory", "*"));
        sq.setCriteria(criteria);
        sq.addSortColumn(new SortColumn(Column.getColumn("UserMergeHistory", "SCHEDULEDTIME"), false));
        return DataAccess.get(sq);
    }

    public boolean canAllowMerge() throws Exception {
        // True only when no entry is SCHEDULED or RUNNING; COMPLETED and FAILED entries never
        // block a new merge.
        return history(new Criteria(Column.getColumn("UserMergeHistory", "STATUS"), new String[]{"SCHEDULED", "RUNNING"}, QueryConstants.IN)).isEmpty();
    }

    /** The ways duplicates can be found: [{"id": "0", "name": login name}, {"id": "1", "name": email}]. */
    public JSONArray getFilters(Object selected) {
        // The ids are the criteria values that checkFilterOptions accepts and the query builders
        // test for.
        return new JSONArray().put(new JSONObject().put("id", "0").put("name", SDPAPIUtil.getI18NString("sdp.admin.usermerge.filter.loginname")))
                .put(new JSONObject().put("id", "1").put("name", SDPAPIUtil.getI18NString("sdp.admin.usermerge.filter.email")));
    }

    /** The latest merge ({"status", "scheduled_time", "merged_by", "user_count"}), or {} when there was none. */
    public JSONObject getLastMergeAsJSON() throws Exception {
        // With no criteria all entries are read, so the first row is the newest merge whatever its
        // status.
        DataObject dobj = history(null);
        if (dobj.isEmpty()) {
            return new JSONObject();
        }
        Row row = dobj.getFirstRow("UserMergeHistory");
        return new JSONObject().put("status", row.get("STATUS")).put("scheduled_time", row.get("SCHEDULEDTIME"))
                .put("merged_by", row.get("MERGEDBY")).put("user_count", row.get("USERCOUNT"));
    }

    /** The workflow diagram is shown until a first merge was made. */
    public boolean showMergeWorkflowDiagramOnFilterLoad() throws Exception {
        // True only while UserMergeHistory holds no entry of any status.
        return history(null).isEmpty();
    }

    public boolean checkFilterOptions(JSONObject filter) {
        // optString gives "" for a missing criteria, so such a filter is refused; a numeric 0 is
        // turned into "0" and passes.
        return Arrays.asList("0", "1").contains(filter.optString("criteria"));
    }

    /**
     * Users need an SDUser row (inner join), while login and email are left-joined so users
     * lacking either still come back with nulls.
     */
    private static SelectQuery usersQuery() {
        SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
        sq.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        return sq;
    }

    public Criteria getExcludeTechnicianCriteria() {
        // Subquery of all technician ids; USER_ID NOT IN it drops technicians from whichever query
        // the criteria is set on.
        SelectQuery technicians = new SelectQueryImpl(new Table("HelpDeskCrew"));
        technicians.addSelectColumn(Column.getColumn("HelpDeskCrew", "TECHNICIANID"));
        return new Criteria(Column.getColumn("AaaUser", "USER_ID"), new DerivedColumn("TECHNICIANS", technicians), QueryConstants.NOT_IN);
    }

    /** The values shared by more than one requester (login names or emails, by the filter's criteria), one page of them. */
    public SelectQuery getUserMergeListViewDuplicateQuery(JSONObject filter) {
        // Any criteria other than "1" falls back to login names.
        boolean byEmail = "1".equals(filter.optString("criteria"));
        Column value = byEmail ? Column.getColumn("AaaContactInfo", "EMAILID") : Column.getColumn("AaaLogin", "NAME");
        SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
        sq.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        // Inner joins here, unlike usersQuery, so users without a login, or without an email when
        // grouping by email, are left out of the count.
        sq.addJoin(byEmail ? new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN)
                : new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        if (byEmail) {
            sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
        }
        sq.addSelectColumn(value);
        sq.setCriteria(getExcludeTechnicianCriteria());
        List<Column> groupBy = new ArrayList<>();
        groupBy.add(value);
        // Grouping on the value with HAVING COUNT(USER_ID) > 1 keeps only values held by two or
        // more requesters: three users sharing one email yield that email once, while an email
        // held by one user is dropped.
        sq.setGroupByClause(new GroupByClause(groupBy, new Criteria(Column.getColumn("AaaUser", "USER_ID").count(), 1, QueryConstants.GREATER_THAN)));
        sq.addSortColumn(new SortColumn(value, true));
        JSONObject listInfo = filter.optJSONObject("list_info");
        // Paging applies only for a positive row_count and start_index defaults to 1, so
        // {"row_count": 20} returns the first 20 values and no row_count returns them all.
        if (listInfo != null && listInfo.optInt("row_count", 0) > 0) {
            sq.setRange(new Range(listInfo.optInt("start_index", 1), listInfo.getInt("row_count")));
        }
        return sq;
    }

    /** The requesters with their login and email, for the merge view (criteria are added by the caller). */
    public SelectQuery getUserMergeListViewQueryForMergeView(JSONObject filter) {
        SelectQuery sq = usersQuery();
        // Only ACTIVE requesters, sorted by email for criteria "1" and by login name otherwise,
        // matching the duplicate query's order; technicians are not excluded here.
        sq.setCriteria(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
        sq.addSortColumn(new SortColumn("1".equals(filter.optString("criteria")) ? Column.getColumn("AaaContactInfo", "EMAILID") : Column.getColumn("AaaLogin", "NAME"), true));
        return sq;
    }

    /** The filter's search_fields ({"name": text, ...}) as criteria on the users; null when it searches nothing. */
    public Criteria setSearchCriteria(JSONObject filter) {
        // A null filter, list_info or search_fields each give null, meaning no search restriction.
        JSONObject listInfo = filter == null ? null : filter.optJSONObject("list_info");
        JSONObject search = listInfo == null ? null : listInfo.optJSONObject("search_fields");
        if (search == null) {
            return null;
        }
        Map<String, Column> columns = new HashMap<>();
        columns.put("name", Column.getColumn("AaaUser", "FIRST_NAME"));
        columns.put("login_name", Column.getColumn("AaaLogin", "NAME"));
        columns.put("email_id", Column.getColumn("AaaContactInfo", "EMAILID"));
        columns.put("domain", Column.getColumn("AaaLogin", "DOMAINNAME"));
        Criteria criteria = null;
        for (String field : search.keySet()) {
            // Unknown fields are skipped, so a search holding only unknown fields also returns
            // null.
            if (columns.containsKey(field)) {
                // Each value becomes a contains-match with * wildcards and case sensitivity off,
                // and fields are ANDed: {"name": "ann", "domain": "corp"} needs FIRST_NAME like
                // *ann* and DOMAINNAME like *corp*.
                Criteria one = new Criteria(columns.get(field), "*" + search.getString(field) + "*", QueryConstants.LIKE, false);
                criteria = criteria == null ? one : criteria.and(one);
            }
        }
        return criteria;
    }

    /** A user of the merge view as JSON: the row's columns (TABLE.COLUMN or COLUMN keys) under their API names. */
    public JSONObject constructUserDataJSON(HashMap row) {
        Map<String, String> names = new HashMap<>();
        names.put("USER_ID", "id");
        names.put("FIRST_NAME", "name");
        names.put("NAME", "login_name");
        names.put("DOMAINNAME", "domain");
        names.put("EMAILID", "email_id");
        JSONObject user = new JSONObject();
        for (Object key : row.keySet()) {
            // Only the text after the last dot counts, upper-cased: "AaaLogin.NAME" and "name"
            // both become NAME and so "login_name"; a key without a dot is used whole.
            String column = key.toString().substring(key.toString().lastIndexOf('.') + 1).toUpperCase();
            if (names.containsKey(column)) {
                // JSONObject.NULL keeps the key present for a null column, where putting Java null
                // would remove it.
                user.put(names.get(column), row.get(key) == null ? JSONObject.NULL : row.get(key));
            }
        }
        return user;
    }

    /** The chosen requesters as a list view ({"users": [...]}), or null when none of them is found. */
    public JSONObject getUserMergeListViewObjectForRequesterListView(Long[] userIds) throws Exception {
        SelectQuery sq = usersQuery();
        // Technicians are excluded here, so a technician id in userIds is simply absent from the
        // result.
        sq.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userIds, QueryConstants.IN).and(getExcludeTechnicianCriteria()));
        DataObject dobj = DataAccess.get(sq);
        if (dobj.isEmpty()) {
            return null;
        }
        JSONArray users = new JSONArray();
        for (Iterator<?> it = dobj.getRows("AaaUser"); it.hasNext();) {
            Row user = (Row) it.next();
            Criteria byUser = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), user.get("USER_ID"), QueryConstants.EQUAL);
            // The login is found by USER_ID inside the already fetched DataObject, not by a new
            // query; with no AaaLogin row, login_name and domain become JSON null.
            Row login = dobj.getRow("AaaLogin", byUser);
            users.put(new JSONObject().put("id", user.get("USER_ID")).put("name", user.get("FIRST_NAME"))
                    .put("login_name", login == null ? JSONObject.NULL : login.get("NAME")).put("domain", login == null ? JSONObject.NULL : login.get("DOMAINNAME")));
        }
        return new JSONObject().put("users", users);
    }

    /** Adds the view's column headers and their keys. */
    public JSONObject populateHeadersAndKeys(JSONObject view, Object selected) {
        JSONArray headers = new JSONArray();
        for (String key : HEADERS) {
            headers.put(new JSONObject().put("key", key).put("display_name", SDPAPIUtil.getI18NString("sdp.admin.usermerge.header." + key)));
        }
        // keys repeats HEADERS in the same order as the headers array.
        return view.put("headers", headers).put("keys", new JSONArray(Arrays.asList(HEADERS)));
    }

    /**
     * Takes the submitted merge ({"primary_user": id, "secondary_users": [ids]}) when the users are
     * requesters, and records it as scheduled; false when the input is not a valid merge.
     */
    public boolean sanitizeAndPersistUserData(JSONObject input, String from) throws Exception {
        // A missing or non-numeric primary_user reads as -1 and, like 0 or any negative, is
        // refused.
        long primary = input.optLong("primary_user", -1L);
        JSONArray secondary = input.optJSONArray("secondary_users");
        if (primary <= 0 || secondary == null || secondary.isEmpty()) {
            return false;
        }
        // Primary first, secondaries after: {"primary_user": 5, "secondary_users": [7, 9]} gives
        // [5, 7, 9] and a user count of 3.
        Long[] all = new Long[secondary.length() + 1];
        all[0] = primary;
        for (int i = 0; i < secondary.length(); i++) {
            all[i + 1] = secondary.getLong(i);
            // A secondary equal to the primary would merge a user into itself, so the input is
            // refused.
            if (all[i + 1] == primary) {
                return false;
            }
        }
        JSONObject found = getUserMergeListViewObjectForRequesterListView(all);
        // Every id must come back as a non-technician user: for [5, 7, 9] with 9 a technician or
        // unknown, two users are found against three ids and the merge is refused.
        if (found == null || found.getJSONArray("users").length() != all.length) {
            return false;
        }
        Row row = new Row("UserMergeHistory");
        row.set("STATUS", "SCHEDULED");
        // Only a SCHEDULED entry is written here; no user record is changed by this method.
        row.set("SCHEDULEDTIME", System.currentTimeMillis());
        row.set("MERGEDBY", ServiceDeskUtil.getInstance().getUserId());
        row.set("USERCOUNT", (long) all.length);
        row.set("SOURCE", from);
        // DATA keeps the primary and the submitted secondary array as JSON text, in the same shape
        // as the input.
        row.set("DATA", new JSONObject().put("primary_user", primary).put("secondary_users", secondary).toString());
        WritableDataObject dobj = new WritableDataObject();
        dobj.addRow(row);
        DataAccess.add(dobj);
        return true;
    }
}
