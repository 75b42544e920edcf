/*
 * Sends pending asset-acknowledgement reminder mails as a scheduled task and raises the stored
 * reminder counters afterwards. executeTask runs in one of two modes. In the scheduled run it
 * visits every helpdesk and reminds each owner of pending acknowledgements that are past the
 * configured interval. In the targeted run, driven by a JSON user object, it handles only the
 * given owners and assets on one portal and can also update the parent acknowledgement records.
 * fetchPendingAssetAcknowledgements fills the shared assetAckIdsVsremindedOnremindedCount map, and
 * sendAcknowledgementReminderNotification reads that map to update counts, so the fetch must come
 * first.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AcknowledgementBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.AcknowledgementHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.AcknowledgementUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task-engine task whose behaviour per run depends on the optional JSONObject user object carried
 * by the TaskContext.
 */
public class AssetAcknowledgmentReminderNotificationTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(AssetAcknowledgmentReminderNotificationTask.class.getName());
    /**
     * Maps an asset-acknowledgement id to its reminder_count as read from the list API.
     * fetchPendingAssetAcknowledgements replaces it on every call.
     * sendAcknowledgementReminderNotification and the fromAcknowledgement branch then iterate it,
     * so its contents always come from the latest fetch.
     */
    private HashMap<Long, Long> assetAckIdsVsremindedOnremindedCount = new HashMap<>();
    public AssetAcknowledgmentReminderNotificationTask(){
        LOGGER.log(Level.INFO,"AssetAcknowledgmentReminderNotificationTask instantiated. ");
    }

    @Override
    public void executeTask(TaskContext context) throws TaskExecutionException {
        LOGGER.log(Level.INFO, "AssetAcknowledgmentReminderNotificationTask ---> executeTask() called ... ");
        LOGGER.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
        // The caller's helpdesk is saved here and restored in the finally block, because the loop
        // below repoints the thread-local at each portal.
        Long oldPortalID = MDHThreadLocal.getHelpdesk();
        try {
            JSONObject data = null;
            if (context != null) {
                // A non-JSONObject user object would fail this cast and land in the outer catch,
                // which ends the run.
                data = (JSONObject) context.getUserObject();
            }
            boolean skipFetchPending = false;
            Long portalID = null;
            if (data != null) {
                // skipFetchPending selects the targeted mode, in which owners and assets come from
                // the payload instead of the time-based search.
                skipFetchPending = data.optBoolean("skipFetchPending", false);
                if (skipFetchPending) {
                    // Resolved only in targeted mode. It falls back to the current thread-local
                    // helpdesk when PORTALID is absent.
                    portalID = getPortalId(data);
                }
            }
            // The loop still starts over all helpdesks in targeted mode, but each targeted branch
            // below returns after the first pass, so at most one portal is handled.
            Map<Long,String> helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
            for(Long helpDeskID :helpdeskDetails.keySet()) {
            try {
                // In targeted mode the loop id is ignored in favour of portalID. The loop id is
                // used only if portalID resolved to null.
                if(skipFetchPending && portalID != null){
                    MDHThreadLocal.setHelpdeskId(portalID);
                }
                else{
                    MDHThreadLocal.setHelpdeskId(helpDeskID);
                }
                DataObject reminderRuleDO = null;
                boolean notificationRuleEnabled = false;
                // Mail and rule checks are repeated for each portal because both are read under
                // the helpdesk id just set.
                boolean outgoingMailServerEnabled = ServiceDeskUtil.getInstance().isOutgoingMailConfigured();
                if(!outgoingMailServerEnabled){
                    LOGGER.log(Level.INFO, "Outgoing mail server not configured for portal {0}, skipping acknowledgement reminder", new Object[]{MDHThreadLocal.getHelpdesk()});
                    // Targeted runs stop outright here, while scheduled runs fall through to the
                    // next helpdesk.
                    if (skipFetchPending) {
                        return;
                    }
                }
                else {
                    reminderRuleDO = AcknowledgementUtil.getInstance().reminderNotificationEnabled();
                    if(reminderRuleDO != null && reminderRuleDO.containsTable("NotificationContent")) {
                        Row ruleRow = reminderRuleDO.getFirstRow("NotificationContent");
                        // Cast to Boolean and unboxed, so a null ISENABLED throws and is handled
                        // by the per-helpdesk catch.
                        notificationRuleEnabled = (Boolean) ruleRow.get("ISENABLED");
                    }
                    if (!notificationRuleEnabled) {
                        LOGGER.log(Level.INFO, "Pending Acknowledgement Reminder notification rule is disabled for portal {0}, skipping", new Object[]{MDHThreadLocal.getHelpdesk()});
                        if (skipFetchPending) {
                            return;
                        }
                    }
                    else {
                        if (skipFetchPending) {
                            // ownerIdvsAssetIds must be present with at least one key. A missing
                            // object, or one with no names, throws here and the run ends through
                            // the catch.
                            JSONObject ownerVSAsset = data.optJSONObject("ownerIdvsAssetIds");
                            HashMap<Long, ArrayList<Long>> ownerIdsVSAssetIds = new HashMap<>();
                            ArrayList<Long> allAssetIdsList = new ArrayList<>();
                            ArrayList<Long> allOwnerIdsList = new ArrayList<>();
                            // Builds three views of the payload: owner to its assets, a flat asset
                            // list, and a parallel owner list that repeats the owner once per
                            // asset. For example, {"7":[11,12]} yields assets [11,12] and owners
                            // [7,7].
                            int ownerVSAssetNamesLength = ownerVSAsset.names().length();
                            for (int i = 0; i < ownerVSAssetNamesLength; i++) {
                                Long ownerId = Long.parseLong(ownerVSAsset.names().getString(i));
                                JSONArray assetIdsJA = ownerVSAsset.getJSONArray(String.valueOf(ownerId));
                                ArrayList<Long> assetIdsList = new ArrayList<>();
                                int assetIdsJALength = assetIdsJA.length();
                                for (int j = 0; j < assetIdsJALength; j++) {
                                    assetIdsList.add(assetIdsJA.getLong(j));
                                    allAssetIdsList.add(assetIdsJA.getLong(j));
                                    allOwnerIdsList.add(ownerId);
                                }
                                ownerIdsVSAssetIds.put(ownerId, assetIdsList);
                            }
                            // Called only for its side effect of refilling the reminder-count map.
                            // The returned owner map is dropped because the owners and assets to
                            // notify come from the payload.
                            fetchPendingAssetAcknowledgements(skipFetchPending, allAssetIdsList, allOwnerIdsList);
                            if (!ownerIdsVSAssetIds.isEmpty()) {
                                // Mails go to the payload's owners, and the counts of the asset
                                // acknowledgements just fetched are raised inside this call.
                                sendAcknowledgementReminderNotification(ownerIdsVSAssetIds);
                            }

                            // The extra block below updates the parent acknowledgement records and
                            // the caller's sent and failed summaries. It needs entity,
                            // ackIdsVsOwnerId, userIdVSResourceIdMap, and both summary arrays in
                            // the payload.
                            boolean fromAcknowledgement = data.optBoolean("fromAcknowledgement", false);
                            if (fromAcknowledgement) {
                                HashMap<Long, ArrayList<Long>> userIdVSResourceIdMap = jsonToMapOfList(data.optJSONObject("userIdVSResourceIdMap"));
                                HashMap<Long, Long> assetAckIdVsAcknowledgementId = jsonToMapOfLong(data.optJSONObject("assetAckIdVsAcknowledgementId"));
                                HashMap<Long, ArrayList<Long>> ackIdsVsOwnerId = jsonToMapOfList(data.optJSONObject("ackIdsVsOwnerId"));

                                JSONArray reminderFailedAcknowledgements = data.optJSONArray("reminderFailedAcknowledgements");
                                JSONArray reminderSentAcknowledgements = data.optJSONArray("reminderSentAcknowledgements");
                                JSONArray ackDisplayIdsJA = data.optJSONArray("ackDisplayIds");
                                List<Long> ackDisplayIds = new ArrayList<>();
                                if (ackDisplayIdsJA != null) {
                                    for (int i = 0; i < ackDisplayIdsJA.length(); i++) {
                                        ackDisplayIds.add(ackDisplayIdsJA.optLong(i));
                                    }
                                }
                                // The payload carries a live Entity object, not JSON. Its handler
                                // is used to load each acknowledgement bean.
                                Entity entity = (Entity) data.opt("entity");
                                // acknowledgement reminder count update logic
                                // 1. get all owners from userIdVSResourceIdMap
                                Set<Long> allOwnerIdsWithAcks = new HashSet<>(userIdVSResourceIdMap.keySet());
                                // Guards against raising one acknowledgement's count more than
                                // once when several of its asset acknowledgements were reminded.
                                Set<Long> updatedAcknowledgementIds = new HashSet<>();
                                for (Map.Entry<Long, Long> entry : this.assetAckIdsVsremindedOnremindedCount.entrySet()) {
                                    Long assetAckId = entry.getKey();
                                    AcknowledgementHandler ackh = (AcknowledgementHandler) entity.getHandlerInstance();
                                    // Each asset-acknowledgement id is translated to its parent
                                    // acknowledgement id through the payload map before the bean
                                    // is loaded.
                                    AcknowledgementBean ackBean = (AcknowledgementBean) ackh.get(assetAckIdVsAcknowledgementId.get(assetAckId));
                                    Long acknowledgementDisplayId = ackBean.getDisplayId();
                                    Long acknowledgementId = ackBean.getId();
                                    // 2. check if any owner's acknowledgement list contains this acknowledgementId
                                    boolean hasOwnerMapping = false;
                                    // One timestamp per asset acknowledgement, written to
                                    // reminded_on if this acknowledgement is updated below.
                                    Long remindedOn = System.currentTimeMillis();
                                    // An acknowledgement counts as owner-mapped if any owner key
                                    // of userIdVSResourceIdMap lists its id in ackIdsVsOwnerId.
                                    for (Long ownerId : allOwnerIdsWithAcks) {
                                        List<Long> acknowledgementIds = ackIdsVsOwnerId.get(ownerId);
                                        if (acknowledgementIds != null && acknowledgementIds.contains(acknowledgementId)) {
                                            hasOwnerMapping = true;
                                            break;
                                        }
                                    }
                                    boolean skipUpdateAcknowledgement = false;
                                    if (hasOwnerMapping) {
                                        // For example, if display id 42 is listed and a failed
                                        // entry for 42 exists, both are removed, so 42 is then
                                        // recorded as passed and its count is updated. If 42 is
                                        // listed with no matching failed entry, it stays listed
                                        // and the update is skipped.
                                        if (ackDisplayIds.contains(acknowledgementDisplayId)) {
                                            int reminderFailedAckLength = reminderFailedAcknowledgements.length();
                                            for (int idx = 0; idx < reminderFailedAckLength; idx++) {
                                                JSONObject obj = reminderFailedAcknowledgements.getJSONObject(idx);
                                                if (obj.optLong("acknoweldgement_id") == acknowledgementDisplayId) {
                                                    // Only the first failed entry whose id matches is
                                                    // removed. remove(Object) on the Long list likewise
                                                    // drops only one occurrence of the display id.
                                                    reminderFailedAcknowledgements.remove(idx);
                                                    ackDisplayIds.remove(acknowledgementDisplayId);
                                                    break;
                                                }
                                            }
                                        }
                                        // A display id still listed after the failure cleanup
                                        // means it was already reported, so the count is left
                                        // alone.
                                        if (!ackDisplayIds.isEmpty() && ackDisplayIds.contains(acknowledgementDisplayId)) {
                                            skipUpdateAcknowledgement = true;
                                        } else {
                                            // Appends a passed entry to the caller's sent summary
                                            // and lists the display id, so later asset
                                            // acknowledgements of the same acknowledgement skip
                                            // this step.
                                            JSONObject assetUserObj = new JSONObject();
                                            assetUserObj.put("acknoweldgement_id", acknowledgementDisplayId);
                                            assetUserObj.put("user_name", ackBean.getAssetOwnerName());
                                            assetUserObj.put("type", "passed");
                                            reminderSentAcknowledgements.put(assetUserObj);
                                            ackDisplayIds.add(acknowledgementDisplayId);
                                        }

                                    }
                                    // Acknowledgements without an owner mapping skip the summary
                                    // step but still reach this update once.
                                    if (!skipUpdateAcknowledgement && !updatedAcknowledgementIds.contains(acknowledgementId)) {
                                        updatedAcknowledgementIds.add(acknowledgementId);
                                        // Update acknowledgement reminder count
                                        long ackReminderCount = ackBean.getReminderCount();
                                        JSONObject ackInputJson = new JSONObject();
                                        ackInputJson.put("reminded_on", remindedOn);
                                        // The new count is the bean's current reminder count plus
                                        // one, for example 2 becomes 3. A failed update is only
                                        // logged.
                                        ackInputJson.put("reminder_count", ackReminderCount + 1L);
                                        APIRequest ackapiReq = SDPAPIUtil.invokeUpdateAPI(entity.getName(), acknowledgementId, entity.getPath(), ackInputJson, MDHThreadLocal.getUserId(), false, true, false, false, null, false, false);
                                        if (ackapiReq.er.getFinalStatus() == MessageType.FAILED) {
                                            LOGGER.log(Level.WARNING, "Failed to update acknowledgement entity with id : {0}", new Object[]{assetAckId});
                                        }
                                    }
                                }
                            }
                        } else {
                            HashMap<Long, ArrayList<Long>> ownerIdsVSAssetIds = fetchPendingAssetAcknowledgements(false, null, null);
                            sendAcknowledgementReminderNotification(ownerIdsVSAssetIds);
                        }
                        // Targeted runs end after the first portal. The scheduled run continues
                        // with the next helpdesk.
                        if (skipFetchPending) {
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                // In a scheduled run, one portal's failure is logged and the remaining helpdesks
                // are still processed.
                LOGGER.log(Level.SEVERE, " Exception while trying to send acknowledgement reminder notification for portal " + MDHThreadLocal.getHelpdesk(), e);
                if (skipFetchPending) {
                    return;
                }
            }
            }
        } catch (Exception e) {
            // A failure outside the per-helpdesk handling ends the run.
            LOGGER.log(Level.SEVERE, " Exception while trying to send acknowledgement reminder notification", e);
            return;
        } finally {
            // Restores the helpdesk saved at entry on every exit path, including the early returns
            // inside the loop.
            MDHThreadLocal.setHelpdeskId(oldPortalID);
            LOGGER.log(Level.INFO, "Resetting MDHThreadLocal to previous helpdesk {0}", new Object[]{oldPortalID});
        }
    }

    /**
     * Returns PORTALID only when the key exists and is not JSON null. Otherwise it returns the
     * current thread-local helpdesk, which may itself be null.
     */
    private Long getPortalId(JSONObject data) {
        Long portalID = MDHThreadLocal.getHelpdesk();
        if (data.has("PORTALID") && !data.isNull("PORTALID")) {
            portalID = data.optLong("PORTALID");
        }
        return portalID;
    }
    /**
     * Converts a JSON object of numeric-string keys into a Long map. A non-numeric key throws
     * NumberFormatException, a non-numeric value becomes 0, and null input gives an empty map.
     */
    private HashMap<Long, Long> jsonToMapOfLong(JSONObject json) {
        HashMap<Long, Long> map = new HashMap<>();
        if (json == null) return map;

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(Long.valueOf(key), json.optLong(key));
        }
        return map;
    }

    /**
     * Converts each numeric key's JSON array into a list of Longs. A value that is not an array
     * gives an empty list, array items that are not numbers become 0, and null input gives an
     * empty map.
     */
    private HashMap<Long, ArrayList<Long>> jsonToMapOfList(JSONObject json) {
        HashMap<Long, ArrayList<Long>> map = new HashMap<>();
        if (json == null) return map;

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray ja = json.optJSONArray(key);
            ArrayList<Long> list = new ArrayList<>();
            if (ja != null) {
                for (int i = 0; i < ja.length(); i++) {
                    list.add(ja.optLong(i));
                }
            }
            map.put(Long.valueOf(key), list);
        }
        return map;
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        LOGGER.log(Level.INFO, "AssetAcknowledgmentReminderNotificationTask ---> stopTask() called ... ");
    }

    /**
     * Re-checks the mail server and rule itself, so the method does nothing when either is off. It
     * uses whatever the reminder-count map holds, which the caller must have filled by calling
     * fetchPendingAssetAcknowledgements.
     */
    public void sendAcknowledgementReminderNotification(HashMap<Long,ArrayList<Long>> ownerIdsVSAssetIds) throws Exception {
        DataObject reminderRuleDO = null;
        boolean notificationRuleEnabled = false;
        boolean outgoingMailServerEnabled = ServiceDeskUtil.getInstance().isOutgoingMailConfigured();
        // The rule is loaded only when mail is configured, leaving reminderRuleDO null and the
        // rule disabled otherwise.
        if(outgoingMailServerEnabled) {
            reminderRuleDO = AcknowledgementUtil.getInstance().reminderNotificationEnabled();
        }
        if(reminderRuleDO != null && reminderRuleDO.containsTable("NotificationContent")) {
            Row assetNotificationRow = reminderRuleDO.getFirstRow("NotificationContent");
            notificationRuleEnabled = (Boolean) assetNotificationRow.get("ISENABLED");
        }

        if (outgoingMailServerEnabled && notificationRuleEnabled) {
            for (Map.Entry<Long, ArrayList<Long>> entry : ownerIdsVSAssetIds.entrySet()) {
                Long ownerId = entry.getKey();
                ArrayList<Long> resourceIds = entry.getValue();
                Long[] resourceIdsArr = resourceIds.toArray(new Long[0]);
                // Sends one reminder per owner, covering all of that owner's asset ids together
                // and passing the rule data along.
                AssetNotificationUtil.getInstance().notifyPendingAcknowledgementReminder(resourceIdsArr, ownerId, reminderRuleDO);
            }

            // The counts are raised for every fetched asset acknowledgement once mail and the rule
            // are enabled, regardless of how each owner's notification went.
            for (Map.Entry<Long, Long> entry : this.assetAckIdsVsremindedOnremindedCount.entrySet()) {
                Long assetAckId = entry.getKey();
                Long remindedCount = entry.getValue();

                Long remindedOn = System.currentTimeMillis();

                JSONObject inputJson = new JSONObject();
                inputJson.put("reminded_on", remindedOn);
                // The stored count plus one, for example 4 becomes 5, with reminded_on set to the
                // current time.
                inputJson.put("reminder_count", remindedCount + 1);

                // Passes the skipRespondingValues flag as a transient value to the update call.
                HashMap<String, Boolean> transientMap = new HashMap<>(Collections.singletonMap("skipRespondingValues", Boolean.TRUE));
                APIRequest apiReq = SDPAPIUtil.invokeUpdateAPI("asset_acknowledgement", assetAckId, "/asset_acknowledgements", inputJson, MDHThreadLocal.getUserId(), true, true, false, false, transientMap, false, false);
                if (apiReq.er.getFinalStatus() == MessageType.FAILED) {
                    LOGGER.log(Level.SEVERE, "Failed to update asset_acknowledgement entity with id : {0}", new Object[]{assetAckId});
                }
            }
        }
    }

    /**
     * Pages through pending asset acknowledgements and groups their asset ids by owner id. It also
     * rebuilds the reminder-count map. In targeted mode it filters by the given owners and assets.
     * Otherwise it filters by the escalation cutoff. Any failure in a page is rethrown unchecked.
     */
    public HashMap<Long, ArrayList<Long>> fetchPendingAssetAcknowledgements(boolean skipFetchPending, ArrayList<Long> assetIds, ArrayList<Long> allOwnerIds) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
        Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"),"AcknowledgementPendingReminder",  QueryConstants.EQUAL);
        sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "ESCALATEAFTER"));
        sql.setCriteria(cri);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        // The cutoff stays 0 when no AcknowledgementPendingReminder row exists.
        Long nDaysAgo = 0L;
        if (dob != null && dob.containsTable("NotificationContent")) {
            Row assetNotificationRow = dob.getFirstRow("NotificationContent");
            Long escalateAfter = (Long) assetNotificationRow.get("ESCALATEAFTER");
            long currentSystemTime = System.currentTimeMillis();
            // ESCALATEAFTER is taken as days. For example, 3 gives now minus 259,200,000 ms. A
            // null value throws when unboxed.
            nDaysAgo = currentSystemTime - (escalateAfter * 24 * 60 * 60 * 1000);
        }

        HashMap<Long,ArrayList<Long>> ownerIdsVsResourceIds = new HashMap<>();
        // Pages are 1-based and inclusive, 100 rows by default. In targeted mode the page size
        // equals the number of asset ids, so one page can hold all the expected rows.
        int start_index = 1;
        int end_index = 100;
        int row_count = 100;
        long[] assetIdArray = null;
        if (assetIds != null && !assetIds.isEmpty()) {
            assetIdArray = assetIds.stream().mapToLong(Long::longValue).toArray();
            row_count = assetIds.size();
            end_index = row_count;
        }
        // Replaced before any page is read, so entries from an earlier call never carry over.
        assetAckIdsVsremindedOnremindedCount = new HashMap<Long,Long>();
        while(true) {
            JSONObject listInfo = new JSONObject();
            listInfo.put("get_total_count", true);
            listInfo.put("start_index", start_index);
            listInfo.put("end_index", end_index);
            listInfo.put("row_count", row_count);
            JSONObject searchCriteria = new JSONObject();
            // Targeted search: status pending for the given owners, narrowed to the given asset
            // ids when some were supplied. The cutoff is not applied.
            if(skipFetchPending) {
                searchCriteria.put("field" ,"owned_by");
                searchCriteria.put("condition" , "in");
                searchCriteria.put("value" ,allOwnerIds);
                searchCriteria.put("logical_operator" ,"and");
                JSONArray childrenArray = new JSONArray();
                childrenArray.put(new JSONObject()
                        .put("field", "status.internal_name")
                        .put("condition", "is")
                        .put("value", "pending")
                        .put("logical_operator", "and"));
                if (assetIdArray != null) {
                    childrenArray.put(new JSONObject()
                            .put("field", "asset.id")
                            .put("condition", "in")
                            .put("values", assetIdArray)
                            .put("logical_operator", "AND"));
                }
                searchCriteria.put("children", childrenArray);
                listInfo.put("search_criteria", searchCriteria);
            }
            else {
                // Scheduled search: status pending, with reminded_on before the cutoff, or with
                // reminded_on null and, nested under that, created_on before the cutoff.
                searchCriteria.put("field" ,"status.internal_name");
                searchCriteria.put("condition" , "is");
                searchCriteria.put( "value" , "pending");
                searchCriteria.put("logical_operator" , "and");

                JSONObject child1 = new JSONObject();
                child1.put("field", "reminded_on");
                child1.put("condition", "lt");
                child1.put("value", nDaysAgo);
                child1.put("logical_operator", "and");

                JSONObject child2 = new JSONObject();
                child2.put("field", "reminded_on");
                child2.put("condition", "is");
                child2.put("value", JSONObject.NULL);
                child2.put("logical_operator", "or");

                JSONObject child3 = new JSONObject();
                child3.put("field", "created_on");
                child3.put("condition", "lt");
                child3.put("value", nDaysAgo);
                child3.put("logical_operator", "and");

                // child3 is nested under the null reminded_on condition rather than placed beside
                // child1.
                child2.put("children", new JSONArray().put(child3));

                JSONArray children = new JSONArray();
                children.put(child1);
                children.put(child2);
                searchCriteria.put("children", children);
                listInfo.put("search_criteria",searchCriteria);
            }


            try {
                APIRequest apiResult = SDPAPIUtil.invokeListAPICall("asset_acknowledgement" , listInfo , "/asset_acknowledgements" , null , true , false );
                JSONArray assetAcknowledgementJA = apiResult.er.getResultJSON(EntityOperation.GET).getJSONArray("asset_acknowledgements");
                JSONObject list_info = apiResult.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info");
                Boolean hasMoreRows = list_info.optBoolean("has_more_rows");
                // The window is advanced before the current page is processed. For example, 1–100
                // becomes 101–200 for the next request.
                if(hasMoreRows){
                    start_index = end_index + 1;
                    end_index = end_index + row_count;
                }
                int assetAcknowledgementJALength = assetAcknowledgementJA.length();
                // Every row needs asset, owned_by, id and reminder_count, and a missing field
                // throws. Repeated owners accumulate their asset ids in one list.
                for(int i = 0; i < assetAcknowledgementJALength; i++) {
                    ArrayList<Long> resourceIdsList = new ArrayList<>();
                    JSONObject assetAckJO = assetAcknowledgementJA.getJSONObject(i);
                    JSONObject assetJO = assetAckJO.getJSONObject("asset");
                    JSONObject assetOwnerJO = assetAckJO.getJSONObject("owned_by");
                    Long assetAckId = assetAckJO.getLong("id");
                    Long reminderCount = assetAckJO.getLong("reminder_count");
                    Long assetId = assetJO.getLong("id");
                    Long ownerId = assetOwnerJO.getLong("id");
                    if (ownerIdsVsResourceIds.containsKey(ownerId)) {
                        ownerIdsVsResourceIds.get(ownerId).add(assetId);
                    } else {
                        resourceIdsList.add(assetId);
                        ownerIdsVsResourceIds.put(ownerId, resourceIdsList);
                    }
                    // In targeted mode only acknowledgements for the requested assets get counts
                    // recorded, although every row still contributes to the owner map.
                    if(skipFetchPending){
                        if(assetIds != null && assetIds.contains(assetId)){
                            assetAckIdsVsremindedOnremindedCount.put(assetAckId,reminderCount);
                        }
                    }
                    else{
                        assetAckIdsVsremindedOnremindedCount.put(assetAckId,reminderCount);
                    }
                }
                // The loop ends only when the API reports no more rows. A missing list_info throws
                // and ends the loop through the catch.
                if(!hasMoreRows)
                    break;
            } catch (Exception e) {
                // Wraps any page failure, including JSON errors, as a RuntimeException that the
                // caller's catch handles.
                throw new RuntimeException(e);
            }

        }
        return ownerIdsVsResourceIds;
    }
}
