/*
 * Handles asset acknowledgements from creation to completion. During an asset add or update,
 * validateAssetAcknowledgement queues eligible asset ids in the request transient
 * "valid_assets_for_acknowledgements". populateAcknowledgement later turns that list into parent
 * acknowledgement records of up to 100 child entries each, pairing list positions with qEvents
 * positions. When children change or assets are deleted, child statuses are counted per parent to
 * derive the parent's status and asset count, and the parent is then updated or deleted. Reminder
 * handlers check the mail server, notification rule, roles, site access and reminder interval
 * before queuing a notification task, and the save handler records an owner's received or
 * not_received answer.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AcknowledgementBean;
import com.calvodex.sdpod.v3api.bean.AcknowledgementConfigBean;
import com.calvodex.sdpod.v3api.bean.AcknowledgementConfigPropsBean;
import com.calvodex.sdpod.v3api.bean.AcknowledgementStatusBean;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; every member reads or writes through the entity APIs, data access
 * utilities or the request passed in, so instances can be created freely.
 */
public class AcknowledgementUtil {
	
	protected static final Logger LOGGER = Logger.getLogger(AcknowledgementUtil.class.getName());
	/**
	 * Internal names of acknowledgement statuses, matched against the INTERNALNAME column and the
	 * "internal_name" key of status JSON. Received and not_received both count as settled children
	 * when a parent's status is rolled up.
	 */
	public static final String PENDING = "pending";
	public static final String NOT_RECEIVED = "not_received";
	public static final String RECEIVED = "received";
	public static final String CANCELED = "canceled";
	/**
	 * The stored value is "partially_acknowledged", not "partially_received"; compare through the
	 * constant. The roll-up assigns it to parents, and the parent reminder query accepts it
	 * alongside pending.
	 */
	public static final String PARTIALLY_RECEIVED ="partially_acknowledged";
	public static final String ACKNOWLEDGED ="acknowledged";
	/**
	 * NOTIFICATIONTYPE value that reminderNotificationEnabled filters NotificationContent rows by.
	 */
	public static final String REMIND_ACKNOWLEDGEMENT = "AcknowledgementPendingReminder";
	public static final String RECEIVED_ACKNOWLEDGEMENT = "AcknowledgementReceivedNotification";
	public static final String NOT_RECEIVED_ACKNOWLEDGEMENT = "AcknowledgementNotReceivedNotification";
	/**
	 * JSON keys used when building add and update inputs and when reading acknowledgement beans
	 * and payloads.
	 */
	public static final String ACKNOWLEDGEMENT_DISPLAY_ID = "display_id";
	public static final String ACKNOWLEDGEMENT_REMINDED_ON = "reminded_on";
	public static final String ACKNOWLEDGEMENT_REMINDER_COUNT = "reminder_count";
	public static final String ACKNOWLEDGEMENT_IS_REMINDER_ELIGIBLE = "is_reminder_eligible";
	public static final String ACKNOWLEDGEMENT_REMINDER_INTERVAL = "interval";
	public static final String ACKNOWLEDGEMENT_ASSETS = "assets";
	public static final String ACKNOWLEDGEMENT_ASSETS_COUNT = "assets_count";
	public static final String ACKNOWLEDGEMENT_OWNED_BY = "owned_by";
	public static final String ACKNOWLEDGEMENT_ID = "acknowledgement_id";
	public static final String ACKNOWLEDGEMENT_ACKNOWLEDGED_ON = "acknowledged_on";
	public static final String ACKNOWLEDGEMENT_ACKNOWLEDGED_BY = "acknowledged_by";
	public static final String ACKNOWLEDGEMENT_FORM_DATA = "form_data";
	/**
	 * Entity names passed to Entity.getByName and to the SDPAPIUtil invoke methods: child asset
	 * acknowledgements, parent acknowledgements, the configuration, its properties and the status
	 * lookup entity.
	 */
	public static final String ASSET_ACKNOWLEDGEMENT = "asset_acknowledgement";
	public static final String ACKNOWLEDGEMENT ="acknowledgement";
	public static final String ACKNOWLEDGEMENT_CONFIG ="acknowledgement_config";
	public static final String ACKNOWLEDGEMENT_CONFIG_PROP ="acknowledgement_config_prop";
	public static final String ACKNOWLEDGEMENT_STATUS ="acknowledgement_status";
	public static final String ACKNOWLEDGEMENT_ENABLED ="enabled";
	public static final String ACKNOWLEDGEMENT_APPLIES_TO ="applies_to";
	public static final String ACKNOWLEDGEMENT_CRITERIA ="criteria";
	public static final String ACKNOWLEDGEMENT_CUSTOM_ID = "custom_acknowledgement_id";
	public static final String ACKNOWLEDGEMENT_FORM_TEMPLATE = "form_template";
	public static final String ACKNOWLEDGEMENT_ENTITY_IDS = "entity_ids";
	public static final String ACKNOWLEDGEMENT_DISPLAY_NAME = "display_name";
	public static final String ACKNOWLEDGEMENT_INTERNAL_NAME = "internal_name";
	public static final String OWNED_ASSETS = "owned_assets";
	public static final String LOANED_ASSETS = "loaned_assets"; 

	/**
	 * Returns a new object on every call; since the class keeps no fields, separate instances
	 * behave identically.
	 */
	public static AcknowledgementUtil getInstance() {
		AcknowledgementUtil util = new AcknowledgementUtil();
		return util;
	}

	/**
	 * Searches the acknowledgement_config entity through its handler with a rule on "id" built by
	 * RuleParser, and casts the single result to the config bean that carries the enabled flag,
	 * the applies_to JSON and the criteria JSON.
	 */
	public AcknowledgementConfigBean getAcknowledgementConfig() throws Exception {

		Entity entity = Entity.getByName(ACKNOWLEDGEMENT_CONFIG);
		DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
		Rule rule = new Rule.Builder()
				.withExpression(RuleParser.fromJSONObject(RuleParser.getCriteriaObject("id", null, 1))).build();

		return (AcknowledgementConfigBean) handler.searchAndGet(rule);

	}
	
	/**
	 * Same lookup as getAcknowledgementConfig, aimed at the acknowledgement_config_prop entity and
	 * cast to its properties bean.
	 */
	public AcknowledgementConfigPropsBean getAcknowledgementConfigProps() throws Exception {

		Entity entity = Entity.getByName(ACKNOWLEDGEMENT_CONFIG_PROP);
		DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
		Rule rule = new Rule.Builder()
				.withExpression(RuleParser.fromJSONObject(RuleParser.getCriteriaObject("id", null, 1))).build();

		return (AcknowledgementConfigPropsBean) handler.searchAndGet(rule);

	}

	/**
	 * Two gates must both pass: the stored criteria rule, evaluated against the asset bean, and
	 * the applies_to product type list, expanded with every child type. An empty string on either
	 * gate means no restriction. Example: applies_to holds one entry with all_product_types id 5
	 * and getAllChildrenIDs(5) returns [7, 9]. The accepted list becomes [5, 7, 9], so an asset
	 * whose getModuleID is 9 passes, while one with 12 fails.
	 */
	public static boolean isAssetEligibleForAcknowledgement(AcknowledgementConfigBean ackbean, AssetBean entitybean)
			throws Exception {
		String criteriaStr = ackbean.getCriteria();
		String productTypeStr = ackbean.getAppliesTo();
		Long currentProdTypeId = entitybean.getModuleID();
		boolean criteriaMatch = false;
		boolean productTypeMatch = false;

		// The criteria string is a JSON array that RuleParser turns into a Rule. The rule runs on
		// an EntityDOHolder built from the asset's own entity and bean, so the criteria fields
		// refer to the asset's fields.
		if (!criteriaStr.isEmpty()) {
			JSONArray criteriaJA = new JSONArray(criteriaStr);
			Rule configRule = RuleParser.getRule(criteriaJA);
			EntityDOHolder holder = new EntityDOHolder(Entity.getByName(entitybean.getEntityOrRelationName()), null, entitybean);
			criteriaMatch = configRule.eval(holder);
		} else {
			criteriaMatch = true;
		}

		// Returning early skips the product type parsing and the child type lookups whenever the
		// criteria already reject the asset.
		if (!criteriaMatch) {
			return false;
		}

		if (!productTypeStr.isEmpty()) {

			JSONArray productTypeJA = new JSONArray(productTypeStr);
			List<Long> productTypeIds = new ArrayList<>();
			int productTypeJALength = productTypeJA.length();
			for (int i = 0; i < productTypeJALength; i++) {
				// Each applies_to element must hold an "all_product_types" object with a numeric
				// "id"; getJSONObject and getLong throw if either is missing.
				JSONObject productTypeJO = productTypeJA.optJSONObject(i);
				JSONObject productJO = productTypeJO.getJSONObject("all_product_types");
				Long productTypeId = productJO.getLong("id");
				productTypeIds.add(productTypeId);
				// Descendant ids are added so that choosing a parent product type also covers
				// assets of its child types.
				ArrayList<Long> allChildIds = ProductTypeEntityUtil.getInstance(currentProdTypeId)
						.getAllChildrenIDs(productTypeId);
				if (allChildIds != null && !allChildIds.isEmpty()) {
					productTypeIds.addAll(allChildIds);
				}
			}
			// The asset's module id is the value matched against the configured product type ids.
			if (!productTypeIds.isEmpty() && productTypeIds.contains(currentProdTypeId)) {
				productTypeMatch = true;
			}
		} else {
			productTypeMatch = true;
		}

		return productTypeMatch;
	}

	/**
	 * Consumes the asset id list that validateAssetAcknowledgement stored on the same request, so
	 * it must run after those validations on the same APIRequest. Each batch of up to 100 ids
	 * becomes one parent acknowledgement created through the add API, with the pending status and
	 * one child entry per asset. Example: 250 queued ids give three add calls covering indices
	 * 0–99, 100–199 and 200–249. Their parent owners come from qEvents 0, 100 and 200.
	 */
	public void populateAcknowledgement(APIRequest req) throws Exception {
		Entity assetEntity = Entity.getByName(ACKNOWLEDGEMENT);
		JSONObject status = createStatus(PENDING);
		// Every parent is tied to the "asset_asset" module through its entity_id reference.
		JSONObject entityId = new JSONObject().put("id", SDModuleUtil.getModuleDetails("asset_asset").getId());

		List<Long> assetIds = (List<Long>) req.getTransientValue("valid_assets_for_acknowledgements");
		// No queued ids means no asset in this request qualified, so no parent record is created.
		if (assetIds == null || assetIds.isEmpty()) {
			return;
		}

		int batchSize = 100; 

		// subList returns views of the queued list, so the list must not change while the batches
		// are built.
		for (int startIndex = 0; startIndex < assetIds.size(); startIndex += batchSize) {
			int endIndex = Math.min(startIndex + batchSize, assetIds.size());
			List<Long> batchAssetIds = assetIds.subList(startIndex, endIndex);

			// startIndex is passed as the offset so that each child entry takes its owner from the
			// qEvents element at the same position as its asset id.
			JSONArray assetsArray = createAssetsArray(batchAssetIds, status, req, startIndex);

			JSONObject inputJSONForAdd = new JSONObject().put(ACKNOWLEDGEMENT_ASSETS, assetsArray)
					.put("entity_id", entityId)
					.put("status", new JSONObject().put("internal_name", PENDING))
					.put(ACKNOWLEDGEMENT_REMINDED_ON, JSONObject.NULL)
					.put(ACKNOWLEDGEMENT_REMINDER_COUNT, 0)
					.put(ACKNOWLEDGEMENT_OWNED_BY, buildOwnerJSON(req, startIndex));

			// The add runs as the ServiceDeskUtil current user. The result is only inspected for
			// its final status.
			APIRequest requestObject = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.invokeAddAPI(ACKNOWLEDGEMENT,
					assetEntity.getPath(), inputJSONForAdd, com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId(), false, false, false, false,
					null, false, false);

			// A failed batch is only logged. The loop goes on with the next batch and the method
			// does not throw, so callers cannot tell that some batches failed.
			if (requestObject.er.getFinalStatus() != MessageType.SUCCESS) {
				LOGGER.log(Level.WARNING, "Failed to create acknowledgement for batch starting at index {0}", startIndex);
			}
		}
	}

	private static JSONObject createStatus(String name) {
		return new JSONObject().put("internal_name", name);
	}

