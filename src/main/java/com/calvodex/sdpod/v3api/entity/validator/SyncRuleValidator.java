/*
 * Checks and prepares rules that map fields of a source module, optionally narrowed to one of its
 * child sub-modules, onto a destination module. validateAndPreProcess fills in missing module IDs
 * from names and rejects invalid module combinations. On creation it also enforces a per-source
 * rule limit and generates the rule name. validate re-checks the field mappings when they change,
 * when the rule is enabled, or when no diff is given. Both methods hand off to
 * DefaultEntityValidator last, so its checks see the prepared bean.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.FieldMapping;
import com.calvodex.sdpod.v3api.bean.SyncRule;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncRuleValidator extends DefaultEntityValidator
{
    public SyncRuleValidator(Entity entity)
    {
        super(entity);
    }
    
    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception 
    {
        SyncRule newSyncRuleObj = (SyncRule)newBean;
        Long sourceModuleID = newSyncRuleObj.getSourceModuleID();
        Long destinationModuleID = newSyncRuleObj.getDestinationModuleID();
        Long subModuleID = newSyncRuleObj.getSubModuleId();
        
        // A missing ID is resolved from the "name" inside the module object, which lets clients
        // identify modules by name instead of ID.
        if(sourceModuleID == null)
        {
            String sourceModuleName =  newBean.optJSONObject("source_module").getString("name");
            sourceModuleID = SDModuleUtil.getEntityID(sourceModuleName);
        }
        if(destinationModuleID == null)
        {
            String destinationModuleName = newBean.optJSONObject("destination_module").getString("name");
            destinationModuleID = SDModuleUtil.getEntityID(destinationModuleName);
        }
        
        // Unlike source and destination, the sub-module is optional and is resolved only when a
        // "sub_module" object is present.
        if(subModuleID == null && newBean.optJSONObject("sub_module") != null)
        {
        	String subModuleName = newBean.optJSONObject("sub_module").getString("name");
            subModuleID = SDModuleUtil.getEntityID(subModuleName);
        }
        
        SDModule sourceModule = SDModuleUtil.getModuleDetails(sourceModuleID);
        SDModule destinationModule = SDModuleUtil.getModuleDetails(destinationModuleID);
        
        // The category check runs before the identical-ID check, so a rule whose source equals its
        // destination reports the category error when their category IDs compare equal.
        if(sourceModule.getCategoryId() == destinationModule.getCategoryId()) {
			throw new SDPAPIException("sdp.admin.sync.rule.source.destination.not.same.category", 4001, "source_module");
		}
        
        if(Objects.equals(sourceModuleID, destinationModuleID)) {
			throw new SDPAPIException("sdp.admin.sync.rule.source.destination.not.same", 4001, "source_module");
        }
        
        // A sub-module is accepted only if it is one of the source module's direct child modules
        // as returned by getChildModules.
        if(subModuleID != null && !SDModuleUtil.getChildModules(sourceModuleID).contains(subModuleID))
        {
            throw new SDPAPIException("sdp.admin.sync.rule.submodule.not.child", 4001, "sub_module");
        }
        
        // Asset and CMDB sources must name a sub-module; this error uses code 4012 with no message
        // key.
        if(("asset_asset".equals(sourceModule.getName()) || "cmdb".equals(sourceModule.getName())) && subModuleID == null) {
        	throw new SDPAPIException(4012, "sub_module");
        }
        
        // A null old bean means creation, so only new rules count against the limit and get a
        // generated name; updates keep their existing name.
        if(oldBean == null)
        {
            checkTupleLimit(sourceModuleID, subModuleID);
            String sourceModuleName =  sourceModule.getDisplayValue();
            if(subModuleID != null) {
            	SDModule subModule = SDModuleUtil.getModuleDetails(subModuleID);
            	sourceModuleName = subModule.getDisplayValue();
            }
            sourceModuleName = SDPAPIUtil.getI18NString(sourceModuleName);
            String destinationModuleName = SDPAPIUtil.getI18NString(destinationModule.getDisplayValue());
            // Example: a sub-module displayed as "Laptop" and a destination displayed as "Asset"
            // give "Laptop to Asset", after both parts pass through getI18NString; names over 250
            // characters are cut to 250.
            String name = sourceModuleName + " to " + destinationModuleName;
            name = name.length() > 250 ? name.substring(0, 250) :name;
            newBean.put("name", name);
        }
        
        // For a "user" source this flag is forced to true on both create and update, overriding
        // any client value.
        if("user".equals(sourceModule.getName())){
        	newBean.put("delete_linked_instance",true);
        }
        
        // Called after the bean has been modified so the parent's checks see the generated name
        // and forced flag.
        super.validateAndPreProcess(oldBean, newBean);
    }
    
    @Override
    public boolean validate(Map<String,FieldDiff> diff, EntityBeanObject currentBean,APIRequest apiRequest) throws Exception
    {
        // The mapping checks run when there is no diff, when field_mapping changed, or when
        // is_enabled changed and is now true; disabling a rule skips them.
        if(diff == null || diff.containsKey("field_mapping") || (diff.containsKey("is_enabled") && currentBean.getBoolean("is_enabled")))
        {
            isAllMandatoryFieldMapped(((SyncRule)currentBean).getFieldMappingList(),((SyncRule)currentBean).getSourceModuleID(),((SyncRule)currentBean).getDestinationModuleID());
            checkIfDuplicateFieldExists(((SyncRule)currentBean).getFieldMappingList());
        }
        return super.validate(diff, currentBean, apiRequest);
    }
    
    /**
     * Builds the set of mandatory destination fields from the default layouts of the destination
     * module and every parent module, then removes each mapped destination field; anything left
     * raises 4012.
     */
    private void isAllMandatoryFieldMapped(List<FieldMapping> fieldMappingList,Long sourceModuleId,Long destinationEntityId) throws Exception {
        List<Long> parentModuleList = SDModuleUtil.getParentModules(destinationEntityId);
        // The destination itself is appended so its own layout is scanned along with its parents'
        // layouts.
        parentModuleList.add(destinationEntityId);
        Entity destinationEntity = Entity.getByName(SDModuleUtil.getEntityName(destinationEntityId));
        Long categoryId = SDModuleUtil.getModuleDetails(destinationEntityId).getCategoryId();
        String categoryName = CustomModuleUtil.getCategoryName(categoryId);
        // Layouts are read through "ci_type" when the destination's category is "cmdb" and through
        // "all_product_type" for every other category.
        Entity moduleEntity = "cmdb".equals(categoryName) ? Entity.getByName("ci_type") : Entity.getByName("all_product_type");
        Set<String> fieldNames = new HashSet<>();
        for(Long parentId : parentModuleList) {
        	JSONObject parentLayout = SDModuleUtil.getDefaultLayout(moduleEntity, parentId); //To Get list of mandatory field from parent modules also
            if (parentLayout != null && !parentLayout.isNull("sections")) 
            {
                JSONArray sectionsArray = parentLayout.getJSONArray("sections");
                for(Object section : sectionsArray) 
                {
                    JSONObject secObj = (JSONObject) section;
                    JSONArray fields = secObj.getJSONArray("fields");
                    for(Object field : fields) 
                    {
                        JSONObject fieldObj = (JSONObject) field;
                        String fieldName = fieldObj.getString("name");
                        Field fieldProp = EntityFields.getFieldByName(destinationEntity, fieldName);
                        // A layout field counts as mandatory only if the destination entity
                        // defines it, it is not dynamic, it is not nullable, and it is not "name".
                        if(fieldProp != null && !fieldProp.isDynamicField() && !fieldProp.isNullable() && !"name".equals(fieldName))
                        {
                            fieldNames.add(fieldName);
                        }
                    }
                }
            }
        }
        // Example: mandatory {impact, owner} with mappings to impact and cost leaves {owner}, so
        // the check fails; extra mappings such as cost are ignored.
        for(FieldMapping fieldMapping : fieldMappingList) {
            String destinationField = fieldMapping.getDestinationField();
            if(fieldNames.contains(destinationField)) {
                fieldNames.remove(destinationField);
            }
        }
        if(!fieldNames.isEmpty()) {
            throw new SDPAPIException("sync.mandatory.field.map.error", 4012);
        }
    }
    
    /**
     * Rejects a mapping list where any destination field or any source field appears twice; within
     * one mapping the destination is checked before the source, so the first repeat found decides
     * the message.
     */
    private void checkIfDuplicateFieldExists(List<FieldMapping> fieldMappingList) throws Exception {
        Set<String> sourceFieldName = new HashSet<>();
        Set<String> destinationFieldName = new HashSet<>();
        for(FieldMapping fieldMapping : fieldMappingList) {
            String destinationField = fieldMapping.getDestinationField();
            String sourceField = fieldMapping.getSourceField();
            if(destinationFieldName.contains(destinationField)) {
                throw new SDPAPIException("sync.duplicate.destination.field.error", 4001);
            }
            if(sourceFieldName.contains(sourceField)) {
                throw new SDPAPIException("sync.duplicate.source.field.error", 4001);
            }
            destinationFieldName.add(destinationField);
            sourceFieldName.add(sourceField);
        }
    }
    
    /**
     * Counts existing DataSync rows for the same source module and sub-module pair and rejects the
     * new rule once 20 already exist, so the 21st is refused.
     */
    private void checkTupleLimit(Long sourceModuleID, Long subModuleID) throws Exception 
    {
    	int maxSyncRuleLimit = 20;
        SelectQuery sq = new SelectQueryImpl(Table.getTable("DataSync"));
        sq.addSelectColumn(new Column("DataSync","DATASYNC_ID").count());
        Criteria criteria = new Criteria(new Column("DataSync","SOURCE_ENTITY_ID"),sourceModuleID,QueryConstants.EQUAL).and(new Criteria(new Column("DataSync","SUB_MODULE"),subModuleID,QueryConstants.EQUAL));
        sq.setCriteria(criteria);
        long count = DButilities.getInstance().executeAndGetCountFromDB(sq, 1);
        String moduleName;
        // The error message names the sub-module when one is given, otherwise the source module,
        // matching the scope that was counted.
        if(subModuleID != null) {
        	moduleName = SDModuleUtil.getModuleDetails(subModuleID).getDisplayValue();
        }
        else {
        	moduleName = SDModuleUtil.getModuleDetails(sourceModuleID).getDisplayValue();
        }
        if (count >= maxSyncRuleLimit) {
        	throw new SDPAPIException("sync.rule.limit.exceeded",new Object[]{moduleName},4018,"sync_rule");
        }
    }
}
