/*
 * Checks and rewrites custom widget beans on add and update. validate runs the parent checks, then
 * demands a non-empty widgets array with unique names and no visibility keys and, on add, an
 * attachment file, and it stamps a random unique_key on add. When the input carries modules, their
 * fields and layouts are copied into the request's transient "layouts" value before
 * updateCustomModule prefixes each module name with "cm_", checks its fields and strips them. On
 * update, widget and location ids are copied over from the old value by name.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.CustomPermission;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.zoho.dre.onpremise.util.connection.ConnectionOnpremiseUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomWidgetValidator extends DefaultEntityValidator {

    /**
     * Used with matches(), so a field_type must equal one of these names in full; "Date" and
     * "Date/Time" are both accepted, while "Date Time" is not.
     */
    private static final Pattern SUPPORTED_FIELDS = Pattern.compile("Single Line|Multi Line|Decimal|Numeric|Date/Time|Date|Percentage|Attachment|Phone|Html|Url|Email");

    public CustomWidgetValidator(Entity entity) {
        super(entity);
    }

    /**
     * Check widgets in EntityBeanobject and validate
     * The Check contains following checks
     * - Every widget has a name and no two widgets have the same name
     * - No widget sets is_allowed_for_requester or visible_to in its property_json
     * @param diff Difference between the oldBeanObject & newBeanObject
     * @param cur_bean  The current EntityBeanObject
     * @return returns true iff all the checks are passed
     * @throws Exception if a widget sets is_allowed_for_requester or visible_to
     */
    public static boolean validatewidget(Map<String, FieldDiff> diff, EntityBeanObject cur_bean) throws Exception {
        JSONArray new_widgets;
        // With a diff (update) only a changed widgets value is checked, and an update that leaves
        // widgets alone passes at once; a null diff means the whole bean is checked, and there an
        // empty array fails.
        if(diff != null){
            if(!diff.containsKey("widgets")){
                return true;
            }
            new_widgets = (JSONArray) diff.get("widgets").getNewValue();
        }else{ // add case
            new_widgets = cur_bean.getJSONArray("widgets");
            if(new_widgets.length() == 0){
                return false;
            }
        }
        HashSet<String> var_names = new HashSet<>(); // for duplicates
        for (Object v : new_widgets){
            JSONObject widget = (JSONObject) v;
            // 1.Check all the widgets have unique name
            if(!widget.has("name") || !var_names.add(widget.getString("name"))){
                return false;
            }
            // 2.Check for visibility Conditions Existing - It should be only used in modules
            JSONObject widget_property = (widget.has("property_json")) ? widget.getJSONObject("property_json") : new JSONObject();
            if(widget_property.has("is_allowed_for_requester") || widget_property.has("visible_to")){
                throw new SDPAPIException("cw.msg", 4001); //Remove allowed_for_requester and visible_to field from Custom Widget
            }
        }
        return true;
    }

    @Override
    public boolean validate(Map<String, FieldDiff> fieldDiff, EntityBeanObject currentBean, APIRequest request) throws Exception {
        if(!super.validate(fieldDiff, currentBean, request)) return false;        
        if(request.operation.equals(EntityOperation.ADD) || request.operation.equals(EntityOperation.UPDATE) ){
            // On add and update the bean itself, not just the diff, must still hold at least one
            // widget; past this point validatewidget returns false only for a missing or repeated
            // name, which is reported as the unique-name error.
            if(!currentBean.has("widgets") || currentBean.getJSONArray("widgets").length() == 0){
                throw new SDPAPIException("customwidget.widget.error", 4001);
            }
            if(currentBean.getJSONArray("widgets").length() == 0){
                throw new SDPAPIException("customwidget.widget.error", 4001, "widgets");
            }
            if(!validatewidget(fieldDiff, currentBean)){
                throw new SDPAPIException("customwidget.widget.unique_name", 4001, "widgets" );
            }
        }
        if(request.operation.equals(EntityOperation.ADD) && !currentBean.has("file") ){
            throw new SDPAPIException("form.attachment.emptymessage", 4001, "attachment");
        }
        if(request.operation.equals(EntityOperation.ADD)){
            // A random UUID with its four hyphens removed, giving 32 hex characters.
            currentBean.put("unique_key", StringUtils.replace(UUID.randomUUID().toString(), "-", ""));
        }

        // Both the raw request input (under custom_widget) and the bean must name modules; this
        // runs before updateCustomModule so that the keys built here use the names as sent, each
        // gaining a single "cm_" prefix, and so that the fields are captured before they are
        // removed from the bean.
        if(request.inputData.getInputJSON().getJSONObject("custom_widget").has("modules") && currentBean.has("modules")){
            JSONObject fieldsAndLayouts = new JSONObject();
            createModuleMap(currentBean.getJSONArray("modules"), fieldsAndLayouts, request.operation);
            request.setTransientValue("layouts",fieldsAndLayouts);
        }

        addWidgetIds(fieldDiff, currentBean, request);


        // && binds tighter than ||, so this runs on every add and on an update whose diff touches
        // modules.
        if(fieldDiff != null && fieldDiff.containsKey("modules") ||request.operation.equals(EntityOperation.ADD))
            updateCustomModule(currentBean, request.operation);
        return true;
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // resolve missing connection ids from their link names
        JSONArray connections = newBean.optJSONArray("connections");
        // Entries already holding an id are left as they are; any exception while looking up or
        // reading a connection is reported as one invalid-connection error with code 4001.
        if (connections!=null) {
            int n = connections.length();
            for (int i=0; i<n; i++) {
                try {
                    if (!connections.getJSONObject(i).has("id")) {
                        String connectionName = connections.getJSONObject(i).optString("connectionLinkName");
                        JSONObject connectionObject = ConnectionOnpremiseUtil.getConnectionInfo(connectionName);
                        connections.getJSONObject(i).put("id", connectionObject.getJSONObject("connection").getLong("id"));
                    }
                }
                catch(Exception e) {
                    throw new SDPAPIException("customwidget.invalid.connection", 4001);
                }
            }
            newBean.put("connections", connections);
        }
        super.validateAndPreProcess(oldBean, newBean);
    }

    /**
     * Only an update with a widgets diff does anything; old widgets are indexed by name, and their
     * locations by widget name, underscore and location name, so widget "w1" id 5 with location
     * "top" id 9 yields w1 to 5 and w1_top to 9. Each old widget must have name, id and locations,
     * since the get calls throw otherwise.
     */
    private void addWidgetIds(Map<String, FieldDiff> fieldDiff, EntityBeanObject currentBean, APIRequest request) {
        if(request.operation == EntityOperation.UPDATE){
            if(fieldDiff.containsKey("widgets")){
                HashMap<String, Long> widgets_map = new HashMap<>();
                HashMap<String, Long> locations_map = new HashMap<>();
                JSONArray widgets = (JSONArray) fieldDiff.get("widgets").getOldValue();
                widgets.forEach(val -> {
                    JSONObject widget = (JSONObject) val;
                    widgets_map.put(widget.getString("name"), widget.getLong("id")); //<widgetname, widgetId>
                    widget.getJSONArray("locations").forEach(location -> {
                        JSONObject loc = (JSONObject) location;
                        locations_map.put(widget.getString("name")+"_"+loc.getString("name"),loc.getLong("id")); //<widgetname_locationname , locationid>
                    });
                });
                UpdateWidgetFromMap(currentBean, widgets_map, locations_map);
            }
        }
    }

    /**
     * Gives each widget and location in the bean the id of the old entry with the same name; -1
     * marks a name with no old entry, and such an entry is left as it is.
     */
    public void UpdateWidgetFromMap(EntityBeanObject entityJSON, HashMap<String,Long> widgets_map, HashMap<String,Long> locations_map){
        entityJSON.getJSONArray("widgets").forEach(widgets -> {
            JSONObject widget = (JSONObject) widgets;
            Long id = widgets_map.getOrDefault(widget.getString("name"), new Long(-1L));
            if(id != -1L) widget.put("id", id);
            if(widget.has("locations")){
                widget.getJSONArray("locations").forEach( val2 -> {
                    JSONObject loc = (JSONObject) val2;
                    Long loc_id = locations_map.getOrDefault(widget.getString("name")+"_"+ loc.getString("name"),new Long(-1L));
                    if(loc_id != -1L) loc.put("id",loc_id);
                });
            }
        });
    }

    /**
     * Stores each module's fields and layouts under "cm_" plus its name, so module "asset" becomes
     * key "cm_asset", then removes layouts from the module so only the transient copy keeps them.
     */
    private void createModuleMap(JSONArray modules, JSONObject fieldsAndLayouts, EntityOperation operation) throws SDPAPIException, Exception {
        for (Object mod: modules) {
            JSONObject module = (JSONObject) mod;
            fieldsAndLayouts.put("cm_" + module.getString("name"),
                new JSONObject().put("fields",module.opt("fields")).put("layouts",module.opt("layouts")));
            module.remove("layouts");
        }
    }

    private void updateCustomModule(EntityBeanObject currbean, EntityOperation operation) throws SDPAPIException, Exception{
        if(!currbean.has("modules")){
            return;
        }
        JSONArray modules = currbean.getJSONArray("modules");
        for (Object mod: modules) {
            JSONObject module = (JSONObject) mod;
            module.put("name", "cm_" + module.getString("name"));
            // Because && binds tighter than ||, the missing-or-empty fields test applies only on
            // add, while validatefields runs on every operation; on update a module without fields
            // passes, since validatefields returns true for it.
            if(EntityOperation.ADD.equals(operation) && (!module.has("fields") || module.getJSONArray("fields").isEmpty()) || !validatefields(module)){ // throw error if there is no fields property set or the fields it contains are not valid or don't contain exactly one primary key field.
                throw new SDPAPIException(4001, "fields");
            }
            // A missing entity_type defaults to HIDDEN, and any other value is rejected.
            if(!module.has("entity_type")){
                module.put("entity_type", CustomModuleConstants.CustomEntityType.HIDDEN.name());
            }
            if(!module.getString("entity_type").equals(CustomModuleConstants.CustomEntityType.HIDDEN.name())){
                throw new SDPAPIException(4001, "modules");
            }
            // Fields are dropped from the module once checked; the copy made in createModuleMap
            // keeps them in the request's transient layouts value.
            module.remove("fields");
            if(!module.has("status")){
                // A module without status starts as Draft with id 1.
                module.put("status", entity.getNewBeanObject().put("name", "Draft").put("id", new Long(1L)).put("internal_name", "Draft"));
            }
            if(module.has("entity_type") && !module.getString("entity_type").equals(CustomModuleConstants.CustomEntityType.HIDDEN.name())){
                throw new SDPAPIException(4001, "modules");
            }
            // On update a module already stored under the prefixed name takes over its stored id
            // and, when the input gives a permission and one is stored, the stored permission id;
            // api_plural_name is removed for such modules.
            if(operation.equals(EntityOperation.UPDATE)){
                SDModule curr_custom_module = SDModuleUtil.getModuleDetails(module.getString("name"));
                if(curr_custom_module != null){
                    CustomPermission permission = curr_custom_module.getModulePermission();
                    module.put("id", curr_custom_module.getId());
                    if(module.has("permission") && permission != null){
                        module.getJSONObject("permission").put("id", permission.getId());
                    }
                    module.remove("api_plural_name");
                }
            }
        }
    }

    /**
     * Returns true when there are no fields; otherwise every field needs a supported field_type
     * and a name not used before, and exactly one field must have additional_attributes.nullable
     * false (absent means true). Fields a (Single Line, nullable false) and b (Numeric) pass; two
     * non-nullable fields or none fail. A repeated name throws instead of returning false.
     */
    private boolean validatefields(JSONObject mod) throws Exception {
        if(!mod.has("fields")){
            return true;
        }
        boolean has_primary = false;
        HashSet<String> field_names = new HashSet<>();
        for (Object obj : mod.getJSONArray("fields")) {
            JSONObject field = (JSONObject) obj;
            if(field_names.contains(field.getString("name")))
                throw new SDPAPIException("customwidget.duplicate.field", new Object[]{field.getString("name")}, 4001, "fields");
            if(!field.has("field_type") || !SUPPORTED_FIELDS.matcher(field.getString("field_type")).matches()){
                return false;
            }
            field_names.add(field.getString("name"));
            if(field.has("additional_attributes") && !field.getJSONObject("additional_attributes").optBoolean("nullable", true)){
                if(has_primary){
                    return false;
                }
                has_primary=true;
            }
        }
        return has_primary;
    }
}
