/*
 * Stores saved CMDB relationship maps and checks who may use them. Saving or changing a view's map
 * rewrites its BusinessViewCI rows from the map's nodes. Saving or editing a view's details
 * rewrites its permitted sites, which are kept only for public views. The access, edit and delete
 * checks compare the view's owner, visibility and sites with the user's administrator role and
 * TechSiteMapping sites. Listings pass every view through isAllowed one at a time and sort the
 * result by the user's saved order.
 */
package com.calvodex.servicedesk.cmdb.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.calvodex.sdpod.v3api.utils.CommonDOUtil.eq;

/**
 * The business views of the CMDB: maps of CIs saved by users (RelationshipView: ID, NAME,
 * DESCRIPTION, VISIBILITY private/public, ISEDITABLE, BASECIID, VIEWDATA, CREATEDBY, CREATEDTIME),
 * the sites a public view is shown in (RelationshipViewPermittedSites: VIEWID, SITEID), the CIs on
 * a view's map (BusinessViewCI: VIEWID, CIID) and each user's order of views
 * (RelationshipViewOrder: USERID, VIEWID, ORDERINDEX).
 */
public class BusinessViewUtil {

    private static final BusinessViewUtil INSTANCE = new BusinessViewUtil();

    public static BusinessViewUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Null when no view has the id; callers treat that as not allowed, or throw.
     */
    private static Row view(Long viewId) throws Exception {
        DataObject view = DataAccess.get("RelationshipView", eq("RelationshipView", "ID", viewId));
        return view.isEmpty() ? null : view.getFirstRow("RelationshipView");
    }

    private static List<Long> sitesOfUser(Long userId) throws Exception {
        List<Long> sites = new ArrayList<>();
        // The technician's sites from TechSiteMapping; a user with no mapping gets an empty list.
        DataAccess.get("TechSiteMapping", eq("TechSiteMapping", "TECHNICIANID", userId)).getRows("TechSiteMapping").forEachRemaining(r -> sites.add(r.getLong("SITEID")));
        return sites;
    }

    public boolean isOwner(Long userId, Long viewId) throws Exception {
        Row view = view(viewId);
        // Only the creator counts as owner, and an unknown view has no owner.
        return view != null && userId.equals(view.get("CREATEDBY"));
    }

