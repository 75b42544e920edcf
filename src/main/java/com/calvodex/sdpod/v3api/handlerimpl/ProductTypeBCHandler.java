/*
 * Serves product types through a read-only API that proxies the all_product_type entity. A plain
 * GET, by id or as a list, runs an internal API call with the caller's user and request policy and
 * rewrites each returned record with the product_type field mapping. For mobile clients it also
 * adds an is_workstation flag. Metainfo goes to the superclass, and every other operation or
 * convenience name is rejected with error 4007.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssetModuleAPIUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.BCAssetConstant;
import com.calvodex.sdpod.v3api.utils.BCUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductTypeBCHandler extends PartialDataHandler{
    
    public ProductTypeBCHandler(Entity entity) {
        super(entity);
    }
    
    
    /**
     * The result is built from request.er only after handleEntityGet has filled it or
     * handleGetList has replaced it, so setResult must stay after those calls.
     */
    @Override
    public void handleAPICall(APIRequest request) throws Exception {
        if (EntityOperation.GET.equals(request.operation)) {
            if(request.convenienceOperationName == null) {
                if (request.entityId != null) {
                    handleEntityGet(request);
                } else {
                    handleGetList(request);
                }
                request.setResult(new APIResult(request.er));
            } else if("metainfo".equals(request.convenienceOperationName)) {
                super.handleAPICall(request);
            } else {
                throw new SDPAPIException(4007);
            }
        } else {
            throw new SDPAPIException(4007);
        }
    }
    
    private void handleEntityGet(APIRequest request) throws Exception {
        Long entityId = request.entityId;
        APIRequest internalAPIRequest = SDPAPIUtil.invokeGetAPI("all_product_type", entityId, null, request.userId, request.requestPolicy.skipAuthorization, 
                request.requestPolicy.skipBasicValidation, request.requestPolicy.fromClient, BCAssetConstant.TRANSIENT_OBJECTS);
        JSONObject resultJSON = (JSONObject) internalAPIRequest.result.er.getData();
        BCUtil.getInstance().postProcessData(resultJSON, BCAssetConstant.ASSET_BC_REFER_ENTITY_FIELD.get("product_type"));
        // is_workstation is true when the type's module API name is asset_computer or the type
        // lies in the computer hierarchy. Only requests carrying the fromMobileClient transient
        // value as true get it.
        if (request.getTransientValue("fromMobileClient") != null && (Boolean) request.getTransientValue("fromMobileClient")) {
            resultJSON.put("is_workstation", AssetModuleAPIUtil.getInstance().getApiName(entityId).equals("asset_computer") || AssetModuleEntityUtil.getInstance().isComputerHierarchy(entityId));
        }
        request.er.setData(resultJSON);
        request.er.addMessages(internalAPIRequest.result.er.getMessages());
    }
   
    private void handleGetList(APIRequest request) throws Exception{
        BCUtil util = BCUtil.getInstance();
        JSONObject list_info = request.inputData.getListInfoJSON();
        // list_info is copied before modifyListInfo rewrites it for product_type, so the caller's
        // input JSON stays unchanged. Without a list_info, the internal call receives none.
        if (list_info != null) {
            list_info = new JSONObject(list_info.toMap());
            BCUtil.getInstance().modifyListInfo(list_info, "product_type");
        }
        // The response reuses a copy of the caller's ListInfo, or an empty one, not the modified
        // list_info sent downstream.
        ListInfo listInfo = request.inputData.getListInfo() != null ? new ListInfo(request.inputData.getListInfo()) : new ListInfo();
        JSONObject inputJSON =  new JSONObject().put("list_info", list_info);
        APIRequest internalAPIRequest = SDPAPIUtil.invokeListAPICall("all_product_type", inputJSON, null, null, null,request.userId, request.requestPolicy.skipAuthorization, request.requestPolicy.fromClient, null, null, BCAssetConstant.TRANSIENT_OBJECTS,request.requestPolicy.skipBasicValidation);
        JSONObject[] result = (JSONObject[]) internalAPIRequest.result.er.getData();
        JSONArray rows = new JSONArray();
        boolean isFromMobileClient = request.getTransientValue("fromMobileClient") != null && (Boolean) request.getTransientValue("fromMobileClient");
        // A null result yields an empty rows array; records are changed in place before being
        // wrapped.
        if(result != null) {
            HashMap<String, String> field_mapping = BCAssetConstant.ASSET_BC_REFER_ENTITY_FIELD.get("product_type");
            for (JSONObject jsonObject : result) {
                util.postProcessData(jsonObject, field_mapping);
                if (isFromMobileClient) {
                    jsonObject.put("is_workstation", "asset_computer".equals(AssetModuleAPIUtil.getInstance().getApiName(jsonObject.optLong("id"))) || AssetModuleEntityUtil.getInstance().isComputerHierarchy(jsonObject.optLong("id")));
                }
            }
            rows = new JSONArray(Arrays.asList(result));
        }
        // Row count and has_more_rows come from the internal response's list_info, and only its
        // first message is passed on.
        JSONObject responseObj = internalAPIRequest.result.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info");
        request.er = new ListResponse(request.entity.getPluralName(), rows, listInfo, internalAPIRequest.result.er.getMessages().get(0), responseObj.optInt("row_count"), responseObj.optBoolean("has_more_rows"));
    }

}
