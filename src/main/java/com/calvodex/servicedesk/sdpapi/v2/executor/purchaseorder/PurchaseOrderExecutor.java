/*
 * Serves read-only API access to a single purchase order by id. The add, GET_ALL, delete and
 * update operations get a "not supported" error, and any other operation name does nothing.
 * performOperation runs invokeServerLogic once per entity input, or once with input map 0 when the
 * input array is empty. A GET needs the ViewPurchaseOrder role and fetches data only when the
 * request carries list_info, include or fields_required. The list query is then rebuilt with a
 * bounded row count, and only the first returned record is output. Every other path ends in either
 * a "no data found" error or, for a valid sub-entity, an empty object.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.purchaseorder;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.sqlbuilder.APIUtil;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.UnauthorizedAccessException;
import com.calvodex.framework.sqlbuilder.ValidationException;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.purchase.PRConstants;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseOrderExecutor extends SDPAPIV2ModuleExecutor {

	private static final Logger LOGGER = Logger.getLogger(PurchaseOrderExecutor.class.getName());
	private static final  MessageUtil MESSAGE_UTIL = MessageUtil.getInstance();

	public PurchaseOrderExecutor(SDPAPIForm apiForm) {
		super(apiForm);
	}

	@Override
	public Object performOperation() throws SDPAPIException, Exception {
		JSONArray inputData = apiForm.getEntityInputArray();
		if(inputData.length()==0){
			// An empty input array still runs the logic once, so a GET with no body reaches the
			// no-data handling.
			invokeServerLogic(apiForm, SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm));
		} else{
			for(int i =0;i<inputData.length();i++){
				invokeServerLogic(apiForm, SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(i), apiForm));
			}
		}
		return null;
	}

	private void invokeServerLogic(SDPAPIForm apiForm, SDRequestWrapper sdRequest) throws Exception {
		if("GET".equals(apiForm.getOperationName())) {
			// A GET without an entity id falls through and produces neither output nor status.
			if(apiForm.getEntityID()!=null){
				// Ids that are non-numeric, zero or negative become null here and end in the
				// no-data message.
				Long primarykeyColumnValue = getPrimaryKeyColumnValue(apiForm.getEntityID());
				String subEntityName = null;
				if(apiForm.getSophisticatedOperation() != null){
					subEntityName = apiForm.getSophisticatedOperation();
					// A sub-entity name must appear among the module's table details, or the
					// request fails before the permission check.
					if(AQBManager.getInstance().getModuleDetails(apiForm.getEntity()).tableDetails.get(subEntityName) == null){
						MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("error", "sdp.purchase.request.api.subentity.not.found"));
						apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
						return;
					}
				}
				try{
					// Thrown here so that the UnauthorizedAccessException handler below reports
					// the permission failure.
					if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder")){
						throw new UnauthorizedAccessException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"));
					}
					if(primarykeyColumnValue != null) {
						JSONObject jsonData = null;
						Boolean isDataFound = true;
						// Without one of the three filter keys, nothing is fetched: isDataFound
						// turns false and the id is cleared below.
						if(apiForm.getAPIInputData().length() > 0){
							JSONObject jsonFilter = apiForm.getAPIInputData();
							if(jsonFilter.has("list_info") || jsonFilter.has("include") || jsonFilter.has("fields_required")){
								// list_info must exist because the row-count check further down
								// calls getJSONObject on it.
								if(!jsonFilter.has("list_info")) {
									jsonFilter.put("list_info", new JSONObject());
								}
								if(subEntityName != null){
									MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("error", "sdp.api.errormessage.operation.notsupported"));
									apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
									return;
								}
								JSONArray updatelistViewInclude = new JSONArray();
								boolean isDataForassociationList = false;
								if(jsonFilter.has("include")) {
									JSONArray listViewIncludes = jsonFilter.getJSONArray("include");
									// Association includes are kept only when the user holds the
									// matching role. If any association include is seen, the
									// include array is replaced by just the permitted association
									// names, so other names in it are not passed on.
									for (int i = 0; i < listViewIncludes.length(); i++) {
										if("prassociation".equals(listViewIncludes.get(i))) {
											isDataForassociationList = true;
											if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR")) {
												updatelistViewInclude.put("prassociation");
											}
										}else if("service_requests".equals(listViewIncludes.get(i)) || "archieved_requests".equals(listViewIncludes.get(i))) {
											isDataForassociationList = true;
											if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
												updatelistViewInclude.put(listViewIncludes.get(i));
											}
										}
									}
								}
								if(isDataForassociationList){
									jsonFilter.put("include", updatelistViewInclude);
								}

								// list_info is rebuilt rather than merged: row_count defaults to
								// 10000 and start_index to 1. A caller row_count of 50 is kept,
								// while 0 or 20000 leaves 10000, and other caller keys are
								// dropped. A non-numeric row_count makes parseInt throw out of
								// this method.
								JSONObject list_info = new JSONObject().put("row_count", 10000);
								list_info.put("start_index", 1);
								if(jsonFilter.getJSONObject("list_info").has("row_count")) {
									Integer value = Integer.parseInt(jsonFilter.getJSONObject("list_info").get("row_count").toString());
									if(value > 0 && value < 10000){
										list_info.put("row_count", value);
									}
								}
								jsonFilter.put("list_info", list_info);
								jsonData = new APIUtil().getListViewData(jsonFilter, apiForm.getEntity(), subEntityName, primarykeyColumnValue);
								// The list call returns an array under the entity name, and only
								// its first element replaces it in the output.
								JSONArray returnedDatas = (JSONArray) jsonData.get(apiForm.getEntity());
								if(returnedDatas.length()>0){
									jsonData.put(apiForm.getEntity(), returnedDatas.get(0));
								} else{
									isDataFound = false;
								}
							} else{
								isDataFound = false;
							}
						} else{
							isDataFound = false;
						}
						if(isDataFound) {
							apiForm.noValidation();
							MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("success", "sdp.admin.api.operation.fetched"));
							apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
							apiForm.addOutput(jsonData);
						} else{
							// Clearing the id sends this case into the no-data block below.
							primarykeyColumnValue = null;
						}
					}
					if(primarykeyColumnValue==null){
						// Without a sub-entity, or when it equals the entity, this is an error. A
						// valid sub-entity, which always reaches here since sub-entities with
						// filters return earlier, gets success with an empty object under its
						// name.
						if(apiForm.getEntity().equals(subEntityName) || subEntityName == null){
							MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("error", "sdp.api.errormessage.no.data.dound"));
						} else{
							apiForm.noValidation();
							MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("success", "sdp.admin.api.operation.fetched"));
							JSONObject jsonData = new JSONObject();
							jsonData.put(subEntityName, new JSONObject());
							apiForm.addOutput(jsonData);
						}
						apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
						return;
					}
				}catch(ValidationException ve){
					// The exception's error code is used as the message key, with its message as
					// the only argument.
					MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("error",""+ve.getErrorCode(), new Object[]{ve.getMessage()}));
					apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
				}catch(UnauthorizedAccessException unAuth){
					MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("error",""+PRConstants.AUTHORIZATION_FAILURE, new Object[]{unAuth.getMessage()}));
					apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
				}
			}
		}
		else if("add".equals(apiForm.getOperationName()) || "GET_ALL".equals(apiForm.getOperationName()) || "delete".equals(apiForm.getOperationName()) || "update".equals(apiForm.getOperationName())) {
			MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("error", "sdp.api.errormessage.operation.notsupported"));
			apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
			return;
		}
	}

	/**
	 * Getting the primary key column value; null if it is not a positive number.
	 *
	 * @param requestedId
	 *            - primary key column value.
	 */
	private Long getPrimaryKeyColumnValue(Object requestedId) throws Exception {
		try {
			// Going through toString accepts both "12" and a Long 12. Input like "1.5" or a null
			// id throws and is caught, giving null.
			Long keyColumnValue = Long.valueOf(requestedId.toString());
			if(keyColumnValue <= 0L)
				return null;
			return keyColumnValue;
		}
		catch (Exception e) {
			return null;
		}
	}
	/**
	 * Always reports that no validation is needed.
	 */
	public Boolean isValidationNeeded() throws Exception {
		return false;
	}
	@Override
	public String[] getDefaultFields() {
		// The module declares no default fields.
		String[] defaultFields = new String[0];
		return defaultFields;
	}

	/**
	 * Fixed singular module name "purchaseorders".
	 */
	@Override
	public String getSingularModuleName() throws Exception {
		return "purchaseorders";
	}
}
