/*
 * Supplies import settings for the types returned by the "ci_type" list API. It pages through that
 * API to build the entities a user may import, each needing only "name", and trims system and
 * audit keys from the field map the parent class returns. The import wizard is shown only when the
 * "CMDBModule" module is enabled and the user has the "CreateCI" role. Existing records are
 * matched by name among active ones. The paths, upload URL and retrospective flag are fixed
 * answers to the parent's hooks.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CIImportAgent extends DefaultImportAgent {

    private static final Logger LOGGER = Logger.getLogger(CIImportAgent.class.getName());
    public CIImportAgent(String module) {
        super(module);
    }

    /**
     * Builds a fresh list, ignoring the array passed in, by requesting ci_type records sorted by
     * name, 100 per page, for the current user. start_index moves through 1, 101, 201 while
     * list_info reports has_more_rows, so 250 types take three calls. Any failure is logged and
     * the entries gathered so far are returned; a failed first call yields an empty array.
     */
    public JSONArray finaliseEntitiesListForUser(JSONArray userAllowedEntities) {
        Long start_index = 1L;
        JSONObject resultObject = null;
        userAllowedEntities = new JSONArray();
        try {
            do {
                JSONObject listInfo = new JSONObject();
                listInfo.put("sort_field", "name");
                listInfo.put("row_count", 100).put("start_index", start_index);
                resultObject = SDPAPIUtil.invokeListAPICall("ci_type", listInfo, null, ServiceDeskUtil.getInstance().getUserId(), true, false).er.getResultJSON(EntityOperation.GET);
                JSONArray ci_types = resultObject.getJSONArray("ci_types");
                for (int ind = 0; ind < ci_types.length(); ind++) {
                    JSONObject ci_type = ci_types.getJSONObject(ind);
                    JSONObject entityImport = new JSONObject();
                    // opt returns Java null for a missing key, which is not JSONObject.NULL, so
                    // only an explicit null api_name is skipped. The type named "cmdb" is always
                    // left out.
                    if (ci_type.opt("api_name") != JSONObject.NULL && !ci_type.getString("name").equals("cmdb")) {
                        entityImport.put("mandatory_fields", new JSONArray().put("name"));
                        entityImport.put("non_importable_fields", new JSONArray());
                        entityImport.put("entity", ci_type.getString("name"));
                        entityImport.put("display_name", ci_type.getString("display_name"));
                        userAllowedEntities.put(entityImport);
                    }
                }
                // Advances only when another page exists; the loop condition then reads the same
                // flag again to decide whether to stop.
                if(resultObject.getJSONObject("list_info").getBoolean("has_more_rows")){
                    start_index += 100L;
                }
            } while (resultObject.getJSONObject("list_info").getBoolean("has_more_rows"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching product types", e);
        }
        return userAllowedEntities;
    }

    /**
     * Returns the upload path for every operation other than "metainfo" and "import", including a
     * null name, since the literal is the receiver of equals. Those two operations get an empty
     * string.
     */
    public String getReqPathForConvenienceOperation(String entity, String parentEntity, Long parentEntityId, String convenienceOperationName) {
        if (!"metainfo".equals(convenienceOperationName) && !"import".equals(convenienceOperationName) ) {
            return "cmdb/_upload?for=import";
        }
        return "";
    }

    /**
     * Drops id, module and the created and updated audit keys so they are not offered as import
     * columns; all other fields from the parent pass through unchanged.
     */
    @Override
    public JSONObject getFields(String entityName, String parentEntity, Long parentEntityId) {
        JSONObject fields = super.getFields(entityName, parentEntity, parentEntityId);
        if (fields.has("id")) {
            fields.remove("id");
        }
        if (fields.has("module")) {
            fields.remove("module");
        }
        if (fields.has("last_updated_by")) {
            fields.remove("last_updated_by");
        }
        if (fields.has("created_by")) {
            fields.remove("created_by");
        }
        if (fields.has("created_time")) {
            fields.remove("created_time");
        }
        if (fields.has("last_updated_time")) {
            fields.remove("last_updated_time");
        }
        return fields;
    }

    /**
     * Returns false when the module is off or when the role check throws, so callers see a denial
     * instead of an exception.
     */
    public boolean isAllowedToViewImportWizard(String module, String parentEntity, Long parentEntityId) throws Exception {
        if (ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
            try {
                return isAuthorizedToViewImportWizard(parentEntity, parentEntityId);
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Ignores both parameters and answers from the current user's roles alone.
     */
    public Boolean isAuthorizedToViewImportWizard(String parentEntity, Long parentEntityId) throws Exception {
        return ServiceDeskUtil.getInstance().isUserContainsRole("CreateCI");
    }

    public String getModuleDisplayName(SDResourceBundle bnd) {
        SDModule sdModuleDetail = SDModuleUtil.getModuleDetails(module);
        return sdModuleDetail.getDisplayPluralName();
    }

    /**
     * optString gives an empty string for a missing or empty name, and then no rule is built.
     * Otherwise the name must match and inactive must be false, joined with "and".
     */
    public JSONObject getRuleToSearchEntity(Entity entity, JSONObject inputJSON) {
        String value = inputJSON.optString("name");
        if (value.isEmpty()) {
            return null;
        }
        JSONObject nameCriteria = RuleParser.getCriteriaObject("name", value, 0);
        JSONObject inactiveCriteria = RuleParser.getCriteriaObject("inactive", false, 0);
        return RuleParser.combine(nameCriteria, inactiveCriteria, "and");
    }

    public String getUrlToUploadFile(String module, String entity) {
        return entity;
    }

    public Boolean isRetrospectiveImport(){
        return true;
    }
}
