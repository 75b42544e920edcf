package com.calvodex.sdpod.v3api.listener;

import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

/**
 * This {@code OptionListener} class is used to handle the options of UDF type fields.
 */
public class OptionListener implements EntityListener {
    /**
     * Runs once per bulk request, before any option is written. For ADD, it stores one less than
     * the index returned for the parent field.
     */
    @Override
    @ListenerEvents({
            @ListenerEvent(eventType = EventType.ADD, policyType = PolicyType.ALL),
            @ListenerEvent(eventType = EventType.UPDATE, policyType = PolicyType.ALL),
            @ListenerEvent(eventType = EventType.DELETE, policyType = PolicyType.ALL)
    })
    public void bulkInitiationEvent(EntityEvent event) throws Exception {
        APIRequest apiRequest = event.request;

        Long fieldId=apiRequest.navigationInfo.getParentId();

        if(apiRequest.operation == EntityOperation.ADD)
        {
            String identifierFieldTable=apiRequest.entity.getIdentifierField().getTableName();
            apiRequest.setTransientValue("option_index", AdditionalFieldUtil.getIndexForOption(identifierFieldTable,fieldId)-1);

        }

        // Loads the parent field bean for every operation, not only ADD.
        AdditionalFieldUtil.getUdfFieldBean(apiRequest, fieldId);

    }

    /**
     * For pick list and radio fields, keeps the field's default_value in step with each option's
     * default flag. It then updates the field status unless the request is a bulk one.
     */
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        APIRequest apiRequest = event.request;
        EntityBeanObject fieldObj = apiRequest.authInfo.parentInfo.getParentBean();
        CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldObj.getString("field_type"));

        if (fieldType.equals(CustomModuleConstants.CustomFieldType.PICK_LIST) || fieldType.equals(CustomModuleConstants.CustomFieldType.RADIO)) {

            EntityBeanObject bean = event.new_beanobj;
            // A missing or null "default" leaves the field's default untouched.
            if (( (EventType.ADD == event.getType() || EventType.UPDATE == event.getType()) ) && !bean.isNull("default")) {
                if (bean.getBoolean("default")) {
                    JSONObject inputData = new JSONObject();
                    // The field holds a single default, so pointing it at this option replaces any
                    // earlier default.
                    inputData.put("default_value", bean.getId());
                    SDPAPIUtil.invokeUpdateAPI("udf_field", fieldObj.getId(), null, inputData, apiRequest.userId, true, true, false, false, null, false, Boolean.FALSE);
                } else if (!fieldObj.isNull("default_value")) {
                    // default_value may come as a nested object or as a bare ID, as in the delete
                    // branch below.
                    Long currentDefaultValue= fieldObj.get("default_value") instanceof JSONObject
                            ? fieldObj.getEntityBeanObject("default_value").getId()
                            : fieldObj.getLong("default_value");
                    //Clear the field's default value if this option was the default
                    if(currentDefaultValue.equals(bean.getId()))
                    {
                        SDPAPIUtil.invokeUpdateAPI("udf_field", fieldObj.getId(), null, new JSONObject().put("default_value",JSONObject.NULL), apiRequest.userId, true, true, false, false, null, false, Boolean.FALSE);
                    }
                }
            } else if ((EventType.MARKED_AS_DELETED == event.getType()) && !fieldObj.isNull("default_value")) {
                //Set default field to null if the current default option and deleted is same
                Long currentDefaultValue;

                // default_value may come as a nested object or as a bare ID, and both are compared
                // by ID.
                if( fieldObj.get("default_value") instanceof  JSONObject)
                {
                    currentDefaultValue=fieldObj.getEntityBeanObject("default_value").getId();
                }
                else
                {
                    currentDefaultValue=fieldObj.getLong("default_value");
                }

                if(currentDefaultValue.equals(bean.getId()))
                {

                    SDPAPIUtil.invokeUpdateAPI("udf_field", fieldObj.getId(), null, new JSONObject().put("default_value",JSONObject.NULL), apiRequest.userId, true, true, false, false, null, false, Boolean.FALSE);

                }
            }

        }

        AdditionalFieldAgent udfAgent= AdditionalFieldUtil.getCategoryInstance(apiRequest.authInfo.parentInfo.getParentBean().getEntityBeanObject("category").getString("name"));
        udfAgent.optionsPostDBOperations(event,false);

        // Bulk requests do this status change once, in bulkCompletionEvent, instead of per option.
        if (!apiRequest.isBulkOperation()) {
            //If new option is added in a new field, update the status of the field to active and restart the module.
            if (event.getType() == EventType.ADD && fieldObj.getJSONObject("status").getString("internal_name").equals("draft")) {
                AdditionalFieldUtil.updateStatusAndReloadModule(fieldObj, false);
            } else if (event.getType() == EventType.MARKED_AS_DELETED) {
                //If all the options of the field are deleted, update the status of the field to draft and restart the module.
                long count = AdditionalFieldUtil.getOptionsCountForAField(apiRequest.entity.getIdentifierField().getTableName(), fieldObj.getId());
                if (count == 0) {
                    AdditionalFieldUtil.updateStatusAndReloadModule(fieldObj, true);
                }
            }
        }
    }

    /**
     * Not registered for UPDATE, so bulk updates never change the field status here.
     */
    @Override
    @ListenerEvents({
            @ListenerEvent(eventType = EventType.ADD, policyType = PolicyType.ALL),
            @ListenerEvent(eventType = EventType.DELETE, policyType = PolicyType.ALL),
    })
    public void bulkCompletionEvent(EntityEvent event) throws Exception {
        EntityListener.super.bulkCompletionEvent(event);

        APIRequest apiRequest = event.request;
        EntityBeanObject parentBean = apiRequest.navigationInfo.getParentBean();

        //If all the options of the field are deleted, update the status of the field to draft and restart the module.
        if (apiRequest.operation.equals(EntityOperation.DELETE)) {

            String tableName = apiRequest.entity.getIdentifierField().getTableName();
            long fieldId = apiRequest.navigationInfo.getParentId();

            long count = AdditionalFieldUtil.getOptionsCountForAField(tableName, fieldId);

            if (count == 0) {
                AdditionalFieldUtil.updateStatusAndReloadModule(parentBean, true);
            }
        }
        //If new option is added in a new field, update the status of the field to active and restart the module.
        else if (apiRequest.operation.equals(EntityOperation.ADD) && parentBean.getJSONObject("status").getString("internal_name").equals("draft") && apiRequest.er.getData() != null) {
            AdditionalFieldUtil.updateStatusAndReloadModule(parentBean, false);
        }
        String category = parentBean.getEntityBeanObject("category").getString("name");
        AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);
        // true marks the bulk call. afterDBEvent passes false for single-option calls.
        udfAgent.optionsPostDBOperations(event, true);

    }
}
