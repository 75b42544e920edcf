/*
 * Reads and writes asset records for the asset API layer through select queries and data objects.
 * It records state, owner, association and CI history rows, and pushes owner, department, site and
 * state changes to related assets by building one JSON input per asset and sending them through
 * the update APIs in batches of up to 100. Methods that act for another helpdesk save the
 * thread-local helpdesk, user, validation flag and current portal, switch to the system user, and
 * restore the saved values in a finally block. Other members build dropdown search criteria, keep
 * cost totals, count requester assets and inspect list criteria for the disposed state.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import com.calvodex.servicedesk.asset.util.ScanDataAPIUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.setup.util.CSSUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.DBUtilitiesOP;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance fields, so the shared instance and a fresh one behave the same. Instance
 * methods call each other; for example, populateAssetOwnerAndAssociationHistory relies on
 * isActiveUser, and handleUserChangesForAsset goes through getInstance to reach
 * retainUserSiteChange.
 */
public class AssetApiUtil {

    protected static final Logger LOGGER = Logger.getLogger(AssetApiUtil.class.getName());

    /**
     * These state names are matched against ResourceState descriptions. IN_REPAIR is turned into
     * an id through getAssetStateId, while the dissociation and de-assign updates send the same
     * kinds of names as literal strings in their JSON.
     */
    public static final String IN_STORE = "In Store";

    public static final String IN_USE = "In Use";

    public static final String IN_REPAIR = "In Repair";
 	public static final String EXPIRED = "Expired";

    public static final String DISPOSED = "Disposed";
	
	public static final String TO_BE_RETURNED = "To Be Returned";

    /**
     * IT_CATEGORY is the value getProductTypesToSelect places in its category.name filter when the
     * caller asks for IT product types only.
     */
    public static final String IT_CATEGORY = "IT";

    public static final String NON_IT_CATEGORY = "Non-IT";

    /**
     * Resource type names as stored in ResourceType.TYPE. SOFTWARE_TYPE is used by
     * modifySiteAssociation to keep software resources out of its site move.
     */
    public static final String ASSET_TYPE = "Asset";

	public static final String COMPONENT_TYPE = "Component";

    public static final String SOFTWARE_TYPE = "Software";
	
	public static final String ASSET_MODULE_NAME = "Assets";

	/**
	 * Display names for the built-in product types. Each is compared as an exact string, so a
	 * change in spelling or case breaks the match.
	 */
	public static final String TYPE_WS = "Workstation";

    public static final String TYPE_PRINTER = "Printer";

    public static final String TYPE_SWITCH = "Switch";

    public static final String TYPE_ROUTER = "Router";

    public static final String TYPE_SERVERS = "Server";

    public static final String TYPE_AP = "Access Point";

    public static final String TYPE_SOFTWARE = "Software";

    public static final String TYPE_VM = "VM";

    public static final String CONSUMABLE_TYPE = "Consumable";
	
	 public static final String TYPE_HOST_SERVER = "VMHOST";

    private static final String UNLIMITED = "Unlimited";
    private static final String CAL = "CAL";
    private static final String INSTALLATIONTYPEID = "INSTALLATIONTYPEID";

	// Maps workstation reference field names to their tables
    private static final HashMap<String, String> WORKSTATION_REF_ENTITY = new HashMap<>();
    
    static {
 		// hasRefFieldName looks only at the keys, so adding a field name here makes that method
 		// report true for it. Each key is a JSON collection name of a workstation and each value
 		// is a table name.
 		WORKSTATION_REF_ENTITY.put("processors", "ProcessorInfo");
 		WORKSTATION_REF_ENTITY.put("memory_modules", "MemoryModuleInfo");
 		WORKSTATION_REF_ENTITY.put("network_adapters", "NetworkInfo");
 		WORKSTATION_REF_ENTITY.put("hard_disks", "HardDiskInfo");
 		WORKSTATION_REF_ENTITY.put("logical_drives", "DriveInfo");
 		WORKSTATION_REF_ENTITY.put("physical_drives", "PhysicalDriveInfo");
 		WORKSTATION_REF_ENTITY.put("mouse", "MouseInfo");
 		WORKSTATION_REF_ENTITY.put("multimedias", "MultiMediaInfo");
 		WORKSTATION_REF_ENTITY.put("ports", "PortInfo");
 		WORKSTATION_REF_ENTITY.put("usb_controllers", "UsbInfo");
 		WORKSTATION_REF_ENTITY.put("printer_details", "PrinterInfo");
 	}

   
    private static AssetApiUtil util = null;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static AssetApiUtil getInstance () {

        if (util == null) {
            util = new AssetApiUtil();
        }
        return util;
    }
    
    /**
     * Returns the RESOURCESTATEID of every AssetReplenishmentStates row. On a cache miss it loads
     * the whole table with a select query and stores the data object under a fixed cache key,
     * registered against that table name. An empty table gives an empty list, not null.
     */
    private static ArrayList<Long> fetchReplenishmentStates() throws Exception{
    	List tableNames = new ArrayList();
        tableNames.add("AssetReplenishmentStates");
        DataObject repStatesDO = (DataObject) CacheManager.getCacheRepository().getFromCache("ASSETREPENISHMENTSTATESCACHE", tableNames, true);
        // A null result from the cache means nothing has been stored under the key yet, so the
        // table is read from the database before the list is built.
        if (repStatesDO == null) {
    		SelectQueryImpl sql = new SelectQueryImpl(new Table("AssetReplenishmentStates"));
            sql.addSelectColumn(Column.getColumn("AssetReplenishmentStates","*"));
            repStatesDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("ASSETREPENISHMENTSTATESCACHE",repStatesDO,tableNames);
    	}
        ArrayList<Long> replenishmentStates = new ArrayList<Long>();
        if (repStatesDO!=null) {
        	Iterator it = repStatesDO.getRows("AssetReplenishmentStates");
        	while(it.hasNext()){
        		Row row = (Row)it.next();
        		replenishmentStates.add((Long)row.get("RESOURCESTATEID"));
        	}
        }
    	return replenishmentStates;
    }
    
	/**
	 * Counts assets at siteId whose state is one of the replenishment states and whose product is
	 * productId, or is any product of productTypeId when productId is null. For example, productId
	 * 42 gives productIds [42], and the type id is then not consulted at all.
	 */
	public static Long fetchCurrentInventoryCount(Long siteId, Long productTypeId, Long productId) throws Exception {
		Collection<Long> productIds = null;
		if(productId!=null){
			productIds = new ArrayList<Long>();
			productIds.add(productId);
		}else{
			// With no product given, every product id under the product type is collected, so the
			// count covers the whole type.
			productIds = ComponentDOUtil.getInstance().getComponentIDs(productTypeId);
		}
		Collection<Long> replenishmentStateIDs = fetchReplenishmentStates(); 
        Long inventoryCount = AssetDOUtil.getInstance().getCount(siteId, replenishmentStateIDs, productIds, null);

        // A null count from getCount is turned into 0, so callers such as
        // fetchReplenishmentInventoryCount can put the value straight into a response.
        if (inventoryCount == null) {
            inventoryCount = 0L;
        }

        return inventoryCount;
	}
	
