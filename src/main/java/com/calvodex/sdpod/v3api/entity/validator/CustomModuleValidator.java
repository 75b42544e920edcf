/*
 * Validates and prepares custom module definitions on top of ModuleValidator. doFieldValidation
 * runs only after the parent validation passes, and it throws SDPAPIException with code 4001 at
 * the first rule broken: unique name and path on add, status transitions, which sub entities are
 * allowed and how many, layout shape, and the primary field. It also changes the bean as it checks
 * it, by enabling sub entities, naming sub form sections, clearing extra primary flags and writing
 * primary_field. preProcess fills defaults (status, permission, tuple_properties, is_esm) and
 * refuses to publish a module that has no layout or no permission.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.common.util.CustomModuleConstants.CustomEntityType;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.utils.LayoutSection;
import com.calvodex.servicedesk.utils.SDSubEntityEnum;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validator for custom module beans, built on the same Entity that is passed to ModuleValidator.
 */
public class CustomModuleValidator extends ModuleValidator {
    public CustomModuleValidator(Entity entity) {
        super(entity);
    }

    /**
     * Category prefix this validator reports for custom modules.
     */
    public String getPrefixForCategory() {
        return "cm";
    }

    /**
     * Returns the parent's result unchanged; when it is false, none of the custom module checks
     * below run. When it is true, each rule either passes or throws, so a true return means every
     * check passed.
     */
    @Override
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        final boolean isValid = super.doFieldValidation(diff, apiRequest, currentBean);
        if (isValid) {
            Entity exisitingEntity=null;
            // On add only, the name with its first three characters dropped must not already
            // resolve to an Entity; on update the module already exists under that name, so this
            // check would always fail.
            if(apiRequest.operation.equals(EntityOperation.ADD) && currentBean.has("name"))
            {
                exisitingEntity = Entity.getByName(currentBean.getString("name").substring(3));
                if(exisitingEntity!=null) {
                    throw new SDPAPIException("sdp.admin.udf.default.name.invalid.msg", 4001, "name");
                }

            }
            if(apiRequest.operation.equals(EntityOperation.ADD) && currentBean.has("api_plural_name"))
            {
                // Same uniqueness rule for the REST path, built as "/" plus the plural name
                // without its first three characters.
                exisitingEntity = Entity.getByPath("/"+currentBean.getString("api_plural_name").substring(3));
                if(exisitingEntity!=null) {
                    throw new SDPAPIException("sdp.admin.udf.default.name.invalid.msg", 4001, "api_plural_name");
                }
            }
            // A suspended module may only be edited when the same request also changes its status;
            // a null diff skips this check.
            if(currentBean.has("status") && "suspended".equals(CustomModuleUtil.getStatusName(currentBean.getJSONObject("status").getLong("id"))) && diff!=null && !diff.containsKey("status"))
            {
                throw new SDPAPIException("custom.suspended.edit", 4001);
            }
            // entity_type is matched to the enum after upper-casing, so "sub_form" becomes
            // SUB_FORM; an unknown value makes valueOf throw IllegalArgumentException.
            CustomEntityType entityType = CustomEntityType.valueOf(currentBean.getString("entity_type").toUpperCase());
            // A published module cannot be edited unless the status itself is part of the change.
            if(diff!=null && !diff.containsKey("status") && "published".equals(CustomModuleUtil.getStatusName(currentBean.getJSONObject("status").getLong("id")))) {
                throw new SDPAPIException("custom.draft.operation.denied", 4001);
            }

            // Moving a sub form or sub entity to any status other than published is refused while
            // some ColumnAliases row still names this module as its REFERENCE_ENTITY_ID, i.e.
            // while another module's field still points at it.
            if(diff!=null && diff.containsKey("status") && !"published".equals(CustomModuleUtil.getStatusName((Long) diff.get("status").getNewValue())) && (CustomEntityType.SUB_FORM == entityType || CustomEntityType.SUB_ENTITY == entityType)) {
                Criteria criteria = new Criteria(new Column("ColumnAliases", "REFERENCE_ENTITY_ID"), currentBean.getId(), QueryConstants.EQUAL);
                DataObject dataObject = DataAccessUtil.getInstance().get("ColumnAliases", criteria);
                if(!dataObject.isEmpty()){
                    throw new SDPAPIException("custom.sub_entity.delete.restrict", 4001);
                }
            }
            // A missing sub_entities key counts as empty, so the checks and counting loops below
            // do nothing.
            JSONArray subEntityArray=currentBean.has("sub_entities")? currentBean.getJSONArray("sub_entities") : new JSONArray();
            if(CustomEntityType.WEB_TAB == entityType ) {
                // Web tabs always get the notification sub entity, enabled against the same
                // subEntityArray that the loops below read.
                SDSubEntityEnum.CM_NOTIFICATION.enable(currentBean.getId(),EntityBeanObject.getNewBeanObject(Entity.getByName("sub_entity")),subEntityArray);
            }

            // On update, a module whose Entity has an images field gets the media sub entity
            // enabled.
            if(apiRequest.operation.equals(EntityOperation.UPDATE) && Entity.getByName(currentBean.getString("name")).getFieldByName("images")!=null) {
                SDSubEntityEnum.MEDIA.enable(currentBean.getId(),EntityBeanObject.getNewBeanObject(Entity.getByName("sub_entity")),subEntityArray);
            }

            int subFormCount=0;
            int subEntityCount=0;
            // Sub entities and web tabs take the loop in the else branch. Among the other types,
            // sub forms may hold no sub entities, configurations only attachment or media, and any
            // other type is not checked here, so its counts stay zero.
            if(CustomEntityType.SUB_ENTITY != entityType && CustomEntityType.WEB_TAB != entityType) {
                if (CustomEntityType.SUB_FORM == entityType && !subEntityArray.isEmpty()) {
                    throw new SDPAPIException("custom.sub_form.not_allowed", 4001, "sub_entities");
                }
                else if (CustomEntityType.CONFIGURATION == entityType && !subEntityArray.isEmpty()) {
                    JSONArray err = new JSONArray(subEntityArray);
                    for (int i = 0; i < err.length(); i++) {
                        EntityBeanObject subEntityBean = (EntityBeanObject) err.getJSONObject(i);
                        SDModule subModuleDetail=null;
                        // Each sub_entity reference is resolved by id when one is given, otherwise
                        // by name.
                        if (!subEntityBean.getJSONObject("sub_entity").isNull("id")) {
                            subModuleDetail = SDModuleUtil.getModuleDetails(subEntityBean.getJSONObject("sub_entity").getLong("id"));
                        }
                        else{
                            subModuleDetail = SDModuleUtil.getModuleDetails(subEntityBean.getJSONObject("sub_entity").getString("name"));
                        }
                        if(!subModuleDetail.getName().equals("attachment") && !subModuleDetail.getName().equals("media"))
                        throw new SDPAPIException("custom.configuration.sub_entity.restrict", 4001, "sub_entities");
                    }
                }
            }
            else{ JSONArray err = new JSONArray(subEntityArray);
                for (int i = 0; i < err.length(); i++) {
                    EntityBeanObject subEntityBean = (EntityBeanObject) err.getJSONObject(i);
                    SDModule subModuleDetail=null;
                    if (!subEntityBean.getJSONObject("sub_entity").isNull("id")) {
                        subModuleDetail = SDModuleUtil.getModuleDetails(subEntityBean.getJSONObject("sub_entity").getLong("id"));
                    }
                    else{
                        subModuleDetail = SDModuleUtil.getModuleDetails(subEntityBean.getJSONObject("sub_entity").getString("name"));
                    }
                    // The else branch enables every listed sub entity for this module, then
                    // applies the nesting rule and counts sub forms and sub entities for the
                    // limits below.
                    SDSubEntityEnum.fromString(subModuleDetail).enable(currentBean.getId(),subEntityBean,subEntityArray);
                    // A sub entity cannot contain another sub entity, with media as the only
                    // exception.
                    if(CustomEntityType.SUB_ENTITY == entityType && CustomEntityType.SUB_ENTITY == subModuleDetail.getCustomEntityType() && !subModuleDetail.getName().equals("media"))
                    {
                        throw new SDPAPIException("custom.sub_entity.not_allowed", 4001, "sub_entities");
                    }
                    if (subModuleDetail.getCustomEntityType() == CustomEntityType.SUB_FORM) {
                        subFormCount++;
                    } else if (subModuleDetail.getCustomEntityType() == CustomEntityType.SUB_ENTITY) {
                        subEntityCount++;
                    }
            }}

            // Up to 5 sub forms and 10 sub entities are allowed; a sixth sub form or an eleventh
            // sub entity is rejected.
            if (subFormCount>5) {
                throw new SDPAPIException("custom.subForm.limit", 4001);
            }
            if(subEntityCount>10){
                throw new SDPAPIException("custom.subEntity.limit", 4001);
            }
            // Only the first element of layouts is parsed; with no layouts every layout and
            // primary field check is skipped.
            Layout layout = currentBean.has("layouts") && currentBean.getJSONArray("layouts").length()>0 ?Layout.parse(currentBean.getJSONArray("layouts").getJSONObject(0)): null;
            if(layout!=null) {
                if (layout!=null && layout.getFields().isEmpty()) {
                    throw new SDPAPIException("custom.section.fields", 4001);
                }
                // A sub form layout may have at most one section and at most 10 fields, so a
                // second section or an eleventh field is refused.
                if (layout.getSections() != null && CustomEntityType.SUB_FORM == entityType) {
                    if (layout.getSections().size() > 1) {
                        throw new SDPAPIException("custom.subForm.section.limit", 4001);
                    }
                    if (layout.getFields().size() > 10) {
                        throw new SDPAPIException("sdp.admin.udf.max.limit", 4001);
                    }
                }
                String primaryField = null;
                String oldPrimaryField = null;
                List<LayoutField> layoutFields = layout.getFields();
                List<LayoutSection> sections = layout.getSections();
                for (LayoutSection section : sections) {
                    // A sub form section with no name, or named "-1", takes the module's
                    // display_plural_name as its name.
                    if (CustomEntityType.SUB_FORM == entityType && (section.getName() == null || section.getName().equals("-1")) && currentBean.getString("display_plural_name") != null) {
                        section.setName(currentBean.getString("display_plural_name"));
                    }
                }
                // Only the first field flagged as primary is kept as primary
                for (LayoutField layoutField : layoutFields) {
                    if (layoutField.isPrimary()) {
                        if (primaryField == null) {
                            primaryField = layoutField.getName();
                        } else {
                            layoutField.setPrimaryField(false);
                            continue;
                        }
                    }
                }
                // Every module type except sub forms must end up with a primary field.
                if (primaryField == null && CustomEntityType.SUB_FORM != entityType) {
                    throw new SDPAPIException("custom.primaryField.alert", 4001);
                }
                // The primary field picked above is stored on the bean, so later steps read it
                // from there.
                currentBean.put("primary_field", primaryField);
                // On update of a configuration, changing the primary field is only allowed when
                // every existing record already has a value in the new field.
                if (apiRequest.operation.equals(EntityOperation.UPDATE) && CustomEntityType.CONFIGURATION == entityType) {
                    if(APIContext.getAPIRequest().authInfo.oldBean!=null)
                    {
                        // The previous primary field comes from the stored bean that the current
                        // API request carries in its auth info; without a stored bean the check
                        // below is skipped.
                        EntityBeanObject obj = APIContext.getAPIRequest().authInfo.oldBean;
                        oldPrimaryField=obj.has("primary_field") && !obj.isNull("primary_field") ? obj.optString("primary_field"): null;
                    }
                    if (oldPrimaryField != null && !oldPrimaryField.equals(primaryField)) {
                        Long entityId = currentBean.getId();
                        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
                        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
                        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
                        // Finds the database column behind the new primary field by joining
                        // ColumnAliases to EntityFieldMapping (COLUMNALIASESID to FIELD_ID),
                        // filtered on the field's API name and this module's id.
                        Join j = new Join("ColumnAliases", "EntityFieldMapping", new String[]{"COLUMNALIASESID"}, new String[]{"FIELD_ID"}, Join.INNER_JOIN);
                        selectQuery.addJoin(j);
                        Criteria c = new Criteria(new Column("ColumnAliases", "API_NAME"), primaryField, QueryConstants.EQUAL);
                        Criteria c1 = new Criteria(new Column("EntityFieldMapping", "ENTITY_ID"), entityId, QueryConstants.EQUAL);
                        selectQuery.setCriteria(c.and(c1));
                        String columnName = (String) DataAccessUtil.getInstance().get(selectQuery).getFirstValue("ColumnAliases", "COLUMNNAME");
                        SDModule moduleDetail = SDModuleUtil.getModuleDetails(entityId);
                        String tableName = moduleDetail.getIdentifierField().getTableName();
                        // Reads the identifier and the new primary column for every record in the
                        // module's table, then narrows those rows to the ones where that column is
                        // null.
                        SelectQuery dataExistQuery = new SelectQueryImpl(Table.getTable(tableName));
                        dataExistQuery.addSelectColumn(Column.getColumn(tableName, moduleDetail.getIdentifierField().getColumnName()));
                        dataExistQuery.addSelectColumn(Column.getColumn(tableName, columnName));
                        DataObject dataObject = DataAccessUtil.getInstance().get(dataExistQuery);
                        if (!dataObject.isEmpty()) {
                            Criteria criteria = new Criteria(new Column(tableName, columnName), null, QueryConstants.EQUAL);
                            dataObject = dataObject.getDataObject(tableName, criteria);
                            // Any record left with a null value blocks the switch; for example,
                            // with 3 records where one has no value in the new field, the update
                            // is rejected.
                            if (!dataObject.isEmpty()) {
                                throw new SDPAPIException("custom.invalid.primaryField", 4001);
                            }
                        }
                    }
                }
            }
        }
        return isValid;
    }

    /**
     * Calls the parent first, then fills defaults and applies publish rules on the bean before it
     * is saved.
     */
    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        super.preProcess(diff, currentBean);
        CustomEntityType entityType = CustomEntityType.valueOf(currentBean.getString("entity_type").toUpperCase());
        // A null status is replaced with the entity_status record whose id is 1.
        if(currentBean.isNull("status")){
            EntityBeanObject statusBean = EntityBeanUtil.getTempObject("entity_status", 1L);
            currentBean.put("status",statusBean);
        }
        // Sub entities and sub forms never keep a permission of their own; it is set to JSON null.
        if(CustomEntityType.SUB_ENTITY == entityType || CustomEntityType.SUB_FORM == entityType) {
            currentBean.put("permission", JSONObject.NULL);
        } else if((!currentBean.has("layouts") || currentBean.getJSONArray("layouts").length()==0 || !currentBean.has("permission")) && currentBean.getEntityBeanObject("status").getString("internal_name").equals("published")){
            throw new SDPAPIException("custom.publish.denied", 4001, "status");
        }
        if(CustomEntityType.CONFIGURATION == entityType) {
            // Configuration modules always get tuple_properties holding a single entry with a
            // limit of 500, replacing any value sent in the request.
            currentBean.put("tuple_properties", new JSONArray().put(new JSONObject().put("limit",500)));
        }
        // Modules created while the thread is in an ESM directory context are marked is_esm.
        if(MDHThreadLocal.isESMDirectory()){
            currentBean.put("is_esm",true);
        }
    }

}