	/**
	 * Builds the owner reference from the new bean of the event at eventIndex, cast to
	 * AllAssetBean, using its user id and the user's name. An index below zero or at or past
	 * qEvents.size() is logged and yields an empty object instead of throwing.
	 */
	private static JSONObject buildOwnerJSON(APIRequest req, int eventIndex) throws Exception {
		
		if (eventIndex < 0 || eventIndex >= req.qEvents.size()) {
			LOGGER.log(Level.WARNING, "Event index {0} out of bounds for qEvents size {1}",
					new Object[] { eventIndex, req.qEvents.size() });
			return new JSONObject();
		}
		
		AllAssetBean assetBean = (AllAssetBean) req.qEvents.get(eventIndex).getNewBean();
		JSONObject userObject = new JSONObject();
		userObject.put("id", assetBean.getUserID());
		userObject.put("name", assetBean.getUser().getName());
		return userObject;
	}

	/**
	 * Each child starts as the given status (pending from the caller) with null reminded_on,
	 * acknowledged_on and acknowledged_by. The owner index runs from offset upward. When it
	 * reaches qEvents.size(), the loop stops and the remaining ids are left out. Example: offset
	 * 100, 150 events and a batch of 100 ids yields only 50 entries.
	 */
	private static JSONArray createAssetsArray(List<Long> assetIds, JSONObject status, APIRequest req, int offset) throws Exception {
		JSONArray assetsArray = new JSONArray();
		int assetUserIndex = offset;

		for (Long assetId : assetIds) {
			if (assetUserIndex >= req.qEvents.size()) {
				LOGGER.log(Level.WARNING, "Asset index {0} out of bounds for qEvents size {1}, skipping remaining assets",
						new Object[] { assetUserIndex, req.qEvents.size() });
				break;
			}
			
			assetsArray.put(new JSONObject().put("asset", new JSONObject().put("id", assetId))
					.put("status", status).put(ACKNOWLEDGEMENT_REMINDED_ON, JSONObject.NULL)
					.put(ACKNOWLEDGEMENT_ACKNOWLEDGED_ON, JSONObject.NULL)
					.put(ACKNOWLEDGEMENT_ACKNOWLEDGED_BY, JSONObject.NULL)
					.put(ACKNOWLEDGEMENT_OWNED_BY, buildOwnerJSON(req, assetUserIndex)));

			assetUserIndex++;
		}

		return assetsArray;
	}


	
	/**
	 * Bulk-updates the given child asset acknowledgement ids to statusId as the thread-local user.
	 * The parent id is read from the old bean's associated acknowledgement and sent as the
	 * transient "acknowledgement_id", so the update handler receives it as a string.
	 */
	public void updateOldAssetAcknowledgementStatus(Long[] assetAckIds, Long statusId, AssetBean oldBean) throws Exception {
		List<Long> assetAckIdList = new ArrayList<>(Arrays.asList(assetAckIds));
		JSONObject inputData = new JSONObject();
		inputData.put("status", new JSONObject().put("id", statusId));
		 Long acknowledgementId = null;
		 // optLong returns 0 when the nested object has no numeric "id", so a missing parent
		 // reference travels as "0".
		 acknowledgementId = oldBean.getAssociatedAssetAcknowledgement().optJSONObject(ACKNOWLEDGEMENT_ID).optLong("id");
			HashMap<String, String> assetAckTransientObj = new HashMap<>();
			assetAckTransientObj.put("acknowledgement_id", acknowledgementId.toString());
		    SDPAPIUtil.invokeBulkUpdateAPI(
				ASSET_ACKNOWLEDGEMENT, assetAckIds, null, inputData,
				MDHThreadLocal.getUserId(), true, true, false, false,
				assetAckTransientObj, false, false);
	}
	