	/**
	 * Detaches every asset whose ResourceAssociation row points at parentAssetId. Each child is
	 * set to In Store, its user, department, used_by_asset and loan dates are cleared, and the
	 * comment becomes both the state history and history text. The transient value
	 * from=parent_asset goes with each bulk update.
	 */
	public void dissociateAssets(Long parentAssetId, Long operationUserId, String comments) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("Resources", "RETAINUSERSITE"));
        // The loop walks the Resources rows that this left join brings in. An association row with
        // no matching Resources row therefore produces no update.
        sql.addJoin(new Join("ResourceAssociation", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), parentAssetId, QueryConstants.EQUAL);
        
        sql.setCriteria(criteria);
        DataObject resourceAssociationDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
        
        // A null comment is replaced with a fixed text so the state history and history
        // description are never sent empty.
        if(comments == null){
        	comments = "Dissociated from the parent asset state/owner changes";
        }
        
		if (resourceAssociationDO.containsTable("Resources")) {
			Iterator it = resourceAssociationDO.getRows("Resources");
			HashMap transient_values = new HashMap();
			transient_values.put("from", "parent_asset");
			int totalassets = 0;
			JSONArray assetList = new JSONArray();
			// The total number of rows is read before the loop so the last row can be told apart.
			// With 250 children the batches are sent at rows 100, 200 and 250, the last one
			// holding 50 entries.
			int actualAssets = resourceAssociationDO.size("Resources");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				totalassets++;
				
				Long assetId = row.getLong("RESOURCEID");
				
				JSONObject inputData = new JSONObject();
				inputData.put("state", new JSONObject().put("name", "In Store"));
				inputData.put("user", JSONObject.NULL);
				inputData.put("department", JSONObject.NULL);
				inputData.put("used_by_asset", JSONObject.NULL);
				inputData.put("loan_start", JSONObject.NULL);
				inputData.put("loan_end", JSONObject.NULL);
				inputData.put("id", assetId);
                inputData.put("state_history_comments", comments);
                inputData.put("history_description", comments);
	   
				assetList.put(inputData);

				/** Once a hundred records are collected or it is the end of the loop, invoke the bulk update api **/
				if ((assetList.length() == 100) || (totalassets == actualAssets)) {
					// A failed bulk call throws with the batch JSON in the message. Batches sent
					// before it are not undone by this method, so a failure can leave some
					// children detached and others not.
					APIRequest req = SDPAPIUtil.invokeBulkUpdateAPI("asset_asset", null, assetList, operationUserId, Boolean.valueOf(true), 
						    Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true), transient_values, Boolean.valueOf(false), Boolean.valueOf(false));
					
					if (!SDPAPIUtil.isAPICallSuccessfull(req)) {
						throw new Exception("Exception while dissociating the associated assets : " + assetList.toString());
					}
					 // A fresh array is started after each send, so the next batch counts from
					 // zero again.
					 assetList = new JSONArray();
				}

			}
		}
    }
	
	 /**
	  * Same update as the parent-based overload, but the ids come from the caller instead of a
	  * ResourceAssociation query. An empty list sends nothing. With exactly 100 ids, both the size
	  * test and the end test hold at the 100th id, so one call is made.
	  */
	 public void dissociateAssets(List<Long> assetIds, Long operationUserId, String comments) throws Exception {
		
		  if(!assetIds.isEmpty()){
			  
			  if(comments == null){
		        	comments = "Dissociated from the parent asset state/owner changes";
		        }
				
				HashMap transient_values = new HashMap();
				transient_values.put("from", "parent_asset");
				int totalassets = 0;
				JSONArray assetList = new JSONArray();
				int actualAssets = assetIds.size();
				// totalassets climbs together with i, so totalassets == actualAssets holds only on
				// the last list element, which is what sends the final partial batch.
				for(int i = 0; i < assetIds.size(); i++ ){
					totalassets++;
					
					Long assetId = assetIds.get(i);
				   
					JSONObject inputData = new JSONObject();
					inputData.put("state", new JSONObject().put("name", "In Store"));
					inputData.put("user", JSONObject.NULL);
					inputData.put("department", JSONObject.NULL);
					inputData.put("used_by_asset", JSONObject.NULL);
					inputData.put("loan_start", JSONObject.NULL);
					inputData.put("loan_end", JSONObject.NULL);
					inputData.put("id", assetId);
	                inputData.put("state_history_comments", comments);
	                inputData.put("history_description", comments);
		   
					assetList.put(inputData);

					/** Once a hundred records are collected or it is the end of the loop, invoke the bulk update api **/
					if ((assetList.length() == 100) || (totalassets == actualAssets)) {
							APIRequest req = SDPAPIUtil.invokeBulkUpdateAPI("asset_asset", null, assetList, operationUserId, Boolean.valueOf(true), 
								    Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true), transient_values, Boolean.valueOf(false), Boolean.valueOf(false));
							
							if (!SDPAPIUtil.isAPICallSuccessfull(req)) {
									throw new Exception("Exception while dissociating the associated assets : " + assetList.toString());
							}
							assetList = new JSONArray();
					 }

				 }
				
		  }
			
    }


    /**
     * Finds the children associated with parentAssetId and updates each one with the parent as
     * used_by_asset, the given user and department, cleared loan dates and the comment as history
     * text. The site is set only for children that retain the user's site. Updates go out in
     * batches of 100 through the bulk API.
     */
    public void changeStateForAssociatedResources(Long parentAssetId,Long userId,Long deptId, Long siteId,Long resourceStateId, Long operationUserId,String comments) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("Resources", "RETAINUSERSITE"));
        sql.addJoin(new Join("ResourceAssociation", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), parentAssetId, QueryConstants.EQUAL);
        
        sql.setCriteria(criteria);
        DataObject resourceAssociationDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
        
		if (resourceAssociationDO.containsTable("Resources")) {
			Iterator it = resourceAssociationDO.getRows("Resources");
			HashMap transient_values = new HashMap();
			
			// Reads the transient "from" value of the request held in APIContext, so a request
			// must be in context. A user_deletion origin is passed on unchanged, so downstream
			// history code still sees the deletion. Any other origin becomes parent_asset.
			String fromModule = (String) APIContext.getAPIRequest().getTransientValue("from");
			
			if("user_deletion".equals(fromModule)){
				transient_values.put("from", "user_deletion");
			}else{
				transient_values.put("from", "parent_asset");
			}
			int totalassets = 0;
			JSONArray assetList = new JSONArray();
			int actualAssets = resourceAssociationDO.size("Resources");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				totalassets++;
				// RETAINUSERSITE marks children whose site follows their owner. Only these
				// children receive a site value in the JSON below.
				boolean retainSite = (boolean) row.getBoolean("RETAINUSERSITE");
				Long assetId = row.getLong("RESOURCEID");
				
				JSONObject inputData = new JSONObject();
				inputData.put("used_by_asset", new JSONObject().put("id", parentAssetId));
				inputData.put("user", new JSONObject().put("id", userId));
				inputData.put("department", new JSONObject().put("id", deptId));
                inputData.put("loan_start", JSONObject.NULL);
                inputData.put("loan_end", JSONObject.NULL);
                inputData.put("id", assetId);
				inputData.put("history_description", comments);
				
				  if(retainSite){
								// A valid site id is sent as {"id": siteId}. Otherwise the site is
								// sent as an empty string.
								if (CommonUtil.isValidLong(siteId)) {
									JSONObject siteJSON = new JSONObject().put("id", siteId);
									inputData.put("site", siteJSON);
								} else {
									inputData.put("site", "");
								  }
								
					}

                        	 //to make user, department null 
                if (userId == null) {
                    inputData.put("user", JSONObject.NULL);
                }
                    
                if (deptId == null) {
                    inputData.put("department", JSONObject.NULL);
                }

                
                assetList.put(inputData);

                 		/** Once a hundred records are collected or it is the end of the loop, invoke the bulk update api **/
               if ((assetList.length() == 100) || (totalassets == actualAssets)) {
					APIRequest req = SDPAPIUtil.invokeBulkUpdateAPI("asset_asset", null, assetList, operationUserId, Boolean.valueOf(true), 
						    Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true), transient_values, Boolean.valueOf(false), Boolean.valueOf(false));
					
					if (!SDPAPIUtil.isAPICallSuccessfull(req)) {
						throw new Exception("Exception while changing the state of the associated assets : " + assetList.toString());
					}
					 assetList = new JSONArray();
				}

			}
		}
    }

	
	  /**
	   * Closes the asset's open state history row by setting its ENDTIME to now, then adds a row
	   * for currentStateId, and returns the new STATEHISTORYID. For example, with an open row in
	   * state 3 and a call with current 5 and prev null, the open row is ended and the new row
	   * stores state 5 with previous state 3.
	   */
	  public Object populateAssetStateHistory(Long resourceId, Long currentStateId, Long prevStateId, Long userId, String comment) throws Exception {
        Long time = System.currentTimeMillis();
        Object stHistoryId = null;
        Criteria criteria = new Criteria(Column.getColumn("ResourceStateHistory", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
        // An open row is one whose ENDTIME is null. getRow takes a single row, so only one open
        // row per resource is expected here.
        criteria = criteria.and(new Criteria(Column.getColumn("ResourceStateHistory", "ENDTIME"), null, QueryConstants.EQUAL));
        DataObject resoStHistoryDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ResourceStateHistory", criteria);

        if (resoStHistoryDO.containsTable("ResourceStateHistory")) {
            Row stHisRow = resoStHistoryDO.getRow("ResourceStateHistory");
            	// When the caller reports no state change and an open row exists, that row's id is
            	// returned and nothing is written. This keeps repeated saves in the same state
            	// from adding duplicate history rows.
            	if (prevStateId != null && prevStateId.equals(currentStateId)) {
					return stHisRow.getLong("STATEHISTORYID");
				}
            stHisRow.set("ENDTIME", time);
            resoStHistoryDO.updateRow(stHisRow);

            // If the caller did not know the previous state, it is taken from the open row. When
            // no open row exists, prevStateId stays as passed, which may be null.
            if (prevStateId == null) {
                prevStateId = (Long) stHisRow.get("RESOURCESTATEID");
            }
        }

        Row row = new Row("ResourceStateHistory");
        row.set("RESOURCEID", resourceId);
        row.set("RESOURCESTATEID", currentStateId);
        row.set("PREVRESOURCESTATEID", prevStateId);
        row.set("USERID", userId);
        row.set("STARTTIME", time);
        row.set("COMMENTS", comment);
        resoStHistoryDO.addRow(row);
        // The ended row and the new row are written in one update. STATEHISTORYID is then read
        // from the returned data object by locating the added row in it.
        resoStHistoryDO = ResourcesUtil.getInstance().update(resoStHistoryDO);
        row = resoStHistoryDO.getRow("ResourceStateHistory", row);
        stHistoryId = row.get("STATEHISTORYID");
        return stHistoryId;

    }
	
	    /**
	     * Ends the asset's open owner history row, sets transient values on apiRequest that mark
	     * owner assign and de-assign notifications, and adds a new owner history row. When a
	     * used-by asset is set, an association history row is added too. stateHistoryId links the
	     * new row to the state change that caused it.
	     */
	    public void populateAssetOwnerAndAssociationHistory(Object stateHistoryId, APIRequest apiRequest, 
                                                            AssetBean newBean, AssetBean oldBean) throws Exception {
        Long currentTime = System.currentTimeMillis();
        Long userId = newBean.getUserID();
        Long deptId = newBean.getDepartmentID();
        Long usedByAssetId = newBean.getUsedByAssetID();
        String comment = newBean.getStateComment();
        Long resourceStateId = newBean.getAssetStateID();
        Long taskUserId = apiRequest.userId;
        Long resourceId = newBean.getId();
        // Notifications are off when the change came from user deletion or from a parent user's
        // change, the origins set by deAssignOwnership and retainUserSiteChange. A missing "from"
        // value leaves them on.
        boolean toNotify = ((apiRequest.getTransientValue("from") == null) || 
        			(!apiRequest.getTransientValue("from").equals("user_deletion") && !apiRequest.getTransientValue("from").equals("parent_user")));
        
        // An asset counts as loaned only when both loan_start and loan_end are set. The same test
        // on oldBean tells whether the asset was on loan before this update.
        boolean isLoaned = !newBean.isNull("loan_start") && !newBean.isNull("loan_end");
        	//new object should have the updated loan values
        	boolean isPreviouslyLoaned = !oldBean.isNull("loan_start") && !oldBean.isNull("loan_end");
        
        Criteria ownerCriteria = new Criteria(Column.getColumn("ResourceOwnerHistory", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
        ownerCriteria = ownerCriteria.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"), null, QueryConstants.EQUAL));
        DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ResourceOwnerHistory", ownerCriteria);
        Boolean retainOldOwnerHistoryChanges = false;
        // For In Repair when that state does not keep ownership, the open owner row is left open
        // so the owner is remembered through the repair. The exception is an owner who is no
        // longer an active user: then the row is closed as usual. For example, an owner with user
        // 12 who is still active keeps the open row.
        if(!ResourceStateInfoUtil.getInstance().isOwnershipEnabled(resourceStateId) && resourceStateId.equals(CommonAssetUtil.getInstance().getAssetStateId(IN_REPAIR))){
			retainOldOwnerHistoryChanges = true;
			if((dObj != null) && dObj.containsTable("ResourceOwnerHistory")){
				Row existingRow = dObj.getFirstRow("ResourceOwnerHistory");
				Long oldUserId = existingRow.getLong("USERID");
				//If user is not valid even if user is not present and disabled or null
				if((oldUserId != null) && !isActiveUser(oldUserId)){
					retainOldOwnerHistoryChanges = false;
				}
			}
		}
		
        // Closing the open row gives the ownership period an end time before any new row starts,
        // so at most one row per asset stays open.
        if ((dObj != null) && dObj.containsTable("ResourceOwnerHistory") && !retainOldOwnerHistoryChanges) {
            Row existingRow = dObj.getFirstRow("ResourceOwnerHistory");
            existingRow.set("ENDTIME", currentTime);
            /**checking whether the user id is active and its not leased/loaned and toNotify to notify user de-assign**/
            Long oldUserId = existingRow.getLong("USERID");
	            // A de-assign notice is marked only for a previous owner who is still active,
	            // whose asset was not on loan, and when notifications are on.
	            if(oldUserId != null && !isPreviouslyLoaned && isActiveUser(oldUserId) && toNotify){
					 apiRequest.setTransientValue("notifyDeAssignOwnerResourceId",resourceId);
					 apiRequest.setTransientValue("notifyDeAssignOwnerUserId",oldUserId);
	            }
            
            dObj.updateRow(existingRow);
            ResourcesUtil.getInstance().update(dObj);

            // If no state history id was passed in, the new owner row reuses the one from the
            // closed row, so the history stays linked to the last state change.
            if (stateHistoryId == null) {
		        stateHistoryId = existingRow.getLong("STATEHISTORYID");
		    }

      }

        /**checking whether the user id is present and its not leased/loaned and toNotify to notify user assign**/
        if(userId != null && !isLoaned && toNotify){
            apiRequest.setTransientValue("notifyAssignOwnerResourceIds",new Long[]{resourceId});
            apiRequest.setTransientValue("notifyAssignOwnerUserId",userId);
        }
		
        // A new owner history row is written only when the target state keeps ownership and there
        // is a user, department or used-by asset to record. Otherwise the asset is left with no
        // open owner row.
        if((ResourceStateInfoUtil.getInstance().isOwnershipEnabled(resourceStateId)) && (userId != null || deptId != null || usedByAssetId != null)){
	        DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().constructDataObject();
	        Row row = new Row("ResourceOwnerHistory");
	        row.set("RESOURCEID", resourceId);
	        row.set("STATEHISTORYID", stateHistoryId);
	        row.set("STARTTIME", currentTime);
	        row.set("ISLEASED", isLoaned);
	        row.set("TASKUSERID", taskUserId);
	        row.set("USERID", userId);
	        row.set("DEPTID", deptId);
	        row.set("COMMENTS", comment);
	        dataObject.addRow(row);
	            if (usedByAssetId!=null) {
	            	Row resoAssoHistoryRow = new Row("ResourceAssociationHistory");
	            	// The association history row takes RESOURCEOWNERID from the owner history row
	            	// built just above, and both rows are added in the same data object so they
	            	// are stored together.
	            	resoAssoHistoryRow.set("RESOURCEOWNERID", row.get("RESOURCEOWNERID"));
	                resoAssoHistoryRow.set("RESOURCEID", row.get("RESOURCEID"));
	                resoAssoHistoryRow.set("ASSTTORESOURCEID", usedByAssetId);
	                resoAssoHistoryRow.set("COMMENTS", comment);
	                dataObject.addRow(resoAssoHistoryRow);
	            }
	        ResourcesUtil.getInstance().add(dataObject);
        }

    }
	
	
	   public static boolean isIpv6Address(String address) {
         try {
             InetAddress inetAddr = InetAddress.getByName(address);
             return inetAddr instanceof Inet6Address;
         } catch (Exception exp) {
             return false;
         	}
   	 }
   	 
   	 /**
   	  * Scans the array for the object whose id equals id. If nothing matches, the element read
   	  * last is returned, which is the last entry of the array and is null when that entry is not
   	  * an object. An empty array returns a new empty JSONObject. For example, entries with ids 5
   	  * and 7 and a lookup of 9 return the entry with id 7.
   	  */
   	 public static JSONObject getInputJSONForBulkOp(JSONArray inputArray, Long id)
			throws Exception {
		JSONObject inputObject = new JSONObject();
		for (int ind = 0; ind < inputArray.length(); ind++) {
			inputObject = inputArray.optJSONObject(ind);
			if(inputObject!=null && id!=null && id.equals(inputObject.optLong("id"))){
				break;
			}
		}
		return inputObject;
	}
	
	 /**
	  * Returns a map that always holds the six keys PurchaseCost, OperationalCost, DisposalCost,
	  * CurrentCost, ComponentCost and TotalCost, each null when it could not be computed. A null
	  * assetId leaves all six null. Purchase cost comes from the row with the purchase factor,
	  * disposal cost from the rows with the disposal factor, and operational cost from every other
	  * factor.
	  */
	 public static HashMap<String, Double> getAssetCosts(Long assetId) throws Exception {
        HashMap<String, Double> costs = new HashMap<String, Double>();
        Double purchaseCost = null;
        Double operationalCost = null;
        Double componentCost = null;
        Double disposalCost = null;
        Double currentCost = null;
        Double totalCost = null;
        DataObject resCostDO = null;
        if (assetId != null) {
            resCostDO = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getResourceCosts(assetId);
            if (resCostDO != null && resCostDO.containsTable("ResourceCost")) {
                Long purchaseCostFactor = null;
                Long disposalCostFactor = null;
                purchaseCostFactor = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
                disposalCostFactor = CommonAssetUtil.getInstance().getCostFactorId("Disposal Cost");
                Criteria purchaseCostCri = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), purchaseCostFactor, QueryConstants.EQUAL);
                Long[] costFactors = new Long[2];
                costFactors[0] = purchaseCostFactor;
                costFactors[1] = disposalCostFactor;
                // Any cost factor other than purchase and disposal counts as operational. For
                // example, rows of 10.5 and 4.25 under two other factors give an operational cost
                // of 14.75.
                Criteria operationalCostCri = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), costFactors, QueryConstants.NOT_IN);
                Criteria disposalCostCri = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), disposalCostFactor, QueryConstants.EQUAL);
                Iterator<?> operationalCostRows = resCostDO.getRows("ResourceCost", operationalCostCri);
                Iterator<?> disposalCostRows = resCostDO.getRows("ResourceCost", disposalCostCri);
                Row purchaseCostRow = resCostDO.getRow("ResourceCost", purchaseCostCri);
                if (purchaseCostRow != null) {
                    Double purCost = (Double) purchaseCostRow.get("COST");
                    if (purCost != null) {
                        purchaseCost = ServiceDeskUtil.getDouble2Dec(purCost);
                    }
                }
                while (operationalCostRows.hasNext()) {
                    Row opCostRow = (Row) operationalCostRows.next();
                    Double opCost = (Double) opCostRow.get("COST");
                    if (opCost != null) {
                        // Each value goes through getDouble2Dec before it is added. A total stays
                        // null until a non-null COST is found, so rows whose COST is null do not
                        // turn the total into 0.
                        if (operationalCost == null) {
                            operationalCost = ServiceDeskUtil.getDouble2Dec(opCost);
                        } else {
                            operationalCost = operationalCost + ServiceDeskUtil.getDouble2Dec(opCost);
                        }
                    }
                }
                while (disposalCostRows.hasNext()) {
                    Row dispCostRow = (Row) disposalCostRows.next();
                    Double dispCost = (Double) dispCostRow.get("COST");
                    if (dispCost != null) {
                        if (disposalCost == null) {
                            disposalCost = ServiceDeskUtil.getDouble2Dec(dispCost);
                        } else {
                            disposalCost = disposalCost + ServiceDeskUtil.getDouble2Dec(dispCost);
                        }
                    }
                }

            }
            // Current cost is asked for only when a purchase cost exists. Component and total cost
            // are computed even when the asset has no ResourceCost rows.
            if (purchaseCost != null) {
                currentCost = AssetCostUtil.getInstance().getCurrentCost(assetId);
            }
            componentCost = AssetCostUtil.getInstance().getComponentCost(assetId);
            totalCost = AssetCostUtil.getInstance().getTotalCost(purchaseCost, operationalCost, disposalCost, componentCost);
        }

        costs.put("PurchaseCost", purchaseCost);
        costs.put("OperationalCost", operationalCost);
        costs.put("DisposalCost", disposalCost);
        costs.put("CurrentCost", currentCost);
        costs.put("ComponentCost", componentCost);
        costs.put("TotalCost", totalCost);

        return costs;
    }
    
     /**
      * Loads the vendor under the OrganizationInfo personality. It throws a ServiceDeskException
      * with the no-data error code when the result is empty and holds no SDOrganization table.
      */
     public static DataObject getVendorDetails(Long vendorID) throws Exception{
         Criteria criteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), vendorID,QueryConstants.EQUAL);
         DataObject vendorDO = ResourcesUtil.getInstance().getForPersonality("OrganizationInfo",criteria);
         if(vendorDO.isEmpty() && ! vendorDO.containsTable("SDOrganization")){
             ServiceDeskException sde = new ServiceDeskException("Vendor does not exist.");
             sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
             throw sde;
         }

         return vendorDO;
     }
     
     /**
      * Any missing vendor is reported by the exception from getVendorDetails before NAME is read.
      */
     public String getVendorName(Long vendorID)throws Exception{
      DataObject dobj=getVendorDetails(vendorID);
      Row row=dobj.getFirstRow("SDOrganization");
      return row.getString("NAME");
     }
	 
	  /**
	   * Marks the asset's LoanResources row for the loan as returned and leaves the asset's state
	   * as it is. If no row matches, nothing is written.
	   */
	  public void returnLoanedAssetWithoutChangingState(Long resourceId,Long loanId) throws Exception{
		  	Criteria cri = new Criteria(Column.getColumn("LoanResources", "RESOURCEID"), resourceId,QueryConstants.EQUAL); 
			cri=cri.and(Column.getColumn("LoanResources","LOANID"),loanId,0);
			DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("LoanResources",cri);
			if((dObj != null) && dObj.containsTable("LoanResources")){
				Row loanRow = dObj.getFirstRow("LoanResources");
				loanRow.set("ISRETURNED",true);
				dObj.updateRow(loanRow);
				com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(dObj);
			}
	 }
	 
	 /**
	  * false selects states where ownership is mandatory. true selects states that keep ownership
	  * but do not require it. The two results therefore never share a state id.
	  */
	 public static ArrayList<Long> getOwnerMandatoryStates(boolean maintainOwnershipOnly) throws Exception{
        Criteria cri = null;
        if (!maintainOwnershipOnly) {
            cri = new Criteria(Column.getColumn("ResourceState", "ISOWNERSHIPMANDATORY"), true, QueryConstants.EQUAL);
        }
        else {
            cri = new Criteria(Column.getColumn("ResourceState", "MAINTAINOWNERSHIP"), true, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("ResourceState", "ISOWNERSHIPMANDATORY"), false, QueryConstants.EQUAL));
        }
        DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ResourceState",cri);
        ArrayList<Long> mandatoryOwnerList =new ArrayList<Long>();
        if(dob != null){
            Iterator it = dob.getRows("ResourceState");
            while(it.hasNext()){
                Row row =(Row)it.next();
                mandatoryOwnerList.add((Long)row.get("RESOURCESTATEID"));
            }
        }
        return mandatoryOwnerList;
    }
	 
	 /**
	  * Returns COMPONENTPRICE from the first vendor and component row, which is null if that
	  * column is null. With no such row the result is 0.
	  */
	 public static Double getPriceForVendor(Long vendorId,Long componentId) throws Exception{
        Criteria cri = new Criteria(Column.getColumn("ComponentVendor", "VENDORID"), vendorId,QueryConstants.EQUAL);
        cri=cri.and(new Criteria(Column.getColumn("ComponentVendor","COMPONENTID"),componentId,QueryConstants.EQUAL));
        DataObject priceObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ComponentVendor",cri);
        if((priceObj != null) && priceObj.containsTable("ComponentVendor")){
            Row priceRow = priceObj.getFirstRow("ComponentVendor");
            return (Double)priceRow.get("COMPONENTPRICE");
        }
        return 0d;
    }
	 
	/**
	 * Returns the ids of resources whose association points directly at resourceId, one level deep
	 * only. excludeComponent adds a filter on the joined resource type so that components are left
	 * out.
	 */
	public List<Long> getImmediateAssociatedResources(Long resourceId, boolean excludeComponent) throws Exception {
		List<Long> associatedResources = new ArrayList<Long>();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
		sql.addSelectColumn(Column.getColumn(null, "*"));
		sql.addJoin(new Join("ResourceAssociation", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
		sql.addJoin(new Join("Resources", "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, Join.LEFT_JOIN));
		sql.addJoin(new Join("ComponentDefinition", "ComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, Join.LEFT_JOIN));
		sql.addJoin(new Join("ComponentType", "ResourceType", new String[]{"RESOURCETYPEID"}, new String[]{"RESOURCETYPEID"}, Join.LEFT_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), resourceId, QueryConstants.EQUAL);
		if(excludeComponent){
			criteria = criteria.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Component", QueryConstants.NOT_EQUAL));
		}
		sql.setCriteria(criteria);
		DataObject resourceAssociationDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		if (resourceAssociationDO.containsTable("ResourceAssociation")) {
			Iterator<Row> it = resourceAssociationDO.getRows("ResourceAssociation");
			while (it.hasNext()) {
				Row resourceAssociationRow = it.next();
				Long rId = (Long) resourceAssociationRow.get("RESOURCEID");
				associatedResources.add(rId);
			}
		}
		return associatedResources;
	}
   
    /**
     * True only when refFieldName is a key of WORKSTATION_REF_ENTITY. Matching is exact and
     * case-sensitive.
     */
    public static boolean hasRefFieldName(String refFieldName){
     boolean criteria = false;
     if(WORKSTATION_REF_ENTITY.containsKey(refFieldName)){
          criteria = true;
     }
   
     return criteria;
	}
	
	 /**
	  * Builds, but does not store, a data object with the rows that record the current owner of a
	  * new asset: state history, lease, owner, owner history and association rows. These are taken
	  * from the current bean and resourceRow. When there is no user, no department and no used-by
	  * asset, the data object comes back empty.
	  */
	 public static DataObject getAssetOwnerDetails(InputData inputData, Long userID, Row resourceRow) throws Exception {
		        DataObject ownerDO = ResourcesUtil.getInstance().constructDataObject();
		        AssetBean currentBean = (AssetBean) inputData.getCurrentBeanObject();
		        
		        String isLeased = null;
		        // A loan is detected from loan_start alone, and loan_end is read later only in
		        // that case.
		        if(!currentBean.isNull("loan_start")){
		        	isLeased = "on";
		        }
		        
		        boolean isLease = false;
		        Long leaseStartLong = null;
		        Long leaseEndLong = null;
		        
		        String assignedType = null;
		        // A used-by asset takes precedence. When it is present, the asset is associated
		        // with that parent and the bean's user and department are not used for the owner
		        // row.
		        if(!currentBean.isNull("used_by_asset")){
		        	assignedType = "Associate";
		        }else{
		        	assignedType = "Assign";
		        }
		        String user = null;
		        String department = null;
		        if(!currentBean.isNull("user")){
		        	JSONObject userObj = currentBean.optJSONObject("user");
		        	user = userObj.optString("id");
		        }
		        
		        if(!currentBean.isNull("department")){
		        	JSONObject deptObj = currentBean.optJSONObject("department");
		        	department = deptObj.optString("id");
		        }
		        
		        Long resourceStateId = (Long) resourceRow.get("RESOURCESTATEID");
		        
		        Long ownerUserId = null;
		        Long deptId = null;
		        
		        // Ids arrive as strings from optString. A missing id gives an empty string, and
		        // new Long then throws NumberFormatException.
		        if(user != null)
		        	ownerUserId = new Long(user);
		        
		        if(department != null)
		        	deptId = new Long(department);
		        
		        if (isLeased != null) {
		        	JSONObject startTime = currentBean.optJSONObject("loan_start");
		        	JSONObject endTime = currentBean.optJSONObject("loan_end");
		        	leaseStartLong = startTime.optLong("value");
		        	leaseEndLong = endTime.optLong("value");
		            isLease = true;
		        }
		        
		        String asset = null;
		        if(!currentBean.isNull("used_by_asset")){
		        	JSONObject assetObj = currentBean.optJSONObject("used_by_asset");
		        	asset = assetObj.optString("id");
		        }
		        // One timestamp is shared by the state history and owner history rows so the two
		        // periods start at the same moment.
		        if (ownerUserId != null || deptId != null ||asset!=null) {
		            Long time = System.currentTimeMillis();
		            Row resourceStateHistoryRow = new Row("ResourceStateHistory");
		            resourceStateHistoryRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
		            resourceStateHistoryRow.set("RESOURCESTATEID", resourceStateId);
		            resourceStateHistoryRow.set("STARTTIME", time);
		            resourceStateHistoryRow.set("USERID", userID);
		            resourceStateHistoryRow.set("COMMENTS", currentBean.getStateComment());
		            ownerDO.addRow(resourceStateHistoryRow);
		            
		            if(isLease){
		            	Row rlRow = new Row("ResourceLease");
		            	rlRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
		            	rlRow.set("STARTTIME", leaseStartLong);
		            	rlRow.set("ENDTIME", leaseEndLong);
		            	ownerDO.addRow(rlRow);
		            	}
		            
		            Row row = new Row("ResourceOwner");
		            row.set("RESOURCEID", resourceRow.get("RESOURCEID"));
		            
		            Row assetOwnerHistoryRow = new Row("ResourceOwnerHistory");
		            assetOwnerHistoryRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
		            assetOwnerHistoryRow.set("STARTTIME", time);
		            // The owner history row copies STATEHISTORYID from the state history row in
		            // the same data object. Adding both rows together keeps that link when they
		            // are stored.
		            assetOwnerHistoryRow.set("STATEHISTORYID", resourceStateHistoryRow.get("STATEHISTORYID"));
		            assetOwnerHistoryRow.set("ISLEASED", isLease);
		            assetOwnerHistoryRow.set("TASKUSERID", userID);
		            assetOwnerHistoryRow.set("COMMENTS", currentBean.getStateComment());
		            // Assign path: the owner and owner history rows take the bean's user and
		            // department directly.
		            if(assignedType.equals("Assign") &&(ownerUserId != null || deptId != null)){
		            	row.set("USERID", ownerUserId);
			            row.set("DEPTID", deptId);
			            assetOwnerHistoryRow.set("USERID", ownerUserId);
			            assetOwnerHistoryRow.set("DEPTID", deptId);
			            ownerDO.addRow(row);
			            ownerDO.addRow(assetOwnerHistoryRow);
		            }
		            // Associate path: an association row links the asset to the parent. The owner
		            // is copied from the parent's ResourceOwner row, if the parent has one.
		            // Without one, the owner row carries only RESOURCEID.
		            if(assignedType.equals("Associate")){
		            	Row resoAssoRow = new Row("ResourceAssociation");
		            	resoAssoRow.set("RESOURCEOWNERID", row.get("RESOURCEOWNERID"));
		            	resoAssoRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
		            	resoAssoRow.set("ASSTTORESOURCEID", new Long(asset));
		            	ownerDO.addRow(resoAssoRow);
		            	
		            	DataObject associatedOwnerDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ResourceOwner", new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"),new Long(asset), QueryConstants.EQUAL));	
		            	if(!associatedOwnerDO.isEmpty()){
		            		Row assoOwnerRow = associatedOwnerDO.getFirstRow("ResourceOwner");
		            		Long assoOwnerId = (Long)assoOwnerRow.get("USERID");
		            		Long assoDeptId = (Long)assoOwnerRow.get("DEPTID");
		            		row.set("USERID", assoOwnerId);
		        	        row.set("DEPTID", assoDeptId);
		        	        assetOwnerHistoryRow.set("USERID", assoOwnerId);
		        	        assetOwnerHistoryRow.set("DEPTID", assoDeptId);
		            	}
		            	Row asOwnerHisRow  = new Row("ResourceAssociationHistory");
		            	asOwnerHisRow.set("RESOURCEOWNERID", assetOwnerHistoryRow.get("RESOURCEOWNERID"));
		            	asOwnerHisRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
		            	asOwnerHisRow.set("ASSTTORESOURCEID", new Long(asset));
		            	ownerDO.addRow(asOwnerHisRow);
		            	ownerDO.addRow(row);
		            	ownerDO.addRow(assetOwnerHistoryRow);
		            }
		        }
		        
		        return ownerDO;
		    }
	 
	 /**
	  * Looks up the resource type name for a component type within the data object returned by
	  * getComponentTypes, first reading RESOURCETYPEID and then the matching ResourceType row. The
	  * result is null when no ResourceType row matches.
	  */
	 public static String getResourceTypeForComponentTypeId(Long componentTypeID) throws Exception {

        String returnValue = null;
        Criteria criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeID, QueryConstants.EQUAL);
        DataObject resourceTypeDO = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getComponentTypes();
        Object resourceTypeID = resourceTypeDO.getValue("ComponentType", "RESOURCETYPEID", criteria);
        Criteria resTypeCri = new Criteria(Column.getColumn("ResourceType", "RESOURCETYPEID"), resourceTypeID, QueryConstants.EQUAL);
        DataObject resourcetypeDO = resourceTypeDO.getDataObject("ResourceType", resTypeCri);

        if (resourcetypeDO.containsTable("ResourceType")) {
            Row resourceTypeRow = resourcetypeDO.getFirstRow("ResourceType");
            returnValue = (String) resourceTypeRow.get("TYPE");
        }
        return returnValue;
    }
	
	  /**
	   * Returns the product (COMPONENTID) of the resource, or null when no Resources row exists
	   * for resourceID.
	   */
	  public static Long getComponentID(Long resourceID) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));
        sql.addSelectColumn(Column.getColumn("Resources", "COMPONENTID"));
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        Criteria c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
        sql.setCriteria(c);
        DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
        if (!dob.isEmpty()) {
            Row resourceRow = dob.getRow("Resources");
            return (Long) resourceRow.get("COMPONENTID");
        }
        return null;


    }
	
	  /**
	   * Follows Resources → ComponentDefinition → ComponentType → ResourceType and returns true
	   * only when TYPE equals "Component" exactly.
	   */
	  public static boolean isComponentByResourceId(Long resourceId) throws Exception {
        String[] componentId = new String[]{"COMPONENTID"};

        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
		Join join = new Join("Resources", "ComponentDefinition",componentId, componentId, Join.LEFT_JOIN);
		sqImpl.addJoin(join);

        String[] componentTypeId = new String[]{"COMPONENTTYPEID"};
		Join join_componentType = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_componentType);

        String[] resourceTypeId = new String[]{"RESOURCETYPEID"};
		Join join_resourceType = new Join("ComponentType", "ResourceType",resourceTypeId, resourceTypeId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_resourceType);

        Criteria c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
		sqImpl.setCriteria(c);
        sqImpl.addSelectColumn(Column.getColumn("ResourceType", "*"));
        DataObject dO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sqImpl);
		
        if(dO.containsTable("ResourceType")) {
			Row resourceTypeRow = dO.getFirstRow("ResourceType");
            String resourceType =(String) resourceTypeRow.get("TYPE");
			if (resourceType.equals("Component")){
				return true;
            }
        }
        return false;
    }
	
	  /**
	   * Counts the NetworkInfo rows for the workstation by walking the iterator. A workstation
	   * with no adapters gives 0.
	   */
	  public static int networkAdapterCount(long resId) throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("NetworkInfo"));
        sq.addSelectColumn(Column.getColumn("NetworkInfo","NETWORKID"));
        sq.setCriteria(new Criteria(Column.getColumn("NetworkInfo","WORKSTATIONID"), resId, QueryConstants.EQUAL));
        DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
        int adapterCount = 0;

        if (dObj.containsTable("NetworkInfo")) {
            Iterator it = dObj.getRows("NetworkInfo");

            while (it.hasNext()) {
                adapterCount++;
                it.next();
            }
        }
        return adapterCount;
    }
	
	/**
	 * Months are zero-based. For example, 0 gives "Jan" and 11 gives "Dec", while 12 or a negative
	 * number gives null. The map is rebuilt on each call.
	 */
	public static String getMonth(int num) throws Exception {

		HashMap<Integer, String> monthMapping = new HashMap<Integer, String>();
        monthMapping.put(0, "Jan");
        monthMapping.put(1, "Feb");
        monthMapping.put(2, "Mar");
        monthMapping.put(3, "Apr");
        monthMapping.put(4, "May");
        monthMapping.put(5, "Jun");
        monthMapping.put(6, "Jul");
        monthMapping.put(7, "Aug");
        monthMapping.put(8, "Sep");
        monthMapping.put(9, "Oct");
        monthMapping.put(10, "Nov");
        monthMapping.put(11, "Dec");
		
		return (monthMapping.get(num));

	}
	
	 /**
	  * Returns a map with one entry, from the resource id to its state description. The inner join
	  * means a resource without a matching ResourceState row, or a missing resource, gives an
	  * empty map.
	  */
	 public static HashMap<Long, String> getResourceStateAsMap(Long resourceid) throws Exception {
        HashMap<Long, String> resState = new HashMap<Long, String>();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCESTATEID"));
        sql.addSelectColumn(Column.getColumn("ResourceState", "RESOURCESTATEID"));
        sql.addSelectColumn(Column.getColumn("ResourceState", "STATEDESC"));
        sql.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceid, QueryConstants.EQUAL));
        sql.addJoin(new Join("Resources", "ResourceState", new String[]{"RESOURCESTATEID"}, new String[]{"RESOURCESTATEID"}, Join.INNER_JOIN));
        DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
        if (dob != null && !dob.isEmpty()) {
            Row resRow = dob.getRow("ResourceState");
            resState.put(resourceid, (String) resRow.get("STATEDESC"));
        }
        return resState;
    }
	
	 /**
	  * Builds a data object holding a CIHISTORYDETAILS row for one hardware or software item, plus
	  * a new CIHISTORY header row when existingHistoryDO has none. existingHistoryDO is merged in
	  * before the result is returned. Nothing is stored here.
	  */
	 public static DataObject populateCiHistory(Long ciId, Long operationTime, JSONObject dataObject, String tableName, 
												DataObject existingHistoryDO, String operationName) throws Exception {
        DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
        // The operation id is looked up by operationName. A missing row logs a severe message and
        // throws, so no history is built without a valid operation.
        DataObject operationDO = ResourcesUtil.getInstance().get("AuditOperation", new Criteria(Column.getColumn("AuditOperation", "OPERATIONSTRING"), operationName, QueryConstants.EQUAL));
		Long operationId = null;
		if(operationDO.containsTable("AuditOperation")){
			operationId =(Long) operationDO.getFirstRow("AuditOperation").get("OPERATION");
		}
        if (operationId == null) {
            LOGGER.log(Level.SEVERE, "Data inconsistency detected in the database in the table AuditOperation. There is no row corresponding to the operation string: Delete");
            throw new Exception("Data inconsistency detected in the database.");
        }
        String editMode = "sdp.admin.api.key.head";
		// Without a current user, the header stores user id 0 and user name "-".
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		String userName = "-";
        if (userId == null) {
            userId = 0L;
        } else {
			userName = ServiceDeskUtil.getInstance().getUserName(userId);
		}
        Row row = null;
        if (existingHistoryDO == null || !existingHistoryDO.containsTable("CIHISTORY")) {
            row = new Row("CIHISTORY");
            row.set("CIID", ciId);
            row.set("OPERATIONTIME", operationTime);
            row.set("EDITMODE", editMode);
            row.set("USERID", userId);
			row.set("USERNAME", userName);
        }
        Row historyRow = new Row("CIHISTORYDETAILS");

        // When a previous history object is passed in, the detail row attaches to that header's
        // HISTORYID instead of starting a second header. This lets several items share one history
        // entry.
        if (existingHistoryDO != null && existingHistoryDO.containsTable("CIHISTORY")) {
            historyRow.set("HISTORYID", existingHistoryDO.getFirstRow("CIHISTORY").get("HISTORYID"));
        } else {
            historyRow.set("HISTORYID", row.get("HISTORYID"));
        }
		String attribute = "";
		String additionalInfo = "";
		String primaryKey = "";
		// Each table name chooses which JSON keys become the attribute, the primary key and the
		// summary text. A table name not listed here leaves all three empty.
		if("NetworkInfo".equals(tableName)) {
			attribute = "Network";
			String macAddr = "";
			String ipAddr = "";
			String nic = "";
			String gateway = "";
			String dhcpServer = "";
			if(dataObject!=null){
				// Read failures are caught and printed. additionalInfo is assigned last, so it
				// stays empty when any read before it fails.
				try{
					macAddr = (String)dataObject.get("mac_address");
					ipAddr = (String)dataObject.get("ip_address");
					nic = (String)dataObject.get("name");
					gateway = (String)dataObject.get("gateway");
					dhcpServer = (String)dataObject.get("dhcp_server");
					primaryKey = macAddr;
					additionalInfo = "IP Address - "+ipAddr+","+"Mac Address - "+macAddr+","+
						"NIC - "+nic+","+"Default Gateway - "+gateway+","+" DHCP Server - "+dhcpServer;
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		} else if("ProcessorInfo".equals(tableName)) {
			attribute = "Processor";
			String processorName = "";
			String manufacturer = "";
			String cpu_Speed = "";
			String coreCount = "";
			Double cpuSpeed = null;
			if(dataObject!=null){
				try{
					processorName = (String)dataObject.get("name");
					manufacturer = (String)dataObject.get("manufacturer");
					cpuSpeed = dataObject.getDouble("speed");
					if (cpuSpeed != null) {
						// Speed is divided by 1000 for display in GHz. For example, 2400 gives
						// "2.4".
						Double cpuSpeedInGHz = cpuSpeed / 1000;
						cpu_Speed = cpuSpeedInGHz.toString();
					}
					if (!(dataObject.isNull("number_of_cores"))) {
						coreCount = (String)dataObject.get("number_of_cores");
					} else {
						coreCount = "-";
					}
					primaryKey = processorName;
					additionalInfo = "Processor Name - "+processorName+","+"Manufacturer - "+manufacturer+","+
						"CPU Speed - "+cpu_Speed+" GHz "+","+"Number of Cores - "+coreCount;
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		} else if("MotherBoardInfo".equals(tableName)){
			attribute = "Motherboard";
			String serialNumber = "";
			String manufacturer = "";
			String product = "";
			String model = "";
			String version = "";
			String partNo = "";
			String primaryBusType = "";
			String secondaryBusType = "";
			String deviceStatus = "";
			String description = "";
			if(dataObject!=null){
				try{
					// Each field falls back to an empty string when it is null or missing, so the
					// summary never contains the word "null".
					serialNumber = !dataObject.isNull("serial_number")?(String)dataObject.get("serial_number"):"";
					manufacturer = !dataObject.isNull("manufacturer")?(String)dataObject.get("manufacturer"):"";
					product = !dataObject.isNull("product")?(String)dataObject.get("product"):"";
					model = !dataObject.isNull("model")?(String)dataObject.get("model"):"";
					version = !dataObject.isNull("version")?(String)dataObject.get("version"):"";
					partNo = !dataObject.isNull("part_number")?(String)dataObject.get("part_number"):"";
					primaryBusType = !dataObject.isNull("primary_bus_type")?(String)dataObject.get("primary_bus_type"):"";
					secondaryBusType = !dataObject.isNull("secondary_bus_type")?(String)dataObject.get("secondary_bus_type"):"";
					deviceStatus = !dataObject.isNull("device_status")?(String)dataObject.get("device_status"):"";
					description = !dataObject.isNull("description")?(String)dataObject.get("description"):"";
					primaryKey = product;
					additionalInfo = "Product - "+product+","+"Serial No - "+serialNumber+","+
						"Manufacturer - "+manufacturer+","+"Model - "+model+","+"Version - "+version+","+
						"Part Number - "+partNo+","+"PrimaryBusType - "+primaryBusType+","+"SecondaryBusType - "+secondaryBusType+","+
						"Device Status - "+deviceStatus+","+"Description - "+description;
				}catch(Exception e){
					e.printStackTrace();
					LOGGER.log(Level.INFO,"Exception while fetching the CI history details...");
				}
			}
		} else if("HardDiskInfo".equals(tableName)){
			attribute = "HardDisk";
			String model = "";
			String serialNo = "";
			Long capacity = null;
			if(dataObject!=null){
				try{
					model = (String)dataObject.get("model");
					serialNo = (String)dataObject.get("serial_number");
					capacity = dataObject.getLong("capacity");
					// The capacity in bytes is divided by 1024³ (1073741824, which fits in an
					// int). For example, 536870912000 gives 500.0 GB.
					Float capacityInGB = (Float)(new Float(capacity)/(1024*1024*1024));
					primaryKey = model;
					additionalInfo = "Model -"+model+" ,Serial Number -"+
						serialNo+" ,Capacity -"+capacityInGB.toString()+" GB";
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		} else if("MonitorInfo".equals(tableName)){
			attribute = "Monitor";
			String monitorType = "";
			String serialNo = "";
			String manufacturer = "";
			if(dataObject!=null){
				try{
					monitorType = (String)dataObject.get("monitor_type");
					serialNo = (String)dataObject.get("serial_number");
					manufacturer = (String)dataObject.get("manufacturer");
					primaryKey = monitorType;
					additionalInfo = "Monitor Type -"+monitorType+" ,Serial Number -"+
						serialNo+" ,Manufacturer -"+manufacturer;
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		} else if("MouseInfo".equals(tableName)){
			attribute = "Mouse";
			String mouseType = "";
			String serialNo = "";
			String manufacturer = "";
			if(dataObject!=null){
				try{
					mouseType = (String)dataObject.get("mouse_type");
					serialNo = (String)dataObject.get("mouse_serial_number");
					manufacturer = (String)dataObject.get("mouse_manufacturer");
					primaryKey = mouseType;
					additionalInfo = "Mouse Type -"+mouseType+" ,Serial Number -"+
						serialNo+" ,Manufacturer -"+manufacturer;
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		} else if("SoftwareInfo".equals(tableName)){
			attribute = "Software";
			if(dataObject!=null){
				try{
					// For software only the name of the nested software object is recorded. The
					// primary key stays empty.
					JSONObject swObject = (JSONObject)dataObject.get("software");
					String swName = (String)swObject.get("name");
					additionalInfo = swName;
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		} else if("PortInfo".equals(tableName)) {
			attribute = "Port";
			if(dataObject!=null){
				try{
					additionalInfo = (String)dataObject.get("name");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		// Item rows have no old or new value, so those columns and the conversion type are filled
		// with "-".
		historyRow.set("ATTRIBUTE", attribute);
        historyRow.set("CONVERSIONTYPE", "-");
        historyRow.set("NEWVALUE", "-");
        historyRow.set("OLDVALUE", "-");
		historyRow.set("PRIMARYKEY", primaryKey);
		historyRow.set("OPERATION",operationId);
		historyRow.set("ADDITIONALINFO", additionalInfo);
		if(row!=null){
			dObj.addRow(row);
		}
		dObj.addRow(historyRow);
		if(existingHistoryDO != null){
			dObj.merge(existingHistoryDO);
		}
        return dObj;
    }
	
	/**
	 * Finds RecentItems rows linked through AssetRI to any of the given asset ids and deletes them
	 * in one update. Only the RecentItems rows are marked as deleted in the data object.
	 */
	public static void removeRecentItems(ArrayList<Long> resourceIds) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AssetRI"));
        sq.addSelectColumn(Column.getColumn("AssetRI","ASSETID"));
        sq.addSelectColumn(Column.getColumn("RecentItems","ITEMID"));
        Join join = new Join("AssetRI", "RecentItems",new String[]{"ITEMID"}, new String[]{"ITEMID"}, Join.INNER_JOIN);
        sq.addJoin(join);
        sq.setCriteria(new Criteria(Column.getColumn("AssetRI", "ASSETID"), resourceIds.toArray(), QueryConstants.IN));
        DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);

        if (dObj != null && dObj.containsTable("RecentItems")) {
            Iterator it = dObj.getRows("RecentItems");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                dObj.deleteRow(row);
            }
            com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(dObj);
        }
    }
	
	/**
	 * Builds the list_info for a product_type list call. The root criterion requires is_visible,
	 * and AND children are added for asset-only, a name search, IT category and each excluded
	 * name. Paging starts at dropdownLength × pagesToSkip + 1; for example, 25 rows and 2 pages
	 * give a start index of 51.
	 */
	public static JSONArray getProductTypesToSelect(JSONObject defaultDropdownData, int dropdownLength, int pagesToSkip, String searchText, Boolean isAssetsAlone, JSONObject params) throws Exception {
		// optBoolean returns false when the key is missing, so the IT filter is opt-in.
		Boolean isITCategory = params.optBoolean("isITCategory");
											
								/*****Search Criteria for Product Types*****/
	    JSONObject search_criteria = new JSONObject();
		JSONArray children_criteria = new JSONArray();
		JSONObject childrenJSON = null;
		search_criteria.put("field", "is_visible")
					   .put("value", "true")
					   .put("condition", "is");
		if(isAssetsAlone){
			childrenJSON = new JSONObject();
			childrenJSON.put("field", "type.name")
				 .put("value", "Asset")
				 .put("condition", "is")
				 .put("logical_operator", "AND");
			children_criteria.put(childrenJSON);
		}
		if(searchText != null && !"".equals(searchText.trim())){
			childrenJSON = new JSONObject();
			childrenJSON.put("field", "name")
				 .put("value", searchText)
				 .put("condition", "like")
				 .put("logical_operator", "AND");
			children_criteria.put(childrenJSON);
		}
		if(isITCategory){
			childrenJSON = new JSONObject();
			childrenJSON.put("field", "category.name")
			 .put("value", IT_CATEGORY)
			 .put("condition", "is")
			 .put("logical_operator", "AND");
			children_criteria.put(childrenJSON);
		}
		if(!params.isNull("Exclude_List")){
		JSONArray exclude_List = params.getJSONArray("Exclude_List");
		for(int index = 0; index<exclude_List.length(); index++){
		// Each excluded name goes through getEditedProductType first, and the value returned is
		// what the "is not" condition compares against.
		String editedProductTypeName = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getEditedProductType(exclude_List.getString(index));
		childrenJSON = new JSONObject();
			childrenJSON.put("field", "name")
				 .put("value", editedProductTypeName)
				 .put("condition", "is not")
				 .put("logical_operator", "AND");
			children_criteria.put(childrenJSON);
		 }
		
		}

		JSONObject list_info = new JSONObject();
		if(children_criteria.length() > 0){
			search_criteria.put("children", children_criteria);
		}
		list_info.put("search_criteria", search_criteria);
		list_info.put("row_count", dropdownLength);
		list_info.put("sort_field", "name");
		if (pagesToSkip > 0) {
			list_info.put("start_index", (dropdownLength * pagesToSkip) + 1);
		}
					   
		JSONArray fieldsReq = new JSONArray()
		 		.put("id")
		 		.put("name");
		list_info.put("fields_required",fieldsReq);

		JSONArray result = SDPAPIUtil.getJSONArrayForEntity("product_type", list_info, null, true, true);
		JSONArray product_types = new JSONArray();
		// With a default entry, it is put first on page 0 only, so it appears once across all
		// pages. Without a default entry, the API result is returned as it is.
		if (defaultDropdownData != null) {
			if (pagesToSkip == 0) {
				product_types.put(defaultDropdownData);
			}
			for (int i = 0; i < result.length(); i++) {
				product_types.put(result.optJSONObject(i));
			}
		}else{
			product_types = result;
		}

		return product_types;
	}
	

	/**
	 * Builds product criteria step by step: the first criterion to appear becomes the root and
	 * later ones become AND children. For example, type 7, asset-only and the search "Dell" give a
	 * root of all_product_type.id = 7 with children [asset type, name like Dell]. With no filters
	 * search_criteria stays null, and org.json's put drops the key.
	 */
	public static JSONArray getProductsToSelect(JSONObject defaultDropdownData, Long componentTypeId,  int dropdownLength, int pagesToSkip, String searchText, Boolean isAssetsAlone) throws Exception {
		JSONObject search_criteria = null;
		if(componentTypeId != null && componentTypeId != 0 && !"0".equals(componentTypeId)){
			search_criteria = new JSONObject();
			search_criteria.put("field", "all_product_type.id")
					   .put("condition", "=")
					   .put("value",componentTypeId);
		}
		if(isAssetsAlone){
			JSONObject isAssetCri = new JSONObject().put("field","all_product_type.asset_type.name")
						   .put("condition", "=")
						   .put("value", "Asset");
			if(search_criteria == null){
				search_criteria = isAssetCri;	
			}else{
				isAssetCri.put("logical_operator", "AND");
				search_criteria.put("children", new JSONArray().put(isAssetCri));
			}
		}
		if(searchText != null && !"".equals(searchText.trim())){
			JSONObject isAssetCri = new JSONObject().put("field","name")
						   .put("condition", "like")
						   .put("value", searchText);
			if(search_criteria == null){
				search_criteria = isAssetCri;	
			}else{
				isAssetCri.put("logical_operator", "AND");
				 JSONArray children = new JSONArray();
				// If the root already has children from the asset filter, the name filter is added
				// to that array instead of replacing it.
				if(search_criteria.has("children")){
					children = search_criteria.optJSONArray("children");
				}
				search_criteria.put("children", children.put(isAssetCri));
			}
			
			
		}
		
					   
		JSONArray fieldsReq = new JSONArray().put("id").put("name");
		JSONObject list_info = new JSONObject().put("row_count", dropdownLength);
	    if (pagesToSkip > 0) {
		   list_info.put("start_index", (dropdownLength * pagesToSkip) + 1);
	    }
		list_info.put("search_criteria", search_criteria);
		list_info.put("fields_required",fieldsReq);

		JSONArray result = SDPAPIUtil.getJSONArrayForEntity("product", list_info,null, true, true);
		JSONArray products = new JSONArray();
		if (defaultDropdownData != null) {
			if (pagesToSkip == 0) {
				products.put(defaultDropdownData);
			}
			for (int i = 0; i < result.length(); i++) {
				products.put(result.optJSONObject(i));
			}
		}else{
			products = result;
		}

		
		return products;
	}
	
	/**
	 * Returns OSNAME from the first OsInfo row of the workstation, or null when it has none.
	 */
	private String getOsName(Long resourceId) throws Exception {
		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("OsInfo",new Criteria(Column.getColumn("OsInfo", "WORKSTATIONID"), resourceId,QueryConstants.EQUAL));
			if(dob!=null && dob.containsTable("OsInfo")){
			return dob.getFirstRow("OsInfo").getString("OSNAME");
		}
		return null;
	}
	
	 /**
	  * Reads GlobalConfig through the cache, loading and caching the whole table when the cache
	  * holds nothing. It returns the Role / "Allow Remote Control Access" value. A null value
	  * means true; otherwise Boolean.parseBoolean applies, so only "true" in any case gives true.
	  */
	 public boolean checkGlobalRemoteRole() throws Exception{
    
        DataObject glbDO = (DataObject) CacheUtil.getFromCache("GLOBALCONFIG");
        if (glbDO == null || glbDO.isEmpty()) {
            glbDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance ().get ("GlobalConfig", (Criteria) null);
            ArrayList tableLst = new ArrayList();
            tableLst.add("GlobalConfig");
            CacheUtil.addToCache("GLOBALCONFIG", glbDO, tableLst);
        }
       Criteria crit11 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Role", QueryConstants.EQUAL);
        Criteria crit22 = crit11.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Allow Remote Control Access", QueryConstants.EQUAL));

        Row rowRol = glbDO.getRow("GlobalConfig", crit22);
        String rda = (String) rowRol.get("PARAMVALUE");
        boolean rdaCtrl = true;
        if (rda != null) {
            rdaCtrl = Boolean.parseBoolean(rda);
        }
        return rdaCtrl;
    }
    
	/**
	 * Looks the state id up in the data object of all resource states and returns its STATEDESC,
	 * or null when the id is not found.
	 */
	public static String getAssetStateDesc(Long stateId) throws Exception{
		String stateDesc = null;
		DataObject dataObject = ResourceStateInfoUtil.getInstance().getAllResourceStateDO();
		Criteria criDefaultTypes = new Criteria(new Column("ResourceState", "RESOURCESTATEID"), stateId, QueryConstants.EQUAL);
		Iterator iterator = dataObject.getRows("ResourceState", criDefaultTypes);
		if (iterator.hasNext()) {

			Row row = (Row) iterator.next();
			stateDesc =  (String) row.get("STATEDESC");
		}
		return stateDesc;
	}
	
	
	/**
	 * Handles the inventory count request. A site id of -1 becomes null before the permission
	 * check and the count. Every failure, including the permission and missing-type errors, is
	 * caught and turned into failure messages, so the method returns a result rather than
	 * throwing.
	 */
	public APIResult fetchReplenishmentInventoryCount(JSONObject inputJSON) throws Exception {
		
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("inventory_count", false);
          
		try {
							JSONObject siteObj = inputJSON.optJSONObject("site");
							Long siteId = null;
							if(siteObj != null){
								siteId = siteObj.optLong("id");
							}
							// -1 is the only value treated specially. A site object without an id
							// gives 0 from optLong, and 0 is passed on as it is.
							if(siteId != null && siteId.longValue() == -1L){
								siteId = null;
							}
							Long userId = ServiceDeskUtil.getInstance().getUserId();
							Boolean isUserAllowedToViewSite = isUserAllowedForSite(userId, siteId);
        
							if(!isUserAllowedToViewSite) {
								LOGGER.log(Level.SEVERE, "userID: {0} can't view site with siteId: {1}", new Object[]{userId.toString(), siteId != null ? siteId.toString() : "null"});
								throw new SDPAPIException(4001, "site.id");
							}
							JSONObject productTypeObj = inputJSON.optJSONObject("asset_module");
							JSONObject productObj = inputJSON.optJSONObject("product");
							Long productTypeId = null;
							Long productId = null;
							if(productTypeObj != null){
								productTypeId = productTypeObj.optLong("id");
							}
							if(productObj != null){
								productId = productObj.optLong("id");
							}
							// productTypeId is null only when asset_module is absent. An
							// asset_module object with no id gives 0 and passes this check.
							if(productTypeId == null){
								throw new SDPAPIException(4012,"asset_module.id");
							}
							Long count = fetchCurrentInventoryCount(siteId, productTypeId, productId);
			    
							er.setData(new JSONObject().put("assets_count", count));
							
							em.addLocalizedSuccessMessage("sdp.inventory.wsDetails.auditHistory.success");
							er.addMessages(em);
						 }
					catch (Exception e) {
						em.addFailure(e);
						er.addMessages(em);
					}
      		return new APIResult(er);
	}

	/**
	 * For users with the SDAdmin role, copies the existing link array into one that is one element
	 * longer and adds the replenishment-states link at the end. Other users' links are left
	 * unchanged. The response data must be a JSONObject array.
	 */
	public void getLinksForReplenishments(APIResult linksObj, APIRequest req) throws Exception{
		JSONObject[] linksArr = (JSONObject[]) linksObj.er.getData();
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",req.userId)){
			JSONObject repStateObj = new JSONObject();
			repStateObj.put("method", "get");
			repStateObj.put("name", "asset_state_for_replenishment");
			repStateObj.put("href", "/asset_replenishment_states");

			JSONObject[] linksArray = new JSONObject[linksArr.length + 1];

			for (int ind = 0; ind < linksArr.length; ind++) {
				linksArray[ind] = linksArr[ind];
			}
			linksArray[linksArr.length] = repStateObj;
			linksObj.er.setData(linksArray);
		}
	}
    
    /**
     * Returns COMPONENTTYPENAME of the first ComponentType row with the given id.
     */
    public static String getProductType(Long productTypeId) throws Exception{
        
        return (String) com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ComponentType",
                         new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"),productTypeId,QueryConstants.EQUAL)).getFirstRow("ComponentType").get("COMPONENTTYPENAME");
    }

    public APIResult getAssociatedProductsAssetCount(APIRequest apiRequest) throws Exception{
        new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_dependencies_count", false);
        Long ciTypeId = null;
        JSONObject popupJSON = null;
        int assetCount = popupJSON.getInt("ci");
        // The product count in the response is the size of the map that getProductsMap returns for
        // the request's entity id.
        Map<String, String> productList = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getProductsMap(apiRequest.entityId);
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("products",productList.size());
        jsonObj.put("assets",assetCount);
        er.setData(jsonObj);
        return new APIResult(er);
    }
    
     /**
      * Returns null, not an empty list, for an empty array. Callers must check for null. For
      * example, [1,"a"] gives [1, "a"].
      */
     public static ArrayList convertJSONArrayToList(JSONArray jArray){
        ArrayList toReturn = null;
        
        if(jArray.length() > 0){
            toReturn = new ArrayList();
            for(int i=0; i < jArray.length(); i++){
                toReturn.add(jArray.get(i));
            }
        }
        return toReturn;
    }

    /**
     * Chooses between updating the existing ResourceToCost row and adding a new one, depending on
     * whether costs were already computed for the asset. Changes are merged into dobj, and storing
     * them is left to the caller.
     */
    public void updateAssetCosts(DataObject dobj, Long assetId, Boolean updateAllCosts) throws Exception {
        if (assetId != null) {
            if (AssetCostUtil.getInstance().isCostCalculated(assetId)) {
                updateCostsOfAsset(dobj, assetId, updateAllCosts);
            } else {
                addCostsOfAsset(dobj, assetId);
            }
        }
    }

    /**
     * Updates the asset's ResourceToCost row. With updateAllCosts, all four costs are recomputed
     * and invalid values become 0, except total, which falls back to the purchase cost. For
     * example, purchase 500 with no valid total stores 500 as the total. Without updateAllCosts,
     * only the current cost is refreshed.
     */
    private void updateCostsOfAsset(DataObject dobj, Long assetId, Boolean updateAllCosts) throws Exception {
        if (assetId != null) {
            SelectQuery query = new SelectQueryImpl(new Table("ResourceToCost"));
            query.addSelectColumn(Column.getColumn("ResourceToCost", "*"));
            Criteria criteria = new Criteria(Column.getColumn("ResourceToCost", "RESOURCEID"), assetId, QueryConstants.EQUAL);
            query.setCriteria(criteria);

            DataObject costObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(query);
            Row costRow = costObj.getFirstRow("ResourceToCost");

            if (updateAllCosts) {
                HashMap<String, Double> costs = getAssetCosts(assetId);

                Double purchaseCost = CommonUtil.isValidDouble(costs.get("PurchaseCost")) ? costs.get("PurchaseCost") : 0d;
                Double operationalCost = CommonUtil.isValidDouble(costs.get("OperationalCost")) ? costs.get("OperationalCost") : 0d;
                Double currentCost = CommonUtil.isValidDouble(costs.get("CurrentCost")) ? costs.get("CurrentCost") : 0d;
                Double totalCost = CommonUtil.isValidDouble(costs.get("TotalCost")) ? costs.get("TotalCost") : purchaseCost;

                costRow.set("PURCHASECOST", purchaseCost);
                costRow.set("OPERATIONALCOST", operationalCost);
                costRow.set("CURRENTCOST", currentCost);
                costRow.set("TOTALCOST", totalCost);
            } else {
                Double currentCost = AssetCostUtil.getInstance().getCurrentCost(assetId);
                currentCost = CommonUtil.isValidDouble(currentCost) ? currentCost : 0d;

                costRow.set("CURRENTCOST", currentCost);
            }

            costObj.updateRow(costRow);
            dobj.merge(costObj);

            Boolean isAsset = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().isAsset(assetId);
            // A resource that is not an asset, such as a component, passes a full update on to its
            // parent so the parent's totals include its cost. The recursion ends at an asset or at
            // a resource with no parent.
            if (!isAsset && updateAllCosts) {
                Long parentId = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getParentResourceID(assetId);
                if (parentId != null) {
                    updateAssetCosts(dobj, parentId, true);
                }
            }
        }
    }

    /**
     * Inserts a new ResourceToCost row with the raw values from getAssetCosts. Unlike the update
     * path, nulls are stored as null instead of 0.
     */
    private void addCostsOfAsset(DataObject dobj, Long assetId) throws Exception {
        HashMap<String, Double> costs = getAssetCosts(assetId);

        Double purchaseCost = costs.get("PurchaseCost");
        Double operationalCost = costs.get("OperationalCost");
        Double currentCost = costs.get("CurrentCost");
        Double totalCost = costs.get("TotalCost");

        DataObject costObj = ResourcesUtil.getInstance().constructDataObject();
        Row costRow = new Row("ResourceToCost");
        costRow.set("RESOURCEID", assetId);
        costRow.set("PURCHASECOST", purchaseCost);
        costRow.set("OPERATIONALCOST", operationalCost);
        costRow.set("CURRENTCOST", currentCost);
        costRow.set("TOTALCOST", totalCost);
        costObj.addRow(costRow);

        dobj.merge(costObj);
    }
    
    /**
     * Sums key over all objects. Entries whose key is missing or null are skipped, because
     * org.json's isNull is true for both. Values go through toString and Long.valueOf, so {"a":3},
     * {"a":"4"} and {} give 7, while "3.5" throws NumberFormatException.
     */
    public long getTotal(JSONArray jsonArray, String key) {
        long total = 0;
        for (int i = 0; i < jsonArray.length(); i++) {
            if(!((JSONObject)jsonArray.get(i)).isNull(key)){
               total = total+Long.valueOf(((JSONObject)jsonArray.get(i)).opt(key).toString());
           }
        }
        return total;
    }

    /**
     * Collapses repeated processor names into one entry with a count suffix. For example,
     * ["i5","i5","i7"] gives "i5 (2)" and "i7". The order follows the HashSet in both branches, so
     * it is unspecified.
     */
    public ArrayList<String> getUniqueProcessorList(ArrayList<String> processorList) {
        Set<String> uniqueProcessorSet = new HashSet<>(processorList);
        int defaultCount = 1;
        ArrayList<String> uniqueProcessorList = new ArrayList<>();
        if (processorList.size() != uniqueProcessorSet.size()) {
            HashMap<String,Integer> duplicateProcessors = new HashMap<>();
            uniqueProcessorSet = new HashSet<>();
            for (String processorName : processorList) {
                if (uniqueProcessorSet.add(processorName)) {
                    duplicateProcessors.put(processorName, defaultCount);
                } else {
                    int count = duplicateProcessors.get(processorName);
                    duplicateProcessors.put(processorName, count + 1);
                }
            }
            for (String processorName : uniqueProcessorSet) {
                int count = duplicateProcessors.get(processorName);
                if (count != 1) {
                    uniqueProcessorList.add((processorName + " (" + count + ")").toString());
                } else {
                    uniqueProcessorList.add(processorName);
                }
            }
        } else {
            uniqueProcessorList = new ArrayList<>(uniqueProcessorSet);
        }
        return uniqueProcessorList;
    }

    /**
     * Returns null for any input.
     */
    public String getErrorMessage(Long assetId, Boolean isErrorString) throws Exception {
        return null;
    }
	   

	/**
	 * Returns TYPENAME of the first DiscoveryTypeConstants row with the given TYPEID.
	 */
	public String getDiscoveryTypeName(Long id) throws Exception {
		DataObject discoveryObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("DiscoveryTypeConstants", new Criteria(Column.getColumn("DiscoveryTypeConstants", "TYPEID"), id, QueryConstants.EQUAL));
		Row typeRow = discoveryObject.getFirstRow("DiscoveryTypeConstants");
		String name = typeRow.getString("TYPENAME");
		return name;
	}
	
	/**
	 * The inner join drops component types that have no category, so the result is null for them
	 * as well as for unknown ids.
	 */
	public static String getResourceCategoryForComponentType(Long componentTypeID)throws Exception{
        String returnValue = null;
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType"));
		String[] resourceCategoryId = new String[]{"RESOURCECATEGORYID"};
		Join join_ResourceType = new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, Join.INNER_JOIN);
        sqImpl.addJoin(join_ResourceType);
		
        Criteria criteria = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"), componentTypeID,QueryConstants.EQUAL);
        sqImpl.setCriteria(criteria);
        sqImpl.addSelectColumn(Column.getColumn("ComponentType","*"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceCategory","*"));
        DataObject resourceCategoryDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sqImpl);
        if(resourceCategoryDO.containsTable("ResourceCategory")){
            Row categoryRow = resourceCategoryDO.getFirstRow("ResourceCategory");
            returnValue = (String)categoryRow.get("CATEGORY");
        }
        return returnValue;
    }
	
	/**
	 * Collects the SOFTWAREINFOID values of the workstations' software rows and passes them to
	 * deleteInstalledCount in chunks of 100. For example, 250 ids give calls of 100, 100 and 50.
	 * Exceptions are printed and not rethrown.
	 */
	public void deleteInstalledSoftwares(ArrayList<Long> resourceIds) throws Exception {
        try {
            LOGGER.log(Level.INFO, "Delete software List, WorkStation id is -----> {0}", new Object[] {resourceIds});
            SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
            query.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
            query.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
            query.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), resourceIds.toArray(), QueryConstants.EQUAL));
            DataObject dObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(query);
            if (dObject.containsTable("SoftwareInfo")) {
                ArrayList swInfoIds = new ArrayList();
                Row rowObj = null;
                Iterator it = dObject.getRows("SoftwareInfo");
                while (it.hasNext()) {
                    rowObj = (Row) it.next();
                    swInfoIds.add((Long) rowObj.get("SOFTWAREINFOID"));
                }
				
			    if (swInfoIds.size()>0) {
                ArrayList tempSWInfoIds = new ArrayList();
                for (int i = 0; i < swInfoIds.size(); i++) {
                    tempSWInfoIds.add((Long) swInfoIds.get(i));
                    // The same list object is cleared and reused after each call, so the callee
                    // sees it emptied once it returns.
                    if (tempSWInfoIds.size() == 100) {
                        com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().deleteInstalledCount(tempSWInfoIds);
                        tempSWInfoIds.clear();
						}
                    }
                    if (tempSWInfoIds.size() > 0) {
                    	 com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().deleteInstalledCount(tempSWInfoIds);
                    }
                }
            }
        }
		catch (Exception e) {
				e.printStackTrace();
		}
    }	 
	/**
	 * True when getSoftwareForWS returns a non-empty data object for the workstation.
	 */
	public boolean isSoftwarePresent(Long wsId) throws Exception {

        DataObject dob = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getSoftwareForWS(wsId);
        if (dob.isEmpty()) {
            return false;
        }
		return true;
    }
	   
	/**
	 * Builds input limits for a user-defined field. Single-line and numeric fields read their
	 * column alias row: a FIXED_LENGTH other than -1 becomes max_length, and single-line fields
	 * otherwise get "3500". Multi-line fields always get "3500". For example, a single-line field
	 * with FIXED_LENGTH -1 and ONLY_NUMERIC true gives {"max_length":"3500","number_only":true}.
	 */
	public JSONObject getUDFConstraints (String fieldName, String tableName, String columnName) throws Exception {
		JSONObject constraintObj = new JSONObject();
		if(fieldName.startsWith("udf_sline_") || fieldName.startsWith("udf_long_")){
			DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
			if(udfDO.containsTable("ColumnAliases")){
				Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, QueryConstants.EQUAL);
			   	Row udfRow = udfDO.getRow("ColumnAliases",udfCriteria);
			   	if(udfRow != null){
					int fixed_length = (int)udfRow.get("FIXED_LENGTH");
					Boolean only_numeric = (boolean)udfRow.get("ONLY_NUMERIC");

				 	if(fixed_length != -1){
						constraintObj.put("max_length", String.valueOf(fixed_length));
				 	}
				 	else if (fieldName.startsWith("udf_sline_")){
						constraintObj.put("max_length", "3500");
				 	}
				 	// For single-line fields flagged numeric-only, number_only is set to the
				 	// boolean true.
				 	if(fieldName.startsWith("udf_sline_") && only_numeric) {
						constraintObj.put("number_only", only_numeric);
				 	}
			 	}
			} 
		}
		if (fieldName.startsWith("udf_mline_")) {
			constraintObj.put("max_length", "3500");
		}
		return constraintObj;
	}

	
	/**
	 * Maps a field type to its name prefix by the start of the type name. For example, "Pick List"
	 * with id 301 gives udf_pick_301. Types that match no prefix, such as "Checkbox", give
	 * udf_301.
	 */
	public String getDynamicFieldName (String fieldType, Long columnAliasesId) throws Exception{
		String fieldName = "udf_" + columnAliasesId;
		if(fieldType.startsWith("Single Line")){
			fieldName = "udf_sline_" + columnAliasesId;
		}
		else if(fieldType.startsWith("Multi Line")){
			fieldName = "udf_mline_" + columnAliasesId;
		}
		else if(fieldType.startsWith("Pick List")){
			fieldName = "udf_pick_" + columnAliasesId;
		}
		else if(fieldType.startsWith("Numeric")){
			fieldName = "udf_long_" + columnAliasesId;
		}
		else if(fieldType.startsWith("Date/Time")){
			fieldName = "udf_date_" + columnAliasesId;
		}
		return fieldName;
	}
	
	/**
	 * False for an unknown type, an inactive type, or any lookup failure. Otherwise the result is
	 * the inverse of INACTIVE.
	 */
	public boolean isVisibleProduct(Long componentTypeID){
		try {
			DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ComponentType",new Criteria(new Column("ComponentType", "COMPONENTTYPEID"), componentTypeID, QueryConstants.EQUAL));
			if(dob.isEmpty()){
				return false;
			}
			return !(dob.getFirstRow("ComponentType").getBoolean("INACTIVE"));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public String getFirstComponentID(){
		/*
		* This returns the First ComponentTypeID having Active Status.
		*/
		try {
			DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ComponentType",new Criteria(new Column("ComponentType", "INACTIVE"), false, QueryConstants.EQUAL));
			// Any exception also gives null, the same as having no active type. Which active type
			// comes first depends on the row order of the data object.
			if(dob == null || dob.isEmpty()){
				return null;
			}
			Row row =dob.getFirstRow("ComponentType");
			return row.get("COMPONENTTYPEID").toString();
		} catch (Exception e) {
			return null;
		}
		
	}
	
	 /**
	  * Returns the ids of all components as strings when typeId is null or not positive, and
	  * otherwise only those of that type. For example, typeId 0 returns every product id.
	  */
	 public static String [] getProductsMap(Long typeId) throws Exception {
        DataObject componentDO = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getAllComponentsDO();
        Criteria cr = null;
        if ((typeId != null) && (typeId > 0L)) {
            cr = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), typeId, QueryConstants.EQUAL);
        }
        Iterator iter2 = componentDO.getRows("ComponentDefinition", cr);
        ArrayList<String> products = new ArrayList();
        while (iter2.hasNext()) {
                Row comRow = (Row) iter2.next();
                Long key = (Long) comRow.get("COMPONENTID");
                products.add(key.toString());
            }
        String[] productIds = products.toArray(new String[products.size()]);
        return productIds;
    }
	 /**
	  * Pages through product_vendor_association 100 rows at a time, filtering by vendor id when
	  * one is given and otherwise by vendor name, and collects the linked product ids. It then
	  * lists products whose id is not among them, using the caller's list_info.
	  */
	 public APIResult getUnassociatedProductsforVendor(APIRequest apiRequest) throws Exception {
		new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_unassociated_products", false);
        Long vendorId = null;
        String vendorName = null;
        JSONObject inputData = apiRequest.inputData.getInputJSON();
			if(inputData.has("vendor") && inputData.get("vendor") != JSONObject.NULL) {
				JSONObject vendor =   inputData.getJSONObject("vendor");
				if(vendor.has("id") && vendor.get("id") !=  JSONObject.NULL) {
					vendorId = inputData.getJSONObject("vendor").getLong("id");
				}
				if(vendor.has("name") && vendor.get("name") !=  JSONObject.NULL){
					vendorName = (String) inputData.getJSONObject("vendor").get("name");
				}
			}
        JSONArray productIdsList = new JSONArray();
        JSONObject resultObject = null;
        Long start_index = 1L;
        // The do-while fetches at least one page and stops when the last page reports no more
        // rows. For example, 230 associations are read from start indexes 1, 101 and 201.
        do {
			JSONObject listinfo = new JSONObject();
			listinfo.put("fields_required", new JSONArray().put("product"));
			listinfo.put("start_index",start_index).put("sort_order","asc").put("sort_field", "id").put("row_count", 100);
			APIResult apiResult = null; 
			if(vendorId != null) {
				listinfo.put("search_criteria", new JSONObject().put("field", "vendor.id").put("condition", "is").put("values", new JSONArray().put(vendorId)));
				apiResult = SDPAPIUtil.invokeListAPICall("product_vendor_association", listinfo, null, null, true, false).result;
			}else if(vendorName != null){
				listinfo.put("search_criteria", new JSONObject().put("field", "vendor.name").put("condition", "=").put("values", new JSONArray().put(vendorName)));
				apiResult = SDPAPIUtil.invokeListAPICall("product_vendor_association", listinfo, null, null, true, false).result;
			}
					
			 resultObject = apiResult.getResultJSON(EntityOperation.GET);   			    
		   	JSONArray productList = resultObject.getJSONArray("product_vendor_associations");
			for (int count = 0; count < productList.length(); count++) {
				JSONObject productObj = productList.getJSONObject(count).getJSONObject("product");
				productIdsList.put(productObj.getLong("id"));
			}
			if(resultObject.getJSONObject("list_info").getBoolean("has_more_rows")){
				start_index = start_index+100L;
			}
        }
        while (resultObject.getJSONObject("list_info").getBoolean("has_more_rows"));
        JSONObject listInfo  = null;
			if(inputData.has("list_info") && inputData.get("list_info") != JSONObject.NULL) {
				listInfo  = inputData.getJSONObject("list_info");
			}          
        // Any search_criteria already in the caller's list_info is replaced by the exclusion
        // filter.
        listInfo.put("search_criteria" ,new JSONObject().put("field","id").put("condition", "is not").put("values", productIdsList));
        APIResult apiResult;
        apiResult = SDPAPIUtil.invokeListAPICall("product", listInfo, null, null, true, false).result;
        JSONObject productObject = apiResult.getResultJSON(EntityOperation.GET);
        er.setData(productObject);
        return new APIResult(er);
    }
	 /**
	  * Same paging and exclusion as the product case, with the roles of product and vendor
	  * swapped. The final vendor list is also limited to vendors whose deleted flag is false.
	  */
	 public APIResult getUnassociatedVendorsforProduct(APIRequest apiRequest) throws Exception {
		new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_unassociated_vendors", false);
        Long productId = null;
		String productName = null;
        JSONObject inputData = apiRequest.inputData.getInputJSON();
			if(inputData.has("product") && inputData.get("product") != JSONObject.NULL) {
				JSONObject vendor =   inputData.getJSONObject("product");
				if(vendor.has("id") && vendor.get("id") !=  JSONObject.NULL) {
					productId = inputData.getJSONObject("product").getLong("id");
				}
				if(vendor.has("name") && vendor.get("name") !=  JSONObject.NULL){
					productName = (String) inputData.getJSONObject("product").get("name");
				}
			}
        JSONArray vendorIdsList = new JSONArray();
        JSONObject resultObject = null;
        Long start_index = 1L;
        do {
			JSONObject listinfo = new JSONObject();
			listinfo.put("fields_required", new JSONArray().put("vendor"));
			listinfo.put("start_index",start_index).put("sort_order","asc").put("sort_field", "id").put("row_count", 100);
			APIResult apiResult = null; 
			if(productId != null) {
				listinfo.put("search_criteria", new JSONObject().put("field", "product.id").put("condition", "is").put("values", new JSONArray().put(productId)));
				apiResult = SDPAPIUtil.invokeListAPICall("product_vendor_association", listinfo, null, null, true, false).result;
			}else if(productName != null){
				listinfo.put("search_criteria", new JSONObject().put("field", "product.name").put("condition", "=").put("values", new JSONArray().put(productName)));
				apiResult = SDPAPIUtil.invokeListAPICall("product_vendor_association", listinfo, null, null, true, false).result;
			}
					
			 resultObject = apiResult.getResultJSON(EntityOperation.GET);   			    
		   	JSONArray vendorList = resultObject.getJSONArray("product_vendor_associations");
			for (int count = 0; count < vendorList.length(); count++) {
				JSONObject vendorObj = vendorList.getJSONObject(count).getJSONObject("vendor");
				vendorIdsList.put(vendorObj.getLong("id"));
			}
			if(resultObject.getJSONObject("list_info").getBoolean("has_more_rows")){
				start_index = start_index+100L;
			}
        }
        while (resultObject.getJSONObject("list_info").getBoolean("has_more_rows"));
        JSONObject listInfo  = null;
			if(inputData.has("list_info") && inputData.get("list_info") != JSONObject.NULL) {
				listInfo  = inputData.getJSONObject("list_info");
			}      
		// The id filter and the deleted filter are joined with AND, so excluded vendors and
		// deleted vendors are both left out.
		JSONObject serCrit =	new JSONObject().put("field","id").put("condition", "is not").put("values", vendorIdsList);
			serCrit.put("children" , new JSONArray().put(new JSONObject().put("field", "deleted").put("condition", "is").put("value", "false").put("logical_operator", "AND")));    
        listInfo.put("search_criteria" , serCrit);
        APIResult apiResult;
        apiResult = SDPAPIUtil.invokeListAPICall("vendor", listInfo, null, null, true, false).result;
        JSONObject vendorObject = apiResult.getResultJSON(EntityOperation.GET);
        er.setData(vendorObject);
        return new APIResult(er);
    }
	
	/**
	 * Reads the search limit from global config and caps it at 1000. For example, "1500" gives
	 * 1000. A missing value or a failed parse, such as a non-numeric string, gives 0.
	 */
	private static int getMaxCountForSearch(){
		Integer allowedCount = 0;
		Object value =null;
		try{
			value = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Asset_Workstation_Global_Search","searchLimit");
			if(value!=null){
				allowedCount = Integer.valueOf((String)value);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		if(allowedCount>1000){
			allowedCount = 1000;
			LOGGER.log(Level.WARNING,"we can't have global search limit more than 1000 so we are keeping it as 1000");
		}
		return allowedCount;
	}

    /**
     * True only when a Resources row has this id and ISLOANABLE true. Query errors are printed and
     * give false.
     */
    public static boolean isLoanableAsset(Long resourceId) {
		Boolean isLoanableAsset = false;
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
		sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		Criteria crit = new Criteria(Column.getColumn("Resources", "ISLOANABLE"), true, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
		sq.setCriteria(crit);
		try {
			DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
			if(dObj != null && dObj.containsTable("Resources")) {
				isLoanableAsset = true;
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isLoanableAsset;
	}
	/**
	 * Only restricted access can deny. Access is refused only when both checks fail: the logged-in
	 * technician shares no site with the user, and fails the site check for the user's site.
	 */
	public Boolean isLoggedUserAllowedForUser(Long userID) throws Exception {
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			if (!TechSiteMappingUtil.getInstance().isCommonSiteExistWithLoggedInTech(userID)
					&& !TechSiteMappingUtil.getInstance().validateLoggedInSiteTech(ServiceDeskUtil.getInstance().getUserSite(userID))) {
				return false;
			}
		}
		return true;
	}

    /**
     * Links a newly added asset to the module of the request's entity, taken as its sub-module id.
     * No product id is passed at this point.
     */
    public void add(AssetBean bean, DataObject dataObject, APIRequest apiRequest) throws Exception {
		Long moduleId = null;
		DynamicEntity entity = (DynamicEntity) apiRequest.entity;

		if(entity != null) {
			moduleId = entity.getSubModuleId();
		 }

		Object assetId = AssetDO.getInstance().getResourceID(dataObject);
		AssetUtil assetUtil = AssetUtil.getInstance();
		assetUtil.addAssetWithProductType(assetId, null, moduleId, dataObject);
	}

	/**
	 * Uses the diff map to pick the product-type update. When the module changed, the product ids
	 * are passed only if a product diff also exists. When only the product changed, the product
	 * update is used. With neither, nothing is called.
	 */
	public void update(AssetBean newBean, AssetBean oldBean, Map<String, FieldDiff> diffMap, DataObject dataObject, APIRequest apiRequest) throws Exception {
		Long productId = null;
		Long moduleId = null;
		Long oldProductId = null;
		Long oldModuleId = null;
		Long assetId = apiRequest.inputData.getCurrentEntityID();

		if (diffMap.containsKey("module")) {
			FieldDiff moduleDiff = diffMap.get("module");
			oldModuleId = (Long) moduleDiff.getOldValue();
			moduleId = (Long) moduleDiff.getNewValue();
		}

		if(diffMap.containsKey("product")) {
			FieldDiff productDiff = diffMap.get("product");
			oldProductId = (Long) productDiff.getOldValue();
			productId = (Long) productDiff.getNewValue();
		}

		AssetUtil assetUtil = AssetUtil.getInstance();

		if(moduleId != null && moduleId != oldModuleId) {
			if(productId != null && productId != oldProductId) {
				assetUtil.updateAssetWithProductType(assetId, productId, oldProductId, moduleId, oldModuleId, dataObject);
			} else {
				assetUtil.updateAssetWithProductType(assetId, null, null, moduleId, oldModuleId, dataObject);
			 }
		} else if(productId != null && productId != oldProductId) {
			assetUtil.updateAssetWithProduct(assetId, productId, oldProductId, dataObject);
		 }
	}

    /**
     * Builds a new map on each call. The lists come from Arrays.asList and are fixed in size, so
     * callers cannot add fields to them.
     */
    public HashMap<String, List> getChildFieldsForImport() {
		HashMap<String, List> entityFieldsMap = new HashMap<>();
		entityFieldsMap.put("network_adapters", Arrays.asList("ip_address", "mac_address"));
		entityFieldsMap.put("processors", Arrays.asList("name", "speed"));
		entityFieldsMap.put("hard_disks", Arrays.asList("disk_model", "disk_serial_number", "disk_capacity"));
		entityFieldsMap.put("mouse_devices", Arrays.asList("type"));
		entityFieldsMap.put("keyboards", Arrays.asList("type"));
		return entityFieldsMap;
	}
   
/**
 * Maps the component id to its name for every component of the given types. The query sorts by
 * name, and the result is keyed by id.
 */
public Hashtable getAllComponent(Collection<Long> typeIDs) throws Exception{
	  Hashtable ht = new Hashtable();
      SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
      sqImpl.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), typeIDs.toArray(), QueryConstants.IN));
      sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
      sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
      sqImpl.addSortColumn(new SortColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), true));
	  DataObject compDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sqImpl);
	  if(compDO.containsTable("ComponentDefinition")){
  		Iterator rows = compDO.getRows("ComponentDefinition");
    	while(rows.hasNext()) {
    	  Row row = (Row)rows.next();
    	  Long compId = (Long) row.get("COMPONENTID");
    	  String componentName = (String)row.get("COMPONENTNAME");
    	  ht.put(compId,componentName);
    	}
   	 }
    return ht;
}
/**
 * A userId of 0 stands for the current user. Without restricted access every site is allowed. With
 * it, the site must be a key in the user's site map; for example, sites {1, 4} allow site 4 and
 * deny site 2.
 */
public boolean isUserAllowedForSite(Long userId,Long siteId) throws Exception {
	userId = (userId != 0L) ? userId : ServiceDeskUtil.getInstance().getUserId();
	Boolean isUserAllowed = true;
	if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
		 isUserAllowed = false;
		 Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(userId);
		 if(siteDetails.containsKey(siteId)){
			 isUserAllowed = true;
		 }
	}
	return isUserAllowed;
}
/**
 * Accepts an array of ids or of objects with an id, loads each resource's site, and keeps the ids
 * the current user may see. A null current user or the system user keeps every resource found. Ids
 * with no Resources row are dropped.
 */
public ArrayList<Long> allowedAssets(JSONArray assets) throws Exception {
			
         ArrayList<Long> allowedAssets = new ArrayList<>();
         ArrayList<Long> asset_Ids = new ArrayList<>();
         for(int i=0;i<assets.length();i++) {
	        Long asset = null;
			if (assets.optJSONObject(i)!=null && assets.optJSONObject(i).has("id")) {
	            asset = assets.optJSONObject(i).optLong("id");
		        asset_Ids.add(asset);
   			}
			else {
	            // Entries that are neither objects with an id nor numbers give 0 through optLong
	            // and are queried as resource id 0.
	            asset = assets.optLong(i);
                asset_Ids.add(asset);
			}
         }
         SelectQuery selQuery = new SelectQueryImpl(Table.getTable("Resources"));
         selQuery.addSelectColumn(Column.getColumn("Resources", "SITEID"));
         selQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
         Criteria c = new Criteria(Column.getColumn("Resources", "RESOURCEID"),asset_Ids.toArray(),QueryConstants.IN);
         selQuery.setCriteria(c);
         DataObject site_Ids = ResourcesUtil.getInstance().get(selQuery);
		 Long userId = ServiceDeskUtil.getInstance().getUserId();
		 boolean isSystemUser = false;
		 if(userId == null || userId.equals(ServiceDeskUtil.getInstance().getSystemUser())){
			isSystemUser = true;
		 }
         if(site_Ids != null){
            Iterator itr = site_Ids.getRows("Resources");
            while (itr.hasNext()) {
               Row r = (Row) itr.next();
               Long resourceid = r.getLong("RESOURCEID");
               Long curSiteId = r.getLong("SITEID");

		         if(isSystemUser || isUserAllowedForSite(userId,curSiteId)) {
		             allowedAssets.add(resourceid);
				 }
		    }
         }
         return allowedAssets;
}
/**
 * Converts each value through the field type's valueOf and sums the results, with nulls counting
 * as 0. The display form of the total is returned only when isValidLong accepts it; otherwise the
 * result is null.
 */
public Object getTotal(JSONArray jsonArray, String fieldName, Field field) throws Exception {
        Long total = 0L;
		FieldType f = field.getFieldType();
		for (int i = 0; i < jsonArray.length(); i++) {
			total = total + getLongValue(f.valueOf(field, ((JSONObject)jsonArray.get(i)).opt(fieldName)));
		}
		if(CommonUtil.isValidLong(total)) {
				return f.getValueToDisplay(total, field);
		}
		return null;
}

/**
 * Null gives 0. Anything else is parsed from its string form, so a value such as "3.5" throws
 * NumberFormatException.
 */
public Long getLongValue(Object value)
{
		if(value == null) {
				return 0L;	
		}
		return Long.valueOf(value.toString());

}

/**
 * Any failure while collecting scan links is rethrown wrapped in a RuntimeException.
 */
public JSONArray getScanInfoLinks(APIRequest apiRequest) throws Exception {
		JSONArray links = new JSONArray();
		try {
				ScanDataAPIUtil.getInstance().getScanInfoLinks(apiRequest, links);
		}
		catch (Exception e) {
				throw new RuntimeException(e);
		}
		return links;
}

/**
 * Returns a new empty object on each call.
 */
public JSONObject getScanInfoData() throws Exception {
		JSONObject result = new JSONObject();
		return result;
}

/**
 * Returns the links it was given, unchanged.
 */
public JSONArray processLinks(APIRequest apiRequest, JSONArray links) {
	 	return links;
}

/**
 * Updates the assets owned by userId in helpdesk helpDeskID, acting as the system user. Each asset
 * gets the new department, or a cleared one, and assets that retain the user's site also get the
 * new site. The transient from=parent_user turns off owner notifications in
 * populateAssetOwnerAndAssociationHistory.
 */
public void retainUserSiteChange(Long userId, Long deptId, Long siteId,Long helpDeskID) throws Exception{
              SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ResourceOwner"));
               String[] resourceId = {"RESOURCEID"};
               Join resJoin = new Join("ResourceOwner", "Resources", resourceId, resourceId, Join.LEFT_JOIN);
               sqImpl.addJoin(resJoin);
               Criteria criteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), userId, QueryConstants.EQUAL);
               sqImpl.setCriteria(criteria);
               sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
               sqImpl.addSelectColumn(Column.getColumn("Resources", "RETAINUSERSITE"));
               sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEID"));
               sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "USERID"));
               // The current thread-local helpdesk, portal, user and validation flag are saved
               // before they are overwritten, and the finally block puts them back even when an
               // update fails.
               Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
               String previousDeskId = APIContext.getCurrentPortal();
               Long oldUserId = MDHThreadLocal.getUserId();
               Boolean oldSkipValidation = MDHThreadLocal.skipUserValidation();
               Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
               String comments = "Asset's department/site is changed as the associated user's department/site is changed";
               HashMap transient_values = new HashMap();
               transient_values.put("from", "parent_user");

		try {
               	MDHThreadLocal.setHelpdeskId(helpDeskID);
               	MDHThreadLocal.setUserId(systemUser);
               	MDHThreadLocal.setUserSkipValidation(true);
               	APIContext.storeCurrentPortal(helpDeskID.toString());
               	DataObject resourceOwnerDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sqImpl);

				if (resourceOwnerDO.containsTable("Resources")) {
					Iterator itr = resourceOwnerDO.getRows("Resources");
					JSONArray assetList = new JSONArray();
					int totalassets = 0;
					int actualAssets = resourceOwnerDO.size("Resources");
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
					 	totalassets++;
					 	boolean retainSite = (boolean) row.getBoolean("RETAINUSERSITE");
					 	Long assetId = row.getLong("RESOURCEID");
				
					 	JSONObject inputData = new JSONObject();
					 	inputData.put("id", assetId);
                	 	inputData.put("history_description", comments);
				
						// An invalid department id clears the department, so the asset does not
						// keep a department the user has left.
						if(CommonUtil.isValidLong(deptId)) {
							inputData.put("department", new JSONObject().put("id", deptId));
						}
						else {
							inputData.put("department", JSONObject.NULL);
						}
			
						if(retainSite) {
							if(CommonUtil.isValidLong(siteId)){
								inputData.put("site", new JSONObject().put("id", siteId));
                                   	}
							else {
									inputData.put("site", JSONObject.NULL);
								}	
						}	
						
						assetList.put(inputData);

			   			/** Once a hundred records are collected or it is the end of the loop, invoke the bulk update api **/
						if ((assetList.length() == 100) || (totalassets == actualAssets)) {
							APIRequest req = SDPAPIUtil.invokeBulkUpdateAPI("asset_asset", null, assetList, systemUser, Boolean.valueOf(true), 
							 Boolean.valueOf(false), Boolean.valueOf(true), Boolean.valueOf(true), transient_values, Boolean.valueOf(false), Boolean.valueOf(false));
							if (!SDPAPIUtil.isAPICallSuccessfull(req)) {
								throw new Exception("Exception while changing the associated assets : " + assetList.toString());
							}
						   	assetList = new JSONArray();
						  }
                    	 }
				   }
				 }
			  catch (Exception e) {
		             LOGGER.log(Level.SEVERE, "Exception while moving the associated assets ", e);
		             throw e;
		         }
               finally {
               	MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
               	APIContext.storeCurrentPortal(previousDeskId);
               	MDHThreadLocal.setUserId(oldUserId);
		           	MDHThreadLocal.setUserSkipValidation(oldSkipValidation);
		         }
       }


