/*
 * Prepares an Azure domain bean before the base entity processing stores it. On add or update, it
 * removes duplicate selected Azure fields. It then adds the default fields, and any supported
 * field named in a criterion, to that selection. It also turns each criterion's values into JSON
 * objects where they parse. On update, the delta and next sync links are cleared when the criteria
 * or the field selection changed. A client secret sent by the client is RSA-decrypted before the
 * bean moves on.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.azure.UserSyncUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AzureDomainEntityValidator extends DefaultEntityValidator {

    public AzureDomainEntityValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        super.validateAndPreProcess(oldBean, newBean);
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Collects the field IDs selected in the new bean and is reused by the sync-reset step
        // below. It stays empty when the new bean has no selected fields.
        ArrayList<Long> selectedFields = new ArrayList<>();
        if (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) {
            UserSyncUtil.getInstance();
            JSONArray selectedFieldsArray = newBean.optJSONArray("azure_selected_field");
            if (selectedFieldsArray != null && !selectedFieldsArray.isEmpty()) {
                int selectedFieldsArrayLength = selectedFieldsArray.length();
                // Drop duplicate field selections
                for (int i = 0; i < selectedFieldsArrayLength; i++) {
                    JSONObject fieldJSON = selectedFieldsArray.getJSONObject(i);
                    Long fieldID = fieldJSON.getLong("azure_field_id");
                    if (!selectedFields.contains(fieldID)) {
                        selectedFields.add(fieldID);
                    } else {
                        // Removing at i shifts later items left, so i and the length are both
                        // stepped back and the shifted item is checked next. For IDs [5,7,5,9],
                        // removing the second 5 at index 2 leaves index 2 holding 9, which the
                        // next pass examines.
                        selectedFieldsArray.remove(i--);
                        selectedFieldsArrayLength--;
                    }
                }
                // Inverts the supported-field map, from ID to name, into a name-to-ID lookup.
                // Collectors.toMap throws IllegalStateException if two IDs share a name.
                Map<String, Long> supportedFieldNameVsID = UserSyncUtil.SUPPORTEDFIELDLIST.entrySet().stream().collect(Collectors.toMap(e -> e
                        .getValue(), e1 -> e1.getKey()));
                int defaultFieldsListSize = UserSyncUtil.DEFAULTFIELDS.size();
                for (int i = 0; i < defaultFieldsListSize; i++) {
                    Long fieldID = supportedFieldNameVsID.get(UserSyncUtil.DEFAULTFIELDS.get(i));
                    if (!selectedFields.contains(fieldID)) {
                        selectedFields.add(fieldID);
                        JSONObject fieldObject = new JSONObject();
                        fieldObject.put("azure_field_id", fieldID);
                        // Added fields are wrapped as azure_domain bean objects and appended to
                        // the same array the new bean holds, so the bean itself gains them.
                        EntityBeanObject ebo = EntityBeanObject.getNewBeanObject(Entity.getByName("azure_domain"), fieldObject);
                        selectedFieldsArray.put(ebo);
                    }
                }
                JSONArray criteriaArray = newBean.optJSONArray("criteria_json");
                if (criteriaArray != null && !criteriaArray.isEmpty()) {
                    Iterator iterator = criteriaArray.iterator();
                    while (iterator.hasNext()) {
                        JSONObject criteriaJSON = (JSONObject) iterator.next();
                        String fieldName = criteriaJSON.getString("field");
                        // Criteria fields that are not in the supported list map to null and are
                        // not added to the selection.
                        Long fieldID = supportedFieldNameVsID.get(fieldName);
                        if (fieldID != null && !selectedFields.contains(fieldID)) {
                            selectedFields.add(fieldID);
                            JSONObject fieldObject = new JSONObject();
                            fieldObject.put("azure_field_id", fieldID);
                            EntityBeanObject ebo = EntityBeanObject.getNewBeanObject(Entity.getByName("azure_domain"), fieldObject);
                            selectedFieldsArray.put(ebo);
                        }
                        if (criteriaJSON.has("values")) {
                            JSONArray valuesArray = criteriaJSON.getJSONArray("values");
                            JSONArray updatedValuesArray = new JSONArray();
                            int valuesArrayLength = valuesArray.length();
                            for (int i = 0; i < valuesArrayLength; i++) {
                                // Each value is turned into a string and parsed as a JSON object
                                // where possible, or else kept as a string. A value like {"a":1}
                                // becomes an object, while the number 5 becomes the string "5".
                                String value = String.valueOf(valuesArray.get(i));
                                try {
                                    JSONObject valueJSON = new JSONObject(value);
                                    updatedValuesArray.put(valueJSON);
                                } catch (Exception e) {
                                    updatedValuesArray.put(value);
                                }
                            }
                            criteriaJSON.put("values", updatedValuesArray);
                        }
                    }
                }
            }
        }
        JSONObject syncDetails = newBean.optJSONObject("azure_sync_detail");
        // This runs only on update and only when the new bean carries sync details, which it then
        // changes in place.
        if (syncDetails != null && apiRequest.operation == EntityOperation.UPDATE) {
            JSONArray selectedFieldsArray = oldBean.optJSONArray("azure_selected_field");
            ArrayList<Long> oldSelectedFields = new ArrayList<>();
            int selectedFieldsArrayLength = selectedFieldsArray == null ? 0 : selectedFieldsArray.length();
            for (int i = 0; i < selectedFieldsArrayLength; i++) {
                JSONObject fieldJSON = selectedFieldsArray.getJSONObject(i);
                oldSelectedFields.add(fieldJSON.getLong("azure_field_id"));
            }
            // Once the old IDs are removed, only newly selected fields remain. So any newly added
            // field forces a reset of the sync links.
            selectedFields.removeAll(oldSelectedFields);
            // Reset the sync links when the criteria or the selected fields change
            if (!oldBean.optString("criteria_json").equals(newBean.optString("criteria_json")) || !selectedFields.isEmpty()) {
                syncDetails.put("delta_link", JSONObject.NULL);
                syncDetails.put("next_link", JSONObject.NULL);
            }
        }
        String client_secret = newBean.optString("client_secret");
        // Only requests marked as coming from the client are decrypted, and a blank or
        // whitespace-only secret is left unchanged.
        if( apiRequest.requestPolicy.fromClient) {
            if( client_secret != null && !client_secret.trim().isEmpty() ) {
                newBean.put("client_secret", SecurityUtil.getInstance().decryptDataWithRSA(client_secret));
            }
        }
    }
}
