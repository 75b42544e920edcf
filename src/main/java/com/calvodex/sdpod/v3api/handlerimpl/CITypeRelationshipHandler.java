/*
 * Adapts the generic module-relationship handler to relationships between CMDB configuration-item
 * types. It limits the module choices and listed records to the CMDB category and lets CMDB
 * modules take part in associations. It writes history to the relationship's parent type and, when
 * the record id is a Long and the other end is a different module, to that module as well,
 * phrasing the relationship from each side. Update and delete checks also require the request's
 * parent to be one of the relationship's two ends.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CITypeRelationshipHandler extends ModuleRelationshipHandler{

	
	public CITypeRelationshipHandler(Entity entity) {
		super(entity);
	}
	

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id,
			Field referringField, Object referEntData, Object currentValueInDB,ArrayList<Join> joins,APIRequest apiRequest) throws Exception
	{
		Criteria criteria = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins,apiRequest);
		
		// Only the source and destination module fields get the CMDB category filter; any other
		// referring field keeps the criteria built by the parent class.
		if(ModuleRelationship.ModuleRelationshipField.SOURCE_MODULE.getName().equals(referringField.getName()) || ModuleRelationship.ModuleRelationshipField.DESTINATION_MODULE.getName().equals(referringField.getName()))
		{
			Long cmdbCatId = CustomModuleUtil.getCategoryId("cmdb");
			criteria = SDPAPIUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), cmdbCatId, QueryConstants.EQUAL));
		}
		
		return criteria;
	}
	
	@Override
	public void applyEntityScope(SelectQuery query)
	{
		//Source module join
		Join srcModuleJoin = new Join("ModuleRelationship", "EntityDefinition", new String[] {"SOURCE_MODULEID"}, new String[] {"ENTITY_ID"}, "ModuleRelationship", "srcModuleTable", Join.LEFT_JOIN);
		
		//Dest module join
		Join destModuleJoin = new Join("ModuleRelationship", "EntityDefinition", new String[] {"DESTINATION_MODULEID"}, new String[] {"ENTITY_ID"}, "ModuleRelationship", "destModuleTable", Join.LEFT_JOIN);
		
		Long cmdbCatId = CustomModuleUtil.getCategoryId("cmdb");
		Criteria srcModuleCrit = new Criteria(Column.getColumn("srcModuleTable", "CATEGORY_ID"), cmdbCatId, QueryConstants.EQUAL);
		Criteria destModuleCrit = new Criteria(Column.getColumn("destModuleTable", "CATEGORY_ID"), cmdbCatId, QueryConstants.EQUAL);
		
		query.addJoin(srcModuleJoin);
		query.addJoin(destModuleJoin);
		
		// Only the source module is restricted to the CMDB category
		query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), srcModuleCrit,true));
		
		// The CMDB criterion is merged into the query before the parent class applies its own
		// scope, so both restrictions end up on the query.
		super.applyEntityScope(query);
		
	}
	
	
	@SuppressWarnings("boxing")
	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues,EntityBeanObject partialObj,Map<String, Long> entityIDMap,JSONObject additionalInfo) throws Exception 
	{

		List<FieldDiff> sourceModuleDiff = new ArrayList<FieldDiff>();
		List<FieldDiff> destModuleDiff = new ArrayList<FieldDiff>();

		Row row = childDO.getRow("ModuleRelationship");

		Long sourceModuleId = row.getLong("SOURCE_MODULEID");
		Long destModuleId = row.getLong("DESTINATION_MODULEID");
		Long associationTypeId = row.getLong("ASSOCIATION_TYPEID");

		String sourceModule = SDModuleUtil.getModuleDetails(sourceModuleId).getDisplayValue();
		String destModule = SDModuleUtil.getModuleDetails(destModuleId).getDisplayValue();
		String typeName = AssociationUtil.getInstance().getAssociationTypeNameForId(associationTypeId, false);
		String inverseTypeName = AssociationUtil.getInstance().getAssociationTypeNameForId(associationTypeId, true);

		// Phrases the relationship from the parent's side. With source display value A,
		// destination B, type name T and inverse name T2, the direct name is "A T B" and the
		// inverse "B T2 A"; if the parent is B, they become "B T2 A" and "A T B".
		if(info.getParentId().equals(destModuleId)) {
			sourceModule = SDModuleUtil.getModuleDetails(destModuleId).getDisplayValue();
			destModule = SDModuleUtil.getModuleDetails(sourceModuleId).getDisplayValue();
			typeName = AssociationUtil.getInstance().getAssociationTypeNameForId(associationTypeId, true);
			inverseTypeName = AssociationUtil.getInstance().getAssociationTypeNameForId(associationTypeId, false);
		}

		String directRelationshipName = sourceModule + " " + typeName + " " + destModule;
		String inverseRelationshipName = destModule + " " + inverseTypeName + " " + sourceModule;

		// On edit, each end gets a "relationships" diff naming the relationship from its own side,
		// followed by the shared field diffs. Other operations send empty diff lists and pass the
		// phrase through partialObj as the record name.
		if("edit".equals(operation)) {
			FieldDiff srcDiff = new FieldDiff("relationships", null, directRelationshipName);
			sourceModuleDiff.add(srcDiff);
			sourceModuleDiff.addAll(historyDiffValues);
			FieldDiff destDiff = new FieldDiff("relationships", null, inverseRelationshipName);
			destModuleDiff.add(destDiff);
			destModuleDiff.addAll(historyDiffValues);
		}else {
			partialObj.put("name",directRelationshipName);
		}
		// Records history against the parent described by info, using the direct phrasing.
		super.propagateHistoryToParent(id, operation, desc, childDO, info, sourceModuleDiff, partialObj,entityIDMap,additionalInfo);

		// A type related to itself gets a single history entry.
		if(destModuleId.equals(sourceModuleId)) {
			return;
		}
		if(id != null && id instanceof Long) {

			// The other end of the relationship, seen from the parent
			Long destinationModuleId = row.getLong("DESTINATION_MODULEID");
			// Chooses whichever end is not the parent: with source 5, destination 9 and parent 9,
			// the other end is 5.
			if(info.getParentId().equals(destinationModuleId)){
				destinationModuleId = row.getLong("SOURCE_MODULEID");
			}
			// entityIDMap and partialObj are the same objects passed to the first call. The name
			// is overwritten only after that call, so the first entry keeps the direct phrasing.
			entityIDMap.put("ci_type",destinationModuleId);
			NavigationInfo navigationInfo = new NavigationInfo(Entity.getByName("ci_type"),destinationModuleId,info.getRefField(),info);
			
			if(!"edit".equals(operation)) {
				partialObj.put("name",inverseRelationshipName);
			}	

			super.propagateHistoryToParent(id, operation, desc, childDO, navigationInfo, destModuleDiff,partialObj,entityIDMap,additionalInfo);
		}
	}

	@Override
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception 
	{
		JSONObject fieldObject = new JSONObject();
		String fieldName = histDiff.getString("field");
		// Only the "relationships" field is rewritten into an object with a localized display
		// name; every other field uses the parent's transformation.
		if("relationships".equals(fieldName))
		{
			fieldObject.put("name", fieldName);
			fieldObject.put("display_name", SDPAPIUtil.getI18NString("sdp.cmdb.relationship"));
			histDiff.put("field", fieldObject);
			return histDiff;
		}
		return super.transformHistoryDiffJson(histDiff);
	}

	protected String getCategoryName() {
		return  "ci_type_association";
	}
	
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo,DataObject newdo) throws Exception 
	{
		List<FieldDiff> historyDiff = super.getDiff(olddo,newdo);
		List<FieldDiff> modifiedDiff = new ArrayList<FieldDiff>();
		
		historyDiff.forEach(diff ->{
			try {
				// A "fields" diff with both values null is replaced by a diff that CMDBApiUtil
				// builds from the old and new data objects. If building it throws, the stack trace
				// is printed and that diff is dropped, so the list can be shorter than the one
				// from super.
				if("fields".equals(diff.getFieldOrColName()) && diff.getNewValue() == null && diff.getOldValue() == null) {
					modifiedDiff.add(CMDBApiUtil.getInstance().getDissociateAllFieldsDiff(olddo, newdo,entity));
				}else {
					modifiedDiff.add(diff);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		
		return modifiedDiff;
	}

	@Override
	protected ArrayList<Long> getCategoryListToExcludeAssociation() throws Exception 
	{
		ArrayList<Long> excludedCategories = super.getCategoryListToExcludeAssociation();
		// The argument is a Long object, so ArrayList.remove(Object) removes the CMDB category by
		// value rather than by index, which lets CMDB modules take part in associations.
		excludedCategories.remove(CustomModuleUtil.getCategoryId("cmdb")); // CMDB category clear
		return excludedCategories;
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception
	{
		// && binds before ||, so the check runs for an update whose request targets this handler's
		// entity, or for any delete.
		if(this.entity.equals(apiRequest.entity) && EntityOperation.UPDATE.equals(info.originalEntityOperation) || EntityOperation.DELETE.equals(info.originalEntityOperation))
		{
			Long parentId = info.parentInfo.getParentId();
			ModuleRelationship moduleRelationship = AssociationUtil.getInstance().getModuleRelationshipBean(bean.getId());
			Long sourceModuleId = moduleRelationship.getSourceModuleID();
			Long destinationModuleId = moduleRelationship.getDestinationModuleID();
			
			// Rejects the request when the parent named in the request is neither end of the
			// stored relationship; otherwise the parent class decides.
			if(!parentId.equals(destinationModuleId) && !parentId.equals(sourceModuleId))
			{
				return false;
			}
		}
		
		return super.isAuthorized(info, definedRoles, bean, apiRequest);
	}
}
