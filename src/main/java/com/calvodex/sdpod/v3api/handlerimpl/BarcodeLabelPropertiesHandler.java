/*
 * Manages barcode label properties whose layout is kept in a separate canvas record, linked by
 * canvas_id. Create and edit build a canvas from the request bean and store its id on the bean
 * before the parent persists the label. Reads and the preview operation load the canvas view and
 * attach it as design, with its field ids as fields. Labels without a canvas fall back to
 * BarcodeUtil. Deleting a label also deletes its canvas. For users with restricted asset access,
 * authorization and list queries are narrowed to the sites they are mapped to.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.servicedesk.asset.util.BarcodeUtil;
import com.calvodex.servicedesk.utils.CanvasUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.canvas.crud.CanvasCRUD;
import com.zoho.canvas.pojo.CanvasDetails;
import com.zoho.canvas.pojo.CanvasParameters;
import com.zoho.canvas.util.CanvasViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is a custom handler of barcode_label_property entity.
 *
 */
public class BarcodeLabelPropertiesHandler extends AdminEntityHandler {

    public BarcodeLabelPropertiesHandler(Entity entity) {
        super(entity);
    }

    /**
     * This only narrows the parent's decision: a request already denied stays denied. The site
     * check runs only for a valid bean with a valid id, and only when the user has restricted
     * asset access.
     */
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if (isAuthorized && CommonUtil.isValid(eob)) {
            Long userId = AssetAPIRequestUtil.getUserID(apiRequest);
            boolean isAssetRestricted = ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userId);
            if (isAssetRestricted) {
                Long labelId = eob.getId();
                if (CommonUtil.isValidLong(labelId) && !isUserAllowedForLabel(labelId)) {
                    return false;
                }
            }
        }
        return isAuthorized;
    }

    /**
     * The label row is looked up by id, and if no row is found the user is allowed. A label
     * without a site requires the role for resources not in any site. A label with a site requires
     * that site to be among those associated with or referenced by the current thread's user.
     */
    private boolean isUserAllowedForLabel(Long labelId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("BarcodeLabelProperty", "LABELPROPERTYID"), labelId, Criteria.EQUAL);
        DataObject labelPropertyDO = DataAccessUtil.getInstance().get("BarcodeLabelProperty", criteria);
        Boolean isUserAllowed = true;
        if(labelPropertyDO.containsTable("BarcodeLabelProperty")) {
            Long siteId = (Long) labelPropertyDO.getFirstValue("BarcodeLabelProperty", "SITE");
            if (siteId == null) {
                isUserAllowed = ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site");
            } else {
                isUserAllowed = TechSiteMappingUtil.getInstance().getAssociatedAndReferencedSites(MDHThreadLocal.getUserId()).contains(siteId);
            }
        }
        return isUserAllowed;
    }
    
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
    	// The preview operation returns the label bean directly instead of delegating. get has
    	// already attached design and fields, and for a canvas-backed label both are fetched again
    	// here.
    	if(apiRequest.convenienceOperationName.equals("preview")) {
    		EntityBeanObject ebo=get(apiRequest.entityId);
    		// A label without a canvas has its bean passed to BarcodeUtil to build the parsed
    		// canvas JSON.
    		if(ebo.get("canvas_id")==JSONObject.NULL) {
    			BarcodeUtil.getInstance().getParsedCanvasJSON(ebo);
    		}
    		else {
    			Long canvasId = ebo.optLong("canvas_id");
    			CanvasParameters canvasParams = new CanvasParameters();
    			List<Long> ids = new ArrayList<Long>();
    			ids.add(canvasId);
    			canvasParams.setCanvasIds(ids);
    			canvasParams.setIncludeChild(true);
    			JSONObject record=CanvasCRUD.getInstance().getCanvasView(canvasParams);
    			JSONObject fieldsList=CanvasViewUtil.getCanvasTypeVsIds(record, new JSONArray(), ",");
    			ebo.put("fields",fieldsList.opt("fields"));
    			// The second view request sets parsed on the same parameters, so the design stored
    			// here is the parsed form of the canvas. get, by contrast, stores the unparsed
    			// view.
    			canvasParams.setParsed(true);
    			record=CanvasCRUD.getInstance().getCanvasView(canvasParams);
    			ebo.put("design", record);
    		}
    		 
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("barcode_label_property"); // No I18N
        er.setData(ebo);
        return new APIResult(er);
    	}
    	return super.handleOperation(apiRequest);
    }
    
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
    	// Runs on create. The module is fixed to asset_assets before the canvas details are built.
    	// config_props must be present, since getJSONObject throws without it.
    	EntityBeanObject ebo=apiRequest.inputData.getCurrentBeanObject();
    	ebo.put("module", new JSONObject().put("api_plural_name","asset_assets"));
    	CanvasDetails canvasDetails= CanvasUtil.getCanvasDetailsObj(ebo,true);
    	canvasDetails.setCanvasProps(ebo.getJSONObject("config_props"));
		 
		   CanvasDetails dbData=null;
		try {
			dbData = CanvasCRUD.getInstance().createCanvas(canvasDetails);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// Any canvas failure is reported as a layout save error with code 4001, and the label
			// is not converted.
			throw new SDPAPIException("sdp.admin.common.save.failure.defaulterror", SDPAPIUtil.getI18NString("sdp.cpl.layout"),4001,(String) null); // NO18N
		}
		Long canvas_id=dbData.getCanvasId();
		// The new canvas id is written into the bean before the parent converts it, so the stored
		// label refers to its canvas.
		ebo.put("canvas_id",canvas_id);
    	return super.convertToDO(apiRequest);
    }
    
    @Override
    protected void updateDOForEdit(APIRequest apiRequest,DataObject dobj) throws Exception {
    	EntityBeanObject ebo=apiRequest.inputData.getCurrentBeanObject();
    	ebo.put("module", new JSONObject().put("api_plural_name","asset_assets"));
    	// An edit without a design leaves the canvas untouched. With a design, a label that has no
    	// canvas yet gets a new one and takes its id; otherwise the existing canvas is updated.
    	if(ebo.has("design")) {
    	CanvasDetails canvasDetails= CanvasUtil.getCanvasDetailsObj(ebo,false);
    	canvasDetails.setCanvasProps(ebo.getJSONObject("config_props"));
    	try {
    		if(ebo.get("canvas_id")==JSONObject.NULL) {
    		CanvasDetails dbData = CanvasCRUD.getInstance().createCanvas(canvasDetails);
    		ebo.put("canvas_id",dbData.getCanvasId());
    		}
    		else {
        		CanvasCRUD.getInstance().updateCanvas(canvasDetails);
    		}
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    		throw new SDPAPIException("sdp.admin.common.save.failure.defaulterror", SDPAPIUtil.getI18NString("sdp.cpl.layout"),4001,(String) null); // NO18N
		}
    	}
    	super.updateDOForEdit(apiRequest, dobj);
	}
    
    /**
     * The label is deleted first, then its canvas. optLong yields 0 when the bean has no
     * canvas_id.
     */
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON)throws Exception { 
    	super.handleDelete(entityDO, apiRequest, entityJSON);
    	CanvasCRUD.getInstance().deletedCanvas(entityJSON.optLong("canvas_id"));
    }
    
    @Override
    public EntityBeanObject get(Long id) throws Exception {
    	EntityBeanObject ebo=super.get(id);
 		// A canvas_id equal to JSONObject.NULL means the label has no canvas, so its preview JSON
 		// comes from BarcodeUtil.
 		if(ebo.get("canvas_id")==JSONObject.NULL) {
 			BarcodeUtil.getInstance().constructPreviewJSONForBarcode(ebo);
		}
		else {
			Long canvasId = ebo.optLong("canvas_id");
			CanvasParameters canvasParams = new CanvasParameters();
			List<Long> ids = new ArrayList<Long>();
			ids.add(canvasId);
			canvasParams.setCanvasIds(ids);
			canvasParams.setIncludeChild(true);
			JSONObject record=CanvasCRUD.getInstance().getCanvasView(canvasParams);
			ebo.put("design", record);
			JSONObject fieldsList=CanvasViewUtil.getCanvasTypeVsIds(record, new JSONArray(), ",");
			ebo.put("fields",fieldsList.opt("fields"));
		}
    	return ebo;
    }
    
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        Long userId = AssetAPIRequestUtil.getUserID(apiRequest);
        if(ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userId)) {
            Criteria siteScriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(MDHThreadLocal.getUserId(), "BarcodeLabelProperty", "SITE");
            if(query.getCriteria() == null) {
                query.setCriteria(siteScriteria);
            }
            else{
                siteScriteria = siteScriteria.and(query.getCriteria());
                query.setCriteria(siteScriteria);
            }
        }
    }
}
