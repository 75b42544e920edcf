/*
 * Assigns each selected computer asset to a user, sets it to the In Use state, and streams a
 * progress page while it works. startAssign takes the AutoAssignForm from the request attribute
 * "FORM" and walks its checked ids. For each id it finds or creates the owner user, checks site
 * access when access is restricted, and calls the update API. Progress goes out as inline script
 * calls that carry the page's CSP nonce, each written and flushed through flushData. getInstance
 * creates the shared instance on its first call and returns that same instance afterwards.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.asset.form.AutoAssignForm;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.PrintWriter;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AutoAssignApiUtil {
    protected static final Logger LOGGER = Logger.getLogger(AutoAssignApiUtil.class.getName());
    private static AutoAssignApiUtil util = null;
    public static AutoAssignApiUtil getInstance() {
        if(util == null) {
            util = new AutoAssignApiUtil();
        }
        return util;
    }

    /**
     * Writes nothing but the content type when no form is set. For each checked id it reads the
     * request parameter userId_<id>, and userName_<id> when no existing user was picked.
     */
    public void startAssign(HttpServletResponse response, HttpServletRequest request) throws Exception{

        response.setContentType("text/html");
        PrintWriter printWriter = response.getWriter();
        AutoAssignForm aaForm = null;

        if (request.getAttribute("FORM") != null) {
            aaForm = (AutoAssignForm) request.getAttribute("FORM");
        }
        if (aaForm != null) {
            String[] wsIds = aaForm.getCheckbox();
            Boolean userSiteToAsset = aaForm.getRetainUserSiteToAsset();
LOGGER.log(Level.INFO, "Auto Assign retain the assets as it is : {0}",!userSiteToAsset);
            // The nonce is fetched once and reused in every script tag, so the page's content
            // security policy lets the inline calls run.
            String sdpNonce = com.calvodex.servicedesk.security.SecurityUtil.getInstance().getCSPNonce(SecurityUtil.getCurrentRequest());
            int successCount = 0;
            int failureCount = 0;

            // The total is sent before the loop so the page has a denominator for the counts that
            // follow.
            String setTotalOp = "<script nonce=\""+sdpNonce+"\">setTotalCount(\""+wsIds.length+"\");</script>";
            flushData(printWriter,setTotalOp);

            for (int i = 0; i < wsIds.length; i++) { // used for-loop instead of for-each to use the index value for calculating width
                try {
                    String wsId = wsIds[i];
                    String userId = request.getParameter("userId_"+wsId);
                    // Entries with a blank id or no userId parameter change neither counter, but
                    // the finally block still advances the width.
                    if(wsId != null && !wsId.trim().isEmpty() && userId != null) {
                        Long userIdLong = null;

                        // A blank userId or "-1" means no existing user was chosen, so a new user
                        // is created from userName_<id>. If that name is missing too, userId stays
                        // null: no update is made and the success count is resent unchanged.
                        if(!userId.trim().isEmpty() && !"-1".equals(userId.trim())){
                            userIdLong = new Long(userId);
                        }
                        else{
                            userId = null;
                            String userName = request.getParameter("userName_"+wsId);
                            if(userName != null && !userName.isEmpty()) {
                                JSONObject userInputData = new JSONObject();
                                userInputData.put("dataFrom","autoassignowner");
                                userInputData.put("name",userName);
                                APIRequest apiRequest;
                                // Uses the orguser endpoint when MDH is set up and the caller has
                                // the CreateRequester role. Uses the user endpoint when MDH is not
                                // set up. Both need unrestricted access, so a user is never
                                // created under restricted access. Any other case throws and
                                // counts as a failure.
                                if(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequester") && !ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                                    apiRequest = SDPAPIUtil.invokeAPICall("orguser", null, EntityOperation.ADD, userInputData, null,null,null,false, false, false, MDHThreadLocal.getUserId(), true, null, true,true);
                                }
                                else if(!MDHSettings.getInstance().isMDHSetup() && !ServiceDeskUtil.getInstance().isRestrictedAccess()){
                                    apiRequest = SDPAPIUtil.invokeAPICall("user", null, EntityOperation.ADD, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true,true);
                                }
                                else {
                                    LOGGER.log(Level.INFO,"User Add failed in AssetUtil");
                                    throw new Exception("User cannot be added");
                                }
                                JSONObject status = apiRequest.er.getResultJSON(EntityOperation.ADD);
                                if (!(apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS))) {
                                    throw new Exception("Exception occured while adding User : " + userInputData.get("name").toString() + "So, User cannot be added");
                                }

                                // The created user comes back under "orguser" or, failing that,
                                // "user"; its id is read as a string.
                                JSONObject userResponseJSON = (JSONObject) status.opt("orguser");
                                if (userResponseJSON == null) {
                                    userResponseJSON = (JSONObject) status.opt("user");
                                }
                                userId = userResponseJSON.optString("id");
                            }
                        }
                        Long currentUser=ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                        Long wsIdLong = new Long(wsId);
                        if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                            // A site id of -1 from getUserSite is turned into null, meaning the
                            // user has no site.
                            Long userSiteId = (ServiceDeskUtil.getInstance().getUserSite(userIdLong) == -1) ? null : ServiceDeskUtil.getInstance().getUserSite(userIdLong);
                            Map loginUserAssoSites = ServiceDeskUtil.getInstance().getUserSites(currentUser);
                            // Error 4002 is raised when the logged-in user may not act on the
                            // target user's site. It is also raised when the asset's site is not
                            // among the logged-in user's sites. The catch below counts either case
                            // as a failure.
                            if(!AssetApiUtil.getInstance().isUserAllowedForSite(currentUser, userSiteId)) {
                                throw new SDPAPIException(4002);
                            }
                            Long assetsSite = AssetDOUtil.getInstance().getSiteId(wsIdLong);
                            if(!loginUserAssoSites.containsKey(assetsSite)) {
                                throw new SDPAPIException(4002);
                            }
                        }
                        if(userId != null) {
                            // The payload sets the state by both id and name, passes the form's
                            // retain_user_site flag, and names the owner by user id.
                            Long inUseStateId = CommonAssetUtil.getInstance().getAssetStateId("In Use");
                            JSONObject inputData = new JSONObject();
                            JSONObject stateObj = new JSONObject();
                            stateObj.put("id",inUseStateId);
                            stateObj.put("name","In Use");
                            inputData.put("state",stateObj);
                            inputData.put("retain_user_site",userSiteToAsset);
                            inputData.put("user",new JSONObject().put("id",userId));
                            APIRequest apiReq = SDPAPIUtil.invokeUpdateAPI("asset_computer", wsIdLong, null, inputData, ServiceDeskUtil.getInstance().getUserId(), false, false, true, true, null, false, false);
                            // A non-success status from the update is turned into an exception so
                            // that it is counted as a failure.
                            if (!(apiReq.er.getFinalStatus().equals(MessageType.SUCCESS))) {
                                throw new Exception("Exception occured while updating state of computer with ID: " + wsIdLong);
                            }
                            successCount++;
                        }
                        String output = "<script nonce=\""+sdpNonce+"\">setSuccessCount(\""+successCount+"\");</script>";
                        flushData(printWriter,output);
                    }
                }
                catch(Exception e) {
                    LOGGER.log(Level.SEVERE,"Exception occured while assigning asset in AutoAssign",e.getMessage());
                    // Failures from user creation, access checks, number parsing or the update are
                    // all counted here, and the loop goes on with the next id.
                    failureCount++;
                    String output = "<script nonce=\""+sdpNonce+"\">setFailureCount(\""+failureCount+"\");</script>";
                    flushData(printWriter,output);
                }
                finally {
                    // Integer percentage of ids handled so far. With 3 ids the width goes 33, 66,
                    // 100, so the last step always reaches 100. With no ids the loop never runs,
                    // so this division is never reached.
                    int width = (i+1)*100 / wsIds.length;
                    String output = "<script nonce=\""+sdpNonce+"\">setWidth(\""+width+"\");</script>";
                    flushData(printWriter,output);
                }
            }
            // The denominator counts every checked id, skipped ones included; for example, "2/3".
            String countStr = successCount + "/" + wsIds.length;
            String finalop = "<script nonce=\""+sdpNonce+"\">parent.assignDone(\""+countStr+"\");</script>";
            flushData(printWriter,finalop);
        }
    }

    /**
     * Does nothing when the writer is null. The flush pushes each fragment to the browser at once
     * instead of holding it in the response buffer.
     */
    private void flushData(PrintWriter printWriter,String output) {
        if(printWriter != null) {
            printWriter.write(output);
            printWriter.flush();
        }
    }
}
