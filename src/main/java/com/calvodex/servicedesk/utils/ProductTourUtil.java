/*
 * Reads and updates product tours, their slides and each user's progress through them. The tour
 * and slide table names are resolved through the entity registry on every query, and every read
 * goes through one helper that selects all columns with an optional ascending sort. Slides carry a
 * draft flag: published slides feed the slide lists and the progress check, while
 * copyPublishedSlidesDraft clones them into drafts. Progress compares a user's viewed-slide rows
 * with the number of published slides.
 */
package com.calvodex.servicedesk.utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import static com.calvodex.sdpod.v3api.utils.CommonDOUtil.eq;

/**
 * Product tours: tours (the tour_detail entity's table: ID, IS_SSP, IS_PUBLISHED, VIEWS), their
 * slides (the slide_detail entity's table: ID, TOUR_ID, TITLE, CONTENT, SLIDE_ORDER, IS_DRAFT) and
 * each user's progress (TourProgress TOUR_ID, USERID, SLIDE_ID).
 */
public class ProductTourUtil {

    /**
     * The class holds no state, so getInstance hands the same object to every caller.
     */
    private static final ProductTourUtil INSTANCE = new ProductTourUtil();

    public static ProductTourUtil getInstance() {
        return INSTANCE;
    }

    private static String tours() {
        return Entity.getByName("tour_detail").getTableName();
    }

    private static String slides() {
        return Entity.getByName("slide_detail").getTableName();
    }

    /**
     * A null sortColumn adds no sort, so row order is left to the database; otherwise rows come
     * back ascending on that column.
     */
    private static DataObject get(String table, Criteria criteria, String sortColumn) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table(table));
        sq.addSelectColumn(Column.getColumn(table, "*"));
        sq.setCriteria(criteria);
        if (sortColumn != null) {
            sq.addSortColumn(new SortColumn(Column.getColumn(table, sortColumn), true));
        }
        return DataAccess.get(sq);
    }

    /**
     * Both draft and published lookups also filter by tour, so slides of different tours never
     * mix.
     */
    private static Criteria slidesOf(Long tourId, boolean draft) {
        return eq(slides(), "TOUR_ID", tourId).and(eq(slides(), "IS_DRAFT", draft));
    }

    /** Makes draft copies of the tour's published slides, unless it has drafts already. */
    public void copyPublishedSlidesDraft(Long tourId, Long slideId, Long userId, String suffix) throws Exception {
        // Any existing draft for the tour skips the whole copy, so a second call adds no
        // duplicates; slideId and userId are not read.
        if (!get(slides(), slidesOf(tourId, true), null).isEmpty()) {
            return;
        }
        // Sorted by SLIDE_ORDER, so drafts are added in published order, and each keeps its own
        // SLIDE_ORDER value.
        DataObject published = get(slides(), slidesOf(tourId, false), "SLIDE_ORDER");
        WritableDataObject drafts = new WritableDataObject();
        for (Iterator<?> it = published.getRows(slides()); it.hasNext();) {
            Row slide = (Row) it.next();
            Row draft = new Row(slides());
            for (Object column : slide.getColumns()) {
                // ID is not copied, so the draft does not reuse the published slide's key.
                if (!"ID".equals(column)) {
                    draft.set((String) column, slide.get((String) column));
                }
            }
            draft.set("IS_DRAFT", true);
            // Example: title "Welcome" with suffix " (copy)" becomes "Welcome (copy)"; a null or
            // empty suffix, or a slide with no title, keeps the title as it is.
            if (suffix != null && !suffix.isEmpty() && draft.get("TITLE") != null) {
                draft.set("TITLE", draft.get("TITLE") + suffix);
            }
            drafts.addRow(draft);
        }
        // A tour with no published slides leads to no write at all.
        if (!drafts.isEmpty()) {
            DataAccess.add(drafts);
        }
    }

    /** The tour's published slides in order: [{"id", "title", "content", "order"}]. */
    public JSONArray getTourSlideDetails(Long tourId) throws Exception {
        JSONArray details = new JSONArray();
        // Only published slides, in ascending SLIDE_ORDER.
        for (Iterator<?> it = get(slides(), slidesOf(tourId, false), "SLIDE_ORDER").getRows(slides()); it.hasNext();) {
            Row slide = (Row) it.next();
            details.put(new JSONObject().put("id", slide.get("ID")).put("title", slide.get("TITLE")).put("content", slide.get("CONTENT"))
                    .put("order", slide.get("SLIDE_ORDER")));
        }
        return details;
    }

    /** The published self-service tour with its slides, or {} when there is none. */
    public JSONObject getRequesterTourDetails(Long userId) throws Exception {
        // When several published self-service tours exist, only the first row returned is used.
        DataObject dobj = get(tours(), eq(tours(), "IS_SSP", true).and(eq(tours(), "IS_PUBLISHED", true)), null);
        if (dobj.isEmpty()) {
            return new JSONObject();
        }
        Long tourId = (Long) dobj.getFirstRow(tours()).get("ID");
        // The progress object queries the slides again, so the slide list is read twice for one
        // call.
        return new JSONObject().put("id", tourId).put("slide_details", getTourSlideDetails(tourId)).put("progress", getUserTourProgessObj(tourId, userId));
    }

    public boolean checkIfTourIsSSP(Long tourId) throws Exception {
        DataObject dobj = get(tours(), eq(tours(), "ID", tourId), null);
        // An unknown tour id returns false, as does a null IS_SSP.
        return !dobj.isEmpty() && Boolean.TRUE.equals(dobj.getFirstRow(tours()).get("IS_SSP"));
    }

    /** {"viewed_slides": [...], "is_completed"} of the user in the tour. */
    public JSONObject getUserTourProgessObj(Long tourId, Long userId) throws Exception {
        JSONArray viewed = new JSONArray();
        DataObject dobj = get("TourProgress", eq("TourProgress", "TOUR_ID", tourId).and(eq("TourProgress", "USERID", userId)), null);
        for (Iterator<?> it = dobj.getRows("TourProgress"); it.hasNext();) {
            viewed.put(((Row) it.next()).get("SLIDE_ID"));
        }
        // Completed needs at least one viewed slide and at least as many viewed rows as published
        // slides: 3 of 3 gives true, 2 of 3 false, 0 of 0 false. Each progress row counts, so
        // repeated rows for one slide add to the total.
        return new JSONObject().put("viewed_slides", viewed).put("is_completed", viewed.length() >= getTourSlideDetails(tourId).length() && viewed.length() > 0);
    }

    /** Counts a view of the tour. */
    public void updateTourViews(Long tourId) throws Exception {
        DataObject dobj = get(tours(), eq(tours(), "ID", tourId), null);
        // An unknown tour counts nothing and raises no error.
        if (dobj.isEmpty()) {
            return;
        }
        Row row = dobj.getFirstRow(tours());
        // A null VIEWS counts as 0, so the first view stores 1.
        row.set("VIEWS", (row.get("VIEWS") == null ? 0L : ((Number) row.get("VIEWS")).longValue()) + 1);
        dobj.updateRow(row);
        DataAccess.update(dobj);
    }
}
