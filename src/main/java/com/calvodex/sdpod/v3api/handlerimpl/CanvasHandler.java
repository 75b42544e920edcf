/*
 * Serves the v3 API for canvas layouts as an admin entity, adding access checks, list scoping,
 * convenience operations and persistence hooks. Create and edit write the layout design to the
 * canvas store through CanvasCRUD before the base handler saves the entity row, and delete removes
 * the stored canvas after the base delete. The layout operations load a stored or default layout
 * into a raw JSON tree and pass it through CustomizedViewParser. They return the parsed tree, or a
 * failure message when the parser reports overlapping components. The history hooks add audit rows
 * for design and sharing edits, hide entries that touch bg_images, and show accessibility codes as
 * localized labels.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.crm.customization.views.util.CustomizedViewParser;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.CanvasUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.canvas.crud.CanvasCRUD;
import com.zoho.canvas.pojo.CanvasDetails;
import com.zoho.canvas.pojo.CanvasParameters;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Admin-entity handler for canvas layouts; most methods call the base implementation and add
 * canvas-specific steps before or after it.
 */
public class CanvasHandler extends AdminEntityHandler {

	private static Logger logger = Logger.getLogger(CanvasHandler.class.getName());
	private static XSSEncoder xssEncoder = XSSEncoder.getInstance();
	
	public CanvasHandler(Entity entity) {
		super(entity);
	}
	
	/**
	 * Starts from the base decision. Only GET requests whose path contains "/images/" are
	 * re-checked, against the parent canvas record. If that record has a module, the result is
	 * replaced by layout access AND module access, so a base denial can turn into a grant there.
	 * Records without "module" keep the base result.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if(apiRequest.operation.equals(EntityOperation.GET)  && apiRequest.reqPath.indexOf("/images/")!=-1) 
		{
			JSONObject record = CanvasUtil.getCanvasRecordFromMapTable(apiRequest.navigationInfo.getParentId());
			if(record.has("module"))
			{
				isAuthorized = CanvasUtil.isLayoutAccessibile(apiRequest.navigationInfo.getParentId(),record.getLong("accessibility"), record.getLong("created_by"));
				isAuthorized = isAuthorized && CanvasUtil.isModuleAccessible(record.getLong("module"));
			}
			
		}
		return isAuthorized;
	}
	
	/**
	 * Takes one of two paths. Requests flagged fromDetailsPage must have an accessible module,
	 * which is resolved from the list info's plural API name. They get base scoping plus user
	 * access criteria. Every other listing is open only to SDAdmin holders and returns without
	 * base scoping or extra criteria.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		JSONObject input_data = apiRequest.inputData.getInputJSON();
		if (input_data.has("fromDetailsPage") && input_data.optBoolean("fromDetailsPage")) 
		{
			String apiPluralName = CanvasUtil.getModulePluralName(apiRequest.inputData.getListInfo());
			Long moduleId = SDModuleUtil.getModuleDetailByApiPluralName(apiPluralName).getModuleId();
			if(!CanvasUtil.isModuleAccessible(moduleId))
			{
				throw (new SDPAPIException(4002));
			}
			super.applyScopingRulesForSelectQuery(query, apiRequest);
			Criteria crc = query.getCriteria();

			Long userId = ServiceDeskUtil.getInstance().getUserId();
			List<Long> sharedIds = CanvasUtil.getUserSharedIds(userId);
			Criteria userCrc = CanvasUtil.getUserAccessCriteria(apiRequest, sharedIds, userId);

			// When base scoping set no criteria, the user criteria stand alone. Otherwise they are
			// ANDed in, so they can only narrow the base result.
			crc = crc == null ? userCrc : crc.and(userCrc);
			query.setCriteria(crc);
		}
		else
		{
			boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
			if(!isAdmin)
			{
				throw (new SDPAPIException(4002));
			}
		}
	}
	
	/**
	 * Dispatches on the convenience operation name. process_layout and _esm_view only fill
	 * raw_json and then fall through to the parsing step below. _esm, _delete_image,
	 * get_records_for_history and any other name return directly.
	 */
	@Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        String convenienceOperationName = apiRequest.convenienceOperationName;
       	JSONObject raw_json = new JSONObject();
        String name = new String();