/**
 * Sets every asset owned directly by userId to To Be Returned, keeps the user, clears the loan
 * dates, and resets the department and site. Each asset is sent as a single update under the
 * system user, with thread-local context swapped and restored as in retainUserSiteChange.
 */
public void deAssignOwnership(Long userId,Long helpdeskId,boolean isUserDeletion) throws Exception {
    		 HashMap transient_values = new HashMap();
           	 transient_values.put("from", "user_deletion");
			 SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ResourceOwner"));
			 sqImpl.addJoin(new Join("ResourceOwner", "Resources", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
			 Criteria criteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), userId, QueryConstants.EQUAL);
			 sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"));
			 sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEID"));
			 sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "USERID"));
			 sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			 sqImpl.addSelectColumn(Column.getColumn("Resources", "RETAINUSERSITE"));

		 	 SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
		 	 sql.addSelectColumn(Column.getColumn("ResourceAssociation","RESOURCEOWNERID"));
		 	 DerivedColumn col = new DerivedColumn("RESOURCEOWNERID", sql);
		 	 // Owner rows referenced by a ResourceAssociation are left out. Assets whose ownership
		 	 // comes from a parent asset are therefore not changed here.
		 	 criteria = criteria.and(new Criteria(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"), col, QueryConstants.NOT_IN));
		 	 sqImpl.setCriteria(criteria);
			 Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
			 Long oldUserId = MDHThreadLocal.getUserId();
			 Boolean oldSkipValidation = MDHThreadLocal.skipUserValidation();
			 String previousDeskId = APIContext.getCurrentPortal();

		 	try {
		 		MDHThreadLocal.setHelpdeskId(helpdeskId);
				APIContext.storeCurrentPortal(helpdeskId.toString());
		 		MDHThreadLocal.setUserSkipValidation(true);
		 		MDHThreadLocal.setUserId(ServiceDeskUtil.getInstance().getSystemUser());

		 		DataObject resourceOwnerDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sqImpl);
		 		if (resourceOwnerDO.containsTable("ResourceOwner")) {
		 			Iterator itr = resourceOwnerDO.getRows("ResourceOwner");
		
		 			while (itr.hasNext()) {
		 				Row row = (Row) itr.next();
		 				Long resId = row.getLong("RESOURCEID");
		 				JSONObject inputData = new JSONObject();
				
		 				inputData.put("state", new JSONObject().put("name", "To Be Returned"));
		 				inputData.put("user", new JSONObject().put("id", userId));
		
		 				// RETAINUSERSITE is read from the Resources row of the same asset in the
		 				// joined result.
		 				boolean isRetainUserSite = (boolean) resourceOwnerDO.getRow("Resources",
		 						new Criteria(Column.getColumn("Resources", "RESOURCEID"), resId, QueryConstants.EQUAL)).getBoolean("RETAINUSERSITE");
		
		 				// On user deletion the department is cleared and retain_user_site is
		 				// turned off for assets that had it. Otherwise the department follows the
		 				// user's current department, and the site comes from that department or,
		 				// without one, from the user's own site.
		 				if (isUserDeletion) {
		 					inputData.put("department", JSONObject.NULL);
		 					if (isRetainUserSite) {
		 						inputData.put("retain_user_site", false);
		 					}
		 				} 
		 				else {
		 					Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(userId);
		 					inputData.put("department", (deptId != null) ? new JSONObject().put("id", deptId) : JSONObject.NULL);
		
		 					if (isRetainUserSite) {
			 					Long siteId = (deptId != null) ? ServiceDeskUtil.getInstance().getSiteOfDepartment(deptId)
				 						: ServiceDeskUtil.getInstance().getUserSite(userId);
		
			 					inputData.put("site", new JSONObject().put("id", siteId));
			 				}
			 			}
		
			 			inputData.put("loan_start", JSONObject.NULL);
		 				inputData.put("loan_end", JSONObject.NULL);
		 				inputData.put("id", resId);
		 				inputData.put("state_history_comments", "Asset property is changed due to the change in associated user.");
		 				inputData.put("history_description", "Asset property is changed due to the change in associated user.");
		
		 				APIRequest api = SDPAPIUtil.invokeUpdateAPI("asset_asset", resId, null, inputData, ServiceDeskUtil.getInstance().getSystemUser(),
		 					true, true, true, true, transient_values, false, false);
		
		 				if (!SDPAPIUtil.isAPICallSuccessfull(api)) {
							throw new Exception("Exception while updating asset state : " + inputData.toString());
		 				}
		
			 		}
			 	}
			} catch (Exception e) {
			 	LOGGER.log(Level.SEVERE, "Exception while moving the associated assets ", e);
			 	throw e;
			} finally {
			 	MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
			 	APIContext.storeCurrentPortal(previousDeskId);
			 	MDHThreadLocal.setUserId(oldUserId);
			 	MDHThreadLocal.setUserSkipValidation(oldSkipValidation);
			 }
	}
 /**
  * Moves assets from siteIds to newSiteId in two passes. The first pass moves assets owned under a
  * department of an old site to the department with the same name in the new site. The second pass
  * sets the site of every non-software resource located in the old sites. One array of JSON inputs
  * is shared by both passes, and its remainder is sent at the end.
  */
 public void modifySiteAssociation(String[] siteIds, Long newSiteId) throws Exception {
 	    Long userId = ServiceDeskUtil.getInstance().getUserId();
 		Criteria crt = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteIds, QueryConstants.IN);
 		DataObject usersDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("DepartmentDefinition", crt);
 		
 		Criteria chgcrt = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), newSiteId, QueryConstants.EQUAL);
 		DataObject chgusersDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("DepartmentDefinition", chgcrt);
 		
 		SelectQuery resSq = new SelectQueryImpl(Table.getTable("Resources"));
 		resSq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
 		resSq.addSelectColumn(Column.getColumn("Resources", "SITEID"));
 		resSq.addSelectColumn(Column.getColumn("ResourceType", "RESOURCETYPEID"));
 		resSq.addSelectColumn(Column.getColumn("Resources", "RETAINUSERSITE"));
 		resSq.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"));
 		resSq.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEID"));
 		resSq.addSelectColumn(Column.getColumn("ResourceOwner", "DEPTID"));
 		resSq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
 		resSq.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
 		resSq.addJoin(new Join("Resources", "ResourceOwner", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.LEFT_JOIN));
 		resSq.addJoin(new Join("Resources", "ResourceType", new String[] {"RESOURCETYPEID"}, new String[] {"RESOURCETYPEID"}, Join.LEFT_JOIN));
 		resSq.addJoin(new Join("ResourceOwner", "DepartmentDefinition", new String[] {"DEPTID"}, new String[] {"DEPTID"}, Join.LEFT_JOIN));
 		Criteria softwareCri = new Criteria(Column.getColumn("ResourceType", "TYPE"), SOFTWARE_TYPE, QueryConstants.NOT_EQUAL);
 		Criteria cri = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteIds, QueryConstants.IN);
 		cri = softwareCri.and(cri); //Software resources are excluded
 		resSq.setCriteria(cri);
 		DataObject resDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(resSq);

 		Iterator prevdeptIter = usersDO.getRows("DepartmentDefinition");
 		JSONArray assetList = new JSONArray();
 		while(prevdeptIter.hasNext()) {
 			Row prevdept = (Row)prevdeptIter.next();
 			// Departments are matched by exact DEPTNAME. An old department with no namesake in the
 			// new site is skipped in the first pass.
 			Criteria deptCrit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), prevdept.get("DEPTNAME").toString(), QueryConstants.EQUAL);
 			Row currdeptRow = chgusersDO.getRow("DepartmentDefinition", deptCrit);
 			Long deptId = null;
 			if (currdeptRow != null) {
 				deptId = new Long(currdeptRow.get("DEPTID").toString());
 			}

 			if (deptId != null) {
 				// The owner rows for the old department are picked out of the rows already loaded,
 				// and no new query is run.
 				Iterator resIter = resDO.getRows("ResourceOwner", new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), prevdept.get("DEPTID"), QueryConstants.EQUAL));
 				while(resIter.hasNext()) {
 					Row resOwnerRow = (Row)resIter.next();
 					Long resourceId = (Long) resOwnerRow.get("RESOURCEID");
 					Row resRow = resDO.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
 					if( resRow != null && resRow.get("RESOURCEID") != null ) {
 						Boolean retainUserSite = (Boolean)resRow.get("RETAINUSERSITE");
 						JSONObject assetReqObj = new JSONObject();
 						assetReqObj.put("id", resourceId);
 						if( CommonUtil.isValidLong(deptId)) {
 								assetReqObj.put("department", new JSONObject().put("id", deptId));
 						}
 						else {
 								assetReqObj.put("department", JSONObject.NULL);
 						}
 						if(retainUserSite){
						   if(CommonUtil.isValidLong(newSiteId)){
 							assetReqObj.put("site", new JSONObject().put("id", newSiteId));
 					}
	 	 				else {
							assetReqObj.put("site", JSONObject.NULL); 
						   }		      
	 					}		   
 							assetList.put(assetReqObj);
 						/** Once a hundred records are collected, invoke the bulk update api **/
 						if ((assetList.length() == 100)) {
 							APIRequest req = SDPAPIUtil.invokeBulkUpdateAPI("asset_asset", null, assetList, userId, Boolean.valueOf(true), 
 								    Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true), null, Boolean.valueOf(false), Boolean.valueOf(false));	
 							if (!SDPAPIUtil.isAPICallSuccessfull(req)) {
 								throw new Exception("Exception while changing the associated assets : " + assetList.toString());
 							}
 						   	assetList = new JSONArray();
 						  }
 					}
 				}
 			}
 		}
        
 		// The same query with its joins is reused, now filtered on the resource's own site instead
 		// of the owner department's site.
 		cri = new Criteria(Column.getColumn("Resources", "SITEID"), siteIds, QueryConstants.IN);
 		cri = softwareCri.and(cri);
 		resSq.setCriteria(cri);
 		resDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(resSq);
        
 		Iterator resIter = resDO.getRows("Resources");
 		while(resIter.hasNext()) {
 			Row resRow = (Row)resIter.next();
 			Long resourceId = (Long) resRow.get("RESOURCEID");
 			JSONObject assetReqObj = new JSONObject();
 			assetReqObj.put("id", resourceId);
 			if(CommonUtil.isValidLong(newSiteId)) {
 				assetReqObj.put("site", new JSONObject().put("id", newSiteId));
 			}
			else {
        		    	assetReqObj.put("site", JSONObject.NULL);
       			 }
 			assetList.put(assetReqObj);
 				/** Once a hundred records are collected, invoke the bulk update api **/
 				if ((assetList.length() == 100)) {
 					APIRequest req = SDPAPIUtil.invokeBulkUpdateAPI("asset_asset", null, assetList, userId, Boolean.valueOf(true), 
 						    Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true), null, Boolean.valueOf(false), Boolean.valueOf(false));
 					if (!SDPAPIUtil.isAPICallSuccessfull(req)) {
 						throw new Exception("Exception while changing the associated assets : " + assetList.toString());
 					}
 					assetList = new JSONArray();
 				}
 		}
               // Batches in this method are sent only when they reach 100, so this final call
               // sends whatever is left from both passes.
               if(!assetList.isEmpty()) {
            	   APIRequest req = SDPAPIUtil.invokeBulkUpdateAPI("asset_asset", null, assetList, userId, Boolean.valueOf(true), Boolean.valueOf(true),
                     Boolean.valueOf(true), Boolean.valueOf(true), null, Boolean.valueOf(false),Boolean.valueOf(false));
                   if (!SDPAPIUtil.isAPICallSuccessfull(req)) {
                                    throw new Exception("Exception while changing the associated assets : " + assetList.toString());
                           }
            }

  }

