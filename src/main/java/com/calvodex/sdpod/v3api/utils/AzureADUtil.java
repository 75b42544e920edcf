/*
 * Supports the Azure AD integration settings in two ways: it checks an app registration by
 * fetching an access token and storing it as the domain's credential, and it builds a
 * configuration JSON for the settings page. addOrUpdateDomainCredentials passes a successful token
 * to addOrUpdateDomainCredentialsAPICall, which adds or updates the domain's azure_credential
 * child record. getAzureConfiguration combines the full and delta sync schedule details from the
 * scheduler tables, the local-authentication prerequisites and getDeleteSyncConfig's flags for the
 * deleted-users ribbon.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.azure.UserSyncUtil;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.mickey.azure.AzureADSyncUtil;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AzureADUtil {

    private static final Logger LOGGER = Logger.getLogger(AzureADUtil.class.getName());
    private static AzureADUtil azureADUtil = null;

    public static AzureADUtil getInstance() throws Exception{
        if (azureADUtil == null) {
            azureADUtil = new AzureADUtil();
        }
        return azureADUtil;
    }

    /**
     * Requests a token from token_url with the entity's client id and secret through the
     * configured proxy, and copies status and status_code to the result either way. On "failure",
     * the token response's message is parsed as JSON and its "error" code is mapped to a display
     * message, and nothing is stored. On success the token is returned only for the
     * "get_access_token" operation, but it is stored in both cases.
     */
    public JSONObject addOrUpdateDomainCredentials(EntityBeanObject entityJSON, String convenienceOperation) throws Exception {
        JSONObject apiResult = new JSONObject();
        HashMap<String, String> accessTokenResult = AzureADSyncUtil.getInstance().getAccessTokenUsingAPI(entityJSON.getString("client_id"), entityJSON.getString("client_secret"), entityJSON.getString("token_url"), entityJSON.getString("graph_endpoint"), ProxySettingsUtil.getInstance().fetchProxy());
        apiResult.put("status", accessTokenResult.get("status"));
        apiResult.put("status_code", accessTokenResult.get("status_code"));
        if("failure".equals(accessTokenResult.get("status"))) {
            JSONObject errorMessage = new JSONObject(accessTokenResult.get("message"));
            apiResult.put("message", UserSyncUtil.getInstance().getDomainErrorMessage(errorMessage.getString("error")));
        }
        else {
            if("get_access_token".equals(convenienceOperation)) {
                apiResult.put("access_token", accessTokenResult.get("access_token"));
                apiResult.put("access_token_expiry", accessTokenResult.get("access_token_expiry"));
            }
            // A JSON null azure_credential means the domain has no stored credential yet, which
            // selects an add rather than an update.
            Long credentialID = entityJSON.get("azure_credential") == JSONObject.NULL ? null : Long.valueOf(entityJSON.getJSONObject("azure_credential").getLong("id"));
            addOrUpdateDomainCredentialsAPICall(accessTokenResult, entityJSON.getEntityOrRelationName(), entityJSON.getId(), credentialID);
        }
        return apiResult;
    }

    /**
     * A null credentialID adds a new azure_credential under /azure_domains/<entityId>; otherwise
     * the existing record is updated by id. A failed call is only logged with the response
     * messages, so a storage failure never reaches the caller's result, which still reports the
     * token status.
     */
    private void addOrUpdateDomainCredentialsAPICall(HashMap<String, String> accessTokenResult, String entityOrRelationName, Long entityId, Long credentialID) throws  Exception {
        JSONObject tokenJSON = new JSONObject();
        EntityOperation operation = EntityOperation.ADD;
        if(credentialID != null) {
            tokenJSON.put("id", credentialID);
            operation = EntityOperation.UPDATE;
        }

        tokenJSON.put("domain_id", entityId);
        tokenJSON.put("access_token", accessTokenResult.get("access_token"));
        tokenJSON.put("access_token_expiry", accessTokenResult.get("access_token_expiry"));
        APIRequest apiRequest = null;
        if(operation == EntityOperation.ADD) {
            apiRequest = SDPAPIUtil.invokeAddAPI("azure_credential", "/azure_domains/"+entityId, tokenJSON, MDHThreadLocal.getUserId(), false,false,true,false,null,true,true,false);
        }
        else {
            apiRequest = SDPAPIUtil.invokeUpdateAPI("azure_credential", credentialID, "/azure_domains/"+entityId, tokenJSON, MDHThreadLocal.getUserId(), false,false,true,false,null,true,true,false);
        }
        if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            LOGGER.log(Level.INFO, "Azure:::credentials added/updated for the domain:::"+entityId);
        }
        else {
            JSONObject status = apiRequest.er.getResultJSON(operation);
            LOGGER.log(Level.WARNING, "Azure:::Error while updating credentials for the domain:::"+entityId+". Reason:::"+String.valueOf(status.getJSONObject("response_status").getJSONArray("messages")));
        }
    }

    /**
     * Both schedules are read with the current user's id, so their dates are formatted with that
     * user's time settings.
     */
    public JSONObject getAzureConfiguration() throws Exception {
        JSONObject configJSON = new JSONObject();
        JSONObject scheduleJSON = new JSONObject();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        JSONObject fullSyncDetails = getScheduleDetails("AzureFullUserSyncSchedule",userId);
        scheduleJSON.put("fullSync", fullSyncDetails);
        JSONObject deltaSyncDetails = getScheduleDetails("AzureDeltaUserSyncSchedule",userId);
        scheduleJSON.put("deltaSync", deltaSyncDetails);
        configJSON.put("schedule", scheduleJSON);
        configJSON.put("localAuthConfig", getLocalAuthConfigDetails());
        configJSON.put("deleteSync", getDeleteSyncConfig());
        return configJSON;
    }

    /**
     * Builds the flags the user status sync card uses to decide whether to show the deleted-users
     * ribbon and which counts to mention. userCount is parsed with Long.parseLong, so a missing or
     * non-numeric stored value throws instead of producing null.
     */
    public JSONObject getDeleteSyncConfig() throws Exception {
        JSONObject deleteSyncConfig = new JSONObject();

        Boolean isMDHsetup = MDHSettings.getInstance().isMDHSetup();
        Boolean isESM = MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin");
        Boolean isSDAdmin = MDHUsers.getInstance().isUserContainsRole("SDAdmin");

        Long userCount = Long.parseLong(UserSyncUtil.getInstance().getAzureConfigData("DELETED_REQ_COUNT"));
        deleteSyncConfig.put("deletedUserCount", userCount);

        Long techCount = UserAdminUtil.getInstance().getDeletedTechCountForPortal("Azure AD");
        deleteSyncConfig.put("deletedTechCount", techCount);

        // && binds tighter than ||, giving three alternatives. The first is non-MDH with SDAdmin
        // and any deleted user or technician. The second is MDH with SDAdmin, deleted technicians
        // and no SDOrgAdmin role. The third is SDOrgAdmin with deleted users. Example: non-MDH,
        // SDAdmin, 3 users and 2 technicians sets the ribbon, user count, "and" and technician
        // count all to true. MDH with SDOrgAdmin, 0 users and 5 technicians shows no ribbon.
        if( !isMDHsetup && isSDAdmin && ( (userCount != null &&  userCount != 0) || (techCount != null &&  techCount != 0) )  ||  ( isMDHsetup &&    isSDAdmin  && ( techCount != null &&  techCount != 0)    && !isESM)  || ( isESM && (userCount != null &&  userCount != 0) )) {

            // show delete sync ribbon if we have some deleted users in normal setup and delete sync ribbon if    (we have some deleted techs in mdh and user is sd admin) or (we have some deleted requesters)
            deleteSyncConfig.put("deleteSyncRibbonNeeded", true); // for delete sync in user status sync card
            if(userCount != null &&  userCount != 0 && (isESM || !isMDHsetup) ) {
                deleteSyncConfig.put("deleteSyncUserCountNeeded", true); // for delete user sync in user status sync card
            }
            else {
                deleteSyncConfig.put("deleteSyncUserCountNeeded", false); // // if deleted user count is 0, then we shouldn't show
            }

            if(!isMDHsetup && userCount != null && userCount != 0 && techCount != null && techCount != 0) {
                deleteSyncConfig.put("deleteSyncAndNeeded", true); //for "and" in between deleted user and tech sync message
            }
            else {
                deleteSyncConfig.put("deleteSyncAndNeeded", false);
            }

            // In MDH setup the technician count is hidden from SDOrgAdmin users; outside MDH it is
            // shown whenever it is nonzero.
            if(techCount != null && techCount != 0 && (!isESM || !isMDHsetup)){
                deleteSyncConfig.put("deleteSyncTechCountNeeded", true); // for delete tech sync in user status sync card
            }
            else {
                deleteSyncConfig.put("deleteSyncTechCountNeeded", false); // // if deleted tech count is 0, then we shouldn't show
            }
        }
        else {
            // Only the ribbon flag is set here, so the three count flags appear in the result only
            // when the ribbon is shown.
            deleteSyncConfig.put("deleteSyncRibbonNeeded",false); // don't show the delete sync ribbon if we dont have any delete requesters
        }
        return deleteSyncConfig;
    }

    /**
     * Gathers what local authentication for synced users depends on. isValidPredefinedPasswed is
     * added only when random passwords are off. The notification keys are added only when the
     * requester login-info email is disabled outside an asset build. Their link points to the ESM
     * page for an SDOrgAdmin in MDH setup and to the setup wizard otherwise, with labels from the
     * current user's resource bundle.
     */
    private JSONObject getLocalAuthConfigDetails () throws Exception{
        JSONObject localAuthConfigJSON = new JSONObject();
        Boolean isPwdPolicyEnabled = SecuritySettingsUtil.isPasswordPolicyEnabled();
        localAuthConfigJSON.put("pwdPolicyEnabled", isPwdPolicyEnabled);
        if(isPwdPolicyEnabled) {
            localAuthConfigJSON.put("pwdPolicy", SecuritySettingsUtil.getPasswordPolicy());
        }
        Boolean isRandomPwd= ServiceDeskUtil.getInstance().isRandomPasswordEnabled();
        localAuthConfigJSON.put("isRandomPwd",isRandomPwd);
        if(!isRandomPwd) {
            localAuthConfigJSON.put("isValidPredefinedPasswed",ADUtil.getInstance().validPredefinedPassword());
        }
        if(!NotificationStringParser.getInstance().isNotificationEnabled("EMail_Requester_On_Login_Info") && !ServiceDeskUtil.getInstance().isAssetBuild()) {
            String url = "";
            String section = "";
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            if(MDHSettings.getInstance().isMDHSetup() && MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin")) {
                url = "<a href=\"ESM.do?type=notification-roles\" class=\"text-link\" target=\"_blank\" rel=\"noopener noreferrer\">"+bnd.getString("sdp.admin.notificationrules.header")+"</a>";
                section = bnd.getString("sdp.reports.customReport.generalSettings");
            }
            else {
                url = "<a href=\"SetUpWizard.do?forwardTo=notDefconfig\" class=\"text-link\" target=\"_blank\" rel=\"noopener noreferrer\">"+bnd.getString("sdp.admin.notificationrules.header")+"</a>";
                section = bnd.getString("sdp.header.admin");
            }
            localAuthConfigJSON.put("notificationEnabled",false);
            localAuthConfigJSON.put("notificationUrl",url);
            localAuthConfigJSON.put("notificationSection",section);
        }
        return localAuthConfigJSON;
    }

    /**
     * Returns an empty object when the schedule does not exist, and "-" for every date when there
     * is no Task_Input row. Next-run dates are filled only for an enabled schedule, while the
     * previous run is read from EXECUTION_START_TIME either way. Each date is stored both as epoch
     * milliseconds and as a string formatted for userId.
     */
    private JSONObject getScheduleDetails(String scheduleName,Long userId ) throws Exception{
        JSONObject scheduleJSON = new JSONObject();
        DataObject scheduleDO = ADUtil.getInstance().getScheduleObject(scheduleName);
        if (scheduleDO != null && !scheduleDO.isEmpty()) {
            Row taskInputRow = scheduleDO.getRow("Task_Input");
            if (taskInputRow != null) {
                Integer statusId = (Integer) taskInputRow.get("ADMIN_STATUS"); //Scheduler will change the status to 3 , if user enable schedule
                if (statusId == 3) {
                    scheduleJSON.put("isEnabled",true);
                    Row periodicRow = scheduleDO.getRow("Periodic");
                    if (periodicRow != null) {
                        Long hours = (Long) periodicRow.get("TIME_PERIOD");
                        // Integer division: a TIME_PERIOD of 168 gives scheduleDays 7, and 36
                        // gives 1.
                        hours = hours/24;
                        scheduleJSON.put("scheduleDays",hours);
                    }
                    Long date = ((Timestamp) taskInputRow.get("SCHEDULE_TIME")).getTime();
                    String personalizedNextScheduleDate = ServiceDeskUtil.getTimeAsString(userId, date, "-");
                    scheduleJSON.put("nextSheduleDate",date);
                    scheduleJSON.put("personalizedNextScheduleDate",personalizedNextScheduleDate);
                }
                else{
                    scheduleJSON.put("isEnabled",false);
                    scheduleJSON.put("nextSheduleDate","-");
                    scheduleJSON.put("personalizedNextScheduleDate","-");
                }
                Long date = ((Timestamp) taskInputRow.get("EXECUTION_START_TIME")).getTime();
                String personalizedPreviousScheduleDate = ServiceDeskUtil.getTimeAsString(userId, date, "-");
                scheduleJSON.put("previousSheduleDate",date);
                scheduleJSON.put("personalizedPreviousScheduleDate",personalizedPreviousScheduleDate);
            }
            else {
                scheduleJSON.put("nextSheduleDate","-");
                scheduleJSON.put("personalizedNextScheduleDate","-");
                scheduleJSON.put("previousSheduleDate","-");
                scheduleJSON.put("personalizedPreviousScheduleDate","-");
            }
        }
        return scheduleJSON;
    }
}