        EntityOrRelationshipResponse er= new EntityOrRelationshipResponse("canvas");
        JSONObject response_json = new JSONObject();
        

        if (convenienceOperationName.equals("process_layout")) {
        //Read Layout Json
        	JSONObject input = apiRequest.inputData.getInputJSON();
        	// The input must carry either raw_json or canvas_id. raw_json is a JSON string that is
        	// parsed as-is, with none of the module or layout checks made on the canvas_id path.
        	// If neither is present, the request fails with 4001.
        	if(input.has("raw_json"))
        	{
        		raw_json = new JSONObject(input.optString("raw_json"));
        	}	
        	else if(!input.has("canvas_id"))
        	{
        		throw new SDPAPIException(4001);
        	}
	        else
	        {
	        	Long id = input.optLong("canvas_id");
	        	JSONObject canvasRecord = CanvasUtil.getCanvasRecordFromMapTable(id);
	        	// A JSON null module becomes a Java null, so that case returns an empty
	        	// parsed_json at once, before any module or layout access check.
	        	Long moduleId = canvasRecord.isNull("module") ? null : canvasRecord.optLong("module");
	        	if(moduleId == null)
		        {
		            response_json.put("parsed_json", new JSONObject() );
		        	er.setData(response_json);
		    		return new APIResult(er);
		        }
	        	else if(moduleId!= null && !CanvasUtil.isModuleAccessible(moduleId))
	        	{
	        		throw (new SDPAPIException(4002));
	        	}
	        	// Layout visibility depends on this record's accessibility code and its creator,
	        	// checked after module access.
	        	Boolean isLayoutAccessibile = CanvasUtil.isLayoutAccessibile(id,canvasRecord.optLong("accessibility"), canvasRecord.optLong("created_by"));
	        	if(!isLayoutAccessibile)
	        	{
	        		 throw (new SDPAPIException(4002));
	        	}
	        	name = canvasRecord.optString("name");
	        	// getViewJson fills raw_json in place. The response name comes from the map-table
	        	// record, not from the view.
	        	getViewJson(raw_json, null, canvasRecord.optLong("canvas_id"));
	        }
        }
        else if(convenienceOperationName.equals("_esm")) 
        {
        	// Looks up the ESM canvas map row and returns it as a normal entity.
        	Long id = getCanvasEntity();
            return getEntity(id, apiRequest);
        } 
        else if(convenienceOperationName.equals("_esm_view")) {
        	Long id = getCanvasEntity();
        	// A null id means there is no ESM row, or the caller may not create one. The default
        	// design is then read from conf/Helpdesk/default_canvas_esm.json under the root
        	// directory. If that file is missing, raw_json stays empty and the response carries no
        	// data.
        	if(id == null) 
        	{
        		 String config_filepath = SDDataManager.getInstance().getRootDir()+File.separator +"conf"+ File.separator + "Helpdesk"+File.separator+"default_canvas_esm.json";
        		 File file= new File(config_filepath);
        		if(file.exists()) {
        			raw_json = CommonUtil.getInstance().readJSONFile(config_filepath).getJSONObject("design");
        		}
        	}else {
        		getViewJson(raw_json,id,null);
        	}
        }
        else if(convenienceOperationName.equals("_delete_image"))
        {
        	// Image deletion is refused outright on demo builds.
        	if(SDDataManager.getInstance().isDemoBuild())
			{
				throw new SDPAPIException("sdp.setup.orgdef.demoonline.jserror",4002);
			}
        	// This transient flag goes to the update call so that it skips image-reference
        	// validation for this update.
        	HashMap<String, Object> transientMap = new HashMap<>();
    		transientMap.put("skipImgRefEntityValidation", "true");

        	// Only the bg_images array from the input canvas is forwarded, so any other canvas
        	// fields in the same request are ignored.
        	JSONArray bgList = apiRequest.inputData.getInputJSON().getJSONObject("canvas").getJSONArray("bg_images");
        	return SDPAPIUtil.invokeUpdateAPI(apiRequest.entity.getName(), apiRequest.entityId, null, new JSONObject().put("bg_images", bgList), apiRequest.userId, false, false, false, false, transientMap, false, true).result;
        }
        else if (convenienceOperationName.equals("get_records_for_history")) 
		{
			// Replaces whatever list info the client sent with a fixed search of view_type is "1".
			// It mutates the request's input data before delegating to the base list handling.
			JSONObject obj = new JSONObject();
			JSONObject searchCrc =new JSONObject();
			searchCrc.put("field", "view_type");
			searchCrc.put("condition", "is");
			searchCrc.put("value", "1");
			obj.put("search_criteria", searchCrc);
			ListInfo lInfo = new ListInfo(obj);
			InputData id = apiRequest.inputData;
			id.setListInfo(lInfo);
			return super.handleOperation(apiRequest);
		}
        else
        {
        	return super.handleOperation(apiRequest);
        }
        // An empty raw_json skips parsing and returns a response whose entity has no data.
        if(raw_json.length() > 0)
        {
        	CustomizedViewParser canvas_parser = new CustomizedViewParser();
        	JSONObject canvas_parsed_json = canvas_parser.getCanvasJson(raw_json,true);
        	// When the parser flags an overlap, the response carries only a FAILED message and no
        	// parsed_json.
        	if(canvas_parsed_json.has("zcanvas_overlap") && canvas_parsed_json.optBoolean("zcanvas_overlap"))
        	{
        		EntityMessages messages = new EntityMessages();
        		messages.addLocalizedMesasge(MessageType.FAILED, "canvas.overlap.message");
        		er.addMessages(messages);
        	}
        	else
        	{
        		response_json.put("parsed_json", canvas_parsed_json);
        		// name is non-empty only on the canvas_id path of process_layout; it starts as an
        		// empty string.
        		if(!name.isEmpty()) {
        			response_json.put("name", name);
        		}
	            er.setData(response_json);
        	}   
        }
        
