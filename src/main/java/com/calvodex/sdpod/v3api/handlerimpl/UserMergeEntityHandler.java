/*
 * Serves the admin user-merge API: handleOperation routes convenience operation names to methods
 * that check whether a merge may start, return filter choices, validate a submitted filter, build
 * a list view of selected requesters, submit merge data, or list duplicate users, and hands any
 * other name to the parent. Most operations consult MERGEUTIL.canAllowMerge and answer with a
 * FAILED or WARNING message when it refuses. Submission and duplicate listing both run under this
 * handler's lock and inside a LoadbalancerSynchronized try-with-resources block. The duplicate
 * listing first counts duplicate values with a derived count query, then restricts the user query
 * to those values and returns the rows with list info.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;
import com.calvodex.servicedesk.usermerge.UserMergeUtil;
import com.calvodex.servicedesk.v3api.utils.DBUtilitiesOP;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserMergeEntityHandler extends AdminEntityHandler {

    /**
     * Per-instance monitor shared by postCallHandler and getCallHandler, so on one handler a
     * submission and a duplicate listing never run at the same time.
     */
    private final Object synchronizeLockObj = new Object();

    /**
     * Singleton used for merge state, filters and list-view building; getCallHandler and
     * returnListViewObject reach the same utility through getInstance() instead.
     */
    private static final UserMergeUtil MERGEUTIL = UserMergeUtil.getInstance();

	/**
	 * Cap on a positive row_count in returnListViewObject; it only changes the row count reported
	 * in list info, e.g. a request for 800 is reported as 500.
	 */
	private static final int MAX_ROW_COUNT = 500;

    public UserMergeEntityHandler(Entity entity) {
        super(entity);
    }

	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
		// The parent fills the diff array first; this pass only renames field labels, and
		// getJSONArray throws if diff is absent.
		super.transformHistoryJson(historyJson, historyRowData);
		JSONArray diffJSONArray = historyJson.getJSONArray("diff");
		// Raw field names mapped to i18n keys; only selected_users is translated, every other name
		// passes through unchanged.
		HashMap<String, String> i18NHashmap = new HashMap<String, String>();
		i18NHashmap.put("selected_users", "sdp.common.selectedusers");
		for (int i = 0; i<diffJSONArray.length(); i++) {
			JSONObject unitJSONObject = diffJSONArray.getJSONObject(i);
			JSONObject field = unitJSONObject.getJSONObject("field");
			String fieldName = field.optString("name");
			// optString gives an empty string for a missing name, so such entries are skipped.
			if (!fieldName.equals("") && i18NHashmap.containsKey(fieldName)) {
				field.put("name", SDPAPIUtil.getI18NString(i18NHashmap.get(fieldName)));
			}
		}
		return historyJson;
	}

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {

        // A null convenienceOperationName makes the String switch throw NullPointerException;
        // unknown names fall to the parent handler.
        String operationName = apiRequest.convenienceOperationName;
        switch (operationName) {
            case "_submitUserData":
                return postCallHandler(apiRequest);
            case "_fetchUserData":
                return getCallHandler(apiRequest);
            case "_redirectCheck":
                return redirectCheck();
            case "_selectFilter":
                return selectFilter();
            case "_submitFilter":
                return submitFilter(apiRequest);
            case "_fetchUserMergeListView":
                return fetchUserMergeListView(apiRequest);
            default:
                return super.handleOperation(apiRequest);
        }
    }

    public APIResult redirectCheck() throws Exception {
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("user_merges");
        JSONObject respObj = new JSONObject();
        // Answers SUCCESS with no message when a merge may begin, otherwise FAILED with the
        // previous-merge message.
        if (MERGEUTIL.canAllowMerge()) {
            respObj.put("msgtype", MessageType.SUCCESS);
            response.setData(respObj);

            return new APIResult(response);
        } else {
            respObj.put("msgtype", MessageType.FAILED);
            respObj.put("msg", SDPAPIUtil.getI18NString("sdp.admin.usermerge.error.previousmerge"));

            response.setData(respObj);

            return new APIResult(response);
        }
    }

    public APIResult selectFilter() throws Exception {
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("user_merges");
        JSONObject respObj = new JSONObject();
        if (MERGEUTIL.canAllowMerge()) {
            // Filter choices, the last merge summary and the workflow-diagram flag are gathered
            // only when a merge is allowed.
            respObj.put("filter", MERGEUTIL.getFilters(null));
            respObj.put("prevMerge", MERGEUTIL.getLastMergeAsJSON());
            respObj.put("subtask", "usermerge");
            respObj.put("showMergeWorkflow", MERGEUTIL.showMergeWorkflowDiagramOnFilterLoad());
            respObj.put("msgtype", MessageType.SUCCESS);
        } else {
            respObj.put("msgtype", MessageType.FAILED);
            respObj.put("msg", SDPAPIUtil.getI18NString("sdp.admin.usermerge.error.previousmerge"));
        }
        response.setData(respObj);

        return new APIResult(response);
    }

    public APIResult submitFilter(APIRequest apiRequest) throws Exception {
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("user_merges");
        JSONObject filterObject = apiRequest.inputData.getInputJSON();
        JSONObject respObj = new JSONObject();
        // Refuses before reading the filter, so a blocked merge never validates the submitted
        // input.
        if (!MERGEUTIL.canAllowMerge()) {
            respObj.put("msg", SDPAPIUtil.getI18NString("sdp.admin.usermerge.error.previousmerge"));
            respObj.put("msgtype", MessageType.FAILED);
            response.setData(respObj);

            return new APIResult(response);
        }
        respObj.put("filter", MERGEUTIL.getFilters(null));
        respObj.put("prevMerge", MERGEUTIL.getLastMergeAsJSON());
        respObj.put("subtask", "usermerge");
        // A missing, empty or invalid filter all give WARNING with a null selFilter and
        // displayList "false"; only a filter passing checkFilterOptions is echoed back with
        // displayList "true".
        if (filterObject != null && !filterObject.isEmpty()) {
            boolean valid = MERGEUTIL.checkFilterOptions(filterObject);
            if (valid) {
                respObj.put("selFilter", filterObject);
                respObj.put("displayList", "true");
                respObj.put("msgtype", MessageType.SUCCESS);
            } else {
                respObj.put("selFilter", JSONObject.NULL);
                respObj.put("displayList", "false");
                respObj.put("msgtype", MessageType.WARNING);
            }
        } else {

            respObj.put("selFilter", JSONObject.NULL);
            respObj.put("displayList", "false");
            respObj.put("msgtype", MessageType.WARNING);
            response.setData(respObj);

            return new APIResult(response);
        }
        response.setData(respObj);

        return new APIResult(response);
    }


    public APIResult fetchUserMergeListView(APIRequest apiRequest) throws Exception {
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("user_merges");
        JSONObject resultJSON = new JSONObject();
        JSONObject input = apiRequest.inputData.getInputJSON();
        // Only calls made from the requester list are handled; any other or absent from value gets
        // a fixed untranslated FAILED message.
        String fromParam = input.optString("from", null);
        if ("requesterList".equals(fromParam)) {
            // selValues is itself a JSON string, e.g. {"sduserid":[5,9,12]}, parsed inside the try
            // below.
            String JSONString = input.optString("selValues", null);
            if(!MERGEUTIL.canAllowMerge()) {
                resultJSON.put("msgtype", MessageType.FAILED);
                resultJSON.put("msg", SDPAPIUtil.getI18NString("sdp.admin.usermerge.error.previousmerge")); //No I18N
            } else if (JSONString != null && !"".equals(JSONString)) {
                // Any failure inside, including malformed selValues, a missing sduserid array, a
                // non-numeric id or an exception from the merge utilities, ends as the JSON parse
                // error message.
                try {
                    JSONObject fetchObject = new JSONObject(JSONString);
                    JSONArray selSDUserID = fetchObject.getJSONArray("sduserid");
                    int selSDUserCount = selSDUserID.length();
                    // The two-user minimum is checked on the raw selection, before admins are
                    // removed.
                    if (selSDUserCount < 2) { // Should have atleast 2 requesters for merging.
                        resultJSON.put("msgtype", MessageType.FAILED);
                        resultJSON.put("msg", SDPAPIUtil.getI18NString("sdp.admin.usermerge.error.selecterror"));  //No I18N
                        response.setData(resultJSON);
                        return new APIResult(response);
                    }
                    ArrayList<Long> sduserid = new ArrayList<>();
                    for (int i = 0; i < selSDUserCount; i++) {
                        // Each id must be a JSON number; a string id fails the cast and takes the
                        // parse-error path.
                        sduserid.add(Long.valueOf(((Number) selSDUserID.get(i)).longValue()));
                    }
                    try {
                        MDHSettings.getInstance().getPurePortalUsersList(sduserid);
                        // Organization admins are dropped from the selection; with [5,9,12] where
                        // 9 and 12 are admins, one id remains and the list view is still built
                        // because the check below needs only one.
                        sduserid.removeAll(MDHSettings.getInstance().getAllOrganizationAdmins());
                        if (sduserid.size() >= 1) {
                            JSONObject userMergeListViewObject = MERGEUTIL.getUserMergeListViewObjectForRequesterListView(sduserid.toArray(new Long[0]));
                            if (userMergeListViewObject != null) {
                                userMergeListViewObject = MERGEUTIL.populateHeadersAndKeys(userMergeListViewObject, null);
                                resultJSON.put("msgtype", MessageType.SUCCESS);
                                resultJSON.put("listViewObject", userMergeListViewObject);
                                resultJSON.put("msg", "show");  //No I18N
                                // Any id removed by the admin filter adds an info message beside
                                // the list, e.g. 3 selected and 2 kept.
                                if (sduserid.size() != selSDUserID.length()) {
                                    resultJSON.put("info", SDPAPIUtil.getI18NString("sdp.admin.usermerge.purerequestercount1"));
                                }
                            } else {
                                LOGGER.log(Level.SEVERE, "Error in fetchUserMergeListView: userMergeListViewObject is null");
                                resultJSON.put("msgtype", MessageType.FAILED);
								resultJSON.put("msg", SDPAPIUtil.getI18NString("sdp.purchase.request.error.no.requester")); //No I18N
							}
                        }
                        else {
                            // When every selected user was removed the answer is still SUCCESS,
                            // carrying only an info message and no list.
                            resultJSON.put("msgtype", MessageType.SUCCESS);
                            resultJSON.put("info", SDPAPIUtil.getI18NString("sdp.admin.usermerge.purerequestercount0"));  //No I18N
                        }
                    } catch (Exception e) {
                        // Rethrown so the outer catch logs it and reports the parse-error message.
                        throw e;
                    }
                } catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Error while parsing JSON for userMergeListViewForRequesterList {0}", e.getMessage());
                    resultJSON.put("msgtype", MessageType.FAILED);
                    resultJSON.put("msg", SDPAPIUtil.getI18NString("sdp.api.change.json.parse.error"));  //No I18N
                }
            } else {
                //JSONString is null or empty
                resultJSON.put("msgtype", MessageType.FAILED);
                resultJSON.put("msg", SDPAPIUtil.getI18NString("sdp.admin.usermerge.error.paramerror"));  //No I18N
            }
        } else {
            resultJSON.put("msgtype", MessageType.FAILED);
            resultJSON.put("msg", "Action call does not correspond to required module."); //No I18N
        }
        response.setData(resultJSON);
        return new APIResult(response);
    }



    public APIResult postCallHandler(APIRequest apiRequest) throws Exception {
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("user_merges");
        JSONObject msgTypeObj = new JSONObject();
        // The LoadbalancerSynchronized resource is opened after taking the instance lock and
        // closed before the lock is released.
        synchronized (synchronizeLockObj) {
            try (LoadbalancerSynchronized lbSync = new LoadbalancerSynchronized()) {
                JSONObject userDataObject = apiRequest.inputData.getInputJSON();
                // A JSONObject never equals an empty string, so only a null input reaches the
                // value-error branch.
                if (userDataObject != null && !"".equals(userDataObject)) {
                    // getString throws when from is absent; this sits outside the inner try, so
                    // the exception leaves the method.
                    String fromParam = userDataObject.getString("from");
                    // A merge that may not start gives WARNING here, while the other operations
                    // use FAILED.
                    if (!MERGEUTIL.canAllowMerge()) {
                        msgTypeObj.put("msg", SDPAPIUtil.getI18NString("sdp.admin.usermerge.error.previousmerge"));
                        msgTypeObj.put("msgtype", MessageType.WARNING);
                    } else {
                        // isError starts true so that an exception from
                        // sanitizeAndPersistUserData, which is only logged, still ends in the
                        // failure message below.
                        boolean isError = true;
                        try {
                            isError = ! MERGEUTIL.sanitizeAndPersistUserData(userDataObject, fromParam);
                            if (!isError) { //Schedule is successful and merge process is initiated.
                                // The success message names org admins on an MDH setup and admins
                                // otherwise.
                                String notifyTo = (MDHSettings.getInstance().isMDHSetup()) ? "SDOrgAdmin(s)" : "SDAdmin(s)";
                                msgTypeObj.put("msg", SDPAPIUtil.getI18NString("sdp.admin.usermerge.schedulesuccess", new Object[]{notifyTo}));
                                msgTypeObj.put("msgtype", MessageType.SUCCESS);

                            }
                        } catch(Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception while processing data submission and schedule initiation : {0}", e.getMessage());
                        }
                        if(isError) { //Process failure cases
                            msgTypeObj.put("msg", SDPAPIUtil.getI18NString("sdp.admin.usermerge.schedulefailure"));
                            msgTypeObj.put("msgtype", MessageType.FAILED);
                        }
                    }
                } else {
                    msgTypeObj.put("msg", SDPAPIUtil.getI18NString("sdp.admin.usermerge.error.valueerror"));
                    msgTypeObj.put("msgtype", MessageType.FAILED);
                }
            }
        }
        response.setData(msgTypeObj);
        return new APIResult(response);
    }

    public APIResult getCallHandler(APIRequest apiRequest) throws Exception {
        synchronized (synchronizeLockObj) {
            try (LoadbalancerSynchronized lbSync = new LoadbalancerSynchronized()) {
                try {
                    // Try to get selFilter from input_data first, then from inputData
                    JSONObject selFilter = getSelFilterFromInputData(apiRequest);

                    // q1 yields the duplicate values and q2 the user rows; returnListViewObject
                    // uses q1 both to count and to filter q2.
                    SelectQuery q1 = UserMergeUtil.getInstance().getUserMergeListViewDuplicateQuery(selFilter);
                    SelectQuery q2 = UserMergeUtil.getInstance().getUserMergeListViewQueryForMergeView(selFilter);

                    return returnListViewObject(q1,q2, selFilter);
                }
                catch(Throwable exception)
                {
                    // Any Throwable, including a malformed input_data string, is logged and turned
                    // into an empty list response whose list info carries the failure message,
                    // instead of propagating.
                    LOGGER.log(Level.SEVERE, "Exception while processing user merge request in API {0}", exception.getMessage());
                    ListInfo listInfo = new ListInfo(1, 0);
                    listInfo.setTotalCount(0L);
                    listInfo.getListInfo().put("error_message", SDPAPIUtil.getI18NString("sdp.admin.usermerge.schedulefailure"));
                    ListResponse response = new ListResponse("user_merges", new JSONArray(), listInfo, new EntityMessages(), 0, false);
                    return new APIResult(response);
                }
            }
        }
    }

    /**
     * Extracts selFilter from input_data or inputData
     */
    private JSONObject getSelFilterFromInputData(APIRequest apiRequest) {
        // Try to get from input_data first
        Map params = apiRequest.inputData.getParams();
        // input_data arrives as a request parameter array; only its first entry is used, and a
        // blank one falls back to the parsed input JSON.
        if (params != null) {
            Object inputDataParam = params.get("input_data");
            if (inputDataParam instanceof String[] && ((String[]) inputDataParam).length > 0) {
                String rawInputData = ((String[]) inputDataParam)[0];
                if (rawInputData != null && !rawInputData.trim().isEmpty()) {
                    return new JSONObject(rawInputData);
                }
            }
        }
        // Fallback to inputData
        return apiRequest.inputData.getInputJSON();
    }

    public APIResult returnListViewObject(SelectQuery q1, SelectQuery query, JSONObject selFilter) throws Exception {
        JSONArray userDataArray = new JSONArray();
        // criteria must be a JSON string holding 0 or 1; a numeric value fails the cast and a
        // missing key throws, while a null selFilter gives -1, which adds no duplicate filter
        // below.
        int groupByChoice = selFilter != null ? Integer.parseInt((String)selFilter.get("criteria")) : -1;

        // Count all duplicate values first
        SelectQuery q1Clone = (SelectQuery) q1.clone();
        // The count must cover every duplicate value, so the copy used for counting drops the
        // paging range.
        q1Clone.setRange(null); // Remove range for getting all duplicates
        // Clear sort columns so the subquery can be used as a derived table
        for (SortColumn sc : q1Clone.getSortColumns()) {
            q1Clone.removeSortColumn(sc);
        }
        // Counting the rows of the range-free duplicate query gives the number of duplicate
        // values, e.g. 3 duplicated emails give 3.
        SelectQuery countQuery = new SelectQueryImpl(new DerivedTable("DUPLICATE_SUBQUERY", q1Clone));
        Column countColumn = com.adventnet.ds.query.Column.getColumn(null, "*");
        countColumn = countColumn.count();
        countColumn.setColumnAlias("total_count");
        countQuery.addSelectColumn(countColumn);
        int totalDuplicateCount = (int) DBUtilitiesOP.getInstance().executeAndGetCountFromDB(countQuery, 1);

        // Default values
        int startIndex = 1;
        int requestedRowCount = 0;
        int fetchedCount = 0;

        // With no duplicates no user query runs, and the response carries an empty list with total
        // 0.
        if (totalDuplicateCount > 0) {
            Criteria c = query.getCriteria();
            Criteria allowedVal = null;

            if (groupByChoice == 0) {
                // Choice 0 keeps only users whose login name is among q1's values and choice 1
                // only those whose email is; any other choice builds no such filter.
                allowedVal = new Criteria(Column.getColumn("AaaLogin", "NAME"), new DerivedColumn("DUPLICATE_VALUES", q1), QueryConstants.IN);
            } else if (groupByChoice == 1) {
                allowedVal = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), new DerivedColumn("DUPLICATE_VALUES", q1), QueryConstants.IN, false);
            }

            Criteria searchCriteria = UserMergeUtil.getInstance().setSearchCriteria(selFilter);
            if (searchCriteria != null && allowedVal != null) {
                // Search criteria join the filter only when a duplicate filter exists, so they are
                // dropped for any other choice.
                allowedVal = allowedVal.and(searchCriteria);
            }

            c = c.and(allowedVal);
            // setCriteria changes the passed q2 in place, adding the duplicate filter and
            // excluding technicians on top of q2's own criteria.
            query.setCriteria(c.and(UserMergeUtil.getInstance().getExcludeTechnicianCriteria()));

            // Get pagination parameters from selFilter
            if(selFilter != null && selFilter.has("list_info")) {
                JSONObject listInfo = selFilter.optJSONObject("list_info");
                if(listInfo != null){
                    // start_index defaults to 1 and row_count to 0; these values are not applied
                    // to the query, they only feed the list info below.
                    startIndex = listInfo.optInt("start_index", 1);
                    requestedRowCount = listInfo.optInt("row_count", 0);
                    // Apply max limit if requested row count exceeds MAX_ROW_COUNT
                    if (requestedRowCount > 0) {
                        requestedRowCount = Math.min(requestedRowCount, MAX_ROW_COUNT);
                    }
                }
            }

            // Every returned row is converted and counted; a null model leaves the list empty and
            // fetchedCount at 0.
            CVTableModelImpl model = SelectQueryUtil.getInstance().getTableModel(query);
            if (model != null) {
                int rowCount = model.getRowCount();

                for (int i = 0; i < rowCount; i++) {
                    HashMap row = (HashMap) model.getRow(i);
                    JSONObject userData = UserMergeUtil.getInstance().constructUserDataJSON(row);
                    userDataArray.put(userData);
                    fetchedCount++;
                }
            }
        }

                // The reported total counts two users per duplicate value, so 4 duplicate emails
                // report 8.
                int totalCount = totalDuplicateCount * 2;
                // For start 1, 5 fetched and total 8: 1 + 5 - 1 = 5 is below 8, so hasMoreRows is
                // true.
                boolean hasMoreRows = startIndex + fetchedCount - 1 < totalCount;
                // Reports the requested row count when positive (already capped at 500), otherwise
                // the number of rows fetched.
                ListInfo listInfo = new ListInfo(startIndex, requestedRowCount > 0 ? requestedRowCount : fetchedCount);
                listInfo.setTotalCount(totalCount);
                listInfo.getListInfo().put("duplicate_count", totalDuplicateCount); // Add duplicate count in listinfo

                // Pass through search_fields, sort_field, and sort_order from selFilter to listinfo
                if (selFilter != null && selFilter.has("list_info")) {
                    JSONObject inputListInfo = selFilter.optJSONObject("list_info");
                    if (inputListInfo != null) {
                        if (inputListInfo.has("search_fields")) {
                            listInfo.getListInfo().put("search_fields", inputListInfo.get("search_fields"));
                        }
                        if (inputListInfo.has("sort_field")) {
                            listInfo.getListInfo().put("sort_field", inputListInfo.get("sort_field"));
                        }
                        if (inputListInfo.has("sort_order")) {
                            listInfo.getListInfo().put("sort_order", inputListInfo.get("sort_order"));
                        }
                    }
                }

                // fetchedCount is passed as the returned row count together with the hasMoreRows
                // flag computed above.
                ListResponse response = new ListResponse("user_merges", userDataArray, listInfo, new EntityMessages(), fetchedCount, hasMoreRows);

                return new APIResult(response);
            }
    }
