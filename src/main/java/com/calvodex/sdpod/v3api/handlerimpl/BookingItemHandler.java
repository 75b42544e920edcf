/*
 * Serves the booking-item entity of the v3 API on top of DefaultEntityHandler, which calls these
 * overrides while listing, reading, updating and recording history for items. It rebuilds the
 * action links for one item and narrows list queries by user, site, parent booking and status
 * filter. It runs the cancel and mark_as_ready convenience updates itself and passes every other
 * operation to the parent. Authorization, the asset_module allowed values and history output are
 * adjusted as well. Several steps share state: the thread-local flag
 * "skip_cancel_booking_validation" and the request transient values "booking_operation",
 * "loan_details" and "COMMENTS".
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBookingBean;
import com.calvodex.sdpod.v3api.bean.BookingItemBean;
import com.calvodex.sdpod.v3api.bean.BookingSettingsBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleAPIUtil;
import com.calvodex.sdpod.v3api.utils.QueryUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingItemHandler extends DefaultEntityHandler
{
    /**
     * Used both as the link name filtered in getLinks and as the convenience operation name
     * matched in handleOperation, so the two stay in step.
     */
    public static final String MARK_AS_READY = "mark_as_ready";
    /**
     * Name of the link that getLinks puts first in the list when a loan may be created from this
     * item.
     */
    public static final String CREATE_LOAN = "create_loan";
    public BookingItemHandler(Entity entity) 
    {
        super(entity);
        // Registers the "description" history field against the DESCRIPTION column in the
        // inherited historyColumns map.
        historyColumns.put("description","DESCRIPTION");
    }

    /**
     * With an entity id, the parent's links are rebuilt: create_loan may be put first, then cancel
     * and mark_as_ready are dropped or re-keyed, and every other link is copied in its original
     * order. With no id, the parent's array is returned unchanged.
     */
    @Override
    protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception 
    {
        JSONArray newLinks = new JSONArray();
        JSONArray links = super.getLinks(eid, apiRequest, eob, forListView, includeList);
        if(eid != null)
        {
            // A Boolean that is unboxed in the conditions below; a retired helpdesk loses
            // create_loan, cancel and mark_as_ready.
            Boolean isRetiredHelpdesk = MDHSettings.getInstance().isRetiredHelpdesk(MDHThreadLocal.getHelpdesk());
            BookingItemBean bean = (BookingItemBean)get(eid);
            String status = bean.getInternalStatusName();
            // Loaned and Canceled items are final for this purpose: they get no create_loan link
            // and their cancel and mark_as_ready links are dropped.
            boolean isRestrictedStatus = status != null && ("Loaned".equals(status) || "Canceled".equals(status));
            // create_loan needs all of these: a Technician user, a helpdesk that is not retired, a
            // status that is not restricted, and the ModifyInventoryWS role.
            if(ServiceDeskUtil.getInstance().getUserType().equals("Technician") && !isRetiredHelpdesk && !isRestrictedStatus && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS"))
            {
                newLinks.put(new JSONObject().put("name",CREATE_LOAN).put("key","booking.create.loan"));
            }
            int len = links.length();
            for(int i =0;i<len;i++){
                JSONObject link = links.optJSONObject(i);
                if("cancel".equals(link.optString("name")) || "mark_as_ready".equals(link.optString("name"))){
                    // Example: a technician without ModifyInventoryWS, on an item in "Ready For
                    // Pickup", keeps cancel with the key booking.cancel and loses mark_as_ready
                    // here. With the role, mark_as_ready is still dropped further down because the
                    // item is already ready.
                    if(isRetiredHelpdesk || (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS") && "mark_as_ready".equals(link.optString("name"))) || (status != null && isRestrictedStatus)){
                       continue;
                    }else if("cancel".equals(link.optString("name"))){
                        link.put("key","booking.cancel");
                    }else if("mark_as_ready".equals(link.optString("name"))){
                        if("Ready For Pickup".equals(status)){
                            continue;
                        }else{
                            link.put("key","booking.ready.for.pickup");
                        }
                    }
                }
                // Links that are not skipped, re-keyed or not, are appended after any create_loan
                // entry.
                newLinks.put(link);
            }
        }else{
            newLinks = links;
        }
        return newLinks;
    }

    protected Object getNameForReferEntity(Object value, Field field) throws Exception
    {
        return value;
    }

    /**
     * Narrows list queries by who may see which bookings. The conditions are written on
     * AssetBooking columns, so they depend on the join added in
     * getSelectQueryWithoutSelectColumns.
     */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
    {
        Criteria cri = query.getCriteria();
        // filterBy stays null unless list_info.filter_by.name is present in the input JSON; a
        // missing level at any point leaves it null.
        String filterBy =null;
        if(apiRequest.inputData!=null){
            JSONObject inputJSON = apiRequest.inputData.getInputJSON();
            if(inputJSON!=null){
                JSONObject listInfo = inputJSON.optJSONObject("list_info");
                if(listInfo!=null){
                    JSONObject filterByObj = listInfo.optJSONObject("filter_by");
                    if(filterByObj!=null){
                        filterBy = filterByObj.optString("name");
                    }
                }
            }
        }

        // No scoping is applied to the system user in the API, or while the thread-local flag
        // "skip_cancel_booking_validation" holds "true".
        if(!ServiceDeskUtil.getInstance().isSystemUserInAPI() && (MDHThreadLocal.getAdditionalInfo("skip_cancel_booking_validation")==null || !"true".equals(MDHThreadLocal.getAdditionalInfo("skip_cancel_booking_validation")))){
            // Requesters, users without a booking role, and anyone asking for my_booked_assets see
            // only bookings whose AssetBooking.USERID equals the caller. Other users are limited
            // by site only when their access is restricted.
            if(AssetBookingUtil.isRequesterOrNonBookingRole() || "my_booked_assets".equals(filterBy)){
                Criteria scopeCri = new Criteria(Column.getColumn("AssetBooking", "USERID"), apiRequest.userId,QueryConstants.EQUAL);
                cri = SDPAPIUtil.mergeCriteria(cri, scopeCri);
                // The merged criteria has to be written back to the query, otherwise the user
                // restriction would not take effect.
                query.setCriteria(cri);
            } else {
                if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
                    ServiceDeskUtil.getInstance().addSiteCriteria(query, null, apiRequest.userId, "AssetBooking");
                }
            }
        }
    }
    
    /**
     * Builds the list filter. When the items are reached through a parent booking, they are first
     * limited to that BOOKINGID; a status condition on AssetBookingStatus.INTERNAL_NAME is then
     * ANDed in.
     */
    @Override
    protected Criteria getFilterCriteria(SelectQuery sq,ListInfo input,NavigationInfo navigationInfo) throws SDPAPIException{
        JSONObject listInfoObj = input.getListInfo();
        Criteria c = null;
        if(navigationInfo!=null && navigationInfo.getParentId()!=null){
            Long bookingId = navigationInfo.getParentId();
            c = QueryUtil.getCriteria("BookingItem", "BOOKINGID", bookingId, 0);
        }
        // Only the names "Canceled" and "my_booked_assets" are accepted, compared without case;
        // any other name is rejected with SDPAPIException 4001 that names filter_by. The list-info
        // object must not be null.
        if(!listInfoObj.isNull("filter_by") && !listInfoObj.getJSONObject("filter_by").isNull("name")){
                JSONObject filterBy = listInfoObj.optJSONObject("filter_by");                
                String filterName = filterBy.optString("name");
                if(filterName.equalsIgnoreCase("Canceled")){
                    if(c==null){
                        c = QueryUtil.getCriteria("AssetBookingStatus", "INTERNAL_NAME", new String[]{"Canceled"}, 8);
                    }else{
                        c = c.and(QueryUtil.getCriteria("AssetBookingStatus", "INTERNAL_NAME", new String[]{"Canceled"}, 8));
                    }
                }else if("my_booked_assets".equalsIgnoreCase(filterName)){
                    // Combines a condition on the Canceled and Loaned names with a condition on a
                    // null status name, so that items with no status name are covered too.
                    Criteria myBookedCri = QueryUtil.getCriteria("AssetBookingStatus", "INTERNAL_NAME", new String[]{"Canceled","Loaned"}, 9);
                    myBookedCri = myBookedCri.or(QueryUtil.getCriteria("AssetBookingStatus", "INTERNAL_NAME", null, 0));
                    if(c==null){
                        c = myBookedCri;
                    }else{
                        c = c.and(myBookedCri);
                    }
                } else {
                    throw new SDPAPIException(4001,"filter_by");
                }
        }else{
                // With no filter name given, the default list uses a condition on Canceled, ORed
                // with the same null-name condition.
                Criteria activeCri = QueryUtil.getCriteria("AssetBookingStatus", "INTERNAL_NAME", new String[]{"Canceled"}, 9);
                activeCri = activeCri.or(QueryUtil.getCriteria("AssetBookingStatus", "INTERNAL_NAME", null, 0));
                if(c==null){
                    c = activeCri;
                }else{
                    c = c.and(activeCri);
                }
        }
        return c;
    }
    
    /**
     * Both joins are needed by the criteria built in this handler. Scoping filters on
     * AssetBooking.USERID and the status filters use AssetBookingStatus.INTERNAL_NAME, so without
     * these joins those tables would be missing from the query.
     */
    @Override
    protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception 
    {
    	SelectQuery query = super.getSelectQueryWithoutSelectColumns();
    	query.addJoin(QueryUtil.getJoin("BookingItem", "AssetBooking", "BOOKINGID", "BOOKINGID", 1));
    	query.addJoin(QueryUtil.getJoin("BookingItem", "AssetBookingStatus", "STATUSID", "STATUSID", 1));
    	return query;
    }
    
    /**
     * Only UPDATE requests whose convenience name is cancel or mark_as_ready are handled here. On
     * an asset build every UPDATE is rejected with 4002 before the name is checked.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception
    {
    	String operationName = apiRequest.convenienceOperationName;
        EntityOperation operation = apiRequest.operation;
        if(operation==EntityOperation.UPDATE){
            if(ServiceDeskUtil.getInstance().isAssetBuild()){
                throw new SDPAPIException(4002);
            }
            if("cancel".equals(operationName)) {
            	// A bulk request sends several ids in the input; otherwise the single id from the
            	// request is wrapped in a one-element array.
            	Long[] entityIds = apiRequest.inputData.getEntityIDs();
                if(entityIds == null)
                {
                	entityIds = new Long[1];
                	entityIds[0] = apiRequest.entityId;
                }
                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
                String comments = apiRequest.inputData.getInputJSON().optString("comments");
                EntityMessages em = new EntityMessages();
                try
                {
                	// The cancellation runs inside a transaction opened and committed here. The
                	// finally block always ends the transaction and attaches whatever messages
                	// exist; after an exception these are the empty messages created above.
                	apiRequest.beginTxn();
                	em = AssetBookingUtil.getInstance().cancelBookingItem(entityIds,comments);
                	apiRequest.commitTxn();
                }
                catch(Exception e)
                {
                	LOGGER.log(Level.SEVERE, "Exception while invoking booking operation - cancel :"+Arrays.toString(entityIds),e);
                	// SDPAPIExceptions are rethrown as they are; any other failure is logged with
                	// the ids and turned into SDPAPIException 4004.
                	if(e instanceof SDPAPIException)
                	{
                		throw e;
                	}
                	else
                	{
                		throw new SDPAPIException(4004);
                	}
                }
                finally
                {
                	er.addMessages(em);
                	apiRequest.endTxn();
                }
                // The audit entry is written only after the cancellation has committed.
                AssetModuleAPIUtil.getInstance().addUserAuditLogEntryForAPIConvenienceOperation(apiRequest);
                return new APIResult(er);
            }
            else if (MARK_AS_READY.equals(operationName))
            {
            	// Requires the same ModifyInventoryWS role that getLinks requires before showing
            	// the mark_as_ready link.
            	if(!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS"))
                {
            		throw new SDPAPIException(4002);
                }

                // The whole request is passed to markAsReadyForPickUp, and the messages it returns
                // are wrapped in the convenience response.
                EntityMessages em = AssetBookingUtil.getInstance().markAsReadyForPickUp(apiRequest);
                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);

                try
                {
                    er.addMessages(em);
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.SEVERE, "Exception while invoking booking operation - mark as ready: ", e);
                    if (e instanceof SDPAPIException) {
                        throw e;
                    }
                    throw new SDPAPIException(4004);
                }
                finally
                {
                    apiRequest.endTxn();
                }
                // Audited under the label "Mark as Ready", not the raw operation name.
                AssetModuleAPIUtil.getInstance().addUserAuditLogEntryForAPIConvenienceOperation(apiRequest, "Mark as Ready");
                return new APIResult(er);
            }
        }
        return super.handleOperation(apiRequest);
    }
    
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {
        // A request policy that skips authorization bypasses every check below, including the
        // asset-build check.
        if(apiRequest.requestPolicy.skipAuthorization){
            return true;
        } else{
            // The item-level checks below only ever narrow a grant made by the parent, and they
            // are skipped when the parent denies.
            boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
            EntityOperation oper = info.originalEntityOperation;
            if(isAuthorized){
                if(ServiceDeskUtil.getInstance().isAssetBuild()){
                    isAuthorized = false;
                }
                // Per-item checks run for GET, and for UPDATE only when it is not a sub-request.
                // Example: a requester with user id 5 asking for an item whose booking user id is
                // 7 is denied.
                if(eob!=null && (oper==EntityOperation.GET || (oper==EntityOperation.UPDATE && !apiRequest.isSubRequest()))){
                    BookingItemBean bean = (BookingItemBean)eob;
                    AssetBookingBean booking = bean.getBooking();
                    Long siteId = booking.getSiteID();
                    // A booking user without an id reads as 0 through optLong.
                    Long bookedBy = booking.getBookingUser().optLong("id");
                    if(MDHThreadLocal.getAdditionalInfo("skip_cancel_booking_validation")!=null && "true".equals(MDHThreadLocal.getAdditionalInfo("skip_cancel_booking_validation"))){
                        isAuthorized = true;
                    } else if(AssetBookingUtil.isRequesterOrNonBookingRole()){
                        Long userId = apiRequest.userId;
                        if(!userId.equals(bookedBy)){
                            isAuthorized = false;
                        }
                    } else if(ServiceDeskUtil.getInstance().isUserContainsRole("BookingTechnician") && ServiceDeskUtil.getInstance().isRestrictedAccess()){
                        if(!TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId))
                        {
                            isAuthorized = false;
                        }
                    }
                } else if(oper ==EntityOperation.ADD){
                    BookingSettingsBean settings = AssetBookingUtil.getInstance().getBookingSettings();
                    if(!settings.isBookingEnabled()) {
                    	isAuthorized = false;
                    }
                }
            }
            return isAuthorized;
        }
    }
    
    /**
     * For the asset_module reference only, the allowed values are limited to EntityDefinition ids
     * that appear in a subquery over loanable Resources; the result is merged with the parent's
     * criteria.
     */
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB,  ArrayList<Join> joins, APIRequest apiRequest) throws Exception{
        Criteria cri = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        if(referEnt.getName().equals("asset_module")){
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("EntityDefinition"));
            subQuery.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
            subQuery.addJoin(QueryUtil.getJoin("EntityDefinition", "Resources", "ENTITY_ID", "ENTITY_ID", 2));
            Criteria subCri = QueryUtil.getCriteria("Resources", "ISLOANABLE", Boolean.valueOf(true), 0);
            boolean isAdminSettingsPage = false;
            // The settings-page exception applies only to a BookingAdmin whose list_info filter_by
            // name is "booking_settings".
            if(ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin") && apiRequest.inputData!=null){
                JSONObject listInfoObj = apiRequest.inputData.getListInfoJSON();
                if(listInfoObj!=null && !listInfoObj.isNull("filter_by") && !listInfoObj.optJSONObject("filter_by").isNull("name")){
                    JSONObject filterBy = listInfoObj.optJSONObject("filter_by");
                    if(filterBy!=null && "booking_settings".equals(filterBy.optString("name"))){
                        isAdminSettingsPage = true;
                    }
                }
            }
            Long siteId = ServiceDeskUtil.getInstance().getUserSite(ServiceDeskUtil.getInstance().getUserId());
            // A user site of -1 becomes null, so the site condition is then built with a null
            // value.
            if(siteId==-1){
                siteId = null;
            }
            // Outside the admin settings page, the loanable resources are also limited to the
            // user's site.
            if(!isAdminSettingsPage){
            	subCri = subCri.and(QueryUtil.getCriteria("Resources", "SITEID", siteId, 0));
            }
            subQuery.setCriteria(subCri);
            // The subquery is wrapped as a derived column so that EntityDefinition.ENTITY_ID can
            // be tested with IN against it.
            Column derColumn = new DerivedColumn("ENTITY_ID",subQuery);
            Criteria productTypeCri = new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"),derColumn,QueryConstants.IN);
            cri = SDPAPIUtil.mergeCriteria(cri, productTypeCri);
        }
        return cri;
    }

    @Override
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        // "booking_operation" is a request transient value; "cancel" is recorded as "Canceled",
        // "Ready For Pickup" is kept as is, and any other value or none leaves the passed
        // operation unchanged.
        String internal_operation = (String) APIContext.getAPIRequest().getTransientValue("booking_operation");
        if(internal_operation!=null){
            if("cancel".equals(internal_operation)){
                operation = "Canceled";
            }
            if("Ready For Pickup".equals(internal_operation)){
                operation = "Ready For Pickup";
            }
        }
        return operation;
    }


    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List <FieldDiff> historyDiffValues = super.getDiff(olddo,newdo);
        // Extra fields are appended only when the parent already found changes, so an empty diff
        // stays empty. Each extra field has a null old value and the new row's value as its
        // current value.
        if(newdo!=null && historyDiffValues!=null && !historyDiffValues.isEmpty()){
            historyDiffValues.add(new FieldDiff("ITEMID",null,newdo.getFirstValue("BookingItem", "ITEMID")));
            historyDiffValues.add(new FieldDiff("CRITERIA",null,newdo.getFirstValue("BookingItem", "CRITERIA")));
            historyDiffValues.add(new FieldDiff("PRODUCTTYPEID",null,newdo.getFirstValue("BookingItem", "PRODUCTTYPEID")));
            Long productTypeId = (Long)newdo.getFirstValue("BookingItem", "PRODUCTTYPEID");
            // The product type display name is added only for items that have a product type id.
            if (productTypeId != null) {
              historyDiffValues.add(
                  new FieldDiff(
                      "product_type_display_name",
                      null,
                      AssetApiUtil.getProductType(productTypeId)));
            }
            // Loan id and custom id are recorded only when the request holds "loan_details"; a
            // missing id reads as 0.
            JSONObject loanDetails = (JSONObject) APIContext.getAPIRequest().getTransientValue("loan_details");
            if(loanDetails!=null){
                historyDiffValues.add(new FieldDiff("LOANID",null,Long.valueOf(loanDetails.optLong("id"))));
                historyDiffValues.add(new FieldDiff("LOANCUSTOMID",null,loanDetails.optString("custom_id")));
            }
        }
        return historyDiffValues;
    }

    @Override
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        histDiff = super.transformHistoryDiffJson(histDiff);
        JSONObject field = histDiff.optJSONObject("field");
        // ASSETID takes its display name from the asset's RESOURCENAME field, and LOANCUSTOMID
        // takes its display name from the booking's LOANID field.
        if("ASSETID".equals(field.optString("name"))){
            field.put("display_name",EntityFields.getFieldByColumnName(Entity.getByName("asset_asset"), "RESOURCENAME").getDisplayValue());
        }else if("LOANCUSTOMID".equals(field.optString("name"))){
            field.put("display_name",EntityFields.getFieldByColumnName(Entity.getByName("asset_booking"), "LOANID").getDisplayValue());
        }else if("id".equals(field.optString("name")) && histDiff.optLong("current_value")>0){          
            Long val = histDiff.optLong("current_value");
            if(val!=null){
                JSONObject itemJSON= getPartialData(val);
                if(itemJSON!=null){
                    histDiff.put("current_value", itemJSON);
                }
            }
        }
        return histDiff;
    }

    @Override
    public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception {
        // Sub-requests and requests that already carry navigation info get it back unchanged.
        if(!APIContext.getAPIRequest().isSubRequest()){
            if(info ==null){
                // Looks the item up by ITEMID and, when it has a BOOKINGID, builds navigation info
                // that points at the parent asset_booking entity; if nothing is found, null is
                // returned.
                DataObject daOb =DataAccessUtil.getInstance().get("BookingItem",new Criteria(Column.getColumn("BookingItem", "ITEMID"),entityId,QueryConstants.EQUAL));
                if(!daOb.isEmpty()){
                    Row row = daOb.getRow("BookingItem");
                    if(row!=null){
                        Long bookingId = (Long)row.get("BOOKINGID");
                        if(bookingId!=null){
                            Entity ent = Entity.getByName("asset_booking");
                            info = new NavigationInfo(ent,bookingId,ent.getIdentifierField(),info);
                        }
                    }
                }
            }
        }
        return info;
    }

    @Override
    protected String getHistoryDescription(String operation, EntityBeanObject entityJson) {
        // Precedence: comments in "loan_details" come first, then the "COMMENTS" transient value,
        // and otherwise the parent's description is used.
        String comments = super.getHistoryDescription(operation,entityJson);
        JSONObject loanDetails = (JSONObject) APIContext.getAPIRequest().getTransientValue("loan_details");
        if(loanDetails!=null){
            comments = loanDetails.optString("comments");
        } else if(APIContext.getAPIRequest().getTransientValue("COMMENTS") != null){
            comments = (String) APIContext.getAPIRequest().getTransientValue("COMMENTS");
        }
        return comments;
    }
}