        return new APIResult(er);
    }
	
	/**
	 * Creates the canvas in the store first, so that its generated id can be put on the bean as
	 * canvas_id before the base conversion builds the row. Any store failure is reported as error
	 * 4001 with the localized layout label, and the original exception is only printed.
	 */
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		
		EntityBeanObject ebo = apiRequest.inputData.getCurrentBeanObject();
		CanvasDetails canvasDetails = CanvasUtil.getCanvasDetailsObj(ebo, true);
		CanvasDetails dbData = null;
		try {
			dbData = CanvasCRUD.getInstance().createCanvas(canvasDetails);
		}
		catch(Exception ex) 
		{
			ex.printStackTrace();
			throw new SDPAPIException("sdp.admin.common.save.failure.defaulterror", SDPAPIUtil.getI18NString("sdp.cpl.layout"), 4001, (String)null);
		}
		Long canvas_id = dbData.getCanvasId();
		ebo.put("canvas_id", (Object)canvas_id);
		ebo.put("accessibility", 1); // By default, the layout will be private
		return super.convertToDO(apiRequest);
	}

	/**
	 * The canvas store is touched only when the bean carries a design. Edits to other fields go
	 * straight to the base update.
	 */
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject ebo = apiRequest.inputData.getCurrentBeanObject();
		if(ebo.has("design")) {
			CanvasDetails canvasDetails = CanvasUtil.getCanvasDetailsObj(ebo, false);
			try {
				CanvasCRUD.getInstance().updateCanvas(canvasDetails);
			}catch(Exception ex) 
			{
				ex.printStackTrace();
				String expkey = "sdp.admin.common.save.failure.defaulterror";
				String errorMsg = ex.getMessage();
				// The store's error message may be JSON. For example, {"zcanvas_overlap":"true"}
				// switches the key to canvas.overlap.message, while plain text or a false flag
				// keeps the default save-failure key.
				if(errorMsg != null && !errorMsg.isEmpty()) 
				{
					try {
						JSONObject msgObj = new JSONObject(errorMsg);
						if(msgObj.has("zcanvas_overlap")) {
							String overlap = msgObj.optString("zcanvas_overlap");
							if(overlap.equals("true")) {
								expkey = "canvas.overlap.message";
							}
						}
					}catch(Exception e) {
						// message is not JSON; keep the default error key
					}
				}
				throw new SDPAPIException(expkey, SDPAPIUtil.getI18NString("sdp.cpl.layout"), 4001, (String)null);
			}
		}
		super.updateDOForEdit(apiRequest, dobj);
	}

	/**
	 * Runs base history first, then reads the current request's "canvas" input, which is given as
	 * a string or object and parsed into JSON. Updates carrying a design get an extra edit row
	 * with no diff. Updates that change shared_to without accessibility get an edit row plus a
	 * diff row naming shared_to. Both kinds of row are added to newdo so that they are saved with
	 * it.
	 */
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo,
			DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		List<FieldDiff> diff = super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
		APIRequest request = APIContext.getAPIRequest();
		JSONObject inputJson = request.inputData.getInputJSON()!=null && request.inputData.getInputJSON().has("canvas")?new JSONObject(request.inputData.getInputJSON().optString("canvas")):null;
		if(request.operation.equals(EntityOperation.UPDATE) && inputJson!=null && inputJson.has("design")){
			Row historyRow = new Row("AdminAuditHistory");
			historyRow.set("ENTITY", "canvas");
			historyRow.set("ENTITYID",id );
			historyRow.set("OPERATION", "edit");
			historyRow.set("OPERATIONTIME", System.currentTimeMillis());
			historyRow.set("OPERATIONOWNERID", APIContext.getLoggedInUserId());
			newdo.addRow(historyRow);
		} else if(request.operation.equals(EntityOperation.UPDATE) && inputJson!=null && inputJson.has("shared_to") && !inputJson.has("accessibility")){
			Row historyRow = new Row("AdminAuditHistory");
			historyRow.set("ENTITY", "canvas");
			historyRow.set("ENTITYID",id );
			historyRow.set("OPERATION", "edit");
			historyRow.set("OPERATIONTIME", System.currentTimeMillis());
			historyRow.set("OPERATIONOWNERID", APIContext.getLoggedInUserId());
			newdo.addRow(historyRow);
			Row diffRow = new Row("AdminAuditHistoryDiff");
			// The diff row points at its parent history row through the HISTORYID held on that row
			// object.
			diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
			diffRow.set("COLUMNNAME", "shared_to");
			newdo.addRow(diffRow);
		}
		return diff;
}
	
	/**
	 * Filters the base history list. An entry is dropped entirely if any of its diffs names the
	 * field bg_images. For example, an entry with diffs for design and bg_images is removed.
	 * Entries without a diff array are always kept.
	 */
	@Override
    protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO,
            Long entityId, List<Field> partialFields) throws Exception
    {
		JSONArray historyJson = super.getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);
		JSONArray newHistory = new JSONArray();
		int historyJsonlen = historyJson.length();
		for(int i=0;i<historyJsonlen;i++) 
		{
			JSONObject history = historyJson.getJSONObject(i);
			JSONArray historyDiff = history.optJSONArray("diff");
			Boolean validHistory = true;
			if(historyDiff!=null) 
			{
				int historyDifflen = historyDiff.length();
				for(int j=0;j<historyDifflen;j++) 
				{
					JSONObject diff = historyDiff.getJSONObject(j);
					if(diff!=null && diff.has("field")) 
					{
						JSONObject fieldObj = diff.optJSONObject("field");
						if(fieldObj.has("name")) 
						{
							String field = fieldObj.optString("name");
							if(field.equals("bg_images"))
							{
								validHistory = false;
							}
						}
					}
				}
			}
			if(validHistory)
			{
				newHistory.put(history);
			}
		}
		return newHistory;
	}
	
	/**
	 * The base delete runs first, then the stored canvas is removed using the canvas_id kept on
	 * the deleted entity's bean.
	 */
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		super.handleDelete(entityDO, apiRequest, entityJSON);
		CanvasCRUD.getInstance().deletedCanvas(entityJSON.optLong("canvas_id"));
	}

	/**
	 * Turns accessibility codes into localized labels before the base builds the diff JSON. The
	 * lookup keys are the strings "1", "2" and "3", for private, public and shared. Other fields
	 * pass through unchanged.
	 */
	@Override
	protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception 
	{
		if("accessibility".equals(fieldOrColName)) {
			HashMap<String, String> scopeIdNameMap=new HashMap<String, String>();	
			scopeIdNameMap.put("1", "sdp.dashboard.common.private");
			scopeIdNameMap.put("2", "sdp.dashboard.common.public");
			scopeIdNameMap.put("3", "sdp.dashboard.common.shared"); 
			
			curVal =SDPAPIUtil.getI18NString(scopeIdNameMap.get(curVal));
            prevVal =SDPAPIUtil.getI18NString(scopeIdNameMap.get(prevVal));
		}
		return super.getJSONForDiffRow(fieldOrColName, curVal, prevVal);
	}
	
	/**
	 * Outside the ESM directory, history is further restricted by a HELPDESKID not-equal-null
	 * condition. It is ANDed with the base criteria, or used alone when the base criteria is null.
	 */
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception
	{
		Criteria criteria = super.getHistoryScopeCriteria(navigationInfo);
		
		if(!MDHThreadLocal.isESMDirectory()){
			if (criteria != null) {
				criteria = criteria.and(new Criteria(new Column(this.entity.getHistoryTable(), "HELPDESKID"), null, QueryConstants.NOT_EQUAL));
			} else {
				criteria = new Criteria(new Column(this.entity.getHistoryTable(), "HELPDESKID"), null, QueryConstants.NOT_EQUAL);
			}
		}

		return criteria;
	}
	
	/**
	 * When a map-table id is given, it first resolves the store canvas id from the map row (ID to
	 * CANVAS_ID). It then fetches that canvas with its children in the current locale. The view's
	 * ui and children are copied into json, tagged as a pagecomponent with the given id.
	 * Exceptions are printed and swallowed, so json may be left empty and the returned name is "".
	 */
	private String getViewJson(JSONObject json,Long id, Long canvasId) {
		String name = "";
		try {
			if(id!=null) {
				canvasId = CanvasUtil.getCanvasIdFromMapTable(id,"ID","CANVAS_ID");
			}
			CanvasParameters canvasParams = new CanvasParameters();
			List<Long> ids = new ArrayList<Long>();
			ids.add(canvasId);
			canvasParams.setCanvasIds(ids);
			canvasParams.setIncludeChild(true);
			canvasParams.setCurrentLocale(ResourcesUtil.getInstance().getLocale().toString());
			JSONObject record = CanvasCRUD.getInstance().getCanvasView(canvasParams);
			json.put("ui", record.get("ui"));
			json.put("children", record.get("children"));
			json.put("type","pagecomponent");
			json.put("id",id);
			name = record.optString("name");
		}catch(Exception e) {
			e.printStackTrace();
		}
		return name;
	}
	
	/**
	 * Finds the map-table row for the ESM canvas, named ESMCanvas and not bound to a help desk. If
	 * the row is missing, SDAdmin or SDOrgAdmin users trigger creation of the ESM page and the
	 * query is re-run; other users get null. Any exception, including a row still missing after
	 * creation, is printed and yields null.
	 */
	private Long getCanvasEntity() {
		Long id = null;
		try {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("CanvasSdpMap"));
			sql.addSelectColumn(Column.getColumn("CanvasSdpMap", "NAME"));
			sql.addSelectColumn(Column.getColumn("CanvasSdpMap", "ID"));
			sql.addSelectColumn(Column.getColumn("CanvasSdpMap", "CANVAS_ID"));
			sql.addSelectColumn(Column.getColumn("CanvasSdpMap", "HELPDESKID"));
				
			Criteria nameCrit = new Criteria(Column.getColumn("CanvasSdpMap", "NAME"), "ESMCanvas", QueryConstants.EQUAL);
			nameCrit = nameCrit.and(new Criteria(Column.getColumn("CanvasSdpMap", "HELPDESKID"), null, QueryConstants.EQUAL));
			sql.setCriteria(nameCrit);
				
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			Row esmRow = dataObject.getRow("CanvasSdpMap");
			if(esmRow==null) {
				if(APIContext.getAPIRequest().isUserInRole("SDAdmin") || APIContext.getAPIRequest().isUserInRole("SDOrgAdmin")) {
					MDHUtil.getInstance().createESMCanvasPage();
					dataObject = DataAccessUtil.getInstance().get(sql);
					esmRow = dataObject.getRow("CanvasSdpMap");
				} else {
					return null;
				}
			}
			id = esmRow.getLong("ID");
		}catch(Exception e) {
			e.printStackTrace();
		}
		return id;
	}
	
}