/**
 * getDepartmentNameFromLRUCache and getDepartmentSiteName both delegate to DepartmentAPIUtil.
 */
public String getDepartmentNameFromLRUCache(Long deptId) throws Exception {
		return DepartmentAPIUtil.getInstance().getDepartmentNameFromLRUCache(deptId); 
}

public String getDepartmentSiteName(Long deptId) throws Exception {
		return DepartmentAPIUtil.getInstance().getDepartmentSiteName(deptId);
}	
/**
 * Deletes through the delete API with the transient isMergeOperation set to "true", and throws
 * when the call reports failure.
 */
public APIRequest deleteAsset(String entityName,Long assetId) throws Exception {
		HashMap<String,String> transientMap = new HashMap<>();
        transientMap.put("isMergeOperation", "true");
        APIRequest apiReq = SDPAPIUtil.invokeDeleteAPI(entityName, assetId, null, ServiceDeskUtil.getInstance().getUserId(), false, false, true, transientMap);
        if (!SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
              throw new Exception("Exception while deleting the asset : "+assetId);
        }
		return apiReq;	
}

/**
 * Keeps the search index in step with user-defined asset fields whose type is in
 * ASSET_UDF_FOR_LUCENE. Adding one registers its column and table under the module, and deleting
 * one removes the column. Any failure is printed and not rethrown.
 */
