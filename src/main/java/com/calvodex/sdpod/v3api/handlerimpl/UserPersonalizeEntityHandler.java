/*
 * Stores, reads and deletes the logged-in user's personalization rows in the UserPersonalize
 * table, keyed by the request's convenience operation name. handleOperation sends ADD to add, GET
 * to getEntity and DELETE to deletePersonalization. add replaces a record by deleting matching
 * rows, inserting the converted row and reading it back, all between beginTxn and commitTxn. Keys
 * listed in ACROSS_PORTAL_PERSONALIZATION_KEYS are read through the all-portal persistence and are
 * saved with a null HELPDESKID; other keys are read through DataAccessUtil. Every lookup and
 * delete shares the criteria from getCriteria, and each delete clears the user's entry in one of
 * two LRU caches.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UserPersonalizeEntityHandler extends DefaultEntityHandler {
   
   private static Logger logger = Logger.getLogger(UserPersonalizeEntityHandler.class.getName());
   
   public UserPersonalizeEntityHandler(Entity entity) {
      super(entity);
   }
   
   /**
    * Keys are matched exactly and case-sensitively against the operation name; a match picks the
    * all-portal persistence and cache and gives HELPDESKID null on add.
    */
   static String[] ACROSS_PORTAL_PERSONALIZATION_KEYS = {"OD_AVAILABLE_BANNER", "dont_disturb_controller", "notificationTone", "is_esm_viewed", "notification_preferences", "is_workflow_viewed"};
   @Override
   public APIResult handleOperation(APIRequest request) throws Exception {
      // With a null name, or with an operation other than ADD, GET or DELETE, no branch runs and
      // null is returned.
      String personalizeName = request.convenienceOperationName;
      APIResult result = null;
      if (personalizeName != null) {
         if (request.operation == EntityOperation.ADD) {
            add(request);
            result = new APIResult(request.er);
         } else if (request.operation == EntityOperation.GET) {
            result = getEntity(null, request);
         } else if (request.operation == EntityOperation.DELETE) {
            // DELETE does not fail on error; deletePersonalization catches its exceptions and
            // reports false, which is returned as {"success": false}.
            boolean success = deletePersonalization(personalizeName, Arrays.stream(ACROSS_PORTAL_PERSONALIZATION_KEYS).anyMatch(key -> key.equals(personalizeName)));
            request.er.setData(new JSONObject().put("success", success));
            result = new APIResult(request.er);
         }
      }
      return result;
   }

   @Override
   public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
      Long userId = apiRequest.userId;
      // setCriteria replaces any criteria already on the query, so list queries match only rows
      // whose CREATEDBY is the requesting user.
      Criteria userCriteria = new Criteria(Column.getColumn("UserPersonalize", "CREATEDBY"), userId, QueryConstants.EQUAL);
      query.setCriteria(userCriteria);
   }
   
   @Override
	public void add(APIRequest request) {
      EntityMessages messages = new EntityMessages();
		try {
            String personalizeName = request.convenienceOperationName;
            boolean isAcrossPortal = Arrays.stream(ACROSS_PORTAL_PERSONALIZATION_KEYS).anyMatch(key -> key.equals(personalizeName));
            EntityBeanObject entityJSON = request.inputData.getBeanObjectInInput();
            request.inputData.setCurrentBeanObject(entityJSON);
            EntityValidatorUtil.getEntityValidatorInstance(entity).validateAndPreProcess(null, entityJSON);
			DataObject dobj = convertToDO(request);
            Row row = dobj.getFirstRow("UserPersonalize");
            // Across-portal keys always get a null helpdesk id; other keys take the thread-local
            // helpdesk.
            Long helpdeskId = isAcrossPortal ? null : MDHThreadLocal.getHelpdesk();
            // A helpdesk id of zero or below is not written, so the row keeps HELPDESKID as
            // convertToDO set it.
            if(helpdeskId==null || helpdeskId > 0){
                row.set("HELPDESKID", helpdeskId);
            }
            // The delete, the insert and the read-back run after beginTxn; endTxn in finally runs
            // whether or not commitTxn was reached.
            request.beginTxn();
            // delete if any existing
            String personalizeKey = entityJSON.getString("key");
            // A failed delete throws, so the new row is never inserted and the catch records the
            // failure.
            if (!deletePersonalization(personalizeKey, isAcrossPortal)) {
               throw new Exception("Unable to remove existing personalization for " + personalizeKey);
            }
            // add
            dobj.updateRow(row);
            // The write always goes through the all-portal persistence, whatever isAcrossPortal
            // is.
            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(dobj);
            DataObject dObj = getDO(personalizeKey, isAcrossPortal);
            EntityBeanObject resultJSON = JSONDOConverter.convertToJSON(dObj, entity, APIContext.getAPIRequest());
            request.commitTxn();
            messages.setEntityID(resultJSON.getId()) ;
            request.er.setData(resultJSON);
		} catch (Exception e) {
			messages.addFailure(e);
		} finally {
			request.er.addMessages(messages);
			request.endTxn();
		}
	}

   public APIResult getEntity(Long id, APIRequest apiRequest) {
      EntityMessages messages = new EntityMessages();
      try {
         String personalizeKey = apiRequest.convenienceOperationName;
         boolean isAcrossPortal = Arrays.stream(ACROSS_PORTAL_PERSONALIZATION_KEYS).anyMatch(key -> key.equals(personalizeKey));
         DataObject dObj = getDO(personalizeKey, isAcrossPortal);
         // A missing record is not an error: the caller gets {"data": {}} and no failure message.
         if (dObj.isEmpty()) {
            logger.log(Level.INFO, "Personalization not found for {0}", personalizeKey);
            apiRequest.er.setData(new JSONObject().put("data", new JSONObject()));
            return new APIResult(apiRequest.er);
         }
         EntityBeanObject beanObj = JSONDOConverter.convertToJSON(dObj, entity, APIContext.getAPIRequest());
         messages.setEntityID(beanObj.getId());
         apiRequest.er.setData(beanObj);
         return new APIResult(apiRequest.er);
      } catch (Exception apiex) {
         messages.addFailure(apiex);
         return new APIResult(apiRequest.er);
      } finally {
         apiRequest.er.addMessages(messages);
      }
   }

   private Criteria getCriteria(String personalizeKey) {
      Criteria keyCriteria = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), personalizeKey, QueryConstants.EQUAL);
      Criteria keyUserIdCriteria = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), personalizeKey + "_" + APIContext.getLoggedInUserId(), QueryConstants.EQUAL);
      Criteria createdByCrit = new Criteria(Column.getColumn("UserPersonalize", "CREATEDBY"), APIContext.getLoggedInUserId(), QueryConstants.EQUAL);
      // Matches the user's rows whose key is the plain key or the key with "_" and the user id
      // appended; for key "theme" and user 42 this finds "theme" or "theme_42".
      return createdByCrit.and(keyCriteria.or(keyUserIdCriteria));
   }

   private DataObject getDO(String personalizeKey, boolean isAcrossPortal) throws Exception {
      SelectQuery query = new SelectQueryImpl(Table.getTable("UserPersonalize"));
      query.addSelectColumn(Column.getColumn("UserPersonalize", "*"));
      query.setCriteria(getCriteria(personalizeKey));
      if (isAcrossPortal) {
         return SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.get(query);
      } else {
         return DataAccessUtil.getInstance().get(query);
      }
   }

   private boolean deletePersonalization(String personalizeKey, boolean isAcrossPortal) {
      try {
         Criteria criteria = getCriteria(personalizeKey);
         Long helpdeskId = MDHThreadLocal.getHelpdesk();
         // Across-portal keys, or a current helpdesk id of zero or less, delete through the
         // all-portal persistence and clear the user's entry in the all-portal cache; others use
         // the per-portal store and cache, keyed by the user id string.
         if(isAcrossPortal || helpdeskId <= 0L) {
            // Shared across all portals
            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.delete(criteria);
            CacheUtil.updateToLRUCommonCache("USER_PERSONALIZE_ALL_PORTALS", APIContext.getLoggedInUserId().toString(), null, null);
         } else {
            // Current portal only
            DataAccessUtil.getInstance().delete(criteria);
            CacheUtil.updateToLRUCache("USER_PERSONALIZE", APIContext.getLoggedInUserId().toString(), null, null);
         }
         return true;
      } catch (Exception ex) {
         // Any exception is printed and turned into false, which add treats as a reason to abort.
         ex.printStackTrace();
         return false;
      }
   }
}
