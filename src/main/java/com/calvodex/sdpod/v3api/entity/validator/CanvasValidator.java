/*
 * Validates canvas records. The parent validation runs first. Only when it passes, and the
 * operation is an add or update, are the raw "canvas" object's module, name and design checked. On
 * add, the module is found by its API plural name and a per-module canvas limit is enforced. On
 * update, the stored module id is used instead. Any failed check throws instead of returning
 * false.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.CanvasUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.MessageFormat;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 *	Validating the input data for entity canvas 
 */ 
public class CanvasValidator extends DefaultEntityValidator{	

	private static Logger logger = Logger.getLogger(CanvasValidator.class.getName());
	
	public CanvasValidator(Entity entity) {
		super(entity);	
	} 

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception { 			
		EntityOperation operation = req.operation;			
		boolean is_valid = super.validate(diff, currentBean, req);

		if( is_valid && (EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation)) ){
			// The checks read the request's raw input JSON, so they apply only to the keys the
			// client actually sent.
			org.json.JSONObject raw_json = new org.json.JSONObject(req.inputData.getInputJSON().optString("canvas"));
			Long moduleId = null;
			if(raw_json.has("module")){
				if(EntityOperation.ADD.equals(operation)){
					moduleId = SDModuleUtil.getModuleDetailByApiPluralName(new JSONObject(raw_json.optString("module")).optString("api_plural_name")).getModuleId();
					// The configured CANVAS_LIMIT is capped at 25 in both the check and the
					// message. A configured value of 40 allows 25 canvases per module, while 10
					// allows 10.
					Long canvasLimit = new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("CANVAS_LIMIT", "CANVAS"));
					Boolean isLimitReached = CanvasUtil.hasModuleLimitReached(moduleId, canvasLimit > 25 ? 25 : canvasLimit);
					
					if(isLimitReached){					
						throw new SDPAPIException(MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle().getString("canvas.module.limit.reached") , canvasLimit > 25 ? 25 : canvasLimit), 4002);
					}					
				}else{
					// On update the module id comes from the stored bean, so sending a module key
					// only triggers these checks against the current module.
					moduleId = currentBean.optJSONObject("module").getLong("id");
				}
				//the module must be accessible to the user
				if(!CanvasUtil.isModuleAccessible(moduleId)){
					throw new SDPAPIException("sdp.api.unauthorized", 4002);
				}
				SDModule moduleDetail = SDModuleUtil.getModuleDetails(moduleId);
				// The module's status must be "published"; the error message key differs between
				// add and update.
				if(!CustomModuleUtil.getStatusName(moduleDetail.getStatusId()).equals("published")){
					throw new SDPAPIException(EntityOperation.ADD.equals(operation) ? "canvas.layout.noncreate" : "canvas.layout.noneditable", 4002);
				}
			}			  
			
			if(raw_json.has("name")){
				String name = raw_json.optString("name");
				// The name must have at least one character and must not contain any of the listed
				// symbols, so "Team #1" and an empty name are both rejected.
				String nameRegex = "^[^~`#%^&*()+={}\\[\\]\\\\|;\"<>]+$";
	    		if (! Pattern.matches(nameRegex, name))  
	    		{
	    			throw new SDPAPIException("apicodes.4001", 4001);
	    		}
			}
			
			if(raw_json.has("design")){
				// Any exception from parsing or from validateCanvasDesign is turned into a 4001
				// error with a generic save-failure message built from the layout label.
				try{
					org.json.JSONObject canvasJson = new org.json.JSONObject(raw_json.optString("design"));					
					CanvasUtil.validateCanvasDesign(canvasJson);
				}
				catch(Exception ex){
					ex.printStackTrace();
					throw new SDPAPIException("sdp.admin.common.save.failure.defaulterror", com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.getI18NString("sdp.cpl.layout"), 4001, (String) null);
				}
			}
		}			
		return is_valid;
	} 
}
