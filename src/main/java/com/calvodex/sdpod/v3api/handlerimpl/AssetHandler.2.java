package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.AssetField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetConstant;
import com.calvodex.sdpod.v3api.utils.AssetDetailApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetFieldUtil;
import com.calvodex.sdpod.v3api.utils.AssetTypeEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.QueryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asset-specific overrides for allowed-value criteria, field custom attributes, child-field
 * selection and parent column names.
 */
public class AssetHandler extends HierarchicalEntityHandler{
	
	/**
	 * Refer entities whose partial, non-identifier, non-internal child fields are included in
	 * every context except import and collection fields.
	 */
	List<String> defaultAssetReferEntities = Arrays.asList(new String[] {"asset_category", "asset_type", "asset_depreciation_detail", "product", "asset_module"});
	/**
	 * This list is checked only outside the advanced_filter and list_view_filter contexts.
	 */
	List<String> assetReferEntitiesForChildFields = Arrays.asList(new String[] {"department"});
	@Override
	protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		// Starts from the inherited criteria; each branch only adds conditions, through
		// mergeCriteria or and(), and never replaces them.
		Criteria criteria =  super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest);
		NavigationInfo navInfo = AssetAPIRequestUtil.getNavigationInfo(apiRequest);
		// Without navigation info the inherited criteria come back unchanged.
		if(navInfo != null) {
			String parentEntityName = AssetAPIRequestUtil.getParentEntityName(apiRequest);
			String referFieldName=referringField.getName();
			if("child_asset".equals(referFieldName) && "asset_attachment".equals(parentEntityName)) {//ASSET ATTACHMENT
				// Every attachment and connection branch reads the id from grandparent info, so it
				// needs a navigation path at least two levels deep. The used_by_asset and
				// virtual_machine branches do not read it.
				Long entityId = navInfo.getGrandParentInfo().getParentId();
				Long assetTypeId = AssetTypeEntityUtil.getInstance().getIDForAsset();
				Criteria assetCriteria = QueryUtil.getCriteria("Resources","RESOURCETYPEID",assetTypeId);
				assetCriteria = assetCriteria.and(QueryUtil.getCriteria("Resources","RESOURCEID",entityId,1));
				criteria = SDPAPIUtil.mergeCriteria(criteria, assetCriteria);
				
				// These two subqueries have no criteria, so they take ids from every
				// ResourceAssociation row, on both the RESOURCEID and ASSTTORESOURCEID sides. The
				// component branch instead limits its subquery to rows whose ASSTTORESOURCEID is
				// this entity.
				SelectQuery associatedQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
				associatedQuery.addSelectColumn(Column.getColumn("ResourceAssociation","RESOURCEID"));
				Column associatedColumn = new DerivedColumn("RESOURCEID",associatedQuery);
				Criteria assetAssociatedCriteria = QueryUtil.getCriteria("Resources","RESOURCEID",associatedColumn,9);
				
				SelectQuery associatedToQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
				associatedToQuery.addSelectColumn(Column.getColumn("ResourceAssociation","ASSTTORESOURCEID"));
				Column associatedToColumn = new DerivedColumn("ASSTTORESOURCEID",associatedToQuery);
				Criteria assetAssociatedToCriteria = QueryUtil.getCriteria("Resources","RESOURCEID",associatedToColumn,9);
				
				criteria = criteria.and(assetAssociatedCriteria).and(assetAssociatedToCriteria);
				
				SelectQuery usedByAssetQuery = new SelectQueryImpl(Table.getTable("LoanResources"));
				usedByAssetQuery.addSelectColumn(Column.getColumn("LoanResources","RESOURCEID"));  //No I18N
				// Only loans with ISRETURNED false feed this subquery, so returned loans do not
				// affect the result.
				usedByAssetQuery.setCriteria(QueryUtil.getCriteria("LoanResources","ISRETURNED",false,0));
				Criteria usedByAssetCri = QueryUtil.getCriteria("Resources","RESOURCEID",new DerivedColumn("RESOURCEID",usedByAssetQuery),9); //No I18N
				criteria = SDPAPIUtil.mergeCriteria(criteria, usedByAssetCri);
				
			}else if("child_asset".equals(referFieldName) && "component_attachment".equals(parentEntityName)) { //COMPONENT ATTACHMENT
				Long entityId = navInfo.getGrandParentInfo().getParentId();
				Long componentTypeId = AssetTypeEntityUtil.getInstance().getIDForComponent();
				Criteria componentCriteria = QueryUtil.getCriteria("Resources","RESOURCETYPEID",componentTypeId);
				componentCriteria = componentCriteria.and(QueryUtil.getCriteria("Resources","RESOURCEID",entityId,1));
				criteria = SDPAPIUtil.mergeCriteria(criteria, componentCriteria);
				
				SelectQuery associatedQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
				associatedQuery.addSelectColumn(Column.getColumn("ResourceAssociation","RESOURCEID"));
				associatedQuery.setCriteria(QueryUtil.getCriteria("ResourceAssociation","ASSTTORESOURCEID", entityId));
				Column associatedColumn = new DerivedColumn("RESOURCEID",associatedQuery);
				Criteria assetAssociatedCriteria = QueryUtil.getCriteria("Resources","RESOURCEID",associatedColumn,9);
				
				criteria = SDPAPIUtil.mergeCriteria(criteria, assetAssociatedCriteria);
				
				SelectQuery usedByAssetQuery = new SelectQueryImpl(Table.getTable("LoanResources"));
				usedByAssetQuery.addSelectColumn(Column.getColumn("LoanResources","RESOURCEID"));  //No I18N
				usedByAssetQuery.setCriteria(QueryUtil.getCriteria("LoanResources","ISRETURNED",false,0));
				Criteria usedByAssetCri = QueryUtil.getCriteria("Resources","RESOURCEID",new DerivedColumn("RESOURCEID",usedByAssetQuery),9); //No I18N
				criteria = SDPAPIUtil.mergeCriteria(criteria, usedByAssetCri);
				
			}else if("parent_asset".equals(referFieldName) && "asset_attachment".equals(parentEntityName)) { //parent_asset 
				Long entityId = navInfo.getGrandParentInfo().getParentId();
				Long assetTypeId = AssetTypeEntityUtil.getInstance().getIDForAsset();
				Criteria assetCriteria = QueryUtil.getCriteria("Resources","RESOURCETYPEID",assetTypeId);
				assetCriteria = assetCriteria.and(QueryUtil.getCriteria("Resources","RESOURCEID",entityId,1));
				
				criteria = SDPAPIUtil.mergeCriteria(criteria, assetCriteria);
				
				SelectQuery associatedQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
				associatedQuery.addSelectColumn(Column.getColumn("ResourceAssociation","RESOURCEID"));
				associatedQuery.setCriteria(QueryUtil.getCriteria("ResourceAssociation","ASSTTORESOURCEID", entityId));
				Column associatedColumn = new DerivedColumn("RESOURCEID",associatedQuery);
				// The parent branches pass 8 where the child branches pass 9 against the same kind
				// of subquery. Keep that pairing when editing either branch.
				Criteria assetAssociatedCriteria = QueryUtil.getCriteria("Resources","RESOURCEID",associatedColumn,8);
				
				criteria = SDPAPIUtil.mergeCriteria(criteria, assetAssociatedCriteria);
			}else if("parent_asset".equals(referFieldName) && "component_attachment".equals(parentEntityName)) { //COMPONENT ATTACHMENT
				Long entityId = navInfo.getGrandParentInfo().getParentId();
				Long componentTypeId = AssetTypeEntityUtil.getInstance().getIDForComponent();
				Criteria componentCriteria = QueryUtil.getCriteria("Resources","RESOURCETYPEID",componentTypeId);
				componentCriteria = componentCriteria.and(QueryUtil.getCriteria("Resources","RESOURCEID",entityId,1));
				criteria = SDPAPIUtil.mergeCriteria(criteria, componentCriteria);
				
				SelectQuery associatedQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
				associatedQuery.addSelectColumn(Column.getColumn("ResourceAssociation","RESOURCEID"));
				associatedQuery.setCriteria(QueryUtil.getCriteria("ResourceAssociation","ASSTTORESOURCEID", entityId));
				Column associatedColumn = new DerivedColumn("RESOURCEID",associatedQuery);
				Criteria assetAssociatedCriteria = QueryUtil.getCriteria("Resources","RESOURCEID",associatedColumn,8);
				
				criteria = SDPAPIUtil.mergeCriteria(criteria, assetAssociatedCriteria);
			}else if("child_asset".equals(referFieldName) && "asset_connection".equals(parentEntityName)) { //child_asset
				Long entityId = navInfo.getGrandParentInfo().getParentId();
				Long assetTypeId = AssetTypeEntityUtil.getInstance().getIDForAsset();
				Criteria assetCriteria = QueryUtil.getCriteria("Resources","RESOURCETYPEID",assetTypeId);
				assetCriteria = assetCriteria.and(QueryUtil.getCriteria("Resources","RESOURCEID",entityId,1));
				criteria = SDPAPIUtil.mergeCriteria(criteria, assetCriteria);

				// This follows the same two-sided pattern as asset attachments, over
				// ResourceConnection with RESOURCEID and CONNECTEDRESOURCEID.
				SelectQuery connectedQuery = new SelectQueryImpl(Table.getTable("ResourceConnection"));
				connectedQuery.addSelectColumn(Column.getColumn("ResourceConnection","RESOURCEID"));
				Column connectedColumn = new DerivedColumn("RESOURCEID",connectedQuery);
				Criteria assetConnectedCriteria = QueryUtil.getCriteria("Resources","RESOURCEID",connectedColumn,9);
				
				SelectQuery connectedToQuery = new SelectQueryImpl(Table.getTable("ResourceConnection"));
				connectedToQuery.addSelectColumn(Column.getColumn("ResourceConnection","CONNECTEDRESOURCEID"));
				Column connectedToColumn = new DerivedColumn("CONNECTEDRESOURCEID",connectedToQuery);
				Criteria assetConnectedToCriteria = QueryUtil.getCriteria("Resources","RESOURCEID",connectedToColumn,9);
				criteria = criteria.and(assetConnectedCriteria).and(assetConnectedToCriteria);
				
				SelectQuery usedByAssetQuery = new SelectQueryImpl(Table.getTable("LoanResources"));
				usedByAssetQuery.addSelectColumn(Column.getColumn("LoanResources","RESOURCEID"));  //No I18N
				usedByAssetQuery.setCriteria(QueryUtil.getCriteria("LoanResources","ISRETURNED",false,0));
				Criteria usedByAssetCri = QueryUtil.getCriteria("Resources","RESOURCEID",new DerivedColumn("RESOURCEID",usedByAssetQuery),9); //No I18N
				criteria = SDPAPIUtil.mergeCriteria(criteria, usedByAssetCri);
	
			}else if("parent_asset".equals(referFieldName) && "asset_connection".equals(parentEntityName)) { //parent_asset
				// Unlike the other attachment and connection branches, this one adds no
				// resource-type condition and no condition on the entity's own id. Only the
				// connection subquery narrows the list.
				Long entityId = navInfo.getGrandParentInfo().getParentId();
				SelectQuery connectedQuery = new SelectQueryImpl(Table.getTable("ResourceConnection"));
				connectedQuery.addSelectColumn(Column.getColumn("ResourceConnection","RESOURCEID"));
				connectedQuery.setCriteria(QueryUtil.getCriteria("ResourceConnection","CONNECTEDRESOURCEID", entityId));
				Column connectedColumn = new DerivedColumn("RESOURCEID",connectedQuery);
				Criteria assetConnectedCriteria = QueryUtil.getCriteria("Resources","RESOURCEID",connectedColumn,8);
				criteria = SDPAPIUtil.mergeCriteria(criteria, assetConnectedCriteria);
				
			}else if("used_by_asset".equals(referFieldName)) { //used_by_asset
				SelectQuery usedByAssetQuery = new SelectQueryImpl(Table.getTable("LoanResources"));
				usedByAssetQuery.addSelectColumn(Column.getColumn("LoanResources","RESOURCEID"));  //No I18N
				usedByAssetQuery.setCriteria(QueryUtil.getCriteria("LoanResources","ISRETURNED",false,0));
				Criteria usedByAssetCri = QueryUtil.getCriteria("Resources","RESOURCEID",new DerivedColumn("RESOURCEID",usedByAssetQuery),9); //No I18N
				criteria = SDPAPIUtil.mergeCriteria(criteria, usedByAssetCri);
				
				SelectQuery associatedQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
				associatedQuery.addSelectColumn(Column.getColumn("ResourceAssociation","RESOURCEID"));
				Column associatedColumn = new DerivedColumn("RESOURCEID",associatedQuery);
				Criteria assetAssociatedCriteria = QueryUtil.getCriteria("Resources","RESOURCEID",associatedColumn,9);
				
				criteria = SDPAPIUtil.mergeCriteria(criteria, assetAssociatedCriteria);
				
			}else if("virtual_machine".equals(referFieldName)) { //virtual_machine
				// Both joins link Resources.RESOURCEID to WORKSTATIONID in VMInfo and VMHosts. The
				// criteria then test those joined WORKSTATIONID columns against null, and the
				// resulting id set is applied below with comparator 8.
				SelectQuery vmQuery = new SelectQueryImpl(Table.getTable("Resources"));
				vmQuery.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
				vmQuery.addJoin(new Join("Resources","VMInfo",new String[] {"RESOURCEID"},new String[] {"WORKSTATIONID"},1));
				vmQuery.addJoin(new Join("Resources","VMHosts",new String[] {"RESOURCEID"},new String[] {"WORKSTATIONID"},1));
				Criteria vmCriteria = new Criteria(Column.getColumn("VMInfo","WORKSTATIONID"),null,0);
				vmCriteria = vmCriteria.and(new Criteria(Column.getColumn("VMHosts","WORKSTATIONID"),null,0));
				vmQuery.setCriteria(vmCriteria);
				
				Column vmColumn = new DerivedColumn("RESOURCEID",vmQuery);
				Criteria vmCrit = QueryUtil.getCriteria("Resources","RESOURCEID",vmColumn,8);
				criteria = SDPAPIUtil.mergeCriteria(criteria, vmCrit);
			}
		}
		return criteria;
		
	}
	@Override
	protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest, NavigationInfo parentInfo) {
		JSONObject customAttributeObject =  super.getCustomAttributesForField(f, includeSubFields, apiRequest, parentInfo);

		// Only a valid field with a valid entity gets the extra attributes; otherwise the
		// inherited object is returned as it is.
		if(CommonUtil.isValid(f))
		{
			Entity entity = f.getEntity();
			if(CommonUtil.isValid(entity))
			{
				String fieldName = f.getName();
				String entityName = entity.getName();
				if("asset_sub_processor".equals(entityName) && "speed".equals(fieldName)) {
					customAttributeObject.put("unit","GHz");
				}
				// Memory fields get a base unit only in import context. apiRequest and its
				// inputData are checked for null first.
				if(apiRequest != null && apiRequest.inputData != null  &&  "import".equals(apiRequest.inputData.getContextParam())){
					if(FieldType.MEMORY.equals(f.getFieldType())) {
						customAttributeObject.put("unit", AssetUtil.getInstance().getBaseUnitForMemoryField(f.getName()));
					}
				}
				
				// The three view flags are always written for a valid field, whichever value
				// includedForView returns.
				customAttributeObject.put("for_detail_view", AssetField.includedForView(f, "for_detail_view", AssetDetailApiUtil.DETAILS_VIEW_FIELDS));
				
				customAttributeObject.put("for_filter_view", AssetField.includedForView(f, "for_filter_view", AssetFieldUtil.getInstance().getFilterViewFieldList(entity,apiRequest)));
				
				customAttributeObject.put("for_list_view", AssetField.includedForView(f, "for_list_view", AssetFieldUtil.getInstance().getListViewFieldList(entity,apiRequest)));
				
				if("Percentage".equals(f.getDisplayType())) {
					// This key is only ever set to true; fields of other display types get no key
					// at all.
					customAttributeObject.put("show_progress_bar", true);
				}
			}
		}
		return customAttributeObject;
	}
	@Override
	protected boolean includeChildFields(Field f,Field childfield, InputData inputData, NavigationInfo parentInfo) {
		
		if(CommonUtil.isValid(f) && CommonUtil.isValid(childfield)) {
			String contextParam = AssetAPIRequestUtil.getContextParam(inputData);
			// In import context the answer comes only from CHILD_FIELDS_FOR_IMPORT, keyed by the
			// parent field's name. A field with no entry includes no child fields, and super is
			// never consulted.
			if("import".equals(contextParam)) {
				HashMap<String, ArrayList<String>> childEntityFieldsMap = AssetConstant.CHILD_FIELDS_FOR_IMPORT;
				List<String> fields = childEntityFieldsMap.get(f.getName());
				if(fields != null && fields.contains(childfield.getName())) {
					return true;
				}else {
					return false;
				}
			}else if(f.isCollection() && f.isAddRefEntityEnabled() && !f.isInternal()) {
				// An internal or identifier child is not rejected here; it falls through to the
				// decision of super.
				if(!childfield.isInternal() && !childfield.isIdentifier()) {
					return true;
				}
			}else if(!"advanced_filter".equals(contextParam) && !"list_view_filter".equals(contextParam)) {
				Entity referEntity = f.getRefEntity();
				if(CommonUtil.isValid(referEntity)) {
					String referEntityName = referEntity.getName();
					if(defaultAssetReferEntities.contains(referEntityName) || assetReferEntitiesForChildFields.contains(referEntityName)) {
						return (childfield.isPartialField()  && !childfield.isIdentifier() && !childfield.isInternal());
					}
				}
			}else {
				Entity referEntity = f.getRefEntity();
				if(CommonUtil.isValid(referEntity)) {
					String referEntityName = referEntity.getName();
					if(defaultAssetReferEntities.contains(referEntityName)) {
						// Filter contexts also drop children that refer to media, and the
						// all_product_type field.
						return (childfield.isPartialField()  && !childfield.isIdentifier() && !childfield.isInternal() && !"media".equals(childfield.getRefEntityName()) && !"all_product_type".equals(childfield.getName()));
					}
				}
			}
		}
		return super.includeChildFields(f, childfield, inputData, parentInfo);
	}
	public String[] getFieldsForAllowedValues() {
		// When the entity has an inactive field, its name is requested along with id and name.
		Field deletedField = APIFrameworkUtil.getInactiveField(entity);
		String[] fields = null;
		if (deletedField != null) {
			fields = new String[] { "id", "name", deletedField.getName() };
		} else {
			fields = new String[] { "id", "name" };
		}
		// The request comes from APIContext, not from a parameter. navInfo and
		// apiRequest.navigationInfo are the same reference.
		APIRequest apiRequest = APIContext.getAPIRequest();
		NavigationInfo navInfo = apiRequest.navigationInfo;
		if(navInfo != null) {
			String name = apiRequest.navigationInfo.getParentEntity().getName();
			if ("booked_asset".equals(name)) {
				// The copy grows by exactly ten slots, and the next ten lines fill them. Adding or
				// removing a field means changing both, or the array ends in nulls or the writes
				// overflow it. With no inactive field the base holds 2 names, so the copy has 12
				// and the extras sit at indices 2 to 11; with one it holds 13 and the extras sit
				// at 3 to 12.
				String[] extraFields = Arrays.copyOf(fields, fields.length + 10);
				extraFields[fields.length] = "product";
				extraFields[fields.length+1] = "product_type";
				extraFields[fields.length+2] = "user";
				extraFields[fields.length+3] = "department";
				extraFields[fields.length+4] = "site";
				extraFields[fields.length+5] = "is_loanable";
				extraFields[fields.length+6] = "barcode";
				extraFields[fields.length+7] = "org_serial_number";
				extraFields[fields.length+8] = "loan_start";
				extraFields[fields.length+9] = "loan_end";
				
				
				return extraFields;
			}
		}
		return fields;
	}
	@Override
	public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
		 if(CommonUtil.isValidString(childTable))
		  {
		   // VMInfo links by HOSTID and the three system tables link by WORKSTATIONID. Every other
		   // valid table name, including ResourceCost and MobileAppInfo, maps to RESOURCEID. super
		   // is reached only when childTable fails isValidString.
		   switch(childTable)
		   {
		   case "ResourceCost":
		    return "RESOURCEID";
		   case "VMInfo":
			return "HOSTID";  
		   case "SoftwareInfo":
		   case "SystemHotFixInfo":
		   case "SystemInfo":
			return "WORKSTATIONID";
		   case "MobileAppInfo":
			return "RESOURCEID";
		   default:
		    return "RESOURCEID";
		   }
		  }
		 return super.getParentColumnName(identifierField, parentTable, childTable);
	}
}
