/*
 * Adds image and extra-attribute data to the JSON of pick-list options. initListRendering runs
 * once per list request: it works out whether the field's options can carry images, loads the
 * images for all result options in one query, and stores them on the request as a map from option
 * id to picture array. transformEntityJSON then runs for each option. It fills
 * "additional_attributes" from a column-mapping config, calls the parent transform, and reads that
 * shared map to set "pictures" and an "image_token". Pictures are only added when
 * initListRendering has stored the map first.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OptionTransformer extends ImageTransformer {

    public OptionTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {

        APIRequest apiRequest = APIContext.getAPIRequest();
        // A request marked "for_translation" skips every step below, including the parent
        // transform.
        if(apiRequest.getTransientValue("for_translation") != null){
            return;
        }
        // The id is read before the "id" key may be removed below, so the picture lookup and token
        // still have it.
        Long pickListId = entityJSON.getId();
        boolean isAllowedValues = listInfo != null && listInfo.getAllowedValuesInfo() != null;

        if (navInfo != null && navInfo.getRefField() != null && navInfo.getRefField().isDynamicField() && navInfo.getRefField().getRefEntity() == null) {
            entityJSON.remove("id");
        }

        if (additionalInfo != null) {

            Entity udfEntity = Entity.getByName("udf_field");
            JSONObject optionsAttributeConfig;
            // Allowed-values listings take the attribute config from the referring dynamic field;
            // other requests read it from a udf_field bean.
            if (isAllowedValues) {
                optionsAttributeConfig = ((DynamicField) listInfo.getAllowedValuesInfo().getReferringField()).getOptionsAdditionalAttributeConfig();
            } else {
                EntityBeanObject udfBean;
                // The bean is chosen in this order: the navigation parent when it is a udf_field
                // with an id, then the auth parent bean when it is a udf_field, else the option's
                // own nested "field" object.
                if (navInfo != null && udfEntity.equals(navInfo.getParentEntity()) && navInfo.getParentId() != null) {
                    udfBean = AdditionalFieldUtil.getUdfFieldBean(apiRequest, navInfo.getParentId());
                } else if (apiRequest.authInfo != null && apiRequest.authInfo.parentInfo != null && udfEntity.equals(apiRequest.authInfo.parentInfo.getParentEntity()) && apiRequest.authInfo.parentInfo.getParentBean() != null) {
                    udfBean = apiRequest.authInfo.parentInfo.getParentBean();
                } else {
                    udfBean = entityJSON.getEntityBeanObject("field");
                }
                optionsAttributeConfig = udfBean.optJSONObject("options_additional_attribute_config");
            }

            if (optionsAttributeConfig != null) {
                JSONObject jsonObject = new JSONObject();
                Iterator<String> iterator = optionsAttributeConfig.keys();
                while (iterator.hasNext()) {
                    String attribute = iterator.next();
                    JSONObject attributeConfig = optionsAttributeConfig.getJSONObject(attribute);
                    String attributeColumn = attributeConfig.getString("column_name");
                    // Every configured attribute gets a key. For example, config
                    // {"color":{"column_name":"COL1"}} with additionalInfo {"COL1":"red"} gives
                    // {"color":"red"}, and a missing COL1 gives {"color":null}.
                    jsonObject.put(attribute, additionalInfo.get(attributeColumn) != null ? additionalInfo.get(attributeColumn) : JSONObject.NULL);
                }

                entityJSON.put("additional_attributes", jsonObject);
            }
        }
        // The parent transform runs after the additional attributes are set and before the
        // pictures are added.
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        // The map exists only when initListRendering ran its image query for this request.
        Map<Long, JSONArray> pickListVsImgMap = apiRequest.getTransientValue("pickListVsImgMap") != null ? (Map<Long, JSONArray>) apiRequest.getTransientValue("pickListVsImgMap") : null;
        if(pickListVsImgMap != null) {
            // When the map exists, an option with no image rows still gets an empty "pictures"
            // array.
            entityJSON.put("pictures",pickListVsImgMap.getOrDefault(pickListId,new JSONArray()));

            // A token is generated only outside allowed-values listings and only when the option
            // has at least one picture.
            if(!isAllowedValues && !entityJSON.isNull("pictures") && !entityJSON.getJSONArray("pictures").isEmpty()){
                entityJSON.put("image_token", ((DefaultEntityHandler)entity.getHandlerInstance()).generateImageToken(entity.getName(), pickListId, apiRequest, false));
            }
        }
    }

    @Override
    public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {

        // Whether options can carry images comes from the dynamic field for the two allowed-values
        // operations, and otherwise from the parent bean's "options_has_image" flag. It stays
        // false when none of these apply.
        boolean optionHasImages = false;
        if("allowed_values".equals(apiRequest.convenienceOperationName) && apiRequest.navigationInfo != null){
            optionHasImages = ((DynamicField)apiRequest.navigationInfo.getRefField()).isOptionContainsImage();
        }else if("allowed_values_for_fields".equals(apiRequest.convenienceOperationName)){
            Field field = apiRequest.inputData.getListInfo().getAllowedValuesInfo().getReferringField();
            optionHasImages = ((DynamicField)field).isOptionContainsImage();
        }else if(apiRequest.navigationInfo != null){
            EntityBeanObject udfBean;
            if(apiRequest.authInfo != null && apiRequest.authInfo.parentInfo != null && apiRequest.authInfo.parentInfo.getParentBean() != null){
                udfBean = apiRequest.authInfo.parentInfo.getParentBean();
            }else{
                udfBean = EntityBeanUtil.getTempObject(apiRequest.navigationInfo.getParentEntity(), apiRequest.navigationInfo.getParentId());
            }
            optionHasImages = udfBean.optBoolean("options_has_image");
        }

        // The image query runs only when there is more than one result. A single-option result
        // stores no map, so its JSON gets no "pictures" from this class.
        if (optionHasImages && resultObj.size() > 1) {

            ListInfo listInfo = apiRequest.inputData.getListInfo();

            String imagesTable = entity.getFieldByName("pictures").getTableName();
            SelectQuery selectQuery = new SelectQueryImpl(new Table("MediaDetails"));
            selectQuery.addSelectColumn(Column.getColumn("MediaDetails", "MEDIAID"));
            // MediaDetails is left-joined to the option images table on MEDIAID. The PickListID
            // filter below then keeps only rows that match an option.
            selectQuery.addJoin(new Join("MediaDetails", imagesTable, new String[]{"MEDIAID"}, new String[]{"MEDIAID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(imagesTable, "MEDIAID"));
            selectQuery.addSelectColumn(Column.getColumn(imagesTable, "PickListID"));
            selectQuery.addSelectColumn(Column.getColumn(imagesTable, "PRIMARY"));

            // Deleted media are dropped, and the IN list limits the rows to the option ids in this
            // result page.
            Criteria criteria = new Criteria(Column.getColumn("MediaDetails", "ISDELETED"), false, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(imagesTable, "PickListID"), resultObj.keySet().toArray(), QueryConstants.IN));
            selectQuery.setCriteria(criteria);

            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);

            // Each row is one image of one option. Several rows for the same option are collected
            // into a single array.
            Iterator<Row> iterator = dataObject.getRows(imagesTable);
            Map<Long, JSONArray> pickListVsImgMap = new HashMap<>();
            while(iterator.hasNext()){
                Row row = iterator.next();
                Long pickListId = row.getLong("PickListID");
                Long imageId = row.getLong("MEDIAID");
                boolean primary = row.getBoolean("PRIMARY");

                JSONArray jsonArray;
                if(pickListVsImgMap.containsKey(pickListId)){
                    jsonArray = pickListVsImgMap.get(pickListId);
                }else{
                    jsonArray = new JSONArray();
                }

                // The URL prefix depends on the operation: allowed-values paths are rebuilt from
                // the referring field's navigation, and other requests reuse the request path.
                String imgPath = "/api/v3";
                String convenienceOperationName = apiRequest.convenienceOperationName;
                if("allowed_values_for_fields".equals(convenienceOperationName)){
                    imgPath += APIFrameworkUtil.getPath(new NavigationInfo(apiRequest.entity, null, listInfo.getAllowedValuesInfo().getReferringField(), apiRequest.navigationInfo), apiRequest.entity, null, null);
                }else if("allowed_values".equals(convenienceOperationName)){
                    NavigationInfo navigationInfo = apiRequest.navigationInfo;
                    imgPath += APIFrameworkUtil.getPath(new NavigationInfo(navigationInfo.getParentEntity(), null, navigationInfo.getRefField(), navigationInfo.getGrandParentInfo()), apiRequest.entity, null, null);
                }else{
                    imgPath += apiRequest.reqPath;
                }
                // For example, with reqPath "/x/options", option 5 and image 9, the prefix becomes
                // "/api/v3/x/options/5" when isSlashNeeded reports true. The content-url is then
                // "/api/v3/x/options/5/images/9".
                imgPath += (isSlashNeeded(imgPath)?"/":"")+pickListId;

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id",imageId);
                jsonObject.put("content-url",imgPath+"/images/"+imageId);
                jsonObject.put("primary",primary);
                jsonArray.put(jsonObject);
                // Putting the array back stores newly created arrays. Images keep the order in
                // which their rows were returned.
                pickListVsImgMap.put(pickListId, jsonArray);
            }
            // transformEntityJSON reads this map for each option in the same request.
            apiRequest.setTransientValue("pickListVsImgMap",pickListVsImgMap);
        }
    }
}
