/*
 * Marks acknowledgement list entries as not reminder-eligible when none of their pending or
 * partially acknowledged asset rows pass the reminder check. initListRendering loads the
 * REMINDEDON values and row counts for every listed acknowledgement in one query and parks both
 * maps as transient values on the APIRequest. transformEntityJSON then reads those maps for each
 * entity. When the maps are absent, it falls back to computeReminderDataPerEntity, which runs the
 * same query for a single acknowledgement id.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AcknowledgementUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AcknowledgementTransformer extends DefaultEntityTransformer {

    /**
     * Transient-value keys shared by initListRendering, which writes the maps, and
     * transformEntityJSON, which reads them within the same APIRequest.
     */
    private static final String ACK_ASSET_REMINDED_ON_MAP = "ACK_ASSET_REMINDED_ON_MAP";
    private static final String ACK_ASSET_TOTAL_ROWS_MAP = "ACK_ASSET_TOTAL_ROWS_MAP";

    public AcknowledgementTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> rawList) throws Exception {
        super.initListRendering(apiRequest, rawList);

        // The keys are copied, so removing 0 does not remove an entry from rawList itself.
        Set<Long> ackIdSet = new HashSet<>(rawList.keySet());
        ackIdSet.remove(0L);

        // Returning here stores no maps, so transformEntityJSON takes its per-entity query path
        // for each entity.
        if (ackIdSet.isEmpty()) {
            return;
        }

        Long[] ackIds = ackIdSet.toArray(new Long[0]);

        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AssetAcknowledgement"));
        sq.addSelectColumn(Column.getColumn("AssetAcknowledgement", "ID"));
        sq.addSelectColumn(Column.getColumn("AssetAcknowledgement", "ACKNOWLEDGEMENTID"));
        sq.addSelectColumn(Column.getColumn("AssetAcknowledgement", "REMINDEDON"));

        sq.addJoin(new Join("AssetAcknowledgement", "AcknowledgementStatus",
                new String[]{"STATUSID"}, new String[]{"ID"}, Join.LEFT_JOIN));

        Criteria statusCr = new Criteria(Column.getColumn("AcknowledgementStatus", "INTERNALNAME"),
                "pending", QueryConstants.EQUAL);
        statusCr = statusCr.or(new Criteria(Column.getColumn("AcknowledgementStatus", "INTERNALNAME"),
                "partially_acknowledged", QueryConstants.EQUAL));

        Criteria ackCr = new Criteria(Column.getColumn("AssetAcknowledgement", "ACKNOWLEDGEMENTID"),
                ackIds, QueryConstants.IN);

        // The filter reads (pending OR partially_acknowledged) AND ACKNOWLEDGEMENTID IN ackIds.
        // Rows whose left-joined status is missing have a null INTERNALNAME and match neither
        // status.
        sq.setCriteria(statusCr.and(ackCr));

        DataObject dobj = DataAccessUtil.getInstance().get(sq);

        Map<Long, List<Long>> remindedOnMap = new HashMap<>();
        Map<Long, Integer> totalRowsMap = new HashMap<>();

        Iterator<Row> rows = dobj.getRows("AssetAcknowledgement");

        while (rows.hasNext()) {
            Row row = rows.next();
            Long ackId = (Long) row.get("ACKNOWLEDGEMENTID");
            Long remindedOn = (Long) row.get("REMINDEDON");

            // A null REMINDEDON is recorded as 0L, so each list is as long as that id's row count.
            // For example, ack 10 with REMINDEDON values null and 1700 gives [0, 1700] and a total
            // of 2. Ids with no matching rows appear in neither map.
            remindedOnMap.computeIfAbsent(ackId, k -> new ArrayList<>())
                    .add(remindedOn != null ? remindedOn : 0L);
            totalRowsMap.merge(ackId, 1, Integer::sum);
        }

        apiRequest.setTransientValue(ACK_ASSET_REMINDED_ON_MAP, remindedOnMap);
        apiRequest.setTransientValue(ACK_ASSET_TOTAL_ROWS_MAP, totalRowsMap);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        AcknowledgementUtil acknowledgementUtil = AcknowledgementUtil.getInstance();
        acknowledgementUtil.assetAcknowledgementReminderEligible(0L, entityJSON);


        APIRequest apiRequest = APIContext.getAPIRequest();

        Map<Long, List<Long>> remindedOnMap = (Map<Long, List<Long>>) apiRequest.getTransientValue(ACK_ASSET_REMINDED_ON_MAP);
        Map<Long, Integer> totalRowsMap = (Map<Long, Integer>) apiRequest.getTransientValue(ACK_ASSET_TOTAL_ROWS_MAP);
        long ackId = entityJSON.optLong("id");

        List<Long> remindedOnList;
        int totalRows;

        // A null map means initListRendering stored nothing for this request. Ids missing from a
        // stored map default to an empty list and 0 rows, so that entity is left unchanged below.
        if (remindedOnMap != null) {
            remindedOnList = remindedOnMap.getOrDefault(ackId, Collections.emptyList());
            totalRows = totalRowsMap != null ? totalRowsMap.getOrDefault(ackId, 0) : 0;
        } else {
            remindedOnList = new ArrayList<>();
            totalRows = computeReminderDataPerEntity(ackId, remindedOnList);
        }

        int eligibleCount = 0;
        // Each REMINDEDON value, with 0 standing for null, is checked separately. One eligible row
        // is enough to keep the entity from being forced to false.
        for (Long remindedOn : remindedOnList) {
            if (acknowledgementUtil.assetAcknowledgementReminderEligible(remindedOn, null)) {
                eligibleCount++;
            }
        }

        // The flag is forced to false only when the entity has at least one pending row and none
        // of them is eligible. For example, rows [0, 1700] that both fail the check give false. An
        // entity with no pending rows keeps whatever value the earlier steps left.
        if (eligibleCount == 0 && totalRows > 0) {
            entityJSON.put("is_reminder_eligible", false);
        }
    }

    /**
     * This is the single-id form of the initListRendering query. It appends each REMINDEDON value
     * (0 for null) to the caller's list and returns the row count, so the list length and the
     * return value agree.
     */
    private int computeReminderDataPerEntity(long ackId, List<Long> remindedOnList) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AssetAcknowledgement"));
        sq.addSelectColumn(Column.getColumn("AssetAcknowledgement", "ID"));
        sq.addSelectColumn(Column.getColumn("AssetAcknowledgement", "REMINDEDON"));

        sq.addJoin(new Join("AssetAcknowledgement", "AcknowledgementStatus",
                new String[]{"STATUSID"}, new String[]{"ID"}, Join.LEFT_JOIN));

        Criteria cr = new Criteria(Column.getColumn("AcknowledgementStatus", "INTERNALNAME"),
                "pending", QueryConstants.EQUAL);
        cr = cr.or(new Criteria(Column.getColumn("AcknowledgementStatus", "INTERNALNAME"),
                "partially_acknowledged", QueryConstants.EQUAL));

        cr = cr.and(new Criteria(Column.getColumn("AssetAcknowledgement", "ACKNOWLEDGEMENTID"),
                ackId, QueryConstants.EQUAL));

        sq.setCriteria(cr);

        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        int totalRows = dobj.size("AssetAcknowledgement");

        Iterator<Row> rows = dobj.getRows("AssetAcknowledgement");
        while (rows.hasNext()) {
            Row row = rows.next();
            Long remindedOn = (Long) row.get("REMINDEDON");
            remindedOnList.add(remindedOn != null ? remindedOn : 0L);
        }

        return totalRows;
    }
}
