/*
 * Manages trash and restore for two admin entities, asset booking statuses and booking purposes,
 * which share a soft-delete flag. Trash list criteria choose the table from the entity name. The
 * move and restore convenience operations set the "deleted" field on each selected id through the
 * update API. They collect one message holder per id and then write a user audit entry.
 * Authorization follows the base handler, except that every non-skipped request is denied in an
 * asset build.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.AssetModuleAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class BookingAdminEntityHandler extends CachedEntityHandler {

    /**
     * Column name of the soft-delete flag in both backing tables, used to build the trash
     * criteria.
     */
    public static final String ISDELETED = "ISDELETED";

	public BookingAdminEntityHandler(Entity entity){
        super(entity);
    }

	protected boolean isTrashable() {
		return true;
	}

    /**
     * For "asset_booking_status", allowed values carry id, name and internal_name; booking
     * purposes and any other entity fall back to the base field set.
     */
    @Override
	protected String[] getFieldsForAllowedValues() {
    	String entity_name = this.entity.getName();
		if ("asset_booking_status".equals(entity_name)) {
			return new String[]{"id", "name", "internal_name"};
		}
		return super.getFieldsForAllowedValues();
	}

    /**
     * A skipAuthorization policy short-circuits everything; otherwise a base approval is
     * overridden to false in an asset build, so these entities are denied there whatever the
     * roles.
     */
    @Override
	public boolean isAuthorized (AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest  apiRequest) throws Exception{
		if (apiRequest.requestPolicy.skipAuthorization) {
			return true;
		}
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if (isAuthorized && ServiceDeskUtil.getInstance().isAssetBuild()) {
			isAuthorized = false;
		}
		return isAuthorized;
	}

	/**
	 * Any entity other than "asset_booking_status" maps to the BookingPurpose table. With
	 * excludeTrashCriteria true, the criteria keep live rows (ISDELETED false); with false, they
	 * keep only trashed rows.
	 */
	protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
		String entity_name = this.entity.getName();
        String tablename = "BookingPurpose";
        if("asset_booking_status".equals(entity_name)){
            tablename = "AssetBookingStatus";
        }
		if (excludeTrashCriteria) {
			return new Criteria(Column.getColumn(tablename, ISDELETED),false,QueryConstants.EQUAL);
		}
		else{
			return new Criteria(Column.getColumn(tablename, ISDELETED),true, QueryConstants.EQUAL);
		}
	}

    /**
     * A null bean, or one without a "deleted" key, counts as not trashed.
     */
    public boolean isTrashedInstance (EntityBeanObject ebo){
		if (ebo == null) {
			return false;
		}
		if (ebo.has("deleted")) {
			return ebo.optBoolean("deleted");
		}
		return false;
	}

    /**
     * The operation is chosen from the convenience operation name, and the moveToTrash argument is
     * not consulted. For any other operation, no entity is touched, and the audit call still runs
     * with a null action.
     */
    protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymesages, APIRequest apiRequest, boolean moveToTrash) throws Exception{
		PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName);
		String action = null;
		if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.MOVE_TO_TRASH){
			moveToTrash(entityData, entitymesages);
			action = "Move to Trash";
		}
		else if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.RESTORE_FROM_TRASH){
			restoreFromTrash(entityData, entitymesages);
			action = "Restore from Trash";
		}
		AssetModuleAPIUtil.getInstance().addUserAuditLogEntryForAPIConvenienceOperation(apiRequest, action);
	}

    /**
     * Each id is restored by updating "deleted" to false as the current thread's user. An
     * exception is logged and recorded as a per-entity failure message instead of stopping the
     * loop, so the remaining ids are still processed.
     */
    private void restoreFromTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymesages) throws Exception {
        if(entityData != null){
			Set ids = entityData.keySet();
			Iterator itr = ids.iterator();
			while(itr.hasNext())
			{
				Long id =(Long) itr.next();
				// Reusing an existing holder keeps messages already recorded for this id.
				EntityMessages em = entitymesages.get(id) == null ? new EntityMessages() : entitymesages.get(id);
				try{
					JSONObject inputJSON = new JSONObject().put("deleted", false);
					SDPAPIUtil.invokeUpdateAPI(entity.getName(), id, null, inputJSON, MDHThreadLocal.getUserId(), false, true, true, true, null, false, false);
				}catch(Exception ex){
					LOGGER.log(Level.SEVERE,"Exception while invoking booking operation - restoreFromTrash - "+this.entity.getName(), ex);
					if ("asset_booking_status".equals(entity.getName())) {
						em.addLocalizedMesasge(MessageType.FAILED, "booking.status.trash.restore.failure");
					}
					else if ("booking_purpose".equals(entity.getName())) {
						em.addLocalizedMesasge(MessageType.FAILED, "booking.purpose.trash.restore.failure");
					}
				}finally{
					// Storing in finally gives every processed id an entry in entitymesages,
					// whether or not the update succeeded.
					entitymesages.put(id, em);
				}
			}
		}   
	}

	/**
	 * Works like restoreFromTrash, setting "deleted" to true. It also checks the returned
	 * request's final status, because a rejected update can come back as FAILED without throwing.
	 */
	private void moveToTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymesages) {
		if(entityData != null){
			Set ids = entityData.keySet();
			Iterator itr = ids.iterator();
			while(itr.hasNext())
			{
				Long id =(Long) itr.next();
				EntityMessages em = entitymesages.get(id) == null ? new EntityMessages() : entitymesages.get(id);
				try{
					JSONObject inputJSON = new JSONObject().put("deleted", true);
					APIRequest re = SDPAPIUtil.invokeUpdateAPI(entity.getName(), id, null, inputJSON, MDHThreadLocal.getUserId(), false, true, true, true, null, false, true);
					MessageType st = re.result.er.getFinalStatus();
					// Only statuses get the default-trash failure message for a FAILED result; a
					// FAILED booking purpose update adds nothing here.
					if ("asset_booking_status".equals(entity.getName()) && st.equals(MessageType.FAILED)) {
                        em.addLocalizedMesasge(MessageType.FAILED, "booking.status.default.trash.failure");
                    }
				}catch(Exception ex){
					LOGGER.log(Level.SEVERE,"Exception while invoking booking operation - moveToTrash - "+this.entity.getName(), ex);
					if ("asset_booking_status".equals(entity.getName())) {
						em.addLocalizedMesasge(MessageType.FAILED, "booking.status.trash.failure");
					}
					else if ("booking_purpose".equals(entity.getName())) {
						em.addLocalizedMesasge(MessageType.FAILED, "booking.purpose.trash.failure");
					}
				}finally{
					entitymesages.put(id, em);
				}
			}
		}
	}

}