public void updateLuceneConf(EntityEvent event, String module) {
	try {
		EventType type = event.getType();

		if(type.equals(EventType.ADD) && AssetConstants.ASSET_UDF_FOR_LUCENE.contains(event.new_beanobj.optString("field_type"))) {
			EntityBeanObject bean = event.new_beanobj;
			JSONArray columnArray = new JSONArray(),tableArray= new JSONArray();
			JSONObject columnObj = null, tableObj = null;
			// asset_asset fields hang off the Resources table, and fields of any other module hang
			// off CI.
			String base_table =(module.equals("asset_asset"))? "Resources" : "CI";
			String field_type =bean.optString("field_type");
			String table_name=bean.getString("table_name");
			String column_name=bean.getString("column_name");
			// The display name gets "$" and the helpdesk id added, so fields with the same name in
			// different helpdesks stay apart.
			String display_name=bean.getString("name") + "$" + MDHThreadLocal.getHelpdesk();

			columnObj = new JSONObject();
			columnObj.put("validcolumn",column_name);
			columnObj.put("displayname",display_name);
			columnObj.put("columnname",column_name);
			columnObj.put("tablename",table_name);
			columnObj.put("tablealias",table_name);
			// This branch runs only when field_type is in ASSET_UDF_FOR_LUCENE, so "String" is the
			// value written here.
			columnObj.put("fieldtypes", AssetConstants.ASSET_UDF_FOR_LUCENE.contains(field_type) ?"String":"Long");

			String refEntity = null;
			// Pick-list and radio fields record what they refer to: the user entity by its own
			// name, other entities through getLuceneReferModule, and "option" when there is no
			// reference entity. Every other field refers to the module itself.
			if (field_type.equals("Pick List") || field_type.equals("Radio")) {
					if (!bean.isNull("reference_entity")) {
						refEntity = bean.optJSONObject("reference_entity").getString("name");
						Entity entity = Entity.getByName(refEntity);
                                                if("user".equalsIgnoreCase(entity.getName())) {
                                                        columnObj.put("refermodules", entity.getName());
                                                }
                                                else {

							columnObj.put("refermodules", LuceneIndexUtil.getInstance().getLuceneReferModule(entity));
                                                }
				 	}
					else {
						columnObj.put("refermodules", "option");
					}
			 }
			 else {
						columnObj.put("refermodules", module);
					}
				columnArray.put(columnObj);
				tableObj = new JSONObject();
				tableObj.put("parenttablealias",base_table);
				tableObj.put("name",table_name);
				tableObj.put("alias",table_name);
				tableArray.put(tableObj);
				JSONObject conf =new JSONObject();
				conf.put("IndexColumn",columnArray);
				conf.put("IndexTable",tableArray);
				LuceneIndexUtil.getInstance().updateSearchModule(conf, module);
			}
			else if(type.equals(EventType.DELETE)  && AssetConstants.ASSET_UDF_FOR_LUCENE.contains(event.old_ro_beanobj.optString("field_type"))) {
				EntityBeanObject bean = event.old_ro_beanobj;
				String table_name=bean.optString("table_name");
				String column_name=bean.optString("column_name");
				LuceneIndexUtil.getInstance().removeIndexColumnName(module,table_name, new String[]{column_name});
			}
		}
				catch (Exception e) {
					e.printStackTrace();
			}
        }

