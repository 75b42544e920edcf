/*
 * Runs after custom-widget records are written, keeping the widget's files, linked custom modules
 * and manifest in step with the record. A delete removes the widget's directory under the root
 * "custom/custom_widget/<id>" and stops there. Otherwise, when the request has input, three steps
 * run in order. First, the field definitions from the request's "layouts" transient value are
 * created or updated on each returned module, which then gets a one-section technician layout and
 * is published. Second, an uploaded zip is extracted into the widget folder. Third, the manifest
 * is rewritten when the widget is added or its name, description or variables change. Errors from
 * the module steps are logged and added to the response messages instead of being thrown.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.CustomWidgetUtil;
import com.calvodex.servicedesk.tools.BackupUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.toolkit.commons.archive.Zip;
import com.zoho.toolkit.commons.archive.ZipArchiver;
import com.zoho.toolkit.commons.archive.ZipExtract;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomWidgetListener implements EntityListener
{
	private static final Logger CUSTOM_WIDGETLOGGER = Logger.getLogger(CustomWidgetListener.class.getName());


	/**
	 * Logs the message at SEVERE and adds a failure with the given code and detail to the
	 * request's response, without throwing, so callers choose whether to stop.
	 */
	private void handleError(APIRequest apiRequest,
			String errorMessage, int errorCode, String errorDetail) {
		CUSTOM_WIDGETLOGGER.log(Level.SEVERE, errorMessage);
		EntityMessages messages = new EntityMessages();
		messages.addFailure(new SDPAPIException(errorCode, errorDetail));
		apiRequest.er.addMessages(messages);
	}

	/**
	 * For each module, every field definition is created as a udf_field, or updated if a field of
	 * that name already exists. A layout entry is built from the saved field, then the module's
	 * layout is updated and the module is published. Any failure or exception returns at once, so
	 * the remaining fields and modules are left unprocessed.
	 */
	private void addModuleFields(JSONArray moduleBeans,JSONObject fieldsAndLayouts,APIRequest apiRequest) {
		int len=moduleBeans.length();
		for(int k=0;k<len;k++) {
			JSONObject moduleBean=moduleBeans.getJSONObject(k);
			try {
                JSONArray fields=fieldsAndLayouts.getJSONObject(moduleBean.getString("name")).getJSONArray("fields");
                // Template for a single expanded one-column section; its empty fields array is
                // replaced with the collected field entries after the loop.
                JSONArray layout=new JSONArray("[{'name':'technician_layout','sections':[{'column_count':'1','is_common':false,'name':'-1','collapsed_state':'expanded','position':{'row':2,'col':1},'fields':[]}]}]");
                JSONArray udf_fields=new JSONArray();
                JSONArray fields_tosend=new JSONArray();
                // The module id is resolved once and stored in the bean, so the fields and the layout
                // update reuse it.
                if (!moduleBean.has("id")) {
                	moduleBean.put("id", SDModuleUtil.getEntityID(moduleBean.getString("name")));
                }
                int n=fields == null ? 0 : fields.length();
                for(int i=0;i<n;i++) {
                     JSONObject field = fields.getJSONObject(i);
                     long fieldid=-1;
                     DynamicField f;
                     f = (DynamicField) EntityFields.getFieldByName(Entity.getByName(SDModuleUtil.getEntityName(moduleBean.getLong("id"))), field.getString("name"));
                     if(f!=null) {
                          fieldid=f.getId();
                     }
                 
                     field.put("module", new JSONObject().put("name", moduleBean.getString("name")).put("id", moduleBean.get("id")));
                     APIRequest udf_request=null;
                     // A field id of -1 means no existing field matched the name, so the field is
                     // added; an existing name on ADD is logged but still updated.
                     if(fieldid==-1) {
                          udf_request= SDPAPIUtil.invokeAddAPI("udf_field", null, field, apiRequest.userId, true, false, false, false,null,false,true);                     
                     }
                     else {
                            if(apiRequest.operation.equals(EntityOperation.ADD)) {
                        	    CUSTOM_WIDGETLOGGER.log(Level.SEVERE, "Error occurred when adding fields in custom module");
                      	    }
                            // The name is removed before the update, so only the other attributes
                            // are sent for the existing field.
                            field.remove("name");
                            udf_request= SDPAPIUtil.invokeUpdateAPI("udf_field", fieldid, null, field, apiRequest.userId, true, false, false, false,null,false,true);    
                     }
                     if(udf_request.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                    	    // The saved field returned by the API replaces the input, so name, id,
                    	    // field_type and attributes come from what was stored.
                    	    field=(JSONObject)udf_request.er.getData();
                            JSONObject partial_udf_field = new JSONObject("{'mandatory':false,'position':{'col':1}}");
                            partial_udf_field.put("name", field.getString("name"));
                            if(field.has("additional_attributes") && !field.isNull("additional_attributes")) {
                        	    // A non-nullable field is made both mandatory and the primary
                        	    // field; without additional_attributes the entry stays
                        	    // non-mandatory.
                        	    partial_udf_field.put("mandatory", !field.getJSONObject("additional_attributes").optBoolean("nullable", false));
                        	    partial_udf_field.put("unique",field.getJSONObject("additional_attributes").optBoolean("unique", false));
                        	    partial_udf_field.put("primary_field",!field.getJSONObject("additional_attributes").optBoolean("nullable", false));
                            }
                            // Rows follow input order: fields at indexes 0, 1 and 2 land in rows
                            // 1, 2 and 3, all in column 1; Html fields span the full width of 12.
                            partial_udf_field.getJSONObject("position").put("row", i+1);
                            if(field.getString("field_type").equals("Html")) { 
                            partial_udf_field.getJSONObject("position").put("col_size", 12);
                            }
                            udf_fields.put(partial_udf_field);
                            fields_tosend.put(new JSONObject().put("name", partial_udf_field.getString("name")).put("id",field.getString("id")));
                      
                     }
                     else if(udf_request.er.getFinalStatus().equals(MessageType.FAILED)) {
                    	 handleError(apiRequest,
								"Exception while adding layouts to the custom module via custom widget"
										, 4001, "udf_fields");
                    	 return;
                     }
                     
                }
                layout.getJSONObject(0).getJSONArray("sections").getJSONObject(0).put("fields",udf_fields);
                moduleBean.put("layouts",layout);
                moduleBean.put("fields",udf_fields); 
                JSONObject to_send = new JSONObject().put("layouts",layout);
                APIRequest layoutUpdateRequest=SDPAPIUtil.invokeUpdateAPI("custom_module", moduleBean.getLong("id"), null, to_send, apiRequest.userId, false, false, false, false,null,false,true);
                // Both the layout update and the publish call are made before either result is
                // checked; if both fail, only the layout failure is reported.
                APIRequest statusUpdateRequest = SDPAPIUtil.invokeConvenienceOperation("custom_module", moduleBean.getLong("id"), null, EntityOperation.UPDATE, null, apiRequest.userId, "publish", null, false, false, false, false, null, Boolean.TRUE);
                if(layoutUpdateRequest.er.getFinalStatus().equals(MessageType.FAILED)) {
                	handleError(apiRequest,
							"Exception while adding layouts to the custom module via custom widget"
									, 4001, "layouts");
                }else if (statusUpdateRequest.er.getFinalStatus().equals(MessageType.FAILED)) {
                	handleError(apiRequest,
							"Exception while Updating the Custom Module Status"
									, 4004, "Exception while Updating the Custom Module Status");
                }
			}
			catch(Exception e) {
				 handleError(apiRequest,
							"Exception while adding layouts to the custom module via custom widget"
									, 4001, "field");
				e.printStackTrace();
				return;
			}
		}
		
	}

	/**
	 * Module fields are added only when the "layouts" transient value exists and the main request
	 * succeeded; the modules come from the "modules" array of the current bean.
	 */
	private void handleModuleFields(APIRequest request){
		JSONObject fieldsAndLayouts=(JSONObject)request.getTransientValue("layouts");
		if(fieldsAndLayouts != null && SDPAPIUtil.isAPICallSuccessfull(request)) {
			JSONObject resultJSON = request.inputData.getCurrentBeanObject();
			if(resultJSON != null && resultJSON.has("modules")) {
				addModuleFields(resultJSON.getJSONArray("modules"),fieldsAndLayouts,request);
			}
		
		}
		
	}


	/**
	 * On UPDATE, the existing widget folder is deleted first, so files left over from the previous
	 * upload do not remain beside the new contents. The zip is then extracted into the folder. Any
	 * failure is rethrown as a RuntimeException, and the temporary upload is deleted in every
	 * case.
	 */
	private void fileHandling(File file , EntityOperation op , EntityBeanObject input)  throws IOException , Exception
	{
			String custom_foler_path = CustomWidgetUtil.getInstance().getCustomWidgetPath(input);
			try {
			  EntityOperation eventType = op;
			  if(eventType.equals(EntityOperation.UPDATE)) {
				  File directory =new File(custom_foler_path);
				  FileUtils.deleteDirectory(directory);
				}
			  ZipArchiver archiver = Zip.archiverBaseDir(new File(BackupUtil.getArchivePath()).toPath());
			  ZipExtract extractZip = Zip.extractBuilder().archiveFile(file.toPath()).destination(new File(custom_foler_path).toPath()).build();
			  archiver.extract(extractZip);
			  }catch(Exception e) {
				throw new RuntimeException(e);
			  }finally {
				AttachmentAPIUtil.getInstance();
				AttachmentAPIUtil.deleteTmpFile(file);
			  	}
	}
	
	/**
	 * Does nothing unless the raw input's custom_widget object has a "file" key. Otherwise, the
	 * uploaded temporary file is fetched by its attachment id for the requesting user and
	 * extracted. Failures are wrapped in a checked Exception.
	 */
	public void handlefileupdate(APIRequest request) throws Exception {
		if(!request.inputData.getInputJSON().getJSONObject("custom_widget").has("file")){
			return;
		}

		EntityBeanObject input = request.inputData.getCurrentBeanObject();
		EntityBeanObject file = input.getEntityBeanObject("file");
		String unique_key = input.getString("unique_key");
		File tmpFile = null;
		try {
			tmpFile = AttachmentAPIUtil.getInstance().getUploadedTmpFile(file.getLong("id"), request.userId);
			fileHandling(tmpFile , request.operation , input);
		}
		catch(Exception e) {
			throw new Exception(e);
		}
		finally {
			if(tmpFile != null) {
				AttachmentAPIUtil.deleteTmpFile(tmpFile);
			}
		}
	}
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		APIRequest request=event.request;
		if(request.operation.equals(EntityOperation.DELETE)) {
			// delete the widget directory if operation deletes an entry
			EntityBeanObject beanObject = event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj;
			String id = beanObject.getString("id");
			String path = SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"custom_widget"+File.separator+id;
			File file = new File(path);
			FileUtils.deleteDirectory(file);
			return;
		}
		if (event.request.inputData == null) {
			return;
		}
		// Module fields are handled before the file and the manifest, and only for requests that
		// carry input data.
		handleModuleFields(event.request);

		handlefileupdate(request);
		Set keyset = request.inputData.getInputJSON().getJSONObject(request.entity.getName()).keySet();
		// The manifest is rewritten on every add, but on update only when the input names name,
		// description or variables; for example, an update sending only "file" leaves it
		// unchanged.
		boolean toUpdate = request.operation.equals(EntityOperation.ADD) || (request.operation.equals(EntityOperation.UPDATE) && (keyset.contains("name") || keyset.contains("description") || keyset.contains("variables")));
		if(toUpdate) {
			CustomWidgetUtil.getInstance().updateManifest(event.new_beanobj);
		}
	}
}