    /** The owner sees his views; a public view is seen by administrators and by users of its sites. */
    public boolean isAllowed(Long userId, Long viewId) throws Exception {
        Row view = view(viewId);
        if (view == null) {
            return false;
        }
        if (userId.equals(view.get("CREATEDBY"))) {
            return true;
        }
        // A non-public view is seen only by its owner, because this check comes before the
        // administrator check.
        if (!"public".equals(view.get("VISIBILITY"))) {
            return false;
        }
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
            return true;
        }
        List<Long> viewSites = new ArrayList<>();
        DataAccess.get("RelationshipViewPermittedSites", eq("RelationshipViewPermittedSites", "VIEWID", viewId)).getRows("RelationshipViewPermittedSites")
                .forEachRemaining(r -> viewSites.add(r.getLong("SITEID")));
        List<Long> userSites = sitesOfUser(userId);
        // A public view with no permitted sites is visible to every user, and a user mapped to no
        // site sees every public view. Otherwise one shared site is enough; for example, view
        // sites [1,2] and user sites [2,5] allow access.
        return viewSites.isEmpty() || userSites.isEmpty() || viewSites.stream().anyMatch(userSites::contains);
    }

    /** The owner changes his views; others change a public view they may see when it is editable. */
    public boolean isEditable(Long userId, Long viewId) throws Exception {
        Row view = view(viewId);
        // && binds before ||, so the owner can always edit. Anyone else needs ISEDITABLE true and
        // isAllowed, which for non-owners already requires a public view; a null ISEDITABLE counts
        // as false.
        return view != null && (userId.equals(view.get("CREATEDBY")) || Boolean.TRUE.equals(view.get("ISEDITABLE")) && isAllowed(userId, viewId));
    }

    /** A user without views of his own and no public view to see is new to business views. */
    public Boolean isNewState(Long userId) throws Exception {
        // Builds the whole permitted listing, with all its per-view queries, only to test whether
        // it is empty.
        return getUserPermittedViews(userId, null).length() == 0;
    }

    /** The views the user may see (in his order, then by creation), of that visibility when given. */
    public JSONArray getUserPermittedViews(Long userId, String visibility) throws Exception {
        // The user's saved position for each view id; views missing here sort after all the
        // positioned ones.
        Map<Long, Integer> order = new LinkedHashMap<>();
        DataAccess.get("RelationshipViewOrder", eq("RelationshipViewOrder", "USERID", userId)).getRows("RelationshipViewOrder")
                .forEachRemaining(r -> order.put(r.getLong("VIEWID"), ((Number) r.get("ORDERINDEX")).intValue()));
        List<Row> views = new ArrayList<>();
        // With null visibility every view is read, and each is then checked with isAllowed. That
        // check reads the view again and may query roles and sites, so the cost grows with the
        // number of views.
        Iterator<Row> rows = DataAccess.get("RelationshipView", visibility == null ? null : eq("RelationshipView", "VISIBILITY", visibility)).getRows("RelationshipView");
        while (rows.hasNext()) {
            Row row = rows.next();
            if (isAllowed(userId, row.getLong("ID"))) {
                views.add(row);
            }
        }
        // Views are sorted by saved position, using Integer.MAX_VALUE for views without one, and
        // ties are broken by ascending id. For example, positions {5:0, 9:1} with views 3, 5 and 9
        // give the order 5, 9, 3.
        views.sort((a, b) -> {
            int byOrder = Integer.compare(order.getOrDefault(a.getLong("ID"), Integer.MAX_VALUE), order.getOrDefault(b.getLong("ID"), Integer.MAX_VALUE));
            return byOrder != 0 ? byOrder : Long.compare(a.getLong("ID"), b.getLong("ID"));
        });
        JSONArray list = new JSONArray();
        for (Row row : views) {
            list.put(new JSONObject().put("id", row.get("ID")).put("name", row.get("NAME")).put("visibility", row.get("VISIBILITY"))
                    .put("is_owner", userId.equals(row.get("CREATEDBY"))).put("base_ci", row.get("BASECIID")));
        }
        return list;
    }

    /** The views as dashboard cards: each with its base CI and the number of CIs on its map. */
    public JSONArray getCards(Long userId) throws Exception {
        JSONArray cards = getUserPermittedViews(userId, null);
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.getJSONObject(i);
            // ci_count is the number of BusinessViewCI rows for the view, which setCIs keeps in
            // step with the map's nodes.
            card.put("ci_count", DataAccess.get("BusinessViewCI", eq("BusinessViewCI", "VIEWID", card.getLong("id"))).size("BusinessViewCI"));
        }
        return cards;
    }

    public JSONObject getViewDetails(Long viewId) throws Exception {
        Row view = view(viewId);
        if (view == null) {
            throw new Exception("No business view " + viewId);
        }
        JSONArray sites = new JSONArray();
        // Sites are listed as stored; a view saved or updated as non-public has none, because
        // those paths clear them.
        DataAccess.get("RelationshipViewPermittedSites", eq("RelationshipViewPermittedSites", "VIEWID", viewId)).getRows("RelationshipViewPermittedSites").forEachRemaining(r -> sites.put(r.get("SITEID")));
        return new JSONObject().put("id", viewId).put("name", view.get("NAME")).put("description", view.get("DESCRIPTION")).put("visibility", view.get("VISIBILITY"))
                .put("editable", Boolean.TRUE.equals(view.get("ISEDITABLE"))).put("base_ci", view.get("BASECIID")).put("sites", sites)
                .put("created_by", view.get("CREATEDBY")).put("created_time", view.get("CREATEDTIME"));
    }

    /** The saved map of the view. */
    public JSONObject loadView(Long viewId) throws Exception {
        Row view = view(viewId);
        if (view == null) {
            throw new Exception("No business view " + viewId);
        }
        // A view with no saved map gives an empty JSON object; stored text that is not valid JSON
        // throws.
        return new JSONObject(view.get("VIEWDATA") == null ? "{}" : (String) view.get("VIEWDATA"));
    }

    /** The CIs on the view's map, counted by CI type. */
    public JSONObject getCIDistribution(Long viewId) throws Exception {
        Map<Object, Integer> counts = new LinkedHashMap<>();
        Iterator<Row> rows = DataAccess.get("BusinessViewCI", eq("BusinessViewCI", "VIEWID", viewId)).getRows("BusinessViewCI");
        while (rows.hasNext()) {
            // Each CI and its type are read one at a time. CIs deleted since the map was saved are
            // skipped, and a type with no EntityDefinition counts as Unknown; for example, two
            // servers and one unknown type give {Server: 2, Unknown: 1}.
            DataObject ci = DataAccess.get("CI", eq("CI", "CIID", rows.next().get("CIID")));
            if (!ci.isEmpty()) {
                DataObject type = DataAccess.get("EntityDefinition", eq("EntityDefinition", "ENTITY_ID", ci.getFirstValue("CI", "ENTITY_ID")));
                counts.merge(type.isEmpty() ? "Unknown" : type.getFirstValue("EntityDefinition", "DISPLAY_NAME"), 1, Integer::sum);
            }
        }
        JSONObject distribution = new JSONObject();
        counts.forEach((name, count) -> distribution.put(String.valueOf(name), count));
        return distribution;
    }

    /** Who manages the CI: its owner (CI.OWNERID) with name and mail. */
    public JSONObject getOwnerDetails(Long ciId) throws Exception {
        DataObject ci = DataAccess.get("CI", eq("CI", "CIID", ciId));
        // An unknown CI, or a CI without an owner, gives an empty object.
        Object owner = ci.isEmpty() ? null : ci.getFirstValue("CI", "OWNERID");
        if (owner == null) {
            return new JSONObject();
        }
        Long ownerId = ((Number) owner).longValue();
        return new JSONObject().put("id", ownerId).put("name", ServiceDeskUtil.getInstance().getUserName(ownerId)).put("email_id", ServiceDeskUtil.getInstance().getUserEMailID(ownerId));
    }

    private static void setSites(Long viewId, String[] sites) throws Exception {
        // Replaces the view's sites: all its rows are deleted first, then one row is added per
        // given id, and null adds none. Each entry is trimmed before parsing, so " 4 " works,
        // while a non-numeric entry throws NumberFormatException.
        DataAccess.delete(eq("RelationshipViewPermittedSites", "VIEWID", viewId));
        DataObject siteRows = new WritableDataObject();
        for (String site : sites == null ? new String[0] : sites) {
            Row row = new Row("RelationshipViewPermittedSites");
            row.set("VIEWID", viewId);
            row.set("SITEID", Long.valueOf(site.trim()));
            siteRows.addRow(row);
        }
        DataAccess.add(siteRows);
    }

    private static void setCIs(Long viewId, JSONObject viewData) throws Exception {
        // Rebuilds the CI rows from the map's nodes. A node may be a plain id or an object with an
        // id field, and only all-digit values are kept; for example, nodes [12, {"id":"30"},
        // {"id":"x"}] store CIs 12 and 30.
        DataAccess.delete(eq("BusinessViewCI", "VIEWID", viewId));
        JSONArray nodes = viewData.optJSONArray("nodes");
        DataObject ciRows = new WritableDataObject();
        for (int i = 0; nodes != null && i < nodes.length(); i++) {
            Object node = nodes.get(i);
            Object ciId = node instanceof JSONObject ? ((JSONObject) node).opt("id") : node;
            if (ciId != null && ciId.toString().matches("\\d+")) {
                Row row = new Row("BusinessViewCI");
                row.set("VIEWID", viewId);
                row.set("CIID", Long.valueOf(ciId.toString()));
                ciRows.addRow(row);
            }
        }
        DataAccess.add(ciRows);
    }

    /** Saves a new view of the map (its CIs are the map's nodes); its id. */
    public Long saveView(String name, JSONObject viewData, Long baseCiId, String description, String visibility, Boolean isEditable, String[] sites, Long userId) throws Exception {
        DataObject dataObject = new WritableDataObject();
        Row row = new Row("RelationshipView");
        row.set("NAME", name);
        row.set("DESCRIPTION", description);
        row.set("VISIBILITY", visibility);
        row.set("ISEDITABLE", isEditable);
        row.set("BASECIID", baseCiId);
        // VIEWDATA holds the whole map as text, while the BusinessViewCI rows are derived from its
        // nodes below.
        row.set("VIEWDATA", viewData.toString());
        row.set("CREATEDBY", userId);
        row.set("CREATEDTIME", System.currentTimeMillis());
        dataObject.addRow(row);
        DataAccess.add(dataObject);
        // The view is added before its sites and CIs so that the generated ID can be read here;
        // those child rows refer to it.
        Long viewId = ((Number) dataObject.getFirstValue("RelationshipView", "ID")).longValue();
        // Sites are kept only when visibility is public; any other visibility clears them.
        setSites(viewId, "public".equals(visibility) ? sites : null);
        setCIs(viewId, viewData);
        return viewId;
    }

    public void updateView(Long viewId, String name, String description, String visibility, Boolean isEditable, String[] sites, Long userId) throws Exception {
        DataObject view = DataAccess.get("RelationshipView", eq("RelationshipView", "ID", viewId));
        // An unknown id makes getFirstRow fail before anything is written; the map data, base CI
        // and CI rows stay unchanged.
        Row row = view.getFirstRow("RelationshipView");
        row.set("NAME", name);
        row.set("DESCRIPTION", description);
        row.set("VISIBILITY", visibility);
        row.set("ISEDITABLE", isEditable);
        view.updateRow(row);
        DataAccess.update(view);
        // Switching a view away from public clears its sites, so switching it back needs the sites
        // sent again.
        setSites(viewId, "public".equals(visibility) ? sites : null);
    }

    public void updateMapData(Long viewId, JSONObject viewData, Long baseCiId, Long userId) throws Exception {
        DataObject view = DataAccess.get("RelationshipView", eq("RelationshipView", "ID", viewId));
        Row row = view.getFirstRow("RelationshipView");
        row.set("VIEWDATA", viewData.toString());
        row.set("BASECIID", baseCiId);
        view.updateRow(row);
        DataAccess.update(view);
        // The CI rows are rebuilt from the new map, so ci_count and the CI distribution follow it.
        setCIs(viewId, viewData);
    }

    /** Deletes the views the user owns (administrators any). */
    public void deleteViews(Long[] viewIds, Long userId) throws Exception {
        // The administrator role is read once for the whole batch; other users delete only views
        // they created, and the other ids are skipped without an error.
        boolean admin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId);
        for (Long viewId : viewIds) {
            if (admin || isOwner(userId, viewId)) {
                // Child rows are removed before the view itself: its CIs, its sites and every
                // user's saved position for it; an id that matches no view deletes nothing.
                DataAccess.delete(eq("BusinessViewCI", "VIEWID", viewId));
                DataAccess.delete(eq("RelationshipViewPermittedSites", "VIEWID", viewId));
                DataAccess.delete(eq("RelationshipViewOrder", "VIEWID", viewId));
                DataAccess.delete(eq("RelationshipView", "ID", viewId));
            }
        }
    }

    /** Keeps the user's order of the views (ids, first to last). */
    public void reorderViews(Long userId, JSONArray viewIds) throws Exception {
        // The user's whole order is replaced, and each position is the index in the array; for
        // example, [8, 3] puts view 8 first, and views not listed sort after the listed ones.
        DataAccess.delete(eq("RelationshipViewOrder", "USERID", userId));
        DataObject order = new WritableDataObject();
        for (int i = 0; i < viewIds.length(); i++) {
            Row row = new Row("RelationshipViewOrder");
            row.set("USERID", userId);
            row.set("VIEWID", viewIds.getLong(i));
            row.set("ORDERINDEX", i);
            order.addRow(row);
        }
        DataAccess.add(order);
    }
}