/**
 * Compares the old and new department id and department site of a user. Any difference cancels the
 * user's asset bookings in each helpdesk, on service desk builds only, and runs
 * retainUserSiteChange for each helpdesk. The two steps are in separate try blocks, so a failure
 * in one does not stop the other.
 */
public void handleUserChangesForAsset(EntityBeanObject oldBean, EntityBeanObject newBean) {
	boolean cancelBooking = false;
    boolean handleAssociatedAssets = false;
    Long newSiteId = null;
	Long oldDeptId = null;
	Long newDeptId = null;
	Long oldSiteId = null;

	if ((newBean != null) && newBean.has("department") && newBean.optJSONObject("department") != null && newBean.optJSONObject("department").has("id")) {
		newDeptId = newBean.optJSONObject("department").optLong("id");
		JSONObject newDeptJSON = newBean.optJSONObject("department");
		if ((newDeptJSON != null) && newDeptJSON.has("site")) {
			JSONObject newSiteJSON = newDeptJSON.optJSONObject("site");
			if (newSiteJSON != null) {
				newSiteId = newSiteJSON.optLong("id");
			}
		}
	}
	if ((oldBean != null) && oldBean.has("department") && oldBean.optJSONObject("department") != null && oldBean.optJSONObject("department").has("id")) {
		oldDeptId = oldBean.optJSONObject("department").optLong("id");
		JSONObject oldDeptJSON = oldBean.optJSONObject("department");
		if ((oldDeptJSON != null) && oldDeptJSON.has("site")) {
			JSONObject oldSiteJSON = oldDeptJSON.optJSONObject("site");
			if (oldSiteJSON != null) {
				oldSiteId = oldSiteJSON.optLong("id");
			}
		}
	}
	// This is true whenever the two department ids differ, including when one of them is null. For
	// example, 4 → 7 triggers it.
	if (((newDeptId != null) && oldDeptId == null) || (newDeptId == null && oldDeptId != null) || !CommonUtil.isEqual(newDeptId, oldDeptId)) {
			  cancelBooking = true;
			  handleAssociatedAssets = true;
	}
	// With the same department on both sides, a change in the department's site alone also
	// triggers both steps. For example, department 4 with site 1 → 2 does.
	if ((newDeptId != null) && (oldDeptId != null)) {
		if (((oldSiteId == null && newSiteId != null) || (oldSiteId != null && newSiteId == null) || (oldSiteId != null && newSiteId != null && !oldSiteId.equals(newSiteId)))) {
			cancelBooking = true;
			handleAssociatedAssets = true;
		}
	}
	try {
		if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
			if (cancelBooking) {
				DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
				Iterator itr = helpDeskDO.getRows("HelpDeskDetails");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
		                        Long helpDeskID = (Long) row.get("ID");
		                        AssetBookingUtil.getInstance().cancelAllUserBookings(newBean.getId().longValue(), helpDeskID);
		                }
		        }
		}
	} 
	catch (Exception e) {
		e.printStackTrace();
		LOGGER.log(Level.SEVERE, "Exception while canceling the user bookings  : {0} ", e);
	}
	try {
		if (handleAssociatedAssets) {
			DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
			Iterator itr = helpDeskDO.getRows("HelpDeskDetails");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				Long helpDeskID = (Long) row.get("ID");
			    getInstance().retainUserSiteChange(newBean.getId(), newDeptId, newSiteId, helpDeskID);
			 }
		}
	} 
	catch (Exception e) {
		e.printStackTrace();
		LOGGER.log(Level.SEVERE, "Exception while handling the site/dept changes of the associated assets : {0} ", e);
	}
}
/**
 * When the user is not in the LRU cache, the database is asked for an ACTIVE PortalUsers row. When
 * the user is cached, the cached rows are also filtered by the current helpdesk, so an active
 * account in another helpdesk does not count.
 */
