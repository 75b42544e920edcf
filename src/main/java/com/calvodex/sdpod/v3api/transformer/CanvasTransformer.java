/*
 * Enriches a canvas record, then runs the base class transform last. When a non-null module
 * reference exists, it adds the module's status name and an accessibility flag. For requests
 * addressing a single entity id, or the "_esm" convenience operation, it fetches the canvas view
 * layout, including children, in the user's locale. That layout is stored under layout.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.CanvasUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.zoho.canvas.crud.CanvasCRUD;
import com.zoho.canvas.pojo.CanvasParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CanvasTransformer extends EntityTransformer
{
	public CanvasTransformer(Entity entity) {
		super(entity);
	}
	
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		APIRequest request = APIContext.getAPIRequest();
		// Both presence and non-null are checked because optJSONObject returns null for a JSON
		// null module, and the next line would then fail.
		if(entityJSON.has("module")&&JSONObject.NULL != entityJSON.get("module")){
			Long moduleId = entityJSON.optJSONObject("module").optLong("id");
			SDModule moduleDetails = SDModuleUtil.getModuleDetails(moduleId);
			String statusName = CustomModuleUtil.getStatusName(moduleDetails.getStatusId());
			entityJSON.optJSONObject("module").put("status", statusName);
			entityJSON.put("isModuleAccessible", CanvasUtil.isModuleAccessible(moduleId));
		}
		// Other requests, such as lists without an entity id, get no layout key.
		if((request.entityId !=null) || (request.convenienceOperationName!=null && request.convenienceOperationName.equals("_esm"))){
		// optLong yields 0 when canvas_id is absent, so the view lookup then runs with id 0.
		Long canvasId = entityJSON.optLong("canvas_id");
        CanvasParameters canvasParams = new CanvasParameters();
        List<Long> ids= new ArrayList<Long>();
        ids.add(canvasId);
        canvasParams.setCanvasIds(ids);
        canvasParams.setIncludeChild(true);
        Locale userLocale = ResourcesUtil.getInstance().getLocale();
        // The locale is passed as its string form, for example "en_US".
        canvasParams.setCurrentLocale(userLocale.toString());
        JSONObject record = CanvasCRUD.getInstance().getCanvasView(canvasParams);
        entityJSON.put("layout", record);
		}

		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

	}
}
