/*
 * Checks and reshapes CI type relationship beans before the shared module relationship validation
 * runs. validate swaps source and destination form values when an update arrives through the
 * destination module. On add, it rejects the relationship when the relationship count of the
 * source or destination module equals 20. validateAndPreProcess replaces the submitted field
 * references with beans for matching published fields of the ci_type_association category. Each
 * method hands the bean to the superclass only after its own work, so the parent logic sees the
 * rewritten values.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CITypeRelationshipValidator extends ModuleRelationshipValidator {

    public CITypeRelationshipValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        ModuleRelationship bean = (ModuleRelationship) currentBean;

        // Only updates need an orientation fix; the parent id from the navigation info tells which
        // side of the relationship the request came through.
        if (EntityOperation.UPDATE.equals(apiRequest.operation)) {
            NavigationInfo navigationInfo = apiRequest.navigationInfo;
            // Without navigation info no swap happens.
            if (navigationInfo != null) {
                Long parentId = navigationInfo.getParentId();
                ModuleRelationship.ModuleRelationshipField.SOURCE_DISPLAY_NAME.getName();
                // These six form fields are side-specific: each source value has a destination
                // counterpart that must move with it.
                List<String> formFields = new ArrayList<>(Arrays.asList(
                        ModuleRelationship.ModuleRelationshipField.SOURCE_DISPLAY_NAME.getName(),
                        ModuleRelationship.ModuleRelationshipField.DESTINATION_DISPLAY_NAME.getName(),
                        ModuleRelationship.ModuleRelationshipField.SOURCE_CRITERIA.getName(),
                        ModuleRelationship.ModuleRelationshipField.DESTINATION_CRITERIA.getName() ,
                        ModuleRelationship.ModuleRelationshipField.SOURCE_FILTER.getName(),
                        ModuleRelationship.ModuleRelationshipField.DESTINATION_FILTER.getName()
                ));
                // True when at least one changed key is one of these six names; an update that
                // touches only other fields never swaps.
                Boolean isDiffContainsFormFields = diff.keySet().stream().anyMatch(formFields::contains);
                // Updated from the destination module's side: swap source and destination form values
                if (!parentId.equals(bean.getSourceModuleID()) && !bean.getSourceModuleID().equals(bean.getDestinationModuleID()) && isDiffContainsFormFields) {
                    // Example: source module 5, destination 9, request under parent 9 with a
                    // changed source criteria: 9 differs from 5 and 5 differs from 9, so display
                    // names, filters and criteria trade places. A relationship whose source equals
                    // its destination never swaps. parentId must be non-null here or equals
                    // throws.
                    String temp = bean.getSourceDisplayName();
                    bean.setSourceDisplayName(bean.getDestinationDisplayName());
                    bean.setDestinationDisplayName(temp);
                    temp = bean.getSourceFilter();
                    bean.setSourceFilter(bean.getDestinationFilter());
                    bean.setDestinationFilter(temp);
                    // Criteria are JSON arrays, so the third swap needs a temporary of that type.
                    JSONArray criteriaObj = bean.getSourceCriteria();
                    bean.setSourceCriteria(bean.getDestinationCriteria());
                    bean.setDestinationCriteria(criteriaObj);
                }
            }
        }

        if (EntityOperation.ADD.equals(apiRequest.operation)) {
            // Example: a source module with 20 relationships makes the size check true, and the
            // add fails with an error naming that module and the limit 20.
            Long maxCITypeRelationshipLimit = 20l;
            Long sourceModuleId = bean.getSourceModuleID();
            Long destinationModuleId = bean.getDestinationModuleID();
            // Display names are resolved before the checks so either error can name its module.
            String sourceModuleName = SDModuleUtil.getModuleDetails(sourceModuleId).getDisplayValue();
            String destinationModuleName = SDModuleUtil.getModuleDetails(destinationModuleId).getDisplayValue();
            // The int size is compared with the unboxed Long. The source is checked first, so when
            // both modules are at the limit only the source is reported.
            if (AssociationUtil.getInstance().getModRelIdForModule(sourceModuleId).size() == maxCITypeRelationshipLimit) {
                throw new SDPAPIException("ae.cmdb.citype.relationship.limit.exceeded", new Object[]{sourceModuleName, maxCITypeRelationshipLimit}, 4018, "relationships");
            }
            if (AssociationUtil.getInstance().getModRelIdForModule(destinationModuleId).size() == maxCITypeRelationshipLimit) {
                throw new SDPAPIException("ae.cmdb.citype.relationship.limit.exceeded", new Object[]{destinationModuleName, maxCITypeRelationshipLimit}, 4018, "relationships");
            }
        }
        // Runs after the swap, so the inherited checks see the values in source and destination
        // order.
        return super.validate(diff, currentBean, apiRequest);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        ModuleRelationship newBeanObj = ((ModuleRelationship)newBean);
        // A null or empty field list skips the rewrite and leaves the fields as submitted.
        if(newBeanObj.getFields() != null && !newBeanObj.getFields().isEmpty())
        {
            JSONArray fields = newBeanObj.getFields();
            JSONArray updatedFields = new JSONArray();
            List<Long> fieldIds = new ArrayList<>();
            List<String> fieldNames = new ArrayList<>();
            // Each reference is collected by id if it has one, otherwise by name; an entry with
            // neither is dropped because it can never match a row.
            for(int i=0;i<fields.length();i++)
            {
                JSONObject fieldObj = fields.getJSONObject(i);

                if(fieldObj.has("id")){
                    fieldIds.add(fieldObj.getLong("id"));
                }
                else if(fieldObj.has("name")){
                    fieldNames.add(fieldObj.getString("name"));
                }
            }
            // Selects only the ids of the ColumnAliases rows for the referenced fields.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));

            Criteria criteria = null;
            // Records whether any reference was collected; the query still runs without one, but
            // its rows are then ignored.
            boolean hasFieldRefs = !fieldIds.isEmpty() || !fieldNames.isEmpty();
            if (!fieldIds.isEmpty()) {
                criteria = SDPAPIUtil.mergeCriteria(criteria,new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"),fieldIds.toArray(),QueryConstants.IN));
            }
            if (!fieldNames.isEmpty()) {
                // Name matches are merged with a false flag, unlike the id merge and the two
                // conditions below.
                criteria = SDPAPIUtil.mergeCriteria(criteria,new Criteria(Column.getColumn("ColumnAliases", "API_NAME"),fieldNames.toArray(),QueryConstants.IN), false);
            }

            // Only published fields in the ci_type_association category survive; a reference to
            // any other field disappears from the result.
            criteria = SDPAPIUtil.mergeCriteria(criteria,new Criteria(Column.getColumn("ColumnAliases", "STATUS"), AdditionalFieldUtil.getFieldStatusId("published"), QueryConstants.EQUAL));
            criteria = SDPAPIUtil.mergeCriteria(criteria,new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), CustomModuleUtil.getCategoryId("ci_type_association"), QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
            Iterator iterator = dataObject.getRows("ColumnAliases");
            Entity udfEntity = Entity.getByName("udf_field");
            // Example: references to id 7 and name x, where only id 7 meets every condition, give
            // one row, so fields becomes a one-element array. With no collected reference, fields
            // becomes empty.
            while (hasFieldRefs && iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long fieldId = row.getLong("COLUMNALIASESID");
                // Each row becomes a udf_field bean built from its id; duplicate references match
                // one row and so yield one bean.
                EntityBeanObject entityBeanObject = EntityBeanUtil.getTempObject(udfEntity, fieldId);
                updatedFields.put(entityBeanObject);
            }
            // The old array is replaced, not merged, so the order follows the query rows rather
            // than the request.
            newBean.put("fields", updatedFields);
        }

        // For an existing relationship that has a field list, every non-dynamic field of the entity
        // with the same id is appended to it.
        if (newBeanObj.getId() != null && newBeanObj.getFields() != null) {
            for (Field field : Entity.getById(newBeanObj.getId()).getFields()) {
                if (!field.isDynamicField()) {
                    newBeanObj.getFields().put(EntityBeanUtil.getTempObject(Entity.getByName("udf_field"), field.getId()));
                }
            }
        }

        // Parent validation runs last, on the rewritten field list.
        super.validateAndPreProcess(oldBean, newBean);
    }

}