public boolean isActiveUser(Long userId) throws Exception {
		DataObject userObj = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
		Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"),userId, QueryConstants.EQUAL); 
		cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"),"ACTIVE", QueryConstants.EQUAL));

		if (userObj == null) {
			DataObject userDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("PortalUsers",cri);
			return !userDO.isEmpty() && userDO.containsTable("PortalUsers");
		}
		cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
		DataObject userDO = userObj.getDataObject("PortalUsers", cri);
		return !userDO.isEmpty() && userDO.containsTable("PortalUsers");
}

/**
 * Returns USERID from the asset's ResourceOwner row. The result is null when there is no owner
 * row, or when the owner is a department only.
 */
public Long getAssetOwnerId(Long assetId) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ResourceOwner"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "USERID"));
        sqImpl.setCriteria(new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), assetId, QueryConstants.EQUAL));
        DataObject resOwnerDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sqImpl);

        if (resOwnerDO.containsTable("ResourceOwner")) {
            Row row = resOwnerDO.getRow("ResourceOwner");
            return row.getLong("USERID");
        }
        return null;
}

/**
 * Walks a criteria array and the children of each element depth-first. The result is true as soon
 * as any node filters state "is" the disposed state id.
 */
public Boolean disposedStateInSearchCriteria(JSONArray searchCriteria, Long disposedResourceStateID) {
	if (searchCriteria == null) {
	        return false;
	}

	for(int counter=0;counter<searchCriteria.length();counter++) {
	        if(disposedStateInSearchCriteria(searchCriteria.getJSONObject(counter), disposedResourceStateID)) {
			return true;
	        }
	}
	return false;
}
public Boolean disposedStateInSearchCriteria(JSONObject searchCriteria, Long disposedResourceStateID) {
	if (searchCriteria == null) {
	        return false;
	}
	if (isDisposedCriteriaIncluded(searchCriteria, disposedResourceStateID)) {
	        return true;
	}
	JSONArray children = searchCriteria.optJSONArray("children");
	if (children != null) {
	        return disposedStateInSearchCriteria(children, disposedResourceStateID);
	}
	return false;
}
/**
 * Returns true, meaning the disposed filter may be added, unless the request comes from a report
 * or the asset dashboard and its search_criteria already names the disposed state. A missing
 * request, state id or input also gives true.
 */
