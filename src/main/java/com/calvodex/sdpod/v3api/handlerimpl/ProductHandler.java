/*
 * Customizes the generic partial-data API handler for product records. Query building adds
 * product-specific joins: an EntityDefinition join for the product-type field and, when the
 * primary icon is requested, an aliased primary-icon join whose columns a later step selects.
 * Allowed-value lookups narrow product types and managed software, and can prepend an all-products
 * option for replenishment filters. Deletion refuses products still tied to assets, purchase
 * orders or purchase requests. Otherwise it clears vendor associations and replenishment data
 * before the superclass delete. Metadata, child fields and history are trimmed for a fixed set of
 * referenced entities and for product-type and depreciation changes.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.ProductConstant;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

public class ProductHandler extends PartialDataHandler {
    
    
    /**
     * Referenced entities with special treatment: includeChildFields keeps only their partial
     * fields, and includeFieldInMetainfo always lists fields that refer to them.
     */
    public static final List<String> DEFAULT_REFER_ENTITIES = Arrays.asList("asset_category", "asset_type", "depreciation_detail"); 
            
    public ProductHandler(Entity entity) {
        super(entity);
    }
    
    /**
     * Only for the all_product_type field, and only when EntityDefinition is not yet in the query,
     * this adds a left join from ComponentDefinition.COMPONENTTYPEID to
     * EntityDefinition.ENTITY_ID, so that table is never joined twice. In every other case the
     * superclass decides the join: another field, EntityDefinition already present, or an empty
     * table list. If the field or query is invalid, nothing is added.
     */
    @Override
    public void addJoinToQuery(SelectQuery selectQuery, Field field) throws Exception {
        
        if(CommonUtil.isValid(field) && CommonUtil.isValid(selectQuery)) {
            List<Table> tables = selectQuery.getTableList();
            if (CommonUtil.isValidCollection(tables)) {
                Join join = null;
                String fieldName = field.getName();
                switch (fieldName) {
                    case "all_product_type":
                        if (!tables.contains(Table.getTable("EntityDefinition"))) {
                            join = new Join("ComponentDefinition", "EntityDefinition",
                                            new String[] {"COMPONENTTYPEID"},
                                            new String[] {"ENTITY_ID"}, Join.LEFT_JOIN);
                        }
                        break;
                    default:
                        break;
                }
                
                if (CommonUtil.isValid(join)) {
                    selectQuery.addJoin(join);
                } else {
                    super.addJoinToQuery(selectQuery, field);
                }
            } else {
                super.addJoinToQuery(selectQuery, field);
            }
        }
    }
    
    /**
     * Every child field is kept when add-ref-entity is enabled on the field, and only partial
     * fields for the default referenced entities. Otherwise the superclass rule applies. The
     * second check calls getRefEntity() without a null check, so it relies on the field having a
     * referenced entity.
     */
    @Override
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
        APIContext.getAPIRequest();
        if(f.isAddRefEntityEnabled()){
            return true;
        } else if(DEFAULT_REFER_ENTITIES.contains(f.getRefEntity().getName())){
            return childfield.isPartialField();
        } 
        return super.includeChildFields(f, childfield, inputData);
    }

    /**
     * Depreciation details link to a product by COMPONENTID. Any other referenced entity, or a
     * missing name, uses the superclass result.
     */
    @Override
    public String getReferringColumnName(Field refField) throws Exception {
        String refEntityName = refField.getRefEntityName();
        if (CommonUtil.isValidString(refEntityName) && "asset_depreciation_detail".equals(refEntityName)) {
            return "COMPONENTID";
        }
        return super.getReferringColumnName(refField);
    }

    /**
     * The superclass handles the error first. Error code 4005 stops there. For any other code
     * raised during a DELETE, the exception is kept on the request as the transient value
     * issueWhileDeleting, for later steps of the same request to read.
     */
    @Override
    protected void handleError(APIRequest apiRequest, SDPAPIException ce) {
        super.handleError(apiRequest, ce);
        int errorCode = ce.getErrorCode();
        if (errorCode == 4005) {
            return;
        }
        if(apiRequest.operation == EntityOperation.DELETE) {
            apiRequest.setTransientValue("issueWhileDeleting", ce);
        }
    }
    
    /**
     * Adds an all-products choice at the head of the allowed values when three things hold: the
     * referring entity is asset_replenishment, the request is on its first page (start_index 1),
     * and filter_criteria names both site and asset_module. A site of -1 is looked up as null. The
     * choice has a null id and a name localized for the current user. It is added only when no
     * replenishment exists for that site and product type with a null product. Example: site 3,
     * asset_module 7 and no such row gives the option; one matching row suppresses it.
     */
    @Override
    public void appendAllowedValues(Entity referringEntity, Field referringField, AllowedValues allowedValuesList, ListInfo listInfo){
        if(referringEntity.getName().equalsIgnoreCase("asset_replenishment") && APIContext.getAPIRequest() != null && APIContext.getAPIRequest().inputData != null) {
            JSONObject inputJson = APIContext.getAPIRequest().inputData.getInputJSON();
            if(inputJson != null && (inputJson.has("filter_criteria") && inputJson.has("list_info")) && inputJson.getJSONObject("list_info").has("start_index") && inputJson.getJSONObject("list_info").getLong("start_index") == 1L){
                JSONObject filterBy = inputJson.getJSONObject("filter_criteria");
                if(filterBy.has("site") && filterBy.has("asset_module")) {
                    Long site = filterBy.optLong("site");
                    Long productType = filterBy.optLong("asset_module");
                    if(site == -1)
                        site = null;
                    Criteria c = new Criteria(Column.getColumn("AssetReplenishments", "SITEID"), site, QueryConstants.EQUAL);
                    c = c.and(new Criteria(Column.getColumn("AssetReplenishments", "PRODUCTTYPEID"), productType, QueryConstants.EQUAL));
                    c = c.and(new Criteria(Column.getColumn("AssetReplenishments", "PRODUCTID"), null, QueryConstants.EQUAL));
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("AssetReplenishments"));
                    sq.setCriteria(c);
                    sq.addSelectColumn(Column.getColumn("AssetReplenishments", "ASSETREPLENISHMENTID"));
                    try {
                        DataObject replenishmentDO = ResourcesUtil.getInstance().get(sq);
                        if (replenishmentDO == null || replenishmentDO.isEmpty()) {
                            HashMap<String, Object> tempMap = new HashMap<>();
                            tempMap.put("id", JSONObject.NULL);
                            tempMap.put("name", new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.admin.servicecatalog.resource.question.answer.options.allproducts"));
                            allowedValuesList.addFirst(tempMap);
                        }
                    } catch (Exception ex) {
                        // A failed lookup is logged and leaves the allowed values unchanged
                        // instead of failing the request.
                        LOGGER.log(Level.SEVERE, "Error while getting Replenishment data",ex);
                    }
                }
            }
        }
    }
    @Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        Criteria temp = super.getCriteriaForField(field, val, comparator);
        return temp;
    }

    /**
     * On asset builds, product_icon is dropped from the fields map of the superclass metadata;
     * getJSONObject throws if that map is absent.
     */
    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject toReturn = super.getMetaInfoFor(apiRequest);
        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            toReturn.getJSONObject("fields").remove("product_icon");
        }
        return toReturn;
    }

    
    /**
     * Checks whether the product is used in assets, purchase orders or purchase requests, and
     * throws error 4001 with a message key naming the combination found. Example: used in assets
     * and purchase requests but not orders gives the assetprassociation key. Only an unused
     * product has its product_vendor_association rows deleted through an internal API call. That
     * call runs before the superclass delete.
     */
    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        String message = null;
        // The usage checks take string ids, while the vendor-association and replenishment calls
        // take Long ids, so the one product id is kept in both forms.
        String prodid[] =new String[1];
        Long productIDLong[] = new Long[1];
        InputData input = apiRequest.inputData;
        Long productID= (entityJSON.getId());
        productIDLong[0]=productID;
        prodid[0] = productID + "";
        new EntityMessages();
        Boolean isAssociatedToAsset = POUtil.getInstance().isProductUsedInAsset(prodid);
        Boolean isAssociatedToPO = POUtil.getInstance().isProductUsedInPO(prodid);
        Boolean isAssociatedToPR = POUtil.getInstance().isProductUsedInPR(prodid);
        if (isAssociatedToAsset && isAssociatedToPO && isAssociatedToPR) {
            message = "ae.admin.product.assetpoprassociation.errormessage";
        } else if (isAssociatedToAsset && isAssociatedToPO) {
            message = "ae.admin.product.assetpoassociation.errormessage";
        } else if (isAssociatedToAsset && isAssociatedToPR) {
            message = "ae.admin.product.assetprassociation.errormessage";
        } else if (isAssociatedToPO && isAssociatedToPR) {
            message = "ae.admin.product.poprassociation.errormessage";
        } else if (POUtil.getInstance().isProductUsedInAsset(prodid)) {
            message = "ae.admin.product.assetassociation.errormessage";
        } else if (isAssociatedToPO) {
            message = "ae.admin.product.poassociation.errormessage";
        } else if (isAssociatedToPR) {
            message = "ae.admin.product.prassociation.errormessage";
        } else {
            SDPAPIUtil.invokeAPICall("product_vendor_association", productIDLong,EntityOperation.DELETE);
        }
        if(message !=null) {
            throw new SDPAPIException(message,4001);
        }
        
        // A delete started from a consumable product type delete goes straight to the superclass
        // delete and skips replenishment handling; the match ignores case.
        Object operationFrom = apiRequest.getTransientValue("OperationFrom");
        if(operationFrom!=null && "ConsumableProductTypeDelete".equalsIgnoreCase(operationFrom.toString())) {
                    super.handleDelete(entityDO, apiRequest, entityJSON);
		    return;
	    }
        AssetUtil.getInstance().handleProductDeletionForReplenishments(productIDLong); //No I18N
        super.handleDelete(entityDO, apiRequest, entityJSON);
    }
    
    /**
     * Import requests defer entirely to the superclass. In the udf_refer_entity_fields context,
     * any field missing from PRODUCT_UDF_REQUIRED_FIELDS is hidden. Fields referring to a default
     * referenced entity are then always shown. Everything else, including a null field, falls to
     * the superclass.
     */
    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(CommonUtil.isValid(field)){
            if (apiRequest != null && apiRequest.inputData != null && "import".equalsIgnoreCase(AssetAPIRequestUtil.getContextParam(inputData))) {
                return super.includeFieldInMetainfo(field, inputData,parentInfo);
            }
            if ("udf_refer_entity_fields".equalsIgnoreCase(AssetAPIRequestUtil.getContextParam(inputData))) {
                ArrayList requiredFields = ProductConstant.PRODUCT_UDF_REQUIRED_FIELDS;
                String fieldName = field.getName();
                if (!requiredFields.contains(fieldName)) {
                    return false;
                }
            }
            Entity referEntity = field.getRefEntity();
            if(CommonUtil.isValid(referEntity) && DEFAULT_REFER_ENTITIES.contains(referEntity.getName())) {
                return true;
            }
        }
        return super.includeFieldInMetainfo(field, inputData,parentInfo);
    }
    
    protected boolean isPrimaryImageMarkingNeeded() {
        return true;
    }
    
    /**
     * For all_product_type, only EntityDefinition rows with a non-null PARENT_ID are allowed. That
     * is the table addJoinToQuery joins for the same field name, and baseCrit must be non-null
     * there. For a field named Software in any case, the list is limited to Managed-type software
     * not yet linked to any component.
     */
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        if ("all_product_type".equals(referringField.getName())) {
            Criteria criteria = new Criteria(Column.getColumn("EntityDefinition", "PARENT_ID"), null, QueryConstants.NOT_EQUAL);
            baseCrit = baseCrit.and(criteria);
        }
        if ("Software".equalsIgnoreCase(referringField.getName())) {
            Long softTypeID = null;
            SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareType"));
            query.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPEID"));
            // If several SoftwareType rows are named Managed, the last one read is used; if none
            // match, the type id stays null.
            query.setCriteria(new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), "Managed", QueryConstants.EQUAL));
            DataObject dObj = DataAccessUtil.getInstance().get(query);
            Iterator<Row> it = dObj.getRows("SoftwareType");
            while (it.hasNext()) {
                Row row = it.next();
                softTypeID = (Long) row.get("SOFTWARETYPEID");
            }
            //List of Software already associated with Asset
            SelectQuery query1 = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
            // This query has no criteria, so every software id linked to any component is
            // excluded; an id linked to several components is listed more than once.
            query1.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"));
            query1.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"));

            ArrayList excludedIDs = new ArrayList();
            DataObject dObj1 = DataAccessUtil.getInstance().get(query1);
            Iterator<Row> itr = dObj1.getRows("ComponentDefinitionSoftware");
            while (itr.hasNext()) {
                Row r1 = itr.next();
                Long compId = (Long) r1.get("SOFTWAREID");
                excludedIDs.add(compId);
            }

            Criteria cri1 = new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), softTypeID, QueryConstants.EQUAL);
            // Example: if components link software 11 and 12, the result keeps SoftwareList rows
            // of the Managed type whose SOFTWAREID is neither 11 nor 12. It is ANDed with baseCrit
            // when one was given, or used alone otherwise.
            Criteria cri2 = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), excludedIDs.toArray(), QueryConstants.NOT_IN);
            cri2 = cri1.and(cri2);
            if (baseCrit != null) {
                baseCrit = baseCrit.and(cri2);
            } else {
                baseCrit = cri2;
            }
        }
        return baseCrit;
    }
    
    /**
     * A request navigated from a parent entity named request also gets cost and the primary icon.
     * A current API request in APIContext is required, since it is read without a null check.
     */
    protected String[] getFieldsForAllowedValues() {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity() != null && apiRequest.navigationInfo.getParentEntity().getName().equals("request")) {
            return new String[]{"id", "name", "all_product_type", "cost", "product_primary_icon"};
        } else {
            return new String[]{"id", "name", "all_product_type"};
        }
    }
    /** 
     * 
     * @param olddo
     * @param newdo
     * @return List<FieldDiff>. Returns history diff list without the product type diff.
     * @throws Exception 
     */
    @Override
     protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        // Matching diffs are collected and removed after the loop, since removing from the list
        // during the for-each may throw ConcurrentModificationException; the name match ignores
        // case.
        List<FieldDiff> historyDiffValues = super.getDiff(olddo, newdo);
        List<FieldDiff> removeFields = new ArrayList<>();
        for(FieldDiff diff: historyDiffValues) {
            String fieldName = diff.getFieldOrColName();
            if("product_type".equalsIgnoreCase(fieldName)) {
                removeFields.add(diff);
            }
        }
        historyDiffValues.removeAll(removeFields);
        return historyDiffValues;
    }
    
     /**
      * Changes to asset_depreciation_detail children add no history entry for the product; other
      * child entities use the superclass behaviour.
      */
     @Override
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String,Long> entityIDMap) throws Exception {
        if(childEntity.getName().equals("asset_depreciation_detail")){
          return;
        }
        super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO,entityIDMap);
    }
    
    
    /**
     * When list_info asks for product_primary_icon, ComponentIcons is left-joined under the alias
     * ComponentIconsPrimary on COMPONENTID, keeping only icon rows whose PRIMARY flag is true.
     * Products without such an icon still appear. The alias is what addSelectColumnsToSelectQuery
     * looks for.
     */
    @Override
    protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
        SelectQuery sq = super.getSelectQueryWithoutSelectColumns();
        APIRequest request = APIContext.getAPIRequest();
        if(request != null && request.inputData != null) {
            List<String>  requiredFields = request.inputData.getListInfo() != null ? request.inputData.getListInfo().getRequiredFields() : null;
            if(requiredFields != null && requiredFields.contains("product_primary_icon")) {
                Criteria cri = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), Column.getColumn("ComponentIconsPrimary", "COMPONENTID"), QueryConstants.EQUAL);
                cri = cri.and(new Criteria(Column.getColumn("ComponentIconsPrimary", "PRIMARY"), true, QueryConstants.EQUAL));
                sq.addJoin(new Join("ComponentDefinition", "ComponentDefinition", "ComponentIcons", "ComponentIconsPrimary", cri, Join.LEFT_JOIN));
            }
        }
        return sq;
    }
    
    /**
     * The primary-icon columns are added only when the ComponentIconsPrimary alias is already in
     * the query, that is, when getSelectQueryWithoutSelectColumns added the join. Each column gets
     * a PRIMARY_-prefixed alias, such as PRIMARY_MEDIAID, to keep it distinct from same-named
     * columns.
     */
    @Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        super.addSelectColumnsToSelectQuery(query, input);
        Table primaryImageTable = new Table("ComponentIcons", "ComponentIconsPrimary");//NO I18N
        if(query.getTableList().contains(primaryImageTable)) {
            query.addSelectColumn(new Column("ComponentIconsPrimary", "MEDIAID", "PRIMARY_"+"MEDIAID"));
            query.addSelectColumn(new Column("ComponentIconsPrimary", "COMPONENTID", "PRIMARY_"+"COMPONENTID"));
            query.addSelectColumn(new Column("ComponentIconsPrimary", "PRIMARY", "PRIMARY_"+"PRIMARY"));
        }
    }
}