	/**
	 * Resolves each child id's parent and then counts the statuses of all children of those
	 * parents. It returns one JSON object per parent holding parentId, markParentStatus and
	 * resultantCount, plus deleteParentAcknowledgement in the fallback case. The assetIds argument
	 * is also filled, without duplicates, with the asset ids found in the event beans, so the
	 * caller's list changes.
	 */
	public JSONArray getParentAckIdsToMarkAsCompleted(Long[] assetAckIds,APIRequest request, ArrayList<Long> assetIds) throws Exception {
		JSONArray parentToModifyJA = new JSONArray();
		
		List<Long> acknowledgementIds = new ArrayList<>();
		for(int i=0; i< assetAckIds.length; i++) {

			// Try to retrieve ackId from the request's event beans first
			Long ackId = null;
			if (request != null && request.qEvents != null && !request.qEvents.isEmpty() && request.qEvents.get(0) != null && request.qEvents.get(0).getNewBean() != null) {
				JSONObject bean = request.qEvents.get(i).getNewBean();
				
				JSONObject ackObj = bean.optJSONObject(ACKNOWLEDGEMENT_ID);
				if (ackObj != null && ackObj.has("id")) {
					ackId = ackObj.optLong("id");
				}
				
				JSONObject assetObj = bean.optJSONObject("asset");
				if (assetObj != null && assetObj.has("id")) {
					Long assetId = assetObj.optLong("id");
					// Only the first occurrence of an asset id is added, keeping the caller's list
					// free of duplicates.
					if (!assetIds.contains(assetId)) {
						assetIds.add(assetId);
					}
				}
			}
			
			if (ackId == null) {
				// EntityBeanUtil.getTempObject supplies the child's cached bean when the request
				// carried no parent reference.
				JSONObject tempObj = EntityBeanUtil.getTempObject(ASSET_ACKNOWLEDGEMENT, assetAckIds[i]);
				if (tempObj != null) {
					JSONObject assetAckObj = tempObj.optJSONObject(ACKNOWLEDGEMENT_ID);
					if (assetAckObj != null && assetAckObj.has("id")) {
						ackId = assetAckObj.optLong("id");
					}
				}
			}
			
			// Ids of zero or below are dropped, since optLong yields 0 for a non-numeric id.
			if (ackId != null && ackId > 0) {
			   acknowledgementIds.add(ackId);
			}
		}
		
		// Reached only when neither events nor cached beans gave a parent id. The
		// AssetAcknowledgement table is then read directly for the ACKNOWLEDGEMENTID of the given
		// child ids.
		if(acknowledgementIds.isEmpty()) {
			SelectQuery parentIdQuery = new SelectQueryImpl(Table.getTable("AssetAcknowledgement"));
			parentIdQuery.addSelectColumn(Column.getColumn("AssetAcknowledgement", "ID"));
			parentIdQuery.addSelectColumn(Column.getColumn("AssetAcknowledgement", "ACKNOWLEDGEMENTID"));
			parentIdQuery.setCriteria(new Criteria((Column.getColumn("AssetAcknowledgement", "ID")), assetAckIds, QueryConstants.IN));
			DataObject parentIdDob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(parentIdQuery);
			if(parentIdDob!=null && parentIdDob.containsTable("AssetAcknowledgement")) {
				Iterator<Row> itr = parentIdDob.getRows("AssetAcknowledgement");
				while(itr.hasNext()) {
					Row row = itr.next();
					Long parentId = (Long) row.get("ACKNOWLEDGEMENTID");
					// Several children share one parent, so each parent id is kept once.
					if(parentId != null && !acknowledgementIds.contains(parentId)) { // avoid adding multiple times
						acknowledgementIds.add(parentId);
					}	
				}
			}
		}
		
		// Selects every child of the resolved parents, not only the changed ones, so the counts
		// describe the whole parent. The left join to AcknowledgementStatus brings the status
		// names into the same DataObject.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AssetAcknowledgement"));
		sq.addJoin(new Join("AssetAcknowledgement", "AcknowledgementStatus",
				new String[] { "STATUSID" }, new String[] { "ID" },
				Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("AssetAcknowledgement", "ID"));
		sq.addSelectColumn(Column.getColumn("AssetAcknowledgement", "ACKNOWLEDGEMENTID"));
		sq.addSelectColumn(Column.getColumn("AssetAcknowledgement", "STATUSID"));
		sq.addSelectColumn(Column.getColumn("AcknowledgementStatus", "ID"));
		sq.addSelectColumn(Column.getColumn("AcknowledgementStatus", "INTERNALNAME"));
		Criteria ackIdCriteria = new Criteria(Column.getColumn("AssetAcknowledgement", "ACKNOWLEDGEMENTID"),
                acknowledgementIds.toArray(), QueryConstants.IN);
        sq.setCriteria(ackIdCriteria);
         DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
		 
		  Map<Long, Map<String, Long>> ackIdToStatusCountMap = new HashMap<>();
		  Map<Long, Long> ackIdToTotalCountMap = new HashMap<>();
		 
		if(dob != null && dob.containsTable("AssetAcknowledgement")) {
			  Iterator<Row> itr = dob.getRows("AssetAcknowledgement");
			  while(itr.hasNext()) {
			  Row row = itr.next();
			  Long acknowledgementId = (Long) row.get("ACKNOWLEDGEMENTID");	
			  Long statusId = (Long) row.get("STATUSID");
			  
			    if(acknowledgementId != null && statusId != null) {
			    	
			    	// Fetch status name using the criteria
			        Criteria statusCri = new Criteria(Column.getColumn("AcknowledgementStatus", "ID"), statusId, QueryConstants.EQUAL);
			        // The status name is looked up in the joined rows already fetched, so no extra
			        // query runs per child.
			        Row statusRow = dob.getRow("AcknowledgementStatus", statusCri);
			        String statusName = statusRow != null ? (String) statusRow.get("INTERNALNAME") : null;
			        // Children whose status row or name is missing are left out of both the
			        // per-status and the total counts.
			        if (statusName == null) continue;
			        
			        // Builds two maps keyed by parent id: counts per status name, and total
			        // counted children. Example: a parent with children received, received,
			        // pending ends with {received=2, pending=1} and total 3.
			        Map<String, Long> statusMap = ackIdToStatusCountMap.computeIfAbsent(acknowledgementId, k -> new HashMap<>());
			        statusMap.merge(statusName, 1L, Long::sum);
			        ackIdToTotalCountMap.merge(acknowledgementId, 1L, Long::sum);
			    }
			  }
		   }
		
		for (Map.Entry<Long, Map<String, Long>> ackEntry : ackIdToStatusCountMap.entrySet()) {
			Long ackId = ackEntry.getKey();
			Map<String, Long> statusMap = ackEntry.getValue();
			JSONObject parentStatusChangeJO = new JSONObject();
			parentStatusChangeJO.put("parentId", ackId);
			
			Long totalCount = ackIdToTotalCountMap.getOrDefault(ackId, 0L);
			Long receivedOrNotReceivedCount = statusMap.entrySet().stream()
                   .filter(e -> RECEIVED.equals(e.getKey()) || NOT_RECEIVED.equals(e.getKey()))
                   .map(Map.Entry::getValue)
                   .reduce(0L, Long::sum);
			Long cancelledCount = statusMap.getOrDefault(CANCELED, 0L);
			Long pendingCount = statusMap.getOrDefault(PENDING, 0L);

			Long receivedNotReceivedCancelledCount = receivedOrNotReceivedCount + cancelledCount; 
			Long cancelledPendingCount = cancelledCount + pendingCount;

			// The first matching branch wins. All settled → acknowledged. All canceled → canceled.
			// Settled plus canceled covers the total → acknowledged. Some pending and some settled
			// → partially_acknowledged. Anything else → pending. Example: total 4 with received 2,
			// not_received 1 and canceled 1 fails the first two tests, and 3 + 1 = 4 gives
			// acknowledged.
			if (totalCount.equals(receivedOrNotReceivedCount)) {
				parentStatusChangeJO.put("markParentStatus", ACKNOWLEDGED);
			} else if (totalCount.equals(cancelledCount) || totalCount == 0L) {
				parentStatusChangeJO.put("markParentStatus", CANCELED);
			} else if (totalCount.equals(receivedNotReceivedCancelledCount)) {// if received/not received + cancelled count equals to total count means parent status as acknowledged
				parentStatusChangeJO.put("markParentStatus", ACKNOWLEDGED);
			} else if (pendingCount > 0 && receivedOrNotReceivedCount > 0L) {
				parentStatusChangeJO.put("markParentStatus", PARTIALLY_RECEIVED);
			} else if(totalCount.equals(cancelledPendingCount)) {
				parentStatusChangeJO.put("markParentStatus", PENDING);
			} else {
				parentStatusChangeJO.put("markParentStatus", PENDING);
			}
			// resultantCount leaves out canceled children. In the example above it is 4 − 1 = 3,
			// the value callers write as the parent's assets_count.
			parentStatusChangeJO.put("resultantCount", totalCount - cancelledCount);
			parentToModifyJA.put(parentStatusChangeJO);
		}	
		
		// Fallback: when no asset acknowledgement rows could be aggregated, mark every resolved
		// parent acknowledgement as canceled and flag it for deletion.
		if (parentToModifyJA.isEmpty()) {
			// With no parent id resolved at all there is nothing to cancel, so an empty array is
			// returned after a warning naming the child ids.
			if (acknowledgementIds.isEmpty()) {
				LOGGER.log(Level.WARNING,
						"Skipping parent acknowledgement roll-up: no parent acknowledgement id could be resolved for assetAckIds={0}. "
								+ "Ensure the caller propagates ACKNOWLEDGEMENT_ID via request transient or the bean payload.",
						Arrays.toString(assetAckIds));
				return parentToModifyJA;
			}
			// LinkedHashSet drops repeated parent ids while keeping their resolution order. Each
			// remaining positive id is reported as canceled with count 0 and flagged for deletion.
			Set<Long> uniqueParentIds = new LinkedHashSet<>(acknowledgementIds);
			for (Long parentId : uniqueParentIds) {
				if (parentId == null || parentId <= 0L) {
					continue;
				}
				JSONObject parentStatusChangeJO = new JSONObject();
				parentStatusChangeJO.put("parentId", parentId);
				parentStatusChangeJO.put("markParentStatus", CANCELED);
				parentStatusChangeJO.put("resultantCount", 0L);
				parentStatusChangeJO.put("deleteParentAcknowledgement", true);
				parentToModifyJA.put(parentStatusChangeJO);
			}
		}
		
		return parentToModifyJA;
	}
	
	/**
	 * With deleteParentAck set, the parent is deleted and the status and count arguments are
	 * ignored. Otherwise status id, internal name and, when assetAckUpdatedCount is zero or more,
	 * assets_count are written with the transient flag "updateParentStatus". Example: a count of
	 * −1 updates only the status and leaves assets_count as stored.
	 */
	public void updateParentAckStatusIds(Long parentAcknowledgementId, Long statusId, Long assetAckUpdatedCount, String internalName, boolean deleteParentAck) throws Exception {
		JSONObject inputData = new JSONObject();
		inputData.put("status", new JSONObject().put("id", statusId).put("internal_name", internalName));
		if(assetAckUpdatedCount >= 0L) {
			inputData.put("assets_count", assetAckUpdatedCount);
		}
		HashMap<String, Boolean> ackTransientObj = new HashMap<>();
		ackTransientObj.put("updateParentStatus", true);
		if(deleteParentAck) {
			SDPAPIUtil.invokeDeleteAPI(ACKNOWLEDGEMENT, parentAcknowledgementId, null, MDHThreadLocal.getUserId(), false, false, false, null);
		}else {
			SDPAPIUtil.invokeUpdateAPI(ACKNOWLEDGEMENT, parentAcknowledgementId, null, inputData,
					MDHThreadLocal.getUserId(), false, false, false, false,
					ackTransientObj, false, false);	
		}
	}

	/**
	 * Writes one less than the count passed in, so callers pass the current stored count. Example:
	 * 5 becomes 4. The value is not clamped, so passing 0 stores −1.
	 */
	public void decrementAssetCountInAcknowledgement(Long acknowledgementId, Long assetCount) throws Exception {
		// Logic to decrement the asset count in the acknowledgement record
		JSONObject inputData = new JSONObject();
		assetCount = assetCount - 1;
		inputData.put("assets_count", assetCount);
		SDPAPIUtil.invokeUpdateAPI(ACKNOWLEDGEMENT, acknowledgementId, null, inputData,
				com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId(), false, false, false, false,
			null, false, false);	
	}
	
	/**
	 * Collects the distinct parent acknowledgement ids of every child row for the asset. It reads
	 * the child rows, so it must run before those rows are deleted. Query failures are logged and
	 * return whatever was collected, usually an empty set, instead of throwing.
	 */
	public Set<Long> getAllParentAckIdsForAsset(Long resourceId) {
		Set<Long> parentAckIds = new HashSet<>();
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AssetAcknowledgement"));
			sq.addSelectColumn(Column.getColumn("AssetAcknowledgement", "ID"));
			sq.addSelectColumn(Column.getColumn("AssetAcknowledgement", "ACKNOWLEDGEMENTID"));
			sq.setCriteria(new Criteria(Column.getColumn("AssetAcknowledgement", "ASSETID"), resourceId, QueryConstants.EQUAL));
			DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
			if (dob != null && dob.containsTable("AssetAcknowledgement")) {
				Iterator<Row> itr = dob.getRows("AssetAcknowledgement");
				while (itr.hasNext()) {
					Row row = itr.next();
					Long ackId = (Long) row.get("ACKNOWLEDGEMENTID");
					if (ackId != null) {
						parentAckIds.add(ackId);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while fetching parent ack IDs for asset {0}: {1}",
					new Object[]{resourceId, e});
		}
		return parentAckIds;
	}

	/**
	 * Returns the parents that keep no child once the given assets are gone. Every input parent
	 * starts as a candidate. A parent with at least one remaining child that has a status is
	 * removed from the result and has its status and count recomputed and written, so the method
	 * updates records as well as reading them. If either set is empty, no query runs and every
	 * given parent id is returned. On any exception the result is emptied, so nothing is passed on
	 * for deletion.
	 */
	public Set<Long> findOrphanedParentAckIds(Set<Long> parentAckIds, Set<Long> assetIdsBeingDeleted) {
		Set<Long> orphanedIds = new HashSet<>(parentAckIds);
		if (parentAckIds.isEmpty() || assetIdsBeingDeleted.isEmpty()) {
			return orphanedIds;
		}
		try {
			// Loads all acknowledgement statuses once, mapping internal name to id, because
			// updateParentAckStatusIds needs the id of the status chosen below.
			APIRequest assetStatusGetReq = SDPAPIUtil.invokeGetAPI(ACKNOWLEDGEMENT_STATUS, null, null, 
									MDHThreadLocal.getUserId(), false, false, false, null);
			JSONObject[] ackStatusJO = (JSONObject[]) assetStatusGetReq.er.getData();
            HashMap<String, Long> statusNameVsId = new HashMap<>();
            for (JSONObject statusJO : ackStatusJO) {
                  statusNameVsId.put(statusJO.getString("internal_name").toString(), Long.valueOf(statusJO.get("id").toString()));
            }

			SelectQuery sq = new SelectQueryImpl(Table.getTable("AssetAcknowledgement"));
			sq.addJoin(new Join("AssetAcknowledgement", "AcknowledgementStatus",
					new String[]{"STATUSID"}, new String[]{"ID"}, Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn("AssetAcknowledgement", "ID"));
			sq.addSelectColumn(Column.getColumn("AssetAcknowledgement", "ACKNOWLEDGEMENTID"));
			sq.addSelectColumn(Column.getColumn("AssetAcknowledgement", "STATUSID"));
			sq.addSelectColumn(Column.getColumn("AcknowledgementStatus", "ID"));
			sq.addSelectColumn(Column.getColumn("AcknowledgementStatus", "INTERNALNAME"));
			Criteria parentCri = new Criteria(Column.getColumn("AssetAcknowledgement", "ACKNOWLEDGEMENTID"), parentAckIds.toArray(), QueryConstants.IN);
			// NOT_IN on the deleted asset ids counts each parent as if those children were already
			// gone, even while their rows still exist.
			Criteria excludeDeletedAssets = new Criteria(Column.getColumn("AssetAcknowledgement", "ASSETID"), assetIdsBeingDeleted.toArray(), QueryConstants.NOT_IN);
			sq.setCriteria(parentCri.and(excludeDeletedAssets));
			
			DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
			Map<Long, Map<String, Long>> ackIdToStatusCountMap = new HashMap<>();
			Map<Long, Long> ackIdToTotalCountMap = new HashMap<>();
			if (dob != null && dob.containsTable("AssetAcknowledgement")) {
				Iterator<Row> itr = dob.getRows("AssetAcknowledgement");
				while (itr.hasNext()) {
					Row row = itr.next();
					Long acknowledgementId = (Long) row.get("ACKNOWLEDGEMENTID");
					Long statusId = (Long) row.get("STATUSID");
					
					if (acknowledgementId != null && statusId != null) {
						Criteria statusCri = new Criteria(Column.getColumn("AcknowledgementStatus", "ID"), statusId, QueryConstants.EQUAL);
						Row statusRow = dob.getRow("AcknowledgementStatus", statusCri);
						String statusName = statusRow != null ? (String) statusRow.get("INTERNALNAME") : null;
						if (statusName == null) continue;
						Map<String, Long> statusMap = ackIdToStatusCountMap.computeIfAbsent(acknowledgementId, k -> new HashMap<>());
						statusMap.merge(statusName, 1L, Long::sum);
						ackIdToTotalCountMap.merge(acknowledgementId, 1L, Long::sum);
					}
				}
			}
			for (Map.Entry<Long, Map<String, Long>> ackEntry : ackIdToStatusCountMap.entrySet()) {
				Long ackId = ackEntry.getKey();
				// Having at least one surviving child with a status is what keeps a parent out of
				// the orphan set.
				orphanedIds.remove(ackId);
				
				Map<String, Long> statusMap = ackEntry.getValue();
				Long totalCount = ackIdToTotalCountMap.getOrDefault(ackId, 0L);
				Long receivedOrNotReceivedCount = statusMap.entrySet().stream()
						.filter(e1 -> RECEIVED.equals(e1.getKey()) || NOT_RECEIVED.equals(e1.getKey()))
						.map(Map.Entry::getValue)
						.reduce(0L, Long::sum);
				Long cancelledCount = statusMap.getOrDefault(CANCELED, 0L);
				Long pendingCount = statusMap.getOrDefault(PENDING, 0L);

				Long receivedNotReceivedCancelledCount = receivedOrNotReceivedCount + cancelledCount;
				Long cancelledPendingCount = cancelledCount + pendingCount;

				String markParentAs;
				// Uses the same decision order as getParentAckIdsToMarkAsCompleted. Example: after
				// deletion, 2 pending and 1 canceled remain; cancelled plus pending equals the
				// total 3, so the parent becomes pending with resultantCount 2.
				if (totalCount.equals(receivedOrNotReceivedCount)) {
					markParentAs = ACKNOWLEDGED;
				} else if (totalCount.equals(cancelledCount) || totalCount == 0L) {
					markParentAs = CANCELED;
				} else if (totalCount.equals(receivedNotReceivedCancelledCount)) { // if received/not received + cancelled count equals to total count means parent status as acknowledged
					markParentAs = ACKNOWLEDGED;
				} else if (pendingCount > 0 && receivedOrNotReceivedCount > 0L) {
					markParentAs = PARTIALLY_RECEIVED;
				} else if (totalCount.equals(cancelledPendingCount)) {
					markParentAs = PENDING;
				} else {
					markParentAs = PENDING;
				}
				Long statusId = statusNameVsId.get(markParentAs);
				Long resultantCount = totalCount - cancelledCount;
				updateParentAckStatusIds(ackId, statusId, resultantCount, markParentAs, false);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while processing parent ack IDs for asset deletion: {0}", e);
			orphanedIds.clear();
		}
		return orphanedIds;
	}

	/**
	 * Deletes each parent separately; a failed delete is logged and the loop goes on with the next
	 * id.
	 */
	public void deleteOrphanParentAcknowledgements(Set<Long> parentAckIds) {
		for (Long parentAckId : parentAckIds) {
			try {
				SDPAPIUtil.invokeDeleteAPI(ACKNOWLEDGEMENT, parentAckId, null, MDHThreadLocal.getUserId(), false, false, false, null);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while deleting orphan parent acknowledgement {0}: {1}",
						new Object[]{parentAckId, e});
			}
		}
	}
	
	/**
	 * Returns the reminder notification content joined with its selected template fields, or null
	 * when the query throws. The ISSELECTED = true condition applies to a left-joined table, so
	 * content without any selected field returns no rows, and callers then treat the rule as
	 * disabled. Callers read ISENABLED from the first NotificationContent row.
	 */
	public DataObject reminderNotificationEnabled() {
		DataObject dob = null;
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
			Criteria cri;
			cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), REMIND_ACKNOWLEDGEMENT,
					QueryConstants.EQUAL);
			sql.addJoin(new Join("NotificationContent", "NotificationTemplate",
					new String[] { "NOTIFICATIONCONTENTID" }, new String[] { "NOTIFICATIONCONTENTID" },
					Join.LEFT_JOIN));
			sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields",
					new String[] { "TEMPLATEID" }, new String[] { "TEMPLATEID" },
					Join.LEFT_JOIN));
			sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
			sql.addSelectColumn(Column.getColumn("NotificationContent", "ISENABLED"));
			sql.addSelectColumn(Column.getColumn("NotificationContent", "CONTENT"));
			sql.addSelectColumn(Column.getColumn("NotificationContent", "SUBJECT"));
			sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"));
			sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "NOTIFICATIONTEMPLATEFIELDID"));
			sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "FIELDNAME"));
			sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "COLUMNNAME"));
			sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "DISPLAYNAME"));
			cri = cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), true, QueryConstants.EQUAL));
			sql.setCriteria(cri);
			
			dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while checking reminder notification enabled status: {0}", e);
		}
		return dob;
	}
	
	/**
	 * Decides whether a reminder may be sent now. The interval in hours comes from the global
	 * config param and is 0 when unset. A last-reminded value of 0 with a bean present is replaced
	 * by the bean's reminded_on.value, or −1. A value of −1 or 0 counts as never reminded and is
	 * eligible. Otherwise the time must be strictly after last plus interval: reminded at 10:00
	 * with 24 hours becomes eligible just after 10:00 the next day. The outcome and interval are
	 * written into the bean.
	 */
	public boolean assetAcknowledgementReminderEligible (Long lastRemindedEpochMillis , EntityBeanObject entityJSON) throws Exception {
		Object reminderIntervalValue = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ASSETACKNOWLEDGEMENT", "IS_REMINDER_ENABLE_DUE");
		Long reminderIntervalHours = 0L;
		if (reminderIntervalValue != null) {
			reminderIntervalHours = Long.valueOf(reminderIntervalValue.toString());
		}
		String userTimeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(MDHThreadLocal.getUserId());
		TimeZone userTimeZone = TimeZone.getTimeZone(userTimeZoneCode);

		// Both times are compared as instants, and plusHours adds an exact duration, so the user's
		// time zone does not change the outcome.
		ZonedDateTime currentZonedDateTime = ZonedDateTime.now(userTimeZone.toZoneId());
		Long currentEpochMillis = currentZonedDateTime.toInstant().toEpochMilli();
	
		ZonedDateTime currentDateTimeFromEpoch = Instant.ofEpochMilli(currentEpochMillis).atZone(userTimeZone.toZoneId());
		
		JSONObject remindedOnObj = null;
		boolean isReminderEligible = true; 
		if(entityJSON !=null && lastRemindedEpochMillis == 0L) {
			remindedOnObj = entityJSON.optJSONObject(ACKNOWLEDGEMENT_REMINDED_ON);
			lastRemindedEpochMillis = remindedOnObj != null ? remindedOnObj.optLong("value", -1L) : -1L;
		}
		if (lastRemindedEpochMillis != -1L && lastRemindedEpochMillis != 0) {
			ZonedDateTime lastRemindedDateTime = Instant.ofEpochMilli(lastRemindedEpochMillis).atZone(userTimeZone.toZoneId());
			ZonedDateTime reminderEligibleAfter = lastRemindedDateTime.plusHours(reminderIntervalHours);
			isReminderEligible = currentDateTimeFromEpoch.isAfter(reminderEligibleAfter);
		}
		
		if (entityJSON != null) {
        entityJSON.put(ACKNOWLEDGEMENT_IS_REMINDER_ELIGIBLE, isReminderEligible);
	    entityJSON.put(ACKNOWLEDGEMENT_REMINDER_INTERVAL, reminderIntervalHours);
		}
		return isReminderEligible;
	}

	
	/**
	 * Appends one state-history entry for the acknowledgement status. The status id taken from the
	 * asset_acknowledgement object is fetched through the GET API to get its display name, and the
	 * entry links to the acknowledgement detail frame for that record. The field and obj
	 * parameters are reassigned locally, so the caller sees only the object added to diff.
	 */
	public void parseStateHistoryJSON(JSONObject entityJSON, JSONObject field, JSONObject obj,
			ArrayList<JSONObject> diff) throws Exception {
		// The local constant shadows the class constant of the same name and value.
		final String ACKNOWLEDGEMENT_STATUS= "acknowledgement_status";
		JSONObject acknowledgementObj = entityJSON.optJSONObject(ASSET_ACKNOWLEDGEMENT);
		Long acknowledgementId = acknowledgementObj.optLong("id");
		JSONObject acknowledgementStatusObj = acknowledgementObj.optJSONObject("status");
		Long acknowledgementStatusId = acknowledgementStatusObj.optLong("id");
		APIRequest acknowledgementStatusGetReq = SDPAPIUtil.invokeGetAPI(ACKNOWLEDGEMENT_STATUS, acknowledgementStatusId,
				"acknowledgement_statuses", MDHThreadLocal.getUserId(), true, true, false, null);
		JSONObject acknowledgementStatusJO = (JSONObject)acknowledgementStatusGetReq.result.er.getData();
		field = new JSONObject();
		field.put("display_name", SDPAPIUtil.getI18NString("sdp.asset.acknowledgment.status"));
		obj = new JSONObject();
		obj.put("field", field);
		obj.put("current_value",acknowledgementStatusJO.optString("name"));
		JSONObject previewcomp = new JSONObject();
		previewcomp.put("url", "/ui/asset_acknowledgement?externalframe=true&viewType=acknowledgementDetail&assetAcknowledgementId="+acknowledgementId);
		previewcomp.put("header", SDPAPIUtil.getI18NString("sdp.admin.assetmgt.Acknowledgment.config"));
		previewcomp.put("width","900px");
		obj.put("link", previewcomp);
		diff.add(obj);
	}
	
	/**
	 * Cancels a child asset acknowledgement that is still pending. The acknowledgement object
	 * comes from the new bean when it has one and from the old bean otherwise. The canceled status
	 * id is read from the cached status DataObject, and the update goes through
	 * updateOldAssetAcknowledgementStatus. Errors inside the try block are logged at INFO and
	 * swallowed. The status lookup before it can still throw.
	 */
	public void validateOldAcknowledgements(AssetBean oldBean, AssetBean newBean, EntityEvent event) throws Exception{
			AcknowledgementUtil ackUtil = AcknowledgementUtil.getInstance();
			Long cancelStatusId = null;
			DataObject ackStatusDO = CommonDO.getInstance().getEntityDOFromName(ACKNOWLEDGEMENT_STATUS);
			if(ackStatusDO != null) {
				Criteria ackStatusCri = new Criteria(Column.getColumn("AcknowledgementStatus", "INTERNALNAME"), CANCELED, QueryConstants.EQUAL);
				Row ackStatusRow = ackStatusDO.getRow("AcknowledgementStatus", ackStatusCri);
				if(ackStatusRow != null) {
					cancelStatusId = (Long) ackStatusRow.get("ID");
				}
			}
			JSONObject acknowledgementObj = null;
			if (newBean != null && newBean.getAssociatedAssetAcknowledgement() != null) {
				acknowledgementObj = newBean.getAssociatedAssetAcknowledgement();
			} else if (oldBean != null) {
				acknowledgementObj = oldBean.getAssociatedAssetAcknowledgement();
			} 
			
			try {
				if (acknowledgementObj != null) {
					JSONObject acknowledgementStatusObj = acknowledgementObj.optJSONObject("status");
					if (acknowledgementStatusObj != null) {
						// The status's internal name comes from the cached temp object of its id
						// rather than from the bean, which carries only the id.
						String statusInternalName = (String) EntityBeanUtil
								.getTempObject(ACKNOWLEDGEMENT_STATUS, acknowledgementStatusObj.optLong("id")).get("internal_name");
						
						Map<String, FieldDiff> diffMap = event.differingValues;
						if (PENDING.equals(statusInternalName)) {
							Long assetAcknowledgementId = acknowledgementObj.optLong("id");
							Long[] assetAckIdArray = { assetAcknowledgementId };
							ackUtil.updateOldAssetAcknowledgementStatus(assetAckIdArray, cancelStatusId, oldBean);
						}
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception occured in validate old acknowledgements {0}", e);
			} 
			
	}
	
	
/**
 * Queues the new bean's asset id for populateAcknowledgement when the asset gains an owner that
 * needs an acknowledgement. Requests marked "from" = "user_deletion" are skipped. Example: an
 * update moves the user from 3 to 8, the configuration is enabled and the asset passes
 * isAssetEligibleForAcknowledgement. The event's differing values include "user", so the id is
 * appended to the request's list.
 */
public void validateAssetAcknowledgement(AssetBean oldBean, AssetBean newBean, EntityEvent event, APIRequest req) throws Exception{

		String fromModule = (String) req.getTransientValue("from");
		if("user_deletion".equals(fromModule)) {
			return;
		}
		List<Long> assetIds = new ArrayList<>();

		Long oldBeanUserId = null;
		EntityOperation operation = req.operation;
		
		if(oldBean != null) {
			oldBeanUserId = oldBean.getUserID();
		}
		Long newBeanUserId = newBean.getUserID();
		
			AcknowledgementUtil ackUtil = AcknowledgementUtil.getInstance();
			AcknowledgementConfigBean ackbean;
			ackbean = ackUtil.getAcknowledgementConfig();
			// Ownership flags of the old and new asset states; ownership is treated as
			// mandatory when the old state is unknown.
			boolean oldBeanStateOwnerMandatory = true;
			// When there is no old bean or state, the flag stays true, so only the user comparison
			// and the state-change test can trigger an acknowledgement.
			if (oldBean != null && oldBean.getAssetState() != null) {
				oldBeanStateOwnerMandatory = (Boolean) oldBean.getAssetState().get("is_ownership_allowed");
			}
			boolean newBeanStateOwnerAllowed = false;
			if (newBean != null && newBean.getAssetState() != null) {
				newBeanStateOwnerAllowed = (Boolean) newBean.getAssetState().get("is_ownership_allowed");
			}
			// The state counts as changed only when the event's differing values include "state".
			boolean isStateChanged = event.differingValues != null && event.differingValues.containsKey("state");
			// Generate if the owner changed, the old state did not allow ownership, or the
			// state changed to one that allows a user to be assigned.
			if ((!Objects.equals(oldBeanUserId, newBeanUserId) || !oldBeanStateOwnerMandatory
					|| (isStateChanged && newBeanStateOwnerAllowed)) && newBeanUserId != null 
				&& (operation == EntityOperation.ADD || operation == EntityOperation.UPDATE) && ackbean.getIsEnabled()
					&& AcknowledgementUtil.isAssetEligibleForAcknowledgement(ackbean, newBean)) {
					// The outer test also passes when the old state disallowed ownership. For
					// updates the id is still queued only when "user" or "state" actually differs,
					// so unrelated edits add nothing.
					if (operation == EntityOperation.ADD || (event.differingValues != null
							&& (event.differingValues.containsKey("user") || event.differingValues.containsKey("state")))){
						
						// An existing list is reused, so several assets in one request collect in
						// call order. populateAcknowledgement pairs each list position with the
						// qEvents element at the same position.
						if (req.getTransientValue("valid_assets_for_acknowledgements") != null) {
							assetIds = (List<Long>) req.getTransientValue("valid_assets_for_acknowledgements");
						}
						// Add asset ID to the list
						assetIds.add(newBean.getId());
						req.setTransientValue("valid_assets_for_acknowledgements",
								assetIds);
					}
			}
		
}

	

/**
 * Sends reminders for child asset acknowledgements. It checks mail configuration and the
 * notification rule, filters by site access for site-restricted technicians, and requires every
 * selected record to be pending and outside the reminder interval. Owners without an email raise a
 * failure count and an error. The reminder is queued as a task with an owner-to-asset map. When no
 * entity ids are supplied, the single entityId is handled instead. The final message depends only
 * on the mail and rule flags.
 */
public APIResult processAssetAcknowledgementReminder(Entity entity , APIRequest apiRequest) throws Exception{
	
	Long[] resourceIdsArr = null; //null for bulk remind
	Long ownerId = null; //null for bulk remind
	DataObject reminderRuleDO = null;
	boolean notificationRuleEnabled = false;
	boolean outgoingMailServerEnabled = ServiceDeskUtil.getInstance().isOutgoingMailConfigured();
	if (outgoingMailServerEnabled) {
		reminderRuleDO = reminderNotificationEnabled();
	}
	if (reminderRuleDO != null && reminderRuleDO.containsTable("NotificationContent")) {
		Row assetNotificationRow = reminderRuleDO.getFirstRow("NotificationContent");
		// The rule counts as enabled only when the first NotificationContent row's ISENABLED is
		// true.
		notificationRuleEnabled = (boolean)(assetNotificationRow.get("ISENABLED"));
	}
	
	Long currentUserId = apiRequest.userId;
	Long[] assetIds = apiRequest.inputData.getEntityIDs();
	boolean siteRestrictedTech = ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access");
	boolean allowToSendReminder = false;
	HashSet<Long> allowedResourceIdsBasedOnSite = new HashSet<>();
	Long[] allowedResIds;
	
	// Site-restricted technicians keep only the acknowledgement ids whose assets
	// AssetNotificationUtil allows for them. Children without an asset id are dropped at this
	// step.
	if(siteRestrictedTech) {
		SelectQuery ackToResQuery = new SelectQueryImpl(Table.getTable("AssetAcknowledgement"));
		ackToResQuery.addSelectColumn(Column.getColumn("AssetAcknowledgement", "ID"));
		ackToResQuery.addSelectColumn(Column.getColumn("AssetAcknowledgement", "ASSETID"));
		ackToResQuery.setCriteria(new Criteria(Column.getColumn("AssetAcknowledgement", "ID"), assetIds, QueryConstants.IN));
		
		DataObject ackToResDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(ackToResQuery);
		
		HashSet<Long> resourceIds = new HashSet<>();
		HashMap<Long, Long> ackIdToResourceIdMap = new HashMap<>();
		if (ackToResDO.containsTable("AssetAcknowledgement")) {
			Iterator<Row> ackItr = ackToResDO.getRows("AssetAcknowledgement");
			while(ackItr.hasNext()) {
				Row row = ackItr.next();
				Long ackId = row.getLong("ID");
				Long resourceId = row.getLong("ASSETID");
				if (resourceId != null) {
					resourceIds.add(resourceId);
					ackIdToResourceIdMap.put(ackId, resourceId);
				}
			}
		}
		allowedResourceIdsBasedOnSite = AssetNotificationUtil.getInstance().getAllowedResourcesForTechnician(resourceIds.toArray(), currentUserId);
		ArrayList<Long> allowedAckIdsList = new ArrayList<>();
		for(Map.Entry<Long, Long> entry : ackIdToResourceIdMap.entrySet()) {
			if(allowedResourceIdsBasedOnSite.contains(entry.getValue())) {
				allowedAckIdsList.add(entry.getKey());
			}
		}
		allowedResIds = allowedAckIdsList.toArray(new Long[0]);
	} else {
		allowToSendReminder = true;
		allowedResIds = assetIds;
	}
	
	boolean reminderAccess = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS") || ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS");
	
	if(siteRestrictedTech && outgoingMailServerEnabled && notificationRuleEnabled && reminderAccess) {
		// Any dropped id denies the whole request. Example: three ids selected and only two
		// allowed fails with the site access message, and no reminder is sent.
		if(allowedResourceIdsBasedOnSite.isEmpty() || allowedResIds.length != assetIds.length) {
			EntityMessages em = new EntityMessages();
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("remind_acknowledgement");
			em.addMessageObject(MessageType.FAILED, 4000, SDPAPIUtil.getI18NString("sdp.asset.Acknowledgment.site.access.denied"), null);
			er.addMessages(em);
			return new APIResult(er);
		}
	}
	
	if(outgoingMailServerEnabled && notificationRuleEnabled && (!allowedResourceIdsBasedOnSite.isEmpty() || allowToSendReminder) && reminderAccess) {
		Long[] entityIds = allowedResIds;

		// to check the acknowledgement status should be pending before reminder
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AssetAcknowledgement"));
		sq.addJoin(new Join("AssetAcknowledgement", "AcknowledgementStatus",
				new String[] { "STATUSID" }, new String[] { "ID" },
				Join.LEFT_JOIN));
		Criteria statusCri = new Criteria(Column.getColumn("AcknowledgementStatus", "INTERNALNAME"), PENDING, QueryConstants.EQUAL);
		statusCri = statusCri.and(new Criteria(Column.getColumn("AssetAcknowledgement", "ID"), entityIds, QueryConstants.IN));
		sq.setCriteria(statusCri);
		sq.addSelectColumn(Column.getColumn("AssetAcknowledgement", "ID"));
		sq.addSelectColumn(Column.getColumn("AssetAcknowledgement", "REMINDEDON"));
		sq.addSelectColumn(Column.getColumn("AssetAcknowledgement", "OWNEDBY"));
		sq.addSelectColumn(Column.getColumn("AssetAcknowledgement", "ASSETID"));
		sq.addSelectColumn(Column.getColumn("AssetAcknowledgement", "FAILUREREMINDERCOUNT"));
		sq.addSelectColumn(Column.getColumn("AcknowledgementStatus", "ID"));
		sq.addSelectColumn(Column.getColumn("AcknowledgementStatus", "INTERNALNAME"));
		sq.addJoin(new Join("AssetAcknowledgement", "AaaUserContactInfo",
								new String[] { "OWNEDBY" }, new String[] { "USER_ID" },
								Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo",
								new String[] { "CONTACTINFO_ID" }, new String[] { "CONTACTINFO_ID" },
								Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
		DataObject pendingAcknowledgementsCountDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
		int pendingAcknowledgementsCount = pendingAcknowledgementsCountDO.size("AssetAcknowledgement");

		// Check if the current time is after Reminder interval hours
		Object reminderIntervalValue = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ASSETACKNOWLEDGEMENT", "IS_REMINDER_ENABLE_DUE");
		Long reminderIntervalHours = 0L;
		if (reminderIntervalValue != null) {
			reminderIntervalHours = Long.valueOf(reminderIntervalValue.toString());
		}
		
		String userTimeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(apiRequest.userId);
		TimeZone userTimeZone = TimeZone.getTimeZone(userTimeZoneCode);

		ZonedDateTime currentZonedDateTime = ZonedDateTime.now(userTimeZone.toZoneId());
		Long currentEpochMillis = currentZonedDateTime.toInstant().toEpochMilli();
		
		ZonedDateTime currentDateTimeFromEpoch = Instant.ofEpochMilli(currentEpochMillis).atZone(userTimeZone.toZoneId());
        boolean isReminderEligible = true; 

		Iterator<Row> rows = pendingAcknowledgementsCountDO.getRows("AssetAcknowledgement");
		while (rows.hasNext()) {
			Row row = rows.next();
			// A missing REMINDEDON counts as epoch 0, so a child never reminded passes the
			// interval check.
			Long lastRemindedEpochMillis = row.get("REMINDEDON") != null ? (Long) row.get("REMINDEDON") : 0L;
			ZonedDateTime lastRemindedDateTime = Instant.ofEpochMilli(lastRemindedEpochMillis).atZone(userTimeZone.toZoneId());
			ZonedDateTime reminderEligibleAfter = lastRemindedDateTime.plusHours(reminderIntervalHours);
			isReminderEligible = currentDateTimeFromEpoch.isAfter(reminderEligibleAfter);
			
			// If any of these is not eligible deny the reminder
			if (!isReminderEligible) {
				// The first record still inside its interval stops the loop, and the whole request
				// fails even if the other records are eligible.
				break;
			}
		}

		if (!isReminderEligible) {
			EntityMessages em = new EntityMessages();
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("remind_acknowledgement");
			em.addMessageObject(MessageType.FAILED, 4000, SDPAPIUtil.getI18NString("sdp.asset.Acknowledgment.reminder.interval.message"), null);
			er.addMessages(em);
			return new APIResult(er);
		}

		// A count mismatch means some selected ids are not pending. Each of them gets
		// FAILUREREMINDERCOUNT + 1 written as failure_count (a missing value counts as 0), and the
		// request fails with the pending-state message.
		if(entityIds.length != pendingAcknowledgementsCount) {
			Set<Long> pendingAckIds = new HashSet<>();
			Iterator<Row> pendingRows = pendingAcknowledgementsCountDO.getRows("AssetAcknowledgement");
			while (pendingRows.hasNext()) {
				pendingAckIds.add(pendingRows.next().getLong("ID"));
			}
			
			List<Long> nonPendingAckIds = new ArrayList<>();
			for (Long entityId : entityIds) {
				if (!pendingAckIds.contains(entityId)) {
					nonPendingAckIds.add(entityId);
				}
			}
			
			// Increment failure count for non-pending acknowledgements
			if (!nonPendingAckIds.isEmpty()) {
				SelectQuery nonPendingQuery = new SelectQueryImpl(Table.getTable("AssetAcknowledgement"));
				nonPendingQuery.addSelectColumn(Column.getColumn("AssetAcknowledgement", "ID"));
				nonPendingQuery.addSelectColumn(Column.getColumn("AssetAcknowledgement", "FAILUREREMINDERCOUNT"));
				nonPendingQuery.setCriteria(new Criteria(Column.getColumn("AssetAcknowledgement", "ID"), nonPendingAckIds.toArray(), QueryConstants.IN));
				
				DataObject nonPendingDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(nonPendingQuery);
				if (nonPendingDO.containsTable("AssetAcknowledgement")) {
					Iterator<Row> nonPendingRows = nonPendingDO.getRows("AssetAcknowledgement");
					while (nonPendingRows.hasNext()) {
						Row nonPendingRow = nonPendingRows.next();
						Long assetAckId = nonPendingRow.getLong("ID");
						Long currentFailureCount = nonPendingRow.getLong("FAILUREREMINDERCOUNT") != null ? nonPendingRow.getLong("FAILUREREMINDERCOUNT") : 0L;
						
						JSONObject failureInputJson = new JSONObject();
						failureInputJson.put("failure_count", currentFailureCount + 1L);
						
						HashMap<String, Boolean> failureTransientMap = new HashMap<>();
						failureTransientMap.put("skipRespondingValues", Boolean.TRUE);
						
						SDPAPIUtil.invokeUpdateAPI(ASSET_ACKNOWLEDGEMENT, assetAckId, "/asset_acknowledgements", 
								failureInputJson, MDHThreadLocal.getUserId(), true, true, false, false, 
								failureTransientMap, false, false);
					}
				}
			}
			
			EntityMessages em = new EntityMessages();
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("remind_acknowledgement");
			em.addMessageObject(MessageType.FAILED, 4000, SDPAPIUtil.getI18NString("sdp.asset.Acknowledgment.pending.state.message"), null);
			er.addMessages(em);
			return new APIResult(er);
		}

		if(apiRequest.inputData.getEntityIDs() != null) {
			
			Set<Long> ownersWithEmail = new HashSet<>();
			// Keeps only owners whose contact row has a non-empty EMAILID. Their pending assets
			// are then grouped per owner for the task.
			Iterator<Row> uciRows = pendingAcknowledgementsCountDO.getRows("AaaUserContactInfo");
			while (uciRows.hasNext()) {
				Row uciRow = uciRows.next();
				Long userId = (Long) uciRow.get("USER_ID");
				Long contactInfoId = (Long) uciRow.get("CONTACTINFO_ID");
				
				Criteria ciCri = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactInfoId, QueryConstants.EQUAL);
				Row contactRow = pendingAcknowledgementsCountDO.getRow("AaaContactInfo", ciCri);
				if (contactRow != null) {
					String emailId = (String) contactRow.get("EMAILID");
					if (emailId != null && !emailId.isEmpty()) {
						ownersWithEmail.add(userId);
					}
				}
			}
			
			HashMap<Long, ArrayList<Long>> ownerIdVSResourceIdMap = new HashMap<Long, ArrayList<Long>>();
			Iterator<Row> ackRows = pendingAcknowledgementsCountDO.getRows("AssetAcknowledgement");
			while (ackRows.hasNext()) {
				Row ackRow = ackRows.next();
				Long ackOwnerId = (Long) ackRow.get("OWNEDBY");
				Long ackAssetId = (Long) ackRow.get("ASSETID");
				if (ackOwnerId != null && ackAssetId != null && ownersWithEmail.contains(ackOwnerId)) {
					ownerIdVSResourceIdMap.computeIfAbsent(ackOwnerId, k -> new ArrayList<Long>()).add(ackAssetId);
				}
			}
			
			// When no pending record's owner has an email, every pending record gets its failure
			// count raised and the request fails. Owners with an email still receive reminders
			// even when other owners in the same request have none.
			if (ownersWithEmail.isEmpty()) {
				Iterator<Row> failureAckRows = pendingAcknowledgementsCountDO.getRows("AssetAcknowledgement");
				while (failureAckRows.hasNext()) {
					Row failureAckRow = failureAckRows.next();
					Long assetAckId = failureAckRow.getLong("ID");
					Long currentFailureCount = failureAckRow.getLong("FAILUREREMINDERCOUNT") != null ? failureAckRow.getLong("FAILUREREMINDERCOUNT") : 0L;
					JSONObject failureInputJson = new JSONObject();
					failureInputJson.put("failure_count", currentFailureCount + 1L);
					HashMap<String, Boolean> failureTransientMap = new HashMap<>();
					failureTransientMap.put("skipRespondingValues", Boolean.TRUE);
					SDPAPIUtil.invokeUpdateAPI(ASSET_ACKNOWLEDGEMENT, assetAckId, "/asset_acknowledgements", 
							failureInputJson, MDHThreadLocal.getUserId(), true, true, false, false, 
							failureTransientMap, false, false);
				}
				
				EntityMessages emNoEmail = new EntityMessages();
				EntityOrRelationshipResponse erNoEmail = new EntityOrRelationshipResponse("remind_acknowledgement");
				emNoEmail.addMessageObject(MessageType.FAILED, 4000, SDPAPIUtil.getI18NString("sdp.asset.Acknowledgment.owner.email.not.configured"), null);
				erNoEmail.addMessages(emNoEmail);
				return new APIResult(erNoEmail);
			}
						
			JSONObject taskObject = new JSONObject();
			HashMap<Long, ArrayList<Long>> ownerIdsVSAssetIds = new HashMap<>();
			for(Map.Entry<Long, ArrayList<Long>> entry : ownerIdVSResourceIdMap.entrySet()) {
				ownerId = entry.getKey();
				List<Long> resourceIds = entry.getValue();

				if(notificationRuleEnabled && reminderRuleDO != null) {
					ownerIdsVSAssetIds.put(ownerId, (ArrayList) resourceIds);
				}
			}
			// "skipFetchPending" is sent with the map because pending status was already checked
			// above.
			taskObject.put("ownerIdvsAssetIds", ownerIdsVSAssetIds);
			taskObject.put("skipFetchPending", true);
			taskObject.put("PORTALID", MDHThreadLocal.getHelpdesk());
			ResourcesUtil resUtil = ResourcesUtil.getInstance();
			resUtil.getTaskEngine().forceExecuteTask(
					resUtil.getTaskClassName("AssetAcknowledgmentReminderNotificationTemplate"), 10l, null, null, -1,
					taskObject, "AssetNotification");
		} else {
			// Single-record branch: owner and asset come from the cached temp object, and the
			// status from a fresh GET. The task is queued only when that status is pending and the
			// rule is enabled.
			UserBean assetOwnedUserObj = (UserBean) EntityBeanUtil.getTempObject(entity, apiRequest.entityId).get("owned_by");
			AllAssetBean assetObj = (AllAssetBean) EntityBeanUtil.getTempObject(entity, apiRequest.entityId).get("asset");
			APIRequest apireq = SDPAPIUtil.invokeGetAPI(entity.getName(),apiRequest.entityId, null, 
					apiRequest.userId, false, false, false, null);
			JSONObject assetAckJO = apireq.er.getResultJSON(EntityOperation.GET).getJSONObject(entity.getName());
			if(assetAckJO != null) {
				if (PENDING.equals(assetAckJO.getJSONObject("status").get("internal_name"))) {
					if (apiRequest.entityId != null && assetOwnedUserObj.get("id") != null && assetObj.get("id") != null) {
						// Invoke to send reminder asset acknowledgement notification to the owned user
						Long resourceId = Long.parseLong(String.valueOf(assetObj.get("id")));
						resourceIdsArr = new Long[]{resourceId};
						ownerId = Long.parseLong(String.valueOf(assetOwnedUserObj.get("id")));
					}
					if(notificationRuleEnabled) {
						JSONObject taskObject = new JSONObject();
						taskObject.put("resourceIdsArr", resourceIdsArr);
						taskObject.put("ownerId", ownerId);
						taskObject.put("reminderRuleDO", reminderRuleDO);
						taskObject.put("PORTALID", MDHThreadLocal.getHelpdesk());
						ResourcesUtil resUtil = ResourcesUtil.getInstance();
						resUtil.getTaskEngine().forceExecuteTask(
								resUtil.getTaskClassName("AssetAcknowledgmentReminderNotificationTemplate"), 10l,
								null, null, -1, taskObject, "AssetNotification");
					}
				}
			}
		}
	}
		
		// Reached by successful paths and by requests skipped for missing mail, rule or access.
		// The audit entry below is written only on these paths; the early failure returns write
		// none.
		APIResult apiResult = createAssetAcknowledgementReminderResult(outgoingMailServerEnabled , notificationRuleEnabled);
		
		JSONObject userAuditObject = new JSONObject();
        userAuditObject.put("module", "asset_acknowledgement");
        userAuditObject.put("entityId", apiRequest.inputData.getEntityIDs());
        userAuditObject.put("action", "remind_acknowledgement");
		UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject , null);
		
		return apiResult;
}

/**
 * Mail server state takes precedence: an unconfigured server reports "mailServerDisabled" even
 * when the rule is also off. The rule state comes next, and only when both are on is the i18n
 * success message returned.
 */
private APIResult createAssetAcknowledgementReminderResult(boolean outgoingMailServerEnabled, boolean notificationRuleEnabled) throws Exception {
	
	EntityMessages em = new EntityMessages();
	EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("remind_acknowledgement");
	String mailServerNotConfiguredMessage = "Mail server not configured";
	String notificationRuleDisabledMessage = "Notification rule not enabled";
	
	if(!outgoingMailServerEnabled) {
		JSONObject mailServerDisabledObj = new JSONObject();
		mailServerDisabledObj.put("type", "mailServerDisabled");
		List<String> displayMessages = new ArrayList<>();
		displayMessages.add(mailServerNotConfiguredMessage);
		mailServerDisabledObj.put("display_message", displayMessages);
		em.addMessageObject(MessageType.FAILED, 4000, mailServerDisabledObj);
		er.addMessages(em);
	} else if(!notificationRuleEnabled) {
		JSONObject ruleDisabledObj = new JSONObject();
		ruleDisabledObj.put("type", "ruleNotEnabled");
		List<String> displayMessages = new ArrayList<>();
		displayMessages.add(notificationRuleDisabledMessage);
		ruleDisabledObj.put("display_message", displayMessages);
		em.addMessageObject(MessageType.FAILED, 4000, ruleDisabledObj);
		er.addMessages(em);
	} else {
		// for mail_server_enabled: true and notification_rule_enabled:true success outcome
		em.addMessageObject(MessageType.SUCCESS, 2000, SDPAPIUtil.getI18NString("sdp.asset.Acknowledgment.reminder.success"), null);
		er.addMessages(em);
	}
	return new APIResult(er);
	
}



/**
 * Sends reminders for parent acknowledgements. The selected parents must be pending or partially
 * acknowledged and outside the reminder interval. For site-restricted technicians every child
 * asset must fall within their sites. Each parent's children are then sorted into pending children
 * with an owner email, which are grouped by owner for the notification task, and failures typed
 * "inactive" or "empty_email". After queuing, every selected parent gets reminded_on = now and
 * reminder_count + 1.
 */
public APIResult processAcknowledgementReminder(Entity entity , APIRequest apiRequest) throws Exception{
	
	DataObject reminderRuleDO = null;
	boolean notificationRuleEnabled = false;
	APIResult apiResult = null;
	boolean outgoingMailServerEnabled = ServiceDeskUtil.getInstance().isOutgoingMailConfigured();
	if (outgoingMailServerEnabled) {
		reminderRuleDO = reminderNotificationEnabled();
	}
	if (reminderRuleDO != null && reminderRuleDO.containsTable("NotificationContent")) {
		Row assetNotificationRow = reminderRuleDO.getFirstRow("NotificationContent");
		notificationRuleEnabled = (boolean)(assetNotificationRow.get("ISENABLED"));
	}
	
	boolean reminderAccess = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS") || ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS");

	if(outgoingMailServerEnabled && notificationRuleEnabled && reminderAccess) {
		HashMap<Long, Long> assetAckIdVsAcknowledgementId = new HashMap<>();
		JSONArray reminderSentAcknowledgements = new JSONArray();
		JSONArray reminderFailedAcknowledgements = new JSONArray();
		List<Long> entityIds = new ArrayList<>();
		// A single entityId takes priority; otherwise the bulk id list from the input is used.
		if (apiRequest.entityId != null) {
			entityIds.add(apiRequest.entityId);
		} else {
			entityIds = Arrays.asList(apiRequest.inputData.getEntityIDs());
		}
		Long[] entityIdsArr = entityIds.toArray(new Long[0]);

		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AcknowledgementDirectory"));
		sq.addJoin(new Join("AcknowledgementDirectory", "AcknowledgementStatus",
                new String[] { "STATUSID" }, new String[] { "ID" },
                Join.LEFT_JOIN));
        // Restricts the count to the requested ids whose parent status is pending or
        // partially_acknowledged. Any other selected id makes the count differ from the request
        // size and fails the request below.
        Criteria statusCri = new Criteria(Column.getColumn("AcknowledgementStatus", "INTERNALNAME"), PENDING, QueryConstants.EQUAL);
		statusCri = statusCri.or(new Criteria(Column.getColumn("AcknowledgementStatus", "INTERNALNAME"), PARTIALLY_RECEIVED, QueryConstants.EQUAL));
		statusCri = statusCri.and(new Criteria(Column.getColumn("AcknowledgementDirectory", "ID"), entityIdsArr, QueryConstants.IN));
        sq.setCriteria(statusCri);
		sq.addSelectColumn(Column.getColumn("AcknowledgementDirectory", "ID"));
		sq.addSelectColumn(Column.getColumn("AcknowledgementDirectory", "REMINDEDON"));
		DataObject pendingAcknowledgementsCountDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
		int pendingAcknowledgementsCount = pendingAcknowledgementsCountDO.size("AcknowledgementDirectory");

		// Check if the current time is after Reminder interval hours
		Object reminderIntervalValue = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ASSETACKNOWLEDGEMENT", "IS_REMINDER_ENABLE_DUE");
		Long reminderIntervalHours = 0L;
		if (reminderIntervalValue != null) {
			reminderIntervalHours = Long.valueOf(reminderIntervalValue.toString());
		}
		
		String userTimeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(MDHThreadLocal.getUserId());
		TimeZone userTimeZone = TimeZone.getTimeZone(userTimeZoneCode);

		ZonedDateTime currentZonedDateTime = ZonedDateTime.now(userTimeZone.toZoneId());
		Long currentEpochMillis = currentZonedDateTime.toInstant().toEpochMilli();
		
		ZonedDateTime currentDateTimeFromEpoch = Instant.ofEpochMilli(currentEpochMillis).atZone(userTimeZone.toZoneId());
		boolean isReminderEligible = true; 
		
			Iterator<Row> rows = pendingAcknowledgementsCountDO.getRows("AcknowledgementDirectory");
			while (rows.hasNext()) {
				Row row = rows.next();
				// A missing REMINDEDON counts as epoch 0, so a never-reminded parent passes. The
				// first parent still inside its interval fails the whole request.
				Long lastRemindedEpochMillis = row.get("REMINDEDON") != null ? (Long) row.get("REMINDEDON") : 0L;
				ZonedDateTime lastRemindedDateTime = Instant.ofEpochMilli(lastRemindedEpochMillis).atZone(userTimeZone.toZoneId());
				ZonedDateTime reminderEligibleAfter = lastRemindedDateTime.plusHours(reminderIntervalHours);
				isReminderEligible = currentDateTimeFromEpoch.isAfter(reminderEligibleAfter);
				 
				// If any of these is not eligible deny the reminder
				if (!isReminderEligible) {
					break;
				}
		}
		
		if (!isReminderEligible) {
			EntityMessages em = new EntityMessages();
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("remind_acknowledgement");
			em.addMessageObject(MessageType.FAILED, 4000, SDPAPIUtil.getI18NString("sdp.asset.Acknowledgment.reminder.interval.message"), null);
			er.addMessages(em);
			return new APIResult(er);
		}

		if(entityIds.size() != pendingAcknowledgementsCount) {
			EntityMessages em = new EntityMessages();
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("remind_acknowledgement");
			em.addMessageObject(MessageType.FAILED, 4000, SDPAPIUtil.getI18NString("sdp.asset.Acknowledgment.pending.state.message"), null);
			er.addMessages(em);
			return new APIResult(er);
		}

		// Site check by counts: children of the selected parents are counted with and without the
		// technician's site criteria. A single child outside the allowed sites makes the counts
		// differ and denies the request.
		boolean siteRestrictedTech = ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access");
		// Validate site access for the assets of the selected acknowledgements
		if (siteRestrictedTech) {
			// Verify the requesting technician has acceptable site access for every selected acknowledgement
			SelectQuery siteCheckQuery = new SelectQueryImpl(Table.getTable("AssetAcknowledgement"));
			siteCheckQuery.addJoin(new Join("AssetAcknowledgement", "Resources", new String[]{"ASSETID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
			siteCheckQuery.addSelectColumn(Column.getColumn("AssetAcknowledgement", "ID"));
			siteCheckQuery.addSelectColumn(Column.getColumn("AssetAcknowledgement", "ASSETID"));
			siteCheckQuery.setCriteria(new Criteria(Column.getColumn("AssetAcknowledgement", "ACKNOWLEDGEMENTID"), entityIdsArr, QueryConstants.IN));
			ServiceDeskUtil.getInstance().addSiteCriteria(siteCheckQuery, null, MDHThreadLocal.getUserId(), "Resources");
			DataObject siteCheckDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(siteCheckQuery);
			// Total unfiltered ack id count to compare
			SelectQuery totalCountQuery = new SelectQueryImpl(Table.getTable("AssetAcknowledgement"));
			totalCountQuery.addSelectColumn(Column.getColumn("AssetAcknowledgement", "ID"));
			totalCountQuery.setCriteria(new Criteria(Column.getColumn("AssetAcknowledgement", "ACKNOWLEDGEMENTID"), entityIdsArr, QueryConstants.IN));
			DataObject totalCountDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(totalCountQuery);
			int siteFilteredCount = siteCheckDO.containsTable("AssetAcknowledgement") ? siteCheckDO.size("AssetAcknowledgement") : 0;
			int totalCount = totalCountDO.containsTable("AssetAcknowledgement") ? totalCountDO.size("AssetAcknowledgement") : 0;
			if (siteFilteredCount != totalCount) {
				EntityMessages em = new EntityMessages();
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("remind_acknowledgement");
				em.addMessageObject(MessageType.FAILED, 4000, SDPAPIUtil.getI18NString("sdp.asset.Acknowledgment.site.access.denied"), null);
				er.addMessages(em);
				return new APIResult(er);
			}
		}

		DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
		
		HashMap<Long, ArrayList<Long>> userIdVSResourceIdMap = new HashMap<>();
		HashMap<Long, Long> assetAckIdsVsremindedOnremindedCount = new HashMap<>();
		HashMap<Long, ArrayList<Long>> ackIdsVsOwnerId = new HashMap<>();
		AcknowledgementBean ackBean = null;
		List<Long> ackDisplayIds = new ArrayList<Long>();
		List<Long> userIds = new ArrayList<>();
		List<Long> allresourceIds = new ArrayList<>();
		HashMap<Long,Long> entityIdVsReminderCount = new HashMap<Long,Long>(); 
		
		int entityIdsSize = entityIds.size();
		for (int j = 0 ; j <entityIdsSize; j++) {
			// Loads each parent through the entity handler, caching its reminder_count for the
			// update after sending and reading its children from the assets array.
			ackBean = (AcknowledgementBean) handler.get(entityIds.get(j));
			entityIdVsReminderCount.put(entityIds.get(j), ackBean.getReminderCount());
			JSONArray assetsJA = (ackBean.getAssets());
			int assetsLength = assetsJA.length();
			for(int i=0 ; i< assetsLength;i++) {
				ArrayList<Long> resourceIds = new ArrayList<>();
				ArrayList<Long> acknowledgementIds = new ArrayList<>();
				JSONObject assetAckJO = assetsJA.getJSONObject(i);
				
				// Children whose "is_reminder_eligible" is false are skipped without being
				// recorded as failures. A missing key counts as eligible.
				boolean isAssetAckReminderEligible = assetAckJO.optBoolean("is_reminder_eligible", true);
				if (isAssetAckReminderEligible) {
					String email_id = assetAckJO.optJSONObject("owned_by").optString("email_id"); 
					if(email_id != null && !email_id.isEmpty()) {
						JSONObject assetStatusJO = assetAckJO.get("status") != null ? assetAckJO.getJSONObject("status") : null;
						JSONObject assetJO = assetAckJO.getJSONObject("asset");
						
						Long statusId = (assetStatusJO).optLong("id");
						// Status names come from the referenced status entity's partial data,
						// since each child carries only the status id.
						AcknowledgementStatusBean ackStatus = (AcknowledgementStatusBean) APIFrameworkUtil.getRefEntityPartialData(Entity.getByName(ACKNOWLEDGEMENT_STATUS), statusId);
						String ackStatusStr = ackStatus.getInternalName();
						if (PENDING.equals(ackStatusStr)) {
							Long resourceId = assetJO.getLong("id");
							JSONObject userObj = assetAckJO.getJSONObject("owned_by");
							Long userId = userObj.getLong("id");
							// Builds owner → asset ids for the task, with parallel maps of child
							// reminder counts and child-to-parent ids. Example: owner 8 with
							// pending children on assets 101 and 102 gives 8 → [101, 102].
							if(userIdVSResourceIdMap.containsKey(userId)) {
								resourceIds = userIdVSResourceIdMap.get(userId);
							} 
							resourceIds.add(resourceId);
							userIdVSResourceIdMap.put(userId,resourceIds);
							userIds.add(userId);
							allresourceIds.add(resourceId);
							
							Long assetAckId = assetAckJO.getLong("id");
							Long reminderCount = assetAckJO.getLong("reminder_count");
							assetAckIdsVsremindedOnremindedCount.put(assetAckId, reminderCount);
							if(ackIdsVsOwnerId.containsKey(userId)) {
								acknowledgementIds = ackIdsVsOwnerId.get(userId);
							}
							acknowledgementIds.add(assetAckJO.optJSONObject(ACKNOWLEDGEMENT_ID).optLong("id"));
							ackIdsVsOwnerId.put(userId, acknowledgementIds);
							assetAckIdVsAcknowledgementId.put(assetAckId,assetAckJO.optJSONObject(ACKNOWLEDGEMENT_ID).optLong("id"));
							
						} else {
							// A child with an email whose status is no longer pending is reported
							// as type "inactive" under the parent's display id.
							JSONObject assetUserObj = new JSONObject();
							assetUserObj.put("acknowledgement_id", ackBean.getDisplayId());
							assetUserObj.put("user_name", assetAckJO.optJSONObject("owned_by").opt("name"));
							assetUserObj.put("type", "inactive");
							reminderFailedAcknowledgements.put(assetUserObj);
							ackDisplayIds.add(ackBean.getDisplayId());
						}
					} else {
						Long ackDisplayId = ackBean.getDisplayId();
						JSONObject assetUserObj = new JSONObject();
						assetUserObj.put("acknoweldgement_id", ackDisplayId);
						assetUserObj.put("user_name", assetAckJO.optJSONObject("owned_by").opt("name"));
						assetUserObj.put("type", "empty_email");
						reminderFailedAcknowledgements.put(assetUserObj);
						ackDisplayIds.add(ackDisplayId);
					}
				}
			}
		} 
		
		// When nothing can be sent and at least one failure is for a missing email, the
		// email-not-configured message is returned instead of the generic failure.
		if (userIdVSResourceIdMap.isEmpty() && reminderFailedAcknowledgements.length() > 0) {
			boolean hasEmailFailures = false;
			for (int idx = 0; idx < reminderFailedAcknowledgements.length(); idx++) {
				if ("empty_email".equals(reminderFailedAcknowledgements.getJSONObject(idx).optString("type"))) {
					hasEmailFailures = true;
					break;
				}
			}
			if (hasEmailFailures) {
				EntityMessages em = new EntityMessages();
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("remind_acknowledgement");
				em.addMessageObject(MessageType.FAILED, 4000, SDPAPIUtil.getI18NString("sdp.asset.Acknowledgment.owner.email.not.configured"), null);
				er.addMessages(em);
				return new APIResult(er);
			}
		}

		boolean allowToSendReminder = !siteRestrictedTech;
		JSONObject taskObject = new JSONObject();
		HashMap<Long, ArrayList<Long>> ownerIdsVSAssetIds = new HashMap<>();
		for(Map.Entry<Long, ArrayList<Long>> entry : userIdVSResourceIdMap.entrySet()) {
			Long ownerId = entry.getKey();
			List<Long> resourceIds = entry.getValue();

			if(notificationRuleEnabled) {
				ownerIdsVSAssetIds.put(ownerId, (ArrayList) resourceIds);
			}
		}
		
		// These two checks return for every empty map, one for non-restricted and one for
		// site-restricted technicians, so the sending block below always runs with at least one
		// owner.
		if(ownerIdsVSAssetIds.isEmpty() && allowToSendReminder) {
			EntityMessages em = new EntityMessages();
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("remind_acknowledgement");
			em.addMessageObject(MessageType.FAILED, 4000, SDPAPIUtil.getI18NString("sdp.asset.Acknowledgment.failure.reminder.message", new Object[]{reminderIntervalValue}), null);
			er.addMessages(em);
			return new APIResult(er);
		}

		if(siteRestrictedTech && ownerIdsVSAssetIds.isEmpty()) {
			EntityMessages em = new EntityMessages();
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("remind_acknowledgement");
			em.addMessageObject(MessageType.FAILED, 4000, SDPAPIUtil.getI18NString("sdp.asset.Acknowledgment.no.ack.reminder.message"), null);
			er.addMessages(em);
			return new APIResult(er);
		}

		if(!ownerIdsVSAssetIds.isEmpty()) {
			taskObject.put("ownerIdvsAssetIds", ownerIdsVSAssetIds);
			taskObject.put("skipFetchPending", true);
			taskObject.put("PORTALID", MDHThreadLocal.getHelpdesk());
			ResourcesUtil resUtil = ResourcesUtil.getInstance();
			resUtil.getTaskEngine().forceExecuteTask(
					resUtil.getTaskClassName("AssetAcknowledgmentReminderNotificationTemplate"), 10l, null, null, -1,
					taskObject, "AssetNotification");
			// All parents updated in this call share one reminded_on timestamp.
			Long currentRemindedOn = System.currentTimeMillis();
			HashMap<String, Boolean> ackTransientMap = new HashMap<>();
			ackTransientMap.put("skipRespondingValues", Boolean.TRUE);
			
			for (int j = 0 ; j <entityIdsSize; j++) {
				// The new count is the value cached when the parent was loaded plus one. Example:
				// 2 becomes 3. It is written with "skipRespondingValues" so the update returns no
				// record body.
				Long cachedReminderCount = entityIdVsReminderCount.getOrDefault(entityIds.get(j), 0L);
				JSONObject ackUpdateJson = new JSONObject();
				ackUpdateJson.put("reminded_on", currentRemindedOn);
				ackUpdateJson.put("reminder_count", cachedReminderCount + 1L);
				SDPAPIUtil.invokeUpdateAPI("acknowledgement", entityIds.get(j), null, ackUpdateJson, MDHThreadLocal.getUserId(), true, true, false, false, ackTransientMap, false, false);
			}
		}

		apiResult = createAcknowledgementReminderResult(reminderSentAcknowledgements, reminderFailedAcknowledgements, outgoingMailServerEnabled,notificationRuleEnabled);
	} else {
		apiResult = createAcknowledgementReminderResult(new JSONArray(), new JSONArray(), outgoingMailServerEnabled,notificationRuleEnabled);
	}
	
	JSONObject userAuditObject = new JSONObject();
    userAuditObject.put("module", "acknowledgement");
    userAuditObject.put("entityId", apiRequest.inputData.getEntityIDs());
    userAuditObject.put("action", "remind_acknowledgement");
	UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject , null);

	return apiResult;
}

/**
 * Picks the response message by the same precedence as createAssetAcknowledgementReminderResult:
 * mail server first, then rule state, then the i18n success message.
 */
private APIResult createAcknowledgementReminderResult(JSONArray reminderSentAcknowledgements, JSONArray reminderFailedAcknowledgements, boolean outgoingMailServerEnabled, boolean notificationRuleEnabled) throws Exception {
	EntityMessages em = new EntityMessages();
	EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("remind_acknowledgement");
	String mailServerNotConfiguredMessage = "Mail server not configured";
	String notificationRuleDisabledMessage = "Notification rule not enabled";

	if (!outgoingMailServerEnabled) {
		JSONObject mailServerDisabledObj = new JSONObject();
		mailServerDisabledObj.put("type", "mailServerDisabled");
		List<String> displayMessages = new ArrayList<>();
		displayMessages.add(mailServerNotConfiguredMessage);
		mailServerDisabledObj.put("display_message", displayMessages);
		em.addMessageObject(MessageType.FAILED, 4000, mailServerDisabledObj);
		er.addMessages(em);
	} else if (!notificationRuleEnabled) {
		JSONObject ruleDisabledObj = new JSONObject();
		ruleDisabledObj.put("type", "ruleNotEnabled");
		List<String> displayMessages = new ArrayList<>();
		displayMessages.add(notificationRuleDisabledMessage);
		ruleDisabledObj.put("display_message", displayMessages);
		em.addMessageObject(MessageType.FAILED, 4000, ruleDisabledObj);
		er.addMessages(em);
	} else {
		// for mail_server_enabled: true and notification_rule_enabled:true reminder sent status
		em.addMessageObject(MessageType.SUCCESS, 2000,SDPAPIUtil.getI18NString("sdp.asset.Acknowledgment.reminder.success"), null);
		er.addMessages(em);
	}

	return new APIResult(er);
}

/**
 * Records an owner's answer on child asset acknowledgements. Every selected record must be
 * pending, not yet acknowledged, and owned by the caller unless the caller is the system user. The
 * input may hold only status, optionally with comments, and the status must resolve to received or
 * not_received. acknowledged_on and acknowledged_by are then set and all records bulk-updated,
 * with each record's asset data passed as form data.
 */
public APIResult processAssetAcknowledgementSave(Entity entity, APIRequest apiRequest) throws Exception {

	Long requestInvokedUserId = apiRequest.userId;
	Long systemUserId = ServiceDeskUtil.getInstance().getSystemUser();
	Long[] entityIDs = apiRequest.inputData.getEntityIDs();
	PreDefaultEntityHandler handler = (PreDefaultEntityHandler) Entity.getByName(apiRequest.entity.getName()).getHandlerInstance();
	
	HashMap<Long, JSONObject> formDataMap = new HashMap<>();
	
	for (Long entityID: entityIDs) {
		EntityBeanObject currentBean = handler.get(entityID); 
		
		// optLong yields 0 when owned_by has no numeric id, which then differs from any real
		// caller id and fails the owner check for non-system callers.
		Long assetAckOwnedById = currentBean.optJSONObject(ACKNOWLEDGEMENT_OWNED_BY).optLong("id");
		JSONObject acknowledgedByJO = currentBean.optJSONObject(ACKNOWLEDGEMENT_ACKNOWLEDGED_BY);
		
		// The system user bypasses the owner check; every other caller must be the record's owner
		// or gets error 4002.
		if ( !Objects.equals(systemUserId, requestInvokedUserId) && assetAckOwnedById != null && requestInvokedUserId != null && (!Objects.equals(assetAckOwnedById, requestInvokedUserId))) {
			throw new SDPAPIException(4002);
		} else if (acknowledgedByJO != null) {
			throw new SDPAPIException(4001, "status");
		} else {
			JSONObject currentStatusJO = currentBean.optJSONObject("status");
			String currentStatusInternalName = currentStatusJO != null ? currentStatusJO.optString("internal_name", "") : "";
			
			if(!"pending".equals(currentStatusInternalName)) {
				throw new SDPAPIException(4001, "status");
			}
			
			JSONObject assetData = currentBean.optJSONObject("asset");
			
			if (assetData != null) {
				// The record's product name is copied onto the asset data so the stored form data
				// shows it. The name is written into an existing product object, or a copy of the
				// whole product object, parsed from its string form, is attached.
				JSONObject entityProduct = currentBean.optJSONObject("product");
				if (entityProduct != null && !entityProduct.isNull("name")) {
					JSONObject assetProduct = assetData.optJSONObject("product");
					if (assetProduct != null) {
						assetProduct.put("name", entityProduct.opt("name"));
					} else {
						assetData.put("product", new JSONObject(entityProduct.toString()));
					}
				}
				formDataMap.put(entityID, assetData);
			}
	
		}
	}
	
	JSONObject inputDataJO = apiRequest.inputData.getInputJSON();
	if (inputDataJO != null) {
		JSONObject assetAckJO = inputDataJO.getJSONObject(ASSET_ACKNOWLEDGEMENT);
		Set<String> keys = assetAckJO.keySet();
		// Example: {"status":…, "comments":"ok"} passes, while {"status":…, "acknowledged_on":…}
		// fails because its second key is not "comments".
		boolean isValidRequest = keys.contains("status") &&
		                         (keys.size() == 1 || (keys.size() == 2 && keys.contains("comments")));
		if (!isValidRequest) {
			throw new SDPAPIException(4001, ASSET_ACKNOWLEDGEMENT);
		}

		JSONObject statusJO = assetAckJO.optJSONObject("status");
		if (statusJO == null) {
			throw new SDPAPIException(4001, "status");
		}

		String suppliedInternalName = statusJO.optString("internal_name", "");
		String resolvedInternalName = suppliedInternalName;

		// When an id is supplied, it is what decides the status. It must be positive and resolve
		// to an internal name, and any supplied internal_name must agree with it. Example: an id
		// resolving to received together with internal_name "not_received" is rejected with 4001.
		// Without an id, the supplied name is used as given.
		if (statusJO.has("id")) {
			Long statusId = statusJO.optLong("id", -1L);
			if (statusId <= 0L) {
				throw new SDPAPIException(4001, "status");
			}

			String internalNameFromId = null;
			try {
				EntityBeanObject statusBean = EntityBeanUtil.getTempObject(ACKNOWLEDGEMENT_STATUS, statusId);
				if (statusBean != null) {
					internalNameFromId = statusBean.optString("internal_name", null);
				}
			} catch (Exception ex) {
				throw new SDPAPIException(4001, "status");
			}

			if (internalNameFromId == null || internalNameFromId.isEmpty()) {
				throw new SDPAPIException(4001, "status");
			}

			if (!suppliedInternalName.isEmpty() && !suppliedInternalName.equals(internalNameFromId)) {
				throw new SDPAPIException(4001, "status");
			}

			resolvedInternalName = internalNameFromId;
		}

		// Only received or not_received may be saved; pending, canceled and unknown names are
		// rejected.
		if (!RECEIVED.equals(resolvedInternalName) && !NOT_RECEIVED.equals(resolvedInternalName)) {
			throw new SDPAPIException(4001, "status");
		}
	}

	JSONObject userBeanObj = new JSONObject().put("id", apiRequest.userId);
	JSONObject inputJSON = apiRequest.inputData.getInputJSON();
	JSONObject assetAckJO = inputJSON.optJSONObject(ASSET_ACKNOWLEDGEMENT);
	if (assetAckJO == null) {
		assetAckJO = new JSONObject();
		inputJSON.put(ASSET_ACKNOWLEDGEMENT, assetAckJO);
	}
	// The server sets acknowledged_on to the current time and acknowledged_by to the calling user.
	// The key check above keeps clients from supplying these two fields.
	Long acknowledgedOnTimestamp = System.currentTimeMillis();
	assetAckJO.put(ACKNOWLEDGEMENT_ACKNOWLEDGED_ON, acknowledgedOnTimestamp);
	assetAckJO.put(ACKNOWLEDGEMENT_ACKNOWLEDGED_BY, userBeanObj);
	HashMap<String,Object> transientMap = new HashMap<>();
	// The form data map built in the loop above reaches the bulk update only through the transient
	// "saveAcknowledgementFormDataMap".
	transientMap.put("saveAcknowledgementFormDataMap", formDataMap);
	APIRequest apiReq = SDPAPIUtil.invokeBulkUpdateAPI(ASSET_ACKNOWLEDGEMENT, entityIDs, "/asset_acknowledgements", 
					 											inputJSON, MDHThreadLocal.getUserId(), 
																false, true, false, false, 
																transientMap, false, false);

	EntityMessages em = new EntityMessages();
	EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("save_acknowledgement");
	
	// The result is a failure whenever the bulk request or its response is missing or its final
	// status is not success.
	if (apiReq != null && apiReq.er != null && apiReq.er.getFinalStatus() == MessageType.SUCCESS) {
		em.addMessageObject(MessageType.SUCCESS, 2000, SDPAPIUtil.getI18NString("sdp.asset.Acknowledgment.success"), null);
	} else {
		em.addMessageObject(MessageType.FAILED, 4000, SDPAPIUtil.getI18NString("sdp.asset.Acknowledgment.failure"), null);
	}
		er.addMessages(em);
		return new APIResult(er);
}

	/**
	 * Removes the assets-link block from the AssignOwnerNotification and NewLoanNotification
	 * contents, and deletes their $AssetsLink template variable rows. All changes are held in one
	 * DataObject and written by a single update only when something changed. Any exception is
	 * logged and nothing is thrown.
	 */
	public void updateOwnedLoanedAssetNotificationContent() {
		//AssignOwnerNotification is used for Owned Assets and NewLoanNotification is used for Loaned Assets
		String[] notificationTypes = {"AssignOwnerNotification", "NewLoanNotification"};
		// Matches the text "Click below to view your assets:", a br tag, an anchor whose text
		// contains $AssetsLink, its closing tag, and at most two trailing br tags. The tags may be
		// raw or HTML-escaped. replaceAll removes every such block.
		String AssetsLinkPattern = "Click below to view your assets:\\s*(?:&lt;|<)br\\s*/?(?:&gt;|>)\\s*(?:&lt;|<)a[^>]*?(?:&gt;|>|&gt;)[^<&]*\\$AssetsLink[^<&]*(?:&lt;|<)/a(?:&gt;|>)\\s*((?:&lt;|<)br\\s*/?(?:&gt;|>)\\s*){0,2}";
			
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
			sql.addJoin(new Join("NotificationContent", "NotificationTemplate", 
					new String[] { "NOTIFICATIONCONTENTID" }, new String[] { "NOTIFICATIONCONTENTID" },
					Join.LEFT_JOIN));
			// All content columns are selected so the updated rows are written back complete.
			sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
			sql.addSelectColumn(Column.getColumn("NotificationTemplate", "TEMPLATEID"));
			sql.addSelectColumn(Column.getColumn("NotificationTemplate", "VARIABLENAME"));
			sql.addSelectColumn(Column.getColumn("NotificationTemplate", "NOTIFICATIONCONTENTID"));
			sql.setCriteria(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationTypes, QueryConstants.IN));

			DataObject dob = ResourcesUtil.getInstance().get(sql);
			
			if (dob != null && !dob.isEmpty()) {
				boolean isModified = false;
				
				if (dob.containsTable("NotificationContent")) {
					Iterator<Row> rows = dob.getRows("NotificationContent");
					while (rows.hasNext()) {
						Row row = rows.next();
						String notificationType = (String) row.get("NOTIFICATIONTYPE");
						String content = (String) row.get("CONTENT");
						
						if (content != null && content.contains("$AssetsLink")) {
							String updatedContent = content.replaceAll(AssetsLinkPattern, "");
							
							// Content that still equals the original means the wording differed
							// from the pattern, so the row is left as it was.
							if (!updatedContent.equals(content)) {
								row.set("CONTENT", updatedContent);
								dob.updateRow(row);
								isModified = true;
								LOGGER.log(Level.INFO, "Successfully removed AssetsLink from {0} content", notificationType);
							} else {
								LOGGER.log(Level.WARNING, "Failed to remove AssetsLink from {0} content using regex, skipping template variable deletion for this entry", notificationType);
							}
						} else {
							LOGGER.log(Level.INFO, "{0} content does not contain AssetsLink, skipping update", notificationType);
						}
					}
				}
				
				// Template rows are deleted whenever VARIABLENAME is "$AssetsLink", whatever the
				// outcome for the content rows above.
				if (dob.containsTable("NotificationTemplate")) {
					List<Row> rowsToDelete = new ArrayList<>();
					Iterator<Row> templateRows = dob.getRows("NotificationTemplate");
					while (templateRows.hasNext()) {
						Row templateRow = templateRows.next();
						String variableName = (String) templateRow.get("VARIABLENAME");
						if ("$AssetsLink".equals(variableName)) {
							rowsToDelete.add(templateRow);
						}
					}
					
					// Rows are collected first and deleted after the iteration ends, so the
					// DataObject is not changed while its rows are being iterated.
					for (Row row : rowsToDelete) {
						dob.deleteRow(row);
						LOGGER.log(Level.INFO, "Successfully removed $AssetsLink entry from NotificationTemplate table");
					}
					
					if (!rowsToDelete.isEmpty()) {
						isModified = true;
					}
				}
				
				if (isModified) {
					ResourcesUtil.getInstance().update(dob);
				}
			} else {
				LOGGER.log(Level.WARNING, "No entries found in NotificationContent table for AssignOwnerNotification/NewLoanNotification");
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while updating notification content", e);
		}
	}

	/**
	 * This Method will return true if the filter criteria contains an exact-match status filter
	 * (i.e., field=status or status.id with "=" operator).
	 * Accepts the criteria either as a json array or as a json object.
	 */
	public static boolean hasStatusFieldInCriteria(JSONArray searchCriteriaJA, JSONObject searchCriteriaJO) {
		// Non-object array entries are skipped, and the first exact status filter returns true
		// without checking the rest.
		if (searchCriteriaJA != null && searchCriteriaJA.length() > 0) {
			for (int i = 0; i < searchCriteriaJA.length(); i++) {
				JSONObject criteriaObj = searchCriteriaJA.optJSONObject(i);
				if (criteriaObj != null && isExactStatusFilter(criteriaObj)) {
					return true;
				}
			}
		}
		// The object form is checked after the array form, and either one alone suffices. Null or
		// empty inputs on both sides return false.
		if (searchCriteriaJO != null && !searchCriteriaJO.isEmpty() && isExactStatusFilter(searchCriteriaJO)) {
			return true;
		}
		return false;
	}

	/**
	 * True only for field "status" or "status.id" combined with condition "=". Missing keys
	 * default to "" and give false, as do other operators or fields such as "status.name".
	 */
	private static boolean isExactStatusFilter(JSONObject criteriaObj) {
		String field = criteriaObj.optString("field", "");
		String condition = criteriaObj.optString("condition", "");
		return ("status".equals(field) || "status.id".equals(field)) && "=".equals(condition);
	}
}
