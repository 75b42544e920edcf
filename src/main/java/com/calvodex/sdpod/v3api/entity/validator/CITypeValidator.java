/*
 * Validates and prepares CI type beans on top of the generic module validator.
 * validateAndPreProcess attaches a report feature to each bean. For a new CI type with a parent,
 * it stores the field ids from the default layouts of the parent and its ancestors as the
 * request's parent_layout_fields value, then rejects a parent already at the maximum child depth.
 * validate enforces a parent on add, a global cap on CI types, and caps on distinct fields and
 * refer-type fields across the submitted layouts, reading limits from CMDB global config with
 * defaults. preProcess gives a new CI type one layout named after it when none is sent.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.CIType;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class CITypeValidator extends ModuleValidator {
    public CITypeValidator(Entity entity){
        super(entity);
    }

    /**
     * Every CI type uses the same category prefix, independent of any bean.
     */
    public String getPrefixForCategory() {
        return "cmdb";
    }


    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // The superclass runs first, so the feature setup and parent checks below act on the bean
        // as it leaves it.
        super.validateAndPreProcess(oldBean, newBean);
        CIType ciType = (CIType) newBean;
        // Builds an entity_feature wrapping a feature named report and sets it on the bean on
        // every call, adds and updates alike.
        EntityBeanObject entityFeatureBean = EntityBeanObject.getNewBeanObject(Entity.getByName("entity_feature"));
        EntityBeanObject featureBean = EntityBeanObject.getNewBeanObject(Entity.getByName("feature"));
        featureBean.put("name", "report");
        entityFeatureBean.put("feature", featureBean);
        ciType.setFeatures(entityFeatureBean);
        if(oldBean == null)
        {
            Long parentId = null;
            // optJSONObject returns null for a missing or non-object parent, so only an object
            // parent is read; its id must be present or getLong throws.
            if (newBean.optJSONObject("parent") != null) {
                parentId = newBean.getJSONObject("parent").getLong("id");
                JSONArray parentLayouts = new JSONArray();
                ArrayList<Long> parentModules = SDModuleUtil.getParentModules(parentId);
                // The parent joins its own ancestors, so the fields of its default layout are
                // included too.
                parentModules.add(parentId);
                int size = parentModules.size();
                for (int i = 0; i < size; i++) {
                    JSONObject parentLayout = SDModuleUtil.getDefaultLayout(entity, parentModules.get(i));
                    // Modules without a default layout are skipped.
                    if (parentLayout != null) {
                        parentLayouts.put(parentLayout);
                    }
                }
                List<Long> ids = new ArrayList<>();
                int len = parentLayouts.length();
                for (int i = 0; i < len; i++) {
                    // Ids are appended in module order; a field shared by several layouts appears
                    // more than once in the list.
                    ids.addAll(Layout.parse(parentLayouts.getJSONObject(i)).getFields().stream().map(field -> field.getId()).collect(Collectors.toList()));
                }
                APIRequest apiRequest = APIContext.getAPIRequest();
                // Stored on the request held in the API context, so the ids outlive this call.
                apiRequest.setTransientValue("parent_layout_fields", ids);
            }
        }

        Boolean isAddOperation = oldBean == null;
        if (isAddOperation && ciType.getParent() != null) {
            Long parentId = ciType.getParentId();
            HashMap<Long,Long> ciTypeLevelMap = CMDBApiUtil.getInstance().getChildLevelForCITypes();
            Long maxChildLevel = CMDBApiUtil.getInstance().getMaxChildLevelForCIType();
            // Example: with a maximum of 3 and the parent at level 3, 3 >= 3 rejects the add; a
            // parent missing from the map counts as level 0.
            if(parentId != null && ciTypeLevelMap.getOrDefault(parentId,0l) >= maxChildLevel)
            {
                throw new SDPAPIException("ae.cmdb.child.level.exceeded", new Object[]{maxChildLevel}, 4018,"parent");
            }
        }
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff , EntityBeanObject currentBean, APIRequest apiRequest)throws Exception
    {
        EntityOperation operation = apiRequest.operation;
        CIType bean = (CIType) currentBean;
        // Runs before every check below, even on requests those checks then reject.
        CMDBApiUtil.getInstance().checkFieldsAndConstructLayout(diff, currentBean);
        // Only a CI type named cmdb may be added without a parent.
        if (operation.equals(EntityOperation.ADD) && !bean.getName().equals("cmdb") && bean.isNull("parent")) {
            throw new SDPAPIException(4012, "parent");
        }
        String maxCountOfCITypeObj = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_COUNT_OF_CITYPE","CMDB");
        // Defaults to 300 when unset; a non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        Long maxCountOfCIType = maxCountOfCITypeObj != null ? Long.valueOf(maxCountOfCITypeObj) : 300;
        // Example: with the default 300 and 300 existing CI types the comparison gives 0 and the
        // add fails; updates skip this check.
        if (operation.equals(EntityOperation.ADD) && CMDBApiUtil.getInstance().getNumberOfCITypes().compareTo(maxCountOfCIType) >= 0) {
            throw new SDPAPIException(entity.getErrorCode("tuple_properties"));
        }

        if(operation.equals(EntityOperation.ADD) || operation.equals(EntityOperation.UPDATE))
        {
            JSONArray layoutArray = currentBean.optJSONArray("layouts");
            String maxCountOfFieldsObj = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_COUNT_OF_FIELDS_IN_LAYOUT","CMDB");
            String maxCountOfReferFieldsObj = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_COUNT_OF_REFER_FIELDS_IN_LAYOUT","CMDB");
            // The field limit defaults to 50 and the refer-field limit to 10.
            Long maxLimitOfFields = maxCountOfFieldsObj != null ? Long.valueOf(maxCountOfFieldsObj) : 50;
            Long maxLimitOfReferFields = maxCountOfReferFieldsObj != null ? Long.valueOf(maxCountOfReferFieldsObj) : 10;
            // Field types counted against the refer-field limit.
            ArrayList<String> referFieldTypes = new ArrayList<String>(Arrays.asList("Pick List","MultiSelect","Radio","Checkbox") );
            if (layoutArray != null) {
                // Sets count each field once, even when several layouts place it.
                Set<Long> fieldIds = new HashSet<>();
                Set<Long> referFieldIds = new HashSet<>();
                for(int i=0;i<layoutArray.length();i++)
                {
                    JSONObject layout = layoutArray.getJSONObject(i);
                    List<LayoutField> layoutFields = Layout.parse(layout).getFields();
                    for(LayoutField field : layoutFields)
                    {
                        // An id of 0 marks a field sent by name, whose id is then looked up.
                        Long fieldId = field.getId() != 0 ? field.getId() : CMDBApiUtil.getInstance().getFieldIdByName(field.getName());
                        String fieldType = CMDBApiUtil.getInstance().getFieldTypeById(fieldId);
                        if(referFieldTypes.contains(fieldType)){
                            referFieldIds.add(fieldId);
                        }
                        fieldIds.add(fieldId);
                    }
                }
                // Example: 51 distinct fields exceed the default 50 and fail, while exactly 50
                // passes, unlike the CI type count, which fails once it reaches its limit.
                if(fieldIds.size() > maxLimitOfFields){
                    throw new SDPAPIException("ae.cmdb.field.limit.exceeded", new Object[]{maxLimitOfFields}, 4018,"fields");
                }
                if(referFieldIds.size() > maxLimitOfReferFields){
                    throw new SDPAPIException("ae.cmdb.refer.field.limit.exceeded", new Object[]{maxLimitOfReferFields}, 4018, "fields");
                }
            }
        }
        return super.validate(diff,currentBean,apiRequest);
    }

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        super.preProcess(diff, currentBean);

        APIRequest apiRequest = APIContext.getAPIRequest();
        EntityOperation operation = apiRequest.operation;
        CIType bean = (CIType) currentBean;

        // The check covers a missing key, a JSON null, a non-array value and an empty array.
        if(EntityOperation.ADD.equals(operation) && (!bean.has("layouts") || bean.isNull("layouts") || bean.optJSONArray("layouts") == null || bean.optJSONArray("layouts").length() == 0))
        {
            // The default layout takes the CI type's display name.
            EntityBeanObject thisLayout = EntityBeanObject.getNewBeanObject(Entity.getByName("layout"));
            thisLayout.put("name",bean.getDisplayName());
            currentBean.put("layouts",new JSONArray().put(thisLayout));
        }
    }

    /**
     * Returns true for every bean without inspecting it.
     */
    protected boolean isDisplayNameUniqueInCategory(EntityBeanObject currentBean){
        return true;
    }

}
