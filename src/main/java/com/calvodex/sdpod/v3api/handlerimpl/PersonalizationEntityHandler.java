/*
 * Stores and reads per-user personalization entries in the UserPersonalize table for the v3 API.
 * handleAPICall publishes the request in APIContext, sends ADD to add and GET to getEntity, and
 * removes the context afterwards. add validates the input and may append the logged-in user id to
 * the key. It then deletes the existing entry, writes the new row in a transaction, clears the
 * user's cached personalization and reads the row back as the response. getEntity tries the
 * user-suffixed key first and falls back to the bare key. Portal-specific entries carry the
 * current helpdesk in HELPDESKID, while the others carry null, and getDO filters on the same
 * value.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalizationEntityHandler implements EntityHandler{
	private Entity entity;
	private static Logger logger = Logger.getLogger(PersonalizationEntityHandler.class.getName());
	
	public PersonalizationEntityHandler(Entity entity)
	{
		this.entity = entity;
	}
	protected static final Logger LOGGER = Logger.getLogger(PersonalizationEntityHandler.class.getName());
	
	@Override
	public void handleAPICall(APIRequest request) throws Exception
	{
		// add, getEntity and getDO read the logged-in user and the request from APIContext, so it
		// must be set first; the finally block removes it even when a handler throws.
		APIContext.setAPIrequest(request);
		try {
			APIResult result = null;
			// An operation other than ADD or GET leaves result null, and that null is still passed
			// to setResult.
			if(request.operation == EntityOperation.ADD)
			{
				add(request);
				result = new APIResult(request.er);
			}
			else if(request.operation == EntityOperation.GET)
			{
				result = getEntity(null, request);
			}
			request.setResult(result);
		} finally {
			APIContext.removeAPIRequest();
		}
	}
	
	/**
	 * Exceptions do not escape: each one is recorded as a failure message and logged, and finally
	 * attaches the messages and ends the transaction whether or not commit was reached.
	 */
	public void add(APIRequest apiRequest) 
	{
		EntityMessages messages = null;
		
		try 
		{
			messages = new EntityMessages();
			
			EntityBeanObject entityJSON = apiRequest.inputData.getBeanObjectInInput();
			// The bean registered here is the same object whose "key" is rewritten below, before
			// convertToDO(apiRequest) builds the row.
			apiRequest.inputData.setCurrentBeanObject(entityJSON);
			
			EntityValidatorUtil.getEntityValidatorInstance(entity).validateAndPreProcess(null, entityJSON);
			
			String key = entityJSON.getString("key");
			
			// Both flags default to true when absent, so by default an entry is user-based and
			// bound to the current helpdesk.
			boolean isPortalSpecific=entityJSON.optBoolean("is_portalspecific", true);
			
			// Example: key "grid" posted by user 42 is stored as "grid_42", which is the form
			// getEntity tries first.
			if(entityJSON.optBoolean("is_userbased", true)){
				 key=key+"_"+APIContext.getLoggedInUserId();
		        	entityJSON.put("key", key);	
			}
			apiRequest.beginTxn();
			
			// Any row with the same key and creator is removed before the insert, so the add
			// replaces it; a failed delete is only printed and the add continues.
			deletePersonalization(key, isPortalSpecific);
			
			DataObject dobj = JSONDOConverter.convertToDO(apiRequest);
			
			Row row = dobj.getFirstRow("UserPersonalize");
			
			// getDO matches HELPDESKID against the current helpdesk or null according to the same
			// flag, so a later read must pass the flag that was used when storing.
			if(isPortalSpecific){
				row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			}
			else{
				row.set("HELPDESKID", null);
			}
			dobj.updateRow(row);
			
			DataAccess.update(dobj);
			// clear the user's cached personalization so stale values are not served after this change
			String userId =APIContext.getLoggedInUserId().toString();

            // Portal-specific and all-portal entries are cached under different names, both keyed
            // by user id; only the cache matching the flag is cleared.
            if(isPortalSpecific)
            {
            	CacheUtil.updateToLRUCache("USER_PERSONALIZE",userId,null,null);
            }
            else
            {
            	CacheUtil.updateToLRUCommonCache("USER_PERSONALIZE_ALL_PORTALS",userId,null,null);
            }
			// The read-back uses the final, possibly suffixed key and runs inside the still-open
			// transaction, so the response reflects the row just written.
			DataObject dObj = getDO(key, isPortalSpecific);
			
			EntityBeanObject resultJSON = JSONDOConverter.convertToJSON(dObj, entity, APIContext.getAPIRequest());
			
		    apiRequest.commitTxn();

			messages.setEntityID(resultJSON.getId());
			apiRequest.er.setData(resultJSON);
		} catch (Exception e) {
			messages.addFailure(e);
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		finally {
			apiRequest.er.addMessages(messages);
			apiRequest.endTxn();
		}
	}
	
	public void edit(APIRequest apiRequest) 
	{

	}

	public ListResponse getList(ListInfo input, APIRequest apiRequest)
			throws Exception {
		return null;
	}


	public APIResult delete(APIRequest apiRequest) 
	{
		return null;
	}

	@Override
	public EntityBeanObject get(Long id) throws Exception 
	{
		return null;
	}
	
	@Override
	public EntityBeanObject get(APIRequest apiRequest) throws Exception 
	{
		return null;
	}

	public APIResult handleOperation(APIRequest apiRequest)
			throws SDPAPIException, Exception {
		return null;
	}
	
	/**
	 * The id argument is not used; the lookup relies on "key" in the input, and a missing key
	 * raises error 4012, which is recorded as a failure.
	 */
	public APIResult getEntity(Long id, APIRequest apiRequest) 
	{
		DataObject dObj = null;
		EntityMessages messages = null;
		
		try 
		{
			messages = new EntityMessages();
			EntityBeanObject entityJSON = apiRequest.inputData.getBeanObjectInInput();
			boolean isPortalSpecific=entityJSON.optBoolean("is_portalspecific", true);
			if (entityJSON.opt("key") == null) {
				throw new SDPAPIException(4012,"key");
			}
			// prefer the user-specific entry, then fall back to the plain key
			 dObj=getDO(entityJSON.getString("key")+"_"+APIContext.getLoggedInUserId(), isPortalSpecific);
			if (dObj.isEmpty()) {
				dObj = getDO(entityJSON.getString("key"), isPortalSpecific);
			}
			// A missing entry is not an error: the response carries an empty "data" object.
			if (dObj.isEmpty()) {
				logger.log(Level.INFO, "Personalization not found for {0}",entityJSON.getString("key"));
		        apiRequest.er.setData(new JSONObject().put("data", new JSONObject()));
				return new APIResult(apiRequest.er);
			}
			EntityBeanObject beanObj = JSONDOConverter.convertToJSON(dObj, entity, APIContext.getAPIRequest());
			
			messages.setEntityID(beanObj.getId());
			apiRequest.er.setData(beanObj);
			return new APIResult(apiRequest.er);
		}
		catch(Exception apiex)
		{
			messages.addFailure(apiex);
			return new APIResult(apiRequest.er);
		}
		finally 
		{
			apiRequest.er.addMessages(messages);
		}
	}

	public void addMappingRowsForSubEntity(NavigationInfo navigationInfo,Entity entity, DataObject entityDO, Object idValue, EntityOperation ep)
			throws Exception {
		
	}

	public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Long currentValueInDB, ListInfo listInfo)
			throws SDPAPIException 
	{
			return null;
	}
	
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB)
			throws Exception 
	{
			return null;
	}
	
	public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB)
			throws Exception
	{
			return null;
	}
	
	/**
	 * Matches on key, creator equal to the logged-in user, and HELPDESKID equal to the current
	 * helpdesk or null; the returned DataObject is empty when nothing matches.
	 */
	private DataObject getDO(String key,boolean isPortalSpecific) throws DataAccessException
	{	
		SelectQuery query = new SelectQueryImpl(Table.getTable("UserPersonalize"));
		query.addSelectColumn(Column.getColumn("UserPersonalize", "*"));
		Criteria criteria = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), key, QueryConstants.EQUAL);
		Criteria userIdCriteria = new Criteria(Column.getColumn("UserPersonalize", "CREATEDBY"), APIContext.getLoggedInUserId(), QueryConstants.EQUAL);
		if(isPortalSpecific)
		{
			criteria=criteria.and(new Criteria(Column.getColumn("UserPersonalize", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
		}
		else{
			// All-portal entries are found through the null HELPDESKID that add writes for them.
			criteria=criteria.and(new Criteria(Column.getColumn("UserPersonalize", "HELPDESKID"),null, QueryConstants.EQUAL));
		}
		query.setCriteria(criteria.and(userIdCriteria));
		return DataAccess.get(query);
	}
	
	/**
	 * Only key and creator are matched, not HELPDESKID; the portal-specific path goes through
	 * DataAccessUtil and the other through DataAccess directly, and exceptions are printed rather
	 * than rethrown.
	 */
	private void deletePersonalization(String key,boolean isPortalSpecific) 
	{
		try
		{
			Criteria crit  = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), key, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("UserPersonalize", "CREATEDBY"), APIContext.getLoggedInUserId(), QueryConstants.EQUAL));
			
			if(isPortalSpecific)
			{
				DataAccessUtil.getInstance().delete(crit);
			}
			else
			{
				DataAccess.delete(crit);
			}
			
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
