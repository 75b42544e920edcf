/*
 * Shapes asset loan records for API responses. On a fetch of one record by id, nested asset and
 * loan references are replaced with partial data of the referenced product, state, module and
 * users. A record still marked On Loan whose extended_to time has passed is reported as Expired,
 * and a record with loaned_to gets an image token under key. Client requests that ask for the
 * assets field get the loan's asset list, which is read only from a named LRU cache.
 * initListRendering fills that cache for a whole result page with one joined query, so it has to
 * run before records are transformed, or uncached loans get a null asset list.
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
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class AssetLoanTransformer extends DefaultEntityTransformer{
    /**
     * Name of the LRU cache that holds each loan's asset list, keyed by the loan id as a string.
     */
    private static final String LOAN_LISTVIEW_DATA = "LOAN_API_LISTVIEW_DATA";
    /**
     * Table names used in the joined query and passed as the tables a cached entry is tied to.
     */
    private static final String LOAN = "Loan";
    private static final String LOANRESOURCES = "LoanResources";
    private static final String RESOURCES = "Resources";

    /**
     * Transformer for returning asset loan details.
     * @param entity Entity.
     */
    public AssetLoanTransformer(Entity entity) {
        super(entity);
    }
    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
            // References are expanded only for a GET that names a single entity id; list responses
            // keep the nested objects as they arrived.
            if (entityJSON.has("asset")) {
                APIRequest apiRequest = APIContext.getAPIRequest();
                if( apiRequest != null && apiRequest.operation == EntityOperation.GET && apiRequest.entityId != null){
                    JSONObject assetJSON = (JSONObject) entityJSON.get("asset");
                    if(assetJSON.has("product")){
                        // Each present reference is replaced by the partial data fetched for its
                        // id from the matching entity, so the nested object's content follows that
                        // entity rather than the stored value.
                        JSONObject json = getRefEntityPartialData(Entity.getByName("product"), assetJSON.optJSONObject("product").optLong("id"));
                        assetJSON.put("product",json);
                    }
                    if(assetJSON.has("state")){
                        JSONObject json = getRefEntityPartialData(Entity.getByName("asset_state"), assetJSON.optJSONObject("state").optLong("id"));
                        assetJSON.put("state",json);
                    }
                    if(assetJSON.has("module")){
                        JSONObject json = getRefEntityPartialData(Entity.getByName("module"), assetJSON.optJSONObject("module").optLong("id"));
                        assetJSON.put("module",json);
                    }

                }
            }
            if (entityJSON.has("asset_loan")) {
                APIRequest apiRequest = APIContext.getAPIRequest();
                if( apiRequest != null && apiRequest.operation == EntityOperation.GET && apiRequest.entityId != null){
                    JSONObject loanJSON = (JSONObject) entityJSON.get("asset_loan");
                    // Both the borrower and the creator are expanded through the user entity.
                    if(loanJSON.has("loaned_to")){
                        JSONObject json = getRefEntityPartialData(Entity.getByName("user"), loanJSON.optJSONObject("loaned_to").optLong("id"));
                        loanJSON.put("loaned_to",json);
                    }
                    if(loanJSON.has("created_by")){
                        JSONObject json = getRefEntityPartialData(Entity.getByName("user"), loanJSON.optJSONObject("created_by").optLong("id"));
                        loanJSON.put("created_by",json);
                    }
                }
            }

        // Expiry is derived at read time and never stored; a record is relabeled only when its
        // status is exactly On Loan.
        if(entityJSON.has("status") && entityJSON.has("extended_to")){
           // extended_to.value is used as epoch milliseconds; optLong gives 0 when it is absent.
           Long end_time = entityJSON.optJSONObject("extended_to").optLong("value");
            if(entityJSON.optString("status").equals("On Loan")){
                long currentTime = System.currentTimeMillis();
                Date dateTest = new Date(currentTime);
                Date datTest1 = new Date(end_time);

                // A negative result from printDiff between now and the end time turns the status
                // into Expired; zero or more leaves it On Loan.
                int daysDiff = AssetUtil.getInstance().printDiff(dateTest, datTest1, null, null);
                if(daysDiff<0){
                    entityJSON.put("status", "Expired");
                }
            }
        }
        if(entityJSON.has("loaned_to")) {
            APIRequest apiRequest = APIContext.getAPIRequest();
            // The handler must be a DefaultEntityHandler for this cast. The token is generated for
            // this entity's name and record id and stored under key.
            Object imageToken = ((DefaultEntityHandler) entity.getHandlerInstance()).generateImageToken(entity.getName(), entityJSON.getId(), apiRequest,false);
            entityJSON.put("key", imageToken);
        }

        // assets is added only for client requests that have list info whose required fields are
        // either unrestricted (null) or include assets. This is the same condition
        // initListRendering uses to fill the cache.
        if((APIContext.getAPIRequest() != null && (APIContext.getAPIRequest()).requestPolicy.fromClient) && (listInfo != null &&((listInfo.getRequiredFields()==null ||(listInfo.getRequiredFields()!= null && listInfo.getRequiredFields().contains("assets")))))){
            entityJSON.put("assets",getAssetNames(entityJSON.getId()));
        }
    }

    @Override
    public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {
        // The default list preparation runs first. The asset cache is then filled for the page
        // under the same field condition applied when each record is transformed.
        super.initListRendering(apiRequest, resultObj);
        if(apiRequest.inputData!= null && apiRequest.inputData.getListInfo() != null && (apiRequest.requestPolicy.fromClient) && (apiRequest.inputData.getListInfo().getRequiredFields()==null ||(apiRequest.inputData.getListInfo().getRequiredFields()!= null && apiRequest.inputData.getListInfo().getRequiredFields().contains("assets")))){
            getAssetLoanJSON(resultObj);
        }
    }


    /**
     * Reads the cached list of asset maps for one loan and never queries the database. A cache
     * miss returns null, and so does a lookup that throws, after its stack trace is printed.
     */
    public ArrayList getAssetNames(Long loanId) {
        ArrayList tableNames = new ArrayList();
        tableNames.add(LOAN);
        tableNames.add(LOANRESOURCES);
        tableNames.add(RESOURCES);
        ArrayList assets=null;
        try {
            assets = (ArrayList) CacheUtil.getFromLRUCache(LOAN_LISTVIEW_DATA,loanId.toString());

        }catch (Exception e){
            e.printStackTrace();
        }
        return assets;
    }
    public void getAssetLoanJSON(Map<Long, Object[]> resultObj){
        try{
            ArrayList<Long> loanIds=new ArrayList<>(resultObj.keySet());
            loanIds.remove(0);
            ArrayList<Long> newLoanIds=new ArrayList<>();
            for (Long loanId:loanIds
                 ) {
                try {

                // Only loans missing from the cache are queried; an id whose cache check throws is
                // printed and left out of the query.
                if(!CacheUtil.checkLRUCacheContainsKey(LOAN_LISTVIEW_DATA,loanId.toString())){
                    newLoanIds.add(loanId);
                }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            if( !newLoanIds.isEmpty()){

                // A single query covers all uncached loans: Loan is left-joined to LoanResources
                // on LOANID and then to Resources on RESOURCEID, restricted by an IN on the loan
                // ids.
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(LOAN));
                sql.addJoin(new Join(LOAN, LOANRESOURCES, new String[]{"LOANID"}, new String[]{"LOANID"}, Join.LEFT_JOIN));
                sql.addJoin(new Join(LOANRESOURCES, RESOURCES, new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
                Criteria cri=new Criteria(Column.getColumn(LOAN, "LOANID"),newLoanIds.toArray(),QueryConstants.IN);
                sql.setCriteria(cri);
                sql.addSelectColumn(Column.getColumn(LOAN, "LOANID"));
                sql.addSelectColumn(Column.getColumn(LOAN, "EXTENDEDTO"));
                sql.addSelectColumn(Column.getColumn(LOANRESOURCES, "LOANRESOURCEID"));
                sql.addSelectColumn(Column.getColumn(LOANRESOURCES, "RESOURCEID"));
                sql.addSelectColumn(Column.getColumn(LOANRESOURCES, "LOANID"));
                sql.addSelectColumn(Column.getColumn(LOANRESOURCES, "ENDTIME"));
                sql.addSelectColumn(Column.getColumn(LOANRESOURCES, "COMMENTS"));
                sql.addSelectColumn(Column.getColumn(LOANRESOURCES, "ISRETURNED"));
                sql.addSelectColumn(Column.getColumn(RESOURCES, "RESOURCEID"));
                sql.addSelectColumn(Column.getColumn(RESOURCES, "RESOURCENAME"));
                DataObject loanDO = DataAccessUtil.getInstance().get(sql);
             if(loanDO.containsTable(LOAN)){
                 Iterator<Row> itr=  loanDO.getRows(LOAN);
                 while(itr.hasNext()){
                     Row loanRow = itr.next();
                     Long loanId=loanRow.getLong("LOANID");
                     long loanEndTime = loanRow.getLong("EXTENDEDTO");
                     // This loan's resource rows are picked out of the already fetched data
                     // object, so no further queries run per loan.
                     Iterator<Row> resourcesItr  = loanDO.getRows(LOANRESOURCES,new Criteria(Column.getColumn(LOANRESOURCES, "LOANID"),loanId, QueryConstants.EQUAL));
                     ArrayList<HashMap<String, Object>> loanedAssets = new ArrayList<>();
                     while(resourcesItr.hasNext()){
                         Row resourceRow = resourcesItr.next();
                         long resourceId = resourceRow.getLong("RESOURCEID");
                         long resourceEndTime = resourceRow.getLong("ENDTIME");
                         // Each asset's name comes from its Resources row; a loan resource with no
                         // matching Resources row is skipped.
                         DataObject resourceDO = loanDO.getDataObject(RESOURCES,new Criteria(Column.getColumn(RESOURCES, "RESOURCEID"),resourceId, QueryConstants.EQUAL) );
                         if(resourceDO.containsTable(RESOURCES)){
                             Row resourceData = resourceDO.getFirstRow(RESOURCES);

                             String assetName =  resourceData.getString("RESOURCENAME");
                             // Each asset map carries the resource's own end time as loan_end and
                             // the loan's extended end as parent_loan_end, so both can be compared
                             // downstream.
                             HashMap<String, Object> loanableAssetJSON = new HashMap<>();
                             loanableAssetJSON.put("id", resourceData.getLong("RESOURCEID"));
                             loanableAssetJSON.put("name", assetName);
                             loanableAssetJSON.put("loan_end", resourceEndTime);
                             loanableAssetJSON.put("parent_loan_end", loanEndTime);
                             loanableAssetJSON.put("is_returned", resourceRow.getBoolean("ISRETURNED"));
                             loanableAssetJSON.put("comments", resourceRow.getString("COMMENTS"));
                             loanedAssets.add(loanableAssetJSON);
                         }
                     }
                     // Only non-empty lists are cached, so a loan without resolvable resources is
                     // queried again on the next list render.
                     if( !loanedAssets.isEmpty()){
                     ArrayList tableNames = new ArrayList();
                     tableNames.add(LOAN);
                     tableNames.add(LOANRESOURCES);
                     tableNames.add(RESOURCES);
                         CacheUtil.addToLRUCache(LOAN_LISTVIEW_DATA, loanId.toString(), loanedAssets, tableNames);
                     }


                 }
             }

            }
        }catch (Exception e){
            e.printStackTrace();
            // Any failure in the batch is rethrown unchecked with its message, so the error
            // propagates out of initListRendering instead of being swallowed.
            throw new RuntimeException("Error while processing loan data: " + e.getMessage(), e);
        }

    }
}
