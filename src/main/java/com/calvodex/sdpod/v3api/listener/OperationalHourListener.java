/*
 * When a regular operational hour (not base and not special) is added or updated, strips the
 * sites, groups and regions it claims from every other regular, non-deleted operational hour that
 * shares them. Hours that keep some associations get an UPDATE subrequest flagged updateHandled,
 * so their own pass through beforeDBEvent skips the overlap search. Hours left with none are
 * collected under the transient key oh_to_delete, which afterDBEvent reads and deletes in one bulk
 * call after the save. afterDBEvent also writes an admin audit row when an update changes the
 * schedule, and passes every event to insertVersionData.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperationalHourListener implements EntityListener {

    private static final Logger LOGGER = Logger.getLogger(OperationalHourListener.class.getName());

    /**
     * Acts only on ADD and UPDATE. The updateHandled transient value is set on subrequests made by
     * handleAssociationChange, so an hour that is updated only to drop shared entries does not
     * start another round of overlap removal.
     */
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        if (EventType.ADD.equals(event.getType()) || EventType.UPDATE.equals(event.getType())){
            EntityBeanObject opHour = event.new_beanobj;
            // Base and special operational hours are skipped.
            if(!opHour.optBoolean("is_special") && !opHour.optBoolean("is_base") && !"true".equals(event.request.getTransientValue("updateHandled"))) {
                // Each set stays null when the bean has no such array, and an empty array gives an
                // empty set. handleAssociationChange treats both cases the same and ignores that
                // association type. The streams run in parallel, but only set membership is used,
                // so their order has no effect.
                HashSet<Long> siteIDs = null;
                if(opHour.optJSONArray("associated_sites") != null) {
                    siteIDs = new HashSet<>(StreamSupport.stream(opHour.optJSONArray("associated_sites").spliterator(), true)
                            .map(obj -> ((EntityBeanObject) obj).getId()).collect(Collectors.toList()));
                }
                HashSet<Long> groupIds = null;
                if(opHour.optJSONArray("associated_groups") != null) {
                    groupIds = new HashSet<>(StreamSupport.stream(opHour.optJSONArray("associated_groups").spliterator(), true)
                            .map(obj -> ((EntityBeanObject) obj).getId()).collect(Collectors.toList()));
                }
                HashSet<Long> regionIds = null;
                if(opHour.optJSONArray("associated_regions") != null) {
                    regionIds = new HashSet<>(StreamSupport.stream(opHour.optJSONArray("associated_regions").spliterator(), true)
                            .map(obj -> ((EntityBeanObject) obj).getId()).collect(Collectors.toList()));
                }
                // On ADD the ID may still be null, and then the query excludes no ID.
                handleAssociationChange(event, opHour.getId(), siteIDs, groupIds, regionIds);
            }
        }
    }

    /**
     * Finds other regular hours that share any given site, group or region and removes those
     * shared entries from them. Example: saving an hour with sites {5}. Another hour with sites
     * [5, 7] and no groups or regions becomes [7] through an UPDATE subrequest. One with only site
     * 5 ends with nothing left, and its ID is queued for deletion.
     */
    private void handleAssociationChange(EntityEvent event, Long ohID, HashSet<Long> siteIDs, HashSet<Long> groupIDs, HashSet<Long> regionIDs) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("OperationalHoursDef"));
        sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"));
        sql.addSelectColumn(Column.getColumn("OperationalHourSiteMapping", "*"));
        sql.addSelectColumn(Column.getColumn("OperationalHourGroupMapping", "*"));
        sql.addSelectColumn(Column.getColumn("OperationalHourRegionMapping", "*"));

        // Left joins let an hour that lacks one kind of mapping still match through another
        // mapping table.
        sql.addJoin(new Join("OperationalHoursDef", "OperationalHourSiteMapping", new String[]{"OPERATIONALHOURSDEFID"}, new String[]{"OPERATIONALHOURID"}, Join.LEFT_JOIN));
        sql.addJoin(new Join("OperationalHoursDef", "OperationalHourGroupMapping", new String[]{"OPERATIONALHOURSDEFID"}, new String[]{"OPERATIONALHOURID"}, Join.LEFT_JOIN));
        sql.addJoin(new Join("OperationalHoursDef", "OperationalHourRegionMapping", new String[]{"OPERATIONALHOURSDEFID"}, new String[]{"OPERATIONALHOURID"}, Join.LEFT_JOIN));
        // Base, special and deleted hours are never candidates, nor is the hour being saved when
        // it already has an ID.
        Criteria IdCrit = new Criteria(Column.getColumn("OperationalHoursDef", "ISBASE"), false, QueryConstants.EQUAL);
        IdCrit = IdCrit.and(new Criteria(Column.getColumn("OperationalHoursDef", "ISSPECIAL"), false, QueryConstants.EQUAL));
        IdCrit = IdCrit.and(new Criteria(Column.getColumn("OperationalHoursDef", "ISDELETED"), false, QueryConstants.EQUAL));
        if (ohID != null) {
            IdCrit = IdCrit.and(new Criteria(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"), ohID, QueryConstants.NOT_EQUAL));
        }

        // The IN criteria are ORed, so one shared site, group or region is enough for a match.
        // Null or empty sets add no clause.
        Criteria associationCrit = null;
        if(siteIDs!=null && !siteIDs.isEmpty()) {
            associationCrit = new Criteria(Column.getColumn("OperationalHourSiteMapping", "SITEID"), siteIDs.toArray(), QueryConstants.IN);
        }
        if(groupIDs!=null && !groupIDs.isEmpty()) {
            Criteria crit = new Criteria(Column.getColumn("OperationalHourGroupMapping", "QUEUEID"), groupIDs.toArray(), QueryConstants.IN);
            associationCrit = associationCrit == null ? crit : associationCrit.or(crit);
        }
        if(regionIDs!=null && !regionIDs.isEmpty()) {
            Criteria crit = new Criteria(Column.getColumn("OperationalHourRegionMapping", "REGIONID"), regionIDs.toArray(), QueryConstants.IN);
            associationCrit = associationCrit == null ? crit : associationCrit.or(crit);
        }
        // no associations, so no duplicates to resolve
        if (associationCrit == null) {
            return;
        }
        // The whole OR group is ANDed with the status filters, so the filters apply to every
        // association branch.
        IdCrit = associationCrit.and(IdCrit);  // all criteria combined

        sql.setCriteria(IdCrit);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        ArrayList<Long> ohIdsToDelete = new ArrayList<>();
        if(!dob.isEmpty()) {
            Iterator<Row> iter = dob.getRows("OperationalHoursDef");
            while (iter.hasNext()) {
                Row row = iter.next();
                Long id = row.getLong("OPERATIONALHOURSDEFID");
                // Each match is loaded as a bean whose association arrays are rewritten here and
                // then passed as the subrequest input.
                EntityBeanObject opHour = EntityBeanUtil.getTempObject("operational_hour", id);
                JSONArray newSar = null, sar = opHour.optJSONArray("associated_sites");
                // With no site IDs given, or no sites on the match, the list is kept as is and is
                // treated as empty if absent, and associated_sites is not rewritten. Otherwise
                // only entries whose id is outside siteIDs are kept. Groups and regions below
                // follow the same pattern.
                if(siteIDs == null || siteIDs.isEmpty() || sar == null){
                    newSar = sar == null ? new JSONArray() : sar;
                } else {
                    newSar = new JSONArray();
                    for (int i = 0; i < sar.length(); i++) {
                        JSONObject job = (JSONObject) sar.get(i);
                        //remove site id from duplicate association
                        if(!siteIDs.contains(job.optLong("id"))){
                            newSar.put(job);
                        }
                    }
                    opHour.put("associated_sites", newSar);
                }

                // Group entries are compared by their id against the QUEUEID values that were
                // passed in as groupIDs.
                JSONArray newGar = null, gar = opHour.optJSONArray("associated_groups");
                if(groupIDs == null || groupIDs.isEmpty() || gar == null){
                    newGar = gar == null ? new JSONArray() : gar;
                } else {
                    newGar = new JSONArray();
                    for (int i = 0; i < gar.length(); i++) {
                        JSONObject job = (JSONObject) gar.get(i);
                        //remove group id from duplicate association
                        if(!groupIDs.contains(job.optLong("id"))){
                            newGar.put(job);
                        }
                    }
                    opHour.put("associated_groups", newGar);
                }

                JSONArray newRar = null, rar = opHour.optJSONArray("associated_regions");
                if(regionIDs == null || regionIDs.isEmpty() || rar == null){
                    newRar = rar == null ? new JSONArray() : rar;
                } else {
                    newRar = new JSONArray();
                    for (int i = 0; i < rar.length(); i++) {
                        JSONObject job = (JSONObject) rar.get(i);
                        // remove region id from duplicate association
                        if(!regionIDs.contains(job.optLong("id"))){
                            newRar.put(job);
                        }
                    }
                    opHour.put("associated_regions", newRar);
                }
                // A total of zero means the hour would cover nothing, so it is deleted instead of
                // updated. For example, sites [5] with siteIDs {5} and empty groups and regions
                // gives 0 + 0 + 0.
                if(newGar.length() + newSar.length() + newRar.length() == 0){
                    ohIdsToDelete.add(id);
                } else {
                    LOGGER.log(Level.FINE, "Added update subrequest for operational hour : {0}", new Object[]{id});
                    InputData inputData = new InputData(opHour, event.getEntity(), id, false);
                    // Each remaining hour is saved as its own UPDATE subrequest. The updateHandled
                    // flag keeps beforeDBEvent from running the overlap search again for it.
                    APIRequest.SubApiRequest subReq = (APIRequest.SubApiRequest) event.request.addSubRequest(inputData);
                    subReq.operation = EntityOperation.UPDATE;
                    subReq.setTransientValue("updateHandled", "true");
                }
            }
            // The list is stored only when it is non-empty, on the request returned by APIContext.
            // afterDBEvent reads it back from event.request.
            if(ohIdsToDelete.size() > 0){
                APIRequest apiRequest = APIContext.getAPIRequest();
                apiRequest.setTransientValue("oh_to_delete", ohIdsToDelete);
            }
        }
    }

    /**
     * Does three things in order: audit logging, inserting version data, then the queued
     * deletions.
     */
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        EntityListener.super.afterDBEvent(event);
        // A history row is written only when the context request is an UPDATE and days, hours or
        // exception_rules differs between the old and new beans. Other field changes and ADD
        // events add no row.
        if (APIContext.getAPIRequest() != null && EntityOperation.UPDATE.equals(APIContext.getAPIRequest().operation)) {
            Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(event.old_ro_beanobj, event.new_beanobj);
            if (!diff.isEmpty()) {
                if (diff.containsKey("days") || diff.containsKey("hours") || diff.containsKey("exception_rules")) {

                    Long opHrId = event.new_beanobj.getLong("id");
                    Map<String, Object> requestMap = new HashMap<>();
                    requestMap.put("IP", APIContext.getClientIP());
                    requestMap.put("useragent", APIContext.getUserAgent());
                    DataObject historyDO = CommonUtil.getInstance().addDetailsToAdminAuditHistory(requestMap, DataAccessUtil.getInstance().constructDataObject(), "edit", event.getEntity().getName(), "OperationalHoursDef", "OPERATIONALHOURSDEFID", null);
                    // ENTITYID is set on the AdminAuditHistory row built by the helper before the
                    // data object is persisted.
                    Row row = historyDO.getRow("AdminAuditHistory");
                    row.set("ENTITYID", opHrId);
                    DataAccessUtil.getInstance().add(historyDO);
                }
            }
        }

        // on operational hour update, insert version table data
        OperationalHourUtil.getInstance().insertVersionData(event);

        //handle duplicate association operational hour delete request.
        if(event.request.getTransientValue("oh_to_delete") != null) {
            // Deletion happens here, after the triggering save, as one bulk DELETE on the same
            // entity. A failed call is only logged with its error data.
            ArrayList<Long> ohIdsToDelete = (ArrayList<Long>) event.request.getTransientValue("oh_to_delete");
            LOGGER.log(Level.INFO, "OH Ids to delete because of duplicate associations are : {0}",
                    new Object[] {ohIdsToDelete});
            if (ohIdsToDelete.size() > 0) {
                InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForBulkAPI(event.getEntity(),
                        EntityOperation.DELETE, ohIdsToDelete.toArray(new Long[0]), null).buildAndInvoke();
                if (result.isAPICallSuccessfull()) {
                    LOGGER.log(Level.INFO, "Operational hours : {0} are deleted due to association duplication", new Object[]{ohIdsToDelete});
                } else {
                    LOGGER.log(Level.INFO, "Association duplication operational hours deletion failed. " + "Reason : {0}", new Object[]{result.getApiResult().er.getData()});
                }
            }
        }
    }
}