public Boolean canDisposedCriteriaAppended(APIRequest apiRequest, ListInfo input, String filterByName, Long disposedResourceStateID) {
		if (apiRequest == null || disposedResourceStateID == null || input == null) {
			return true;
		}
		Boolean isFromReportsOrDashBoard = ((apiRequest.requestPolicy != null) && apiRequest.requestPolicy.fromReport) || "asset_dashboard".equalsIgnoreCase(filterByName);
		if (!isFromReportsOrDashBoard) {
		        return true;
		}

	  	if (input.getListInfo().has("search_criteria") && (input.getListInfo().get("search_criteria") instanceof JSONObject)) {
	  		return !disposedStateInSearchCriteria(input.getListInfo().getJSONObject("search_criteria"), disposedResourceStateID);
	  	}

	  	else if (input.getListInfo().has("search_criteria") && (input.getListInfo().get("search_criteria") instanceof JSONArray)) {
	            return !disposedStateInSearchCriteria(input.getListInfo().getJSONArray("search_criteria"), disposedResourceStateID);
	        }
		return true;
}
/**
 * Recognizes only field "state" with condition "is". Each value may be a JSON object or a JSON
 * string holding one, and matching is by its id. For example,
 * {"field":"state","condition":"is","values":[{"id":9}]} with disposed id 9 gives true. Criteria
 * without a values array end in the catch and give false.
 */
public Boolean isDisposedCriteriaIncluded(JSONObject criteria, Long disposedResourceStateId) {
	  try {
           String field = criteria.getString("field");
           String condition = criteria.getString("condition");

           if ("state".equalsIgnoreCase(field) && "is".equalsIgnoreCase(condition)) {
                   JSONArray values = criteria.getJSONArray("values");

                   for (int i = 0; i < values.length(); i++) {
                           JSONObject value = null;
                           if (values.get(i) instanceof JSONObject) {
                                   value = values.getJSONObject(i);
						   }
                           else if (values.get(i) instanceof String) {
                                   value = new JSONObject(values.getString(i));
						   }

                           if (value != null) {
                                   Long stateId = value.optLong("id");
                                   if (disposedResourceStateId.equals(stateId)) {
										return true;
                                   }
                           }
                   }
           }
        }
	  catch(Exception e) {
           LOGGER.log(Level.WARNING, "Failed to parse disposed criteria", e);
           LOGGER.log(Level.WARNING, "Invalid Criteria: {0}", criteria != null ? criteria.toString() : "null");
           return false;
        }

	  return false;
}

/**
 * Fills er with four counts for the current requester: owned assets, loans not yet returned,
 * bookings that are neither canceled nor loaned, and acknowledgements still pending. Each count
 * comes with a display label and a link. Non-requesters get error 4002.
 */
public void myAssetsSummary(EntityOrRelationshipResponse er) throws Exception {
		if(!"Requester".equals(ServiceDeskUtil.getInstance().getUserType())) { 
			throw new SDPAPIException(4002);
		}
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		long ownedAssetsCount = 0;
		long bookedAssetsCount = 0;
		long loanedAssetsCount = 0;
		long pendingAcknowledgementCount = 0;
		SelectQuery resourceOwnerQuery = new SelectQueryImpl(Table.getTable("ResourceOwner"));
        Criteria criteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), userId, QueryConstants.EQUAL);
        resourceOwnerQuery.setCriteria(criteria);
        Column countColumn = Column.getColumn("ResourceOwner", "RESOURCEOWNERID").count();
        countColumn.setColumnName("RESOURCEOWNERID");
        countColumn.setTableAlias("ResourceOwner");
        resourceOwnerQuery.addSelectColumn(countColumn);
        ownedAssetsCount = DBUtilitiesOP.getInstance().executeAndGetCountFromDB(resourceOwnerQuery, 1);

        //Loaned Assets

		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
        // A loan counts when the asset's loan row is not returned and the loan belongs to the
        // current user.
        Join join1 = new Join("Resources","LoanResources",new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"},Join.LEFT_JOIN);
        Join join2 = new Join("LoanResources","Loan",new String[]{"LOANID"}, new String[]{"LOANID"},Join.LEFT_JOIN);
        query.addJoin(join1);
        query.addJoin(join2);
		query.addSelectColumn(Column.getColumn("LoanResources", "LOANID").count());
		Criteria loanedAssetsCri = new Criteria(Column.getColumn("LoanResources", "ISRETURNED"), false, QueryConstants.EQUAL);
		loanedAssetsCri = loanedAssetsCri.and(new Criteria(Column.getColumn("Loan", "USERID"), userId, QueryConstants.EQUAL));
		query.setCriteria(loanedAssetsCri);
        loanedAssetsCount = DBUtilitiesOP.getInstance().executeAndGetCountFromDB(query, 1);
		
		//Booked Assets

        SelectQuery bookedAssetsQuery = new SelectQueryImpl(Table.getTable("AssetBooking"));
        Join join = new Join("AssetBooking","AssetBookingStatus",new String[]{"STATUSID"}, new String[]{"STATUSID"},Join.LEFT_JOIN);
        bookedAssetsQuery.addJoin(join);
        bookedAssetsQuery.addSelectColumn(Column.getColumn("AssetBooking", "BOOKINGID").count());
		Criteria bookedAssetsCri = new Criteria(Column.getColumn("AssetBooking", "USERID"), userId, QueryConstants.EQUAL);
		bookedAssetsCri = bookedAssetsCri.and(new Criteria(Column.getColumn("AssetBookingStatus", "INTERNAL_NAME"), new String[]{"Canceled", "Loaned"}, QueryConstants.NOT_IN));
		bookedAssetsQuery.setCriteria(bookedAssetsCri);
        bookedAssetsCount = DBUtilitiesOP.getInstance().executeAndGetCountFromDB(bookedAssetsQuery, 1);
		
		//Pending Acknowledgements

		APIRequest assetStatusGetReq = SDPAPIUtil.invokeGetAPI("acknowledgement_status", null, null, MDHThreadLocal.getUserId(), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null);
		JSONObject[] ackStatusJO = (JSONObject[]) assetStatusGetReq.er.getData();
		Long pendingStatusId = 0l;
		JSONArray acknowledgementStatusJA = new JSONArray(Arrays.asList(ackStatusJO));
		int acknowledgementStatusLength = acknowledgementStatusJA.length();
		// The pending status id is found by internal name in the acknowledgement_status list. If
		// none is found it stays 0, and the pending count then matches status 0.
		for(int i = 0; i < acknowledgementStatusLength; i++){
			JSONObject statusJO = acknowledgementStatusJA.getJSONObject(i);
				if("pending".equals(statusJO.optString("internal_name"))) {
						pendingStatusId = statusJO.optLong("id");
				}	
			}
		SelectQuery pendingAcknowledgementsQuery = new SelectQueryImpl(Table.getTable("AssetAcknowledgement"));
		Column assetAcknowledgementColumn = Column.getColumn("AssetAcknowledgement", "ID").count();
		assetAcknowledgementColumn.setColumnName("ID");
		assetAcknowledgementColumn.setTableAlias("AssetAcknowledgement");
		pendingAcknowledgementsQuery.addSelectColumn(assetAcknowledgementColumn);
		Criteria pendingAcknowledgementsCri = new Criteria(Column.getColumn("AssetAcknowledgement", "OWNEDBY"), userId, QueryConstants.EQUAL);
		pendingAcknowledgementsCri = pendingAcknowledgementsCri.and(new Criteria(Column.getColumn("AssetAcknowledgement", "STATUSID"), pendingStatusId, QueryConstants.EQUAL));
		pendingAcknowledgementsQuery.setCriteria(pendingAcknowledgementsCri);
		// The pending count is read from the first value of the counted column, and a null count
		// leaves it at 0.
		DataObject pendingAcknowledgementsDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(pendingAcknowledgementsQuery);
		if (!pendingAcknowledgementsDO.isEmpty() && pendingAcknowledgementsDO.containsTable("AssetAcknowledgement")) {
				Number countNum = (Number) pendingAcknowledgementsDO.getFirstValue("AssetAcknowledgement", "ID");
				if (countNum != null) {
						pendingAcknowledgementCount = countNum.longValue();
				}
		}
		
		JSONObject assetsSummary = new JSONObject();
		assetsSummary.put("loaned_assets", new JSONObject().put("display_key", SDPAPIUtil.getI18NString("sdp.asset.my.loaned.assets")).put("url", "/ui/myassets?mode=get&view=loaned_assets").put("count", loanedAssetsCount));
		assetsSummary.put("pending_acknowledgements", new JSONObject().put("display_key", SDPAPIUtil.getI18NString("sdp.asset.Acknowledgments.pending.Acknowledgment")).put("url", "/ui/myassets?mode=get&view=pending_acknowledgements").put("count", pendingAcknowledgementCount));
		assetsSummary.put("owned_assets", new JSONObject().put("display_key", SDPAPIUtil.getI18NString("sdp.asset.owned.assets")).put("url", "/ui/myassets?mode=get&view=owned_assets").put("count", ownedAssetsCount));
		assetsSummary.put("booked_assets", new JSONObject().put("display_key", SDPAPIUtil.getI18NString("sdp.asset.my.own.bookings")).put("url", "/ui/myassets?mode=get&view=booked_assets").put("count", bookedAssetsCount));
		EntityMessages em = new EntityMessages();
        em.addMessageInEnglish(MessageType.SUCCESS, "Asset summary count fetched successfully");
        er.addMessages(em);
        er.setData(assetsSummary);
	}

/**
 * Lists the caller's owned or loaned assets through the asset list API, telling the two apart by
 * the transient asset_filter_by. For loaned assets a "loan_start is not null" criterion is added
 * to whatever search_criteria holds: appended to an array, set as the root when there is none, or
 * added as a child of an object.
 */
public APIResult myOwnedOrLoanedAssets(APIRequest apiRequest) throws Exception {
	    JSONObject inputJSON = apiRequest.inputData.getInputJSON();
	    HashMap<String, String> transientValues = new HashMap<>();
	    if ("loaned_assets".equals(apiRequest.convenienceOperationName)){
	    	JSONObject listInfoJSON = inputJSON.optJSONObject("list_info");
			if (listInfoJSON == null) {
				listInfoJSON = new JSONObject();
				inputJSON.put("list_info",listInfoJSON);
			}
			JSONObject searchCriteria = listInfoJSON.optJSONObject("search_criteria");
			JSONArray searchCriteriaArray = listInfoJSON.optJSONArray("search_criteria");
			JSONObject loanStartCriteria = new JSONObject();
			loanStartCriteria.put("field","loan_start");
			loanStartCriteria.put("condition","is not");
			loanStartCriteria.put("logical_operator","and");
			loanStartCriteria.put("value",JSONObject.NULL);
			if (searchCriteriaArray != null) {
				searchCriteriaArray.put(loanStartCriteria);
			}
			else if (searchCriteria == null) {
				listInfoJSON.put("search_criteria",loanStartCriteria);
			}
			else if (searchCriteria.has("children")){
				searchCriteria.getJSONArray("children").put(loanStartCriteria);
			}
			else {
				JSONArray children = new JSONArray();
				children.put(loanStartCriteria);
				searchCriteria.put("children",children);
			}
	    	transientValues.put("asset_filter_by", "loaned_assets");
	    }
	    else {
	    	transientValues.put("asset_filter_by", "owned_assets");
	    }
		// A failed list call is only logged, and its result is still returned to the caller.
		APIRequest apiRequest1 = SDPAPIUtil.invokeListAPICall("asset_asset", inputJSON, null, null, null, apiRequest.userId, false, false, null, null, transientValues, false);
		if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest1)) {
				LOGGER.log(Level.WARNING, "Failed to fetch {0} for user: {1}", new Object[] { apiRequest.convenienceOperationName, apiRequest.userId });
		}
		return apiRequest1.result;
}


/**
 * Returns the field names a requester may see in the owned or loaned view. Values are cached per
 * view. On a cache miss the list comes from the UI customization: when show_all_fields is set the
 * list stays empty. An empty list is cached but rebuilt on every call, since only a non-empty
 * cached list is returned.
 */
public ArrayList<String> getRequesterFieldsFromCache(String forListView) {
        try {
            String cacheKey = null;
            String personalizeKey = null;

            if ("owned_assets".equals(forListView)) {
                cacheKey = "USER_OWNED_ASSET_FIELDS";
                personalizeKey = "USER_OWNED_ASSET_FIELDS";
            } else if ("loaned_assets".equals(forListView)) {
                cacheKey = "USER_LOANED_ASSET_FIELDS";
                personalizeKey = "USER_LOANED_ASSET_FIELDS";
            }

            // An unknown view name gives an empty list, and nothing is cached for it.
            if (cacheKey == null) {
                return new ArrayList<>();
            }

            ArrayList<String> cachedFields = (ArrayList<String>) CacheUtil.getFromCache(cacheKey);

            if (cachedFields != null && !cachedFields.isEmpty()) {
            	return cachedFields;
            }

            ArrayList<String> fieldsList = new ArrayList<>();
            JSONObject configJO = CSSUtil.getInstance().getUICustomization(personalizeKey);

            if (configJO != null) {
                boolean showAllFields = configJO.optBoolean("show_all_fields");

                if (!showAllFields) {
                    JSONArray fieldsArray = configJO.optJSONArray("allowedFields");
                    if (fieldsArray != null) {

                        for (int i = 0, fieldsArrayLength = fieldsArray.length(); i < fieldsArrayLength; i++) {
                            fieldsList.add(fieldsArray.optString(i));
                        }
                    }
                }
            }

            // The cached list is registered against GlobalPersonalize, the table its values come
            // from.
            List tables = new ArrayList();
            tables.add("GlobalPersonalize");
            CacheUtil.addToCache(cacheKey, fieldsList, tables);
            return fieldsList;
        } catch (Exception e) {
            throw new RuntimeException(e);
            }
        }
}
