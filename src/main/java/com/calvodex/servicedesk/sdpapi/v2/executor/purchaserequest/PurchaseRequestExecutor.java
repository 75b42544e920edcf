/*
 * Serves purchase request API calls by dispatching on the form's operation name (GET, add,
 * GET_ALL, delete, update) and, for several of them, on a sub-entity name taken from
 * getSophisticatedOperation. performOperation turns each entity input map into an SDRequestWrapper
 * and passes it to invokeServerLogic. Reads go through PurchaseRequestRepository and writes
 * through PurchaseRequestFactory. Each outcome is appended as a message form to the wrapper and
 * then recorded on apiForm with addOperationStatus, and fetched JSON is added with addOutput. All
 * results travel back through apiForm state, and the two ID helpers return null instead of
 * throwing on input they cannot parse.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.purchaserequest;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.framework.sqlbuilder.APIConstants;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.framework.sqlbuilder.UnauthorizedAccessException;
import com.calvodex.framework.sqlbuilder.ValidationException;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.purchase.PRConstants;
import com.calvodex.servicedesk.purchase.core.PurchaseRequestFactory;
import com.calvodex.servicedesk.purchase.dto.PRDataTransferObject;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseRequestExecutor extends SDPAPIV2ModuleExecutor {

  private static final Logger LOGGER = Logger.getLogger(PurchaseRequestExecutor.class.getName());
  /**
   * One shared MessageUtil instance builds and appends every success and error message in this
   * class.
   */
  private static final MessageUtil MESSAGE_UTIL = MessageUtil.getInstance();

  public PurchaseRequestExecutor(SDPAPIForm apiForm)
  {
    super(apiForm);
  }

  @Override
  public String[] getDefaultFields()
  {
    // Returns a new empty array on every call, so no field names are offered as defaults.
    String[] defaultFields = new String[]{};
    return defaultFields;
  }

  @Override
  public Object performOperation() throws SDPAPIException, Exception
  {
    // The length of this array decides how many times the server logic runs.
    JSONArray inputData = apiForm.getEntityInputArray();

    // With no entity entries the logic still runs once, using the map at index 0, so calls sent
    // without a body, such as GET or delete, are processed.
    if (inputData.length() == 0) {
      invokeServerLogic(SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm));
    } else {
      // One call per entry, and each call can add its own operation status, so a batch of three
      // entries can produce three statuses.
      for (int i = 0; i < inputData.length(); i++) {
        invokeServerLogic(SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(i), apiForm));
      }
    }
    
    // Outputs and statuses are carried on apiForm, so the return value is always null.
    return null;
  }

  /**
   * Every branch reports its result the same way: a message form is appended to sdRequest, then
   * addOperationStatus reads the wrapper's StatusMessage attribute. The append must come before
   * the status call so that the attribute holds the current message.
   */
  private void invokeServerLogic(SDRequestWrapper sdRequest) throws Exception
  {
    // Only a GET that carries an entity ID does anything here; a GET without an ID adds no status.
    if ("GET".equals(apiForm.getOperationName())) { // *GET
      if (apiForm.getEntityID() != null) {
        // Non-numeric, zero or negative IDs come back as null, which skips the fetch and falls
        // into the not-found handling further down.
        Long requestId = getPurchaseRequestId(apiForm.getEntityID());
        String subEntityName = null;

        // A sub-entity such as purchase_orders must appear in the purchaserequests module's table
        // details and have a table definition in the metadata; otherwise an error status is added
        // and the method returns early.
        if (apiForm.getSophisticatedOperation() != null) {
          subEntityName = apiForm.getSophisticatedOperation();
          TableDetails tableObj = AQBManager.getInstance().getModuleDetails("purchaserequests").tableDetails.get(subEntityName);
          
          if(tableObj == null || MetaDataUtil.getTableDefinitionByName(tableObj.name) == null) {
            MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("error", APIConstants.GENERAL_FAILURE.toString(), new Object[] {"sdp.purchase.request.api.subentity.not.found"}));
            apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
            return;
          }
        }

        try {
          // Records whether an empty result came from a list-type relation, so that the empty
          // payload below is an ArrayList rather than a JSONObject.
          Boolean isNoDataFoundOneToManyRelationship = Boolean.FALSE;
          if (requestId != null) {
            JSONObject jsonData = null;
            Boolean isDataFound = Boolean.TRUE;
            // An empty request body selects the detailed fetch, which is the only path here that
            // honours a sub-entity.
            if (apiForm.getAPIInputData().length() <= 0) {
              boolean fetchOneToOneAlone = true;
              // approval_details and level_details are fetched with fetchOneToOneAlone set to
              // false. The plain record and every other sub-entity use true.
              if ("approval_details".equals(subEntityName) || "level_details".equals(subEntityName)) {
                fetchOneToOneAlone = false;
              }
              PurchaseRequestRepository repository = new PurchaseRequestRepository();
              jsonData = repository.getPurchaseRequestDetails(requestId, false, false, true, fetchOneToOneAlone, "purchaserequests", subEntityName);
              // Without a sub-entity the response key defaults to purchaserequests, so the lookup
              // below reads the top-level record.
              subEntityName = subEntityName == null ? "purchaserequests" : subEntityName;
              if ("purchase_orders".equals(subEntityName)) {
                repository.translatePOComments(jsonData);
              }
              // An empty LinkedHashMap means no data for a one-to-one value. An empty ArrayList
              // means no data and also marks a one-to-many relation. Any other value counts as
              // found.
              Object purchaserequests = jsonData.get(subEntityName);
              if (purchaserequests instanceof LinkedHashMap && ((LinkedHashMap)purchaserequests).size() <= 0) {
                isDataFound = Boolean.FALSE;
              } else if (purchaserequests instanceof ArrayList && ((ArrayList)purchaserequests).size() <= 0) {
                isDataFound = Boolean.FALSE;
                isNoDataFoundOneToManyRelationship = Boolean.TRUE;
              }
            } else {
              JSONObject jsonFilter = apiForm.getAPIInputData();

              // A body holding list_info, include or fields_required turns the GET into a list
              // query limited to this ID. A missing list_info is added as an empty object, so
              // {"fields_required":[]} becomes {"fields_required":[],"list_info":{}}.
              if (jsonFilter.has("list_info") || jsonFilter.has("include") || jsonFilter.has("fields_required")) {
                if (!jsonFilter.has("list_info")) {
                  jsonFilter.put("list_info", new JSONObject());
                }
                // A filtered fetch cannot be combined with a sub-entity, so that combination is
                // rejected before any query runs.
                if (subEntityName != null) {
                  MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("error", PRConstants.NO_OPERATION_ALLOWED.toString(), new Object[] {"sdp.api.errormessage.operation.notsupported"}));
                  apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                  return;
                }
                PurchaseRequestRepository repository = new PurchaseRequestRepository();
                jsonData = new PurchaseRequestRepository().getPurchaseRequestList(requestId, jsonFilter);
                // list_info is stripped from the response. The first listed element then replaces
                // the array, so the output holds one object under purchaserequests, as the
                // detailed fetch does.
                jsonData.remove("list_info");
                JSONArray purchaseRequests = (JSONArray)jsonData.get("purchaserequests");
                if (purchaseRequests.length() <= 0) {
                  isDataFound = Boolean.FALSE;
                } else {
                  JSONObject prjson = (JSONObject)purchaseRequests.get(0);
                  if (prjson.has("purchase_orders")) {
                    repository.translatePOComments(prjson);
                  }
                  jsonData.put("purchaserequests", prjson);
                }
                // The flag is set whether or not data was found. On this path subEntityName is
                // null, so it does not affect the response chosen below.
                isNoDataFoundOneToManyRelationship = Boolean.TRUE;
              } else {
                // A body with none of the recognised keys falls back to the full detail fetch, and
                // its contents are otherwise ignored.
                jsonData = new PurchaseRequestRepository().getPurchaseRequestDetails(requestId, false, false, true);
                LinkedHashMap purchaseRequest = (LinkedHashMap)jsonData.get("purchaserequests");
                if (purchaseRequest instanceof LinkedHashMap && purchaseRequest.size() <= 0) {
                  isDataFound = Boolean.FALSE;
                }
              }
            }
            // On success, validation is switched off on the form before the 200 message, the
            // status and the output are added.
            if (isDataFound) {
              apiForm.noValidation();
              MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("success", "200", new Object[] {"sdp.admin.api.operation.fetched"}));
              apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
              apiForm.addOutput(jsonData);
            } else {
              // Clearing requestId routes an empty result into the same handling as an invalid ID.
              requestId = null;
            }
          }
          if (requestId == null) {
            // An empty sub-entity is still a successful fetch: a list relation yields {name: []}
            // and a one-to-one relation yields {name: {}}. An empty main record, or an invalid ID,
            // reports REQUEST_NOT_FOUND instead.
            if (!"purchaserequests".equals(subEntityName) && subEntityName != null) {
              apiForm.noValidation();
              MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("success", "200", new Object[] {"sdp.admin.api.operation.fetched"}));
              JSONObject jsonData = new JSONObject();
              if (isNoDataFoundOneToManyRelationship) {
                jsonData.put(subEntityName, new ArrayList());
              } else {
                jsonData.put(subEntityName, new JSONObject());
              }
              apiForm.addOutput(jsonData);
            } else {
              MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("error", PRConstants.REQUEST_NOT_FOUND.toString(), new Object[] {"sdp.purchase.request.not.found"}));
            }
            apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
          }
        } catch (ValidationException ve) {
          MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("error", ve.getErrorCode() + "", new Object[] {ve.getMessage()}));
          apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
          return;
        } catch (UnauthorizedAccessException unAuth) {
          MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("error", PRConstants.AUTHORIZATION_FAILURE + "", new Object[] {unAuth.getMessage()}));
          apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
          return;
        }
      }
    }
    else if ("add".equals(apiForm.getOperationName())) { // * add
      JSONObject inputData = new JSONObject();
      // Only the first entity entry is used. It is wrapped under purchaserequests, the shape
      // passed to the factory.
      inputData.put("purchaserequests", apiForm.getEntityInputArray().get(0));
      // approval_details is the only sub-entity accepted for add, and any other sub-entity gets
      // NO_OPERATION_ALLOWED.
      if (apiForm.getSophisticatedOperation() != null) {
        if ("approval_details".equals(apiForm.getSophisticatedOperation())) {
          DataTransferObject dto = new PurchaseRequestFactory().addApprovalDetails(getPurchaseRequestId(apiForm.getEntityID()), inputData);
          if (dto.statusCode == 200) {
            MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("success", "200", new Object[] {"sdp.purchase.pr.approval.added.successfully"}));
            apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
          } else {
            MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("error", dto.statusCode.toString(), new Object[] {dto.message}));
            apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
          }
        } else {
          MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("error", PRConstants.NO_OPERATION_ALLOWED.toString(), new Object[] {"sdp.api.errormessage.operation.notsupported"}));
          apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
        }
      } else {
        PRDataTransferObject dto = new PurchaseRequestFactory().addPurchaseRequest(inputData);
        if (dto.statusCode == 200) {
          MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("success", "200", new Object[] {"sdp.requests.newrequest.addsuccessmsg"}));
          // A successful new request is reported under its generated request ID rather than "0".
          apiForm.addOperationStatus(dto.getRequestId().toString(), sdRequest.getAttribute("StatusMessage"));
        } else {
          MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("error", dto.statusCode.toString(), new Object[] {dto.message}));
          apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
        }
      }
    }
    else if ("GET_ALL".equals(apiForm.getOperationName())) { // * get all requests (list)
      JSONObject getJsonDetails = null;
      try {
        // Without a body the list defaults to the first page, from start_index 1 to end_index 25.
        if (apiForm.getAPIInputData().length() <= 0) {
          getJsonDetails = new JSONObject();
          JSONObject listInfo = new JSONObject();
          listInfo.put("start_index", 1);
          listInfo.put("end_index", 25);
          getJsonDetails.put("list_info", listInfo);

          JSONObject jsonData = new PurchaseRequestRepository().getPurchaseRequestList(getJsonDetails);
          Boolean isDataFound = Boolean.TRUE;
          Object allRequests = jsonData.get("purchaserequests");
          // Only an empty LinkedHashMap under purchaserequests counts as no data; any other value
          // is reported as fetched.
          if (allRequests instanceof LinkedHashMap && ((LinkedHashMap)allRequests).size() <= 0) {
            isDataFound = Boolean.FALSE;
          }
          if (isDataFound) {
            apiForm.noValidation();
            MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("success", "200", new Object[] {"sdp.admin.api.operation.fetched"}));
            apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
            apiForm.addOutput(jsonData);
          } else {
            MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("error", PRConstants.REQUEST_NOT_FOUND.toString(), new Object[] {"sdp.purchase.request.not.found"}));
            apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
          }
        } else {
          getJsonDetails = apiForm.getAPIInputData();

          // The same key test as the single-record GET applies. A body with none of the three keys
          // is rejected with the "Key 'list_info' not found." message.
          if (getJsonDetails.has("list_info") || getJsonDetails.has("include") || getJsonDetails.has("fields_required")) {
            if (!getJsonDetails.has("list_info")) {
              getJsonDetails.put("list_info", new JSONObject());
            }
            JSONObject jsonData = new PurchaseRequestRepository().getPurchaseRequestList(getJsonDetails); // get the list of requests
            Boolean isDataFound = Boolean.TRUE;
            Object allRequests = jsonData.get("purchaserequests");
            if (allRequests instanceof LinkedHashMap && ((LinkedHashMap)allRequests).size() <= 0) {
              isDataFound = Boolean.FALSE;
            }
            if (isDataFound) {
              apiForm.noValidation();
              MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("success", "200", new Object[] {"sdp.admin.api.operation.fetched"}));
              apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
              apiForm.addOutput(jsonData);
            } else {
              MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("error", PRConstants.REQUEST_NOT_FOUND.toString(), new Object[] {"sdp.purchase.request.not.found"}));
              apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
            }
          } else {
            MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("error", APIConstants.GENERAL_FAILURE.toString(), new Object[] {"Key 'list_info' not found."}));
            apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("error", APIConstants.UNKNOWN_ERROR.toString(), new Object[] {e.getMessage()}));
        apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
      }
    }
    else if ("delete".equals(apiForm.getOperationName())) { // *delete
      // Without a sub-entity the entity ID may list several IDs separated by commas; "5,7" deletes
      // requests 5 and 7 in one factory call. An ID list that cannot be parsed reports
      // REQUEST_NOT_FOUND.
      if (apiForm.getEntityID() != null && apiForm.getSophisticatedOperation() == null) {  // delete Purchase Request
        Long requestIds[] = getPurchaseRequestIds(apiForm.getEntityID());
        if (requestIds != null) {
          DataTransferObject dto = new PurchaseRequestFactory().deletePR(requestIds);
          if (dto.statusCode == 200) {
            MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("success", "200", new Object[] {"sdp.requests.deleterequest.deletesuccessmsg"}));
            apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
          } else {
            MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("error", dto.statusCode.toString(), new Object[] {dto.message}));
            apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
          }
        } else {
          MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("error", PRConstants.REQUEST_NOT_FOUND.toString(), new Object[] {"sdp.purchase.request.not.found"}));
          apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
        }
      } else if (apiForm.getSophisticatedOperation() != null) {  // delete file attachments or approval details of a Purchase Request
        Long requestId = getPurchaseRequestId(apiForm.getEntityID());
        if (requestId != null) {
          if ("attachments".equals(apiForm.getSophisticatedOperation())) { // *delete file attachments
            DataTransferObject dto = new PurchaseRequestFactory().deleteFileAttachments(requestId);
            if (dto.statusCode == 200) {
              MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("success", "200", new Object[] {"sdp.admin.common.deletedsuccessfully"}));
              apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
            } else {
              MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("error", dto.statusCode.toString(), new Object[] {dto.message}));
              apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
            }
          } else if ("approval_details".equals(apiForm.getSophisticatedOperation())) { // *delete approval details
            DataTransferObject dto = new PurchaseRequestFactory().deleteApprovalDetails(requestId);
            if (dto.statusCode == 200) {
              MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("success", "200", new Object[] {"sdp.admin.common.deletedsuccessfully"}));
              apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
            } else {
              MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("error", dto.statusCode.toString(), new Object[] {dto.message}));
              apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
            }
          } else {
            MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("error", PRConstants.NO_OPERATION_ALLOWED.toString(), new Object[] {"sdp.api.errormessage.operation.notsupported"}));
            apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
          }
        }
      } 
    }
    else if ("update".equals(apiForm.getOperationName())) { // *put (sophisticatedOperation possibilites: "requested_items", "approval_details")
      // The update needs a valid positive ID; otherwise the branch adds no status.
      Long requestId = getPurchaseRequestId(apiForm.getEntityID());
      if (requestId != null) {
        JSONObject json=new JSONObject();
        // As with add, only the first entity entry is sent, wrapped under purchaserequests.
        json.put("purchaserequests", apiForm.getEntityInputArray().get(0));
        // Allowed sub-entities are none, approval_details and requested_items; anything else gets
        // NO_OPERATION_ALLOWED.
        if (apiForm.getSophisticatedOperation() != null && !"approval_details".equals(apiForm.getSophisticatedOperation()) && !"requested_items".equals(apiForm.getSophisticatedOperation())) {
          MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("error", PRConstants.NO_OPERATION_ALLOWED.toString(), new Object[] {"sdp.api.errormessage.operation.notsupported"}));
          apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
        } else if (!("approval_details".equals(apiForm.getSophisticatedOperation()) || "requested_items".equals(apiForm.getSophisticatedOperation())) || !new PurchaseRequestRepository().isPOAlreadyCreated(requestId)) {
          PRDataTransferObject dto = new PurchaseRequestFactory().updatePurchaseRequest(requestId, json);
          if (dto.statusCode == 200) {
            MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("success", "200", new Object[] {"sdp.requests.request.updatesuccessmsg"}));
            // A successful update is reported under the request ID returned by the factory rather
            // than "0".
            apiForm.addOperationStatus(dto.getRequestId().toString(), sdRequest.getAttribute("StatusMessage"));
          } else {
            MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("error", dto.statusCode.toString(), new Object[] {dto.message}));
            apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
          }
        } else {
          MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("error", PRConstants.NO_APPROVAL_PERMISSION.toString(), new Object[] {"sdp.purchase.request.po.already.created"}));
          apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
        }
      }
    }
  }

  /**
   * Parses the value's string form as a Long and returns null instead of throwing. For example,
   * "12" gives 12, while "0", "-3", "abc" and a null argument (its NullPointerException is caught)
   * all give null.
   */
  private Long getPurchaseRequestId(Object requestId) throws Exception
  {
    try {
      Long purchaseRequestId = Long.valueOf(requestId.toString());
      if (purchaseRequestId <= 0) {
        return null;
      }
      return purchaseRequestId;
    } catch (Exception e) {
      // not a valid id
    }
    return null;
  }

  /**
   * Splits on commas, trims each piece and skips blank pieces, so "4, 9" gives [4, 9]. The array
   * keeps the number of pieces, so "4,,9" gives [4, 9, null]. Any non-numeric piece makes the
   * whole result null.
   */
  private Long[] getPurchaseRequestIds(Object requestId) throws Exception
  {
    try {
      String[] tmpData = requestId.toString().split(",");
      Long[] purchaseRequestIds = new Long[tmpData.length];
      int i =0;
      for (String id : tmpData) {
        if (!id.trim().equals("")) {
          purchaseRequestIds[i++] = Long.valueOf(id.trim());
        }
      }
      return purchaseRequestIds;
    } catch (Exception e) {
      // not a valid id list
    }
    return null;
  }

  @Override
  public String getSingularModuleName() throws Exception
  {
    // This fixed key matches the purchaserequests key used in the responses built above.
    return "purchaserequests";
  }

  @Override
  public Boolean isValidationNeeded() throws Exception
  {
    // Always answers false; the successful GET paths also call apiForm.noValidation() directly.
    return false;
  }
}
