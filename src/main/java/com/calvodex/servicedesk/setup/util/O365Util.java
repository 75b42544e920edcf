package com.calvodex.servicedesk.setup.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import static com.calvodex.sdpod.v3api.utils.CommonDOUtil.eq;

/**
 * Microsoft 365 tenants (O365Account with O365AccountCredentials): their sign-in at the identity
 * host (setting sdp.o365.login.url, default http://localhost:8091), their users from the Graph host
 * (setting sdp.o365.graph.url, default http://localhost:8091/graph) kept in O365Users, and the scan
 * schedules (Task_Input and Periodic rows of O365ScanScheduleTask).
 */
public class O365Util {

    private static final O365Util INSTANCE = new O365Util();
    private static final String TASK_CLASS = "com.calvodex.servicedesk.setup.task.O365ScanScheduleTask";

    public static O365Util getInstance() {
        return INSTANCE;
    }

    private static String token(String clientId, String tenantId, String secret) throws Exception {
        HashMap<String, Object> details = new HashMap<>();
        details.put("url", System.getProperty("sdp.o365.login.url", "http://localhost:8091") + "/" + URLEncoder.encode(tenantId, StandardCharsets.UTF_8) + "/oauth2/v2.0/token");
        details.put("requestType", "POST");
        details.put("content", "grant_type=client_credentials&scope=" + URLEncoder.encode("https://graph.microsoft.com/.default", StandardCharsets.UTF_8)
                + "&client_id=" + URLEncoder.encode(clientId, StandardCharsets.UTF_8) + "&client_secret=" + URLEncoder.encode(secret, StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject((String) CommonUtil.getInstance().getResponseObject(details));
        if (!answer.has("access_token")) {
            throw new Exception("Microsoft 365 sign-in failed: " + answer.optString("error_description", answer.toString()));
        }
        return answer.getString("access_token");
    }

    private static JSONObject graph(String accessToken, String path) throws Exception {
        HashMap<String, Object> details = new HashMap<>();
        details.put("url", System.getProperty("sdp.o365.graph.url", "http://localhost:8091/graph") + path);
        details.put("requestType", "GET");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        details.put("headers", headers);
        return new JSONObject((String) CommonUtil.getInstance().getResponseObject(details));
    }

    /** {"Result": "Success", "TenantId", "TenantName"} when the credentials sign in, else {"Result": "Failure", "Message"}. */
    public JSONObject getO365AccountDetails(String clientId, String tenantId, String secret) throws Exception {
        try {
            JSONObject organization = graph(token(clientId, tenantId, secret), "/v1.0/organization").getJSONArray("value").getJSONObject(0);
            JSONArray domains = organization.optJSONArray("verifiedDomains");
            String name = domains != null && domains.length() > 0 ? domains.getJSONObject(0).getString("name") : organization.getString("displayName");
            return new JSONObject().put("Result", "Success").put("TenantId", organization.getString("id")).put("TenantName", name);
        } catch (java.net.UnknownHostException e) {
            throw e;
        } catch (Exception e) {
            return new JSONObject().put("Result", "Failure").put("Message", e.getMessage());
        }
    }

    public boolean isAccountExist(String tenantName) throws Exception {
        return !DataAccess.get("O365Account", eq("O365Account", "TENANT_NAME", tenantName)).isEmpty();
    }

    /** {"o365_account": {"id", "tenant_id", "tenant_name", "client_id"}} of the account. */
    public JSONObject getO365AccountCredential(long accountId) throws Exception {
        DataObject dobj = DataAccess.get("O365Account", eq("O365Account", "ID", accountId));
        if (dobj.isEmpty()) {
            throw new Exception("No Microsoft 365 account " + accountId);
        }
        Row row = dobj.getFirstRow("O365Account");
        DataObject credential = DataAccess.get("O365AccountCredentials", eq("O365AccountCredentials", "CREDENTIALID", row.get("O365CREDENTIALID")));
        JSONObject account = new JSONObject().put("id", accountId).put("tenant_id", row.get("TENANTID")).put("tenant_name", row.get("TENANT_NAME"));
        if (!credential.isEmpty()) {
            account.put("client_id", credential.getFirstRow("O365AccountCredentials").get("CLIENTID"))
                    .put("client_secret", credential.getFirstRow("O365AccountCredentials").get("CLIENTSECRET"));
        }
        return new JSONObject().put("o365_account", account);
    }

    private String accessToken(long accountId) throws Exception {
        JSONObject account = getO365AccountCredential(accountId).getJSONObject("o365_account");
        return token(account.getString("client_id"), account.getString("tenant_id"), account.getString("client_secret"));
    }

    /** The name of the tenant's scan schedule, as the account's listener deletes it: O365_Tenant_{tenant name}_Schedule (of the account being added, the request's). */
    private static String scheduleName(String tenantId) throws Exception {
        DataObject account = DataAccess.get("O365Account", eq("O365Account", "TENANTID", tenantId));
        return "O365_Tenant_" + (account.isEmpty() ? APIContext.getAPIRequest().inputData.getCurrentBeanObject().opt("tenant_name") : account.getFirstValue("O365Account", "TENANT_NAME")) + "_Schedule";
    }

    /** Schedules the tenant's scan from startDate (yyyy-MM-dd HH:mm:ss.S or epoch ms) every frequency days; gives the Schedule, Task_Input and Periodic rows. */
    public DataObject addO365ScanSchedule(String tenantId, String startDate, String frequency) throws Exception {
        String name = scheduleName(tenantId);
        deleteO365ScanSchedule(name);
        long start = startDate.matches("\\d+") ? Long.parseLong(startDate) : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").parse(startDate).getTime();
        WritableDataObject dobj = new WritableDataObject();
        Row schedule = new Row("Schedule");
        schedule.set("SCHEDULE_NAME", name);
        dobj.addRow(schedule);
        Row input = new Row("Task_Input");
        input.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
        input.set("SCHEDULE_NAME", name);
        input.set("TASK_CLASS", TASK_CLASS);
        input.set("SCHEDULE_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(new java.util.Date(start)));
        dobj.addRow(input);
        Row periodic = new Row("Periodic");
        periodic.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
        periodic.set("TIME_PERIOD", Long.parseLong(frequency.replaceAll("\\D", "")));
        periodic.set("UNIT_OF_TIME", "Days");
        dobj.addRow(periodic);
        DataAccess.add(dobj);
        Long scheduleId = dobj.getFirstRow("Task_Input").getLong("SCHEDULE_ID");
        Scheduler.getInstance().forceExecuteTask(TASK_CLASS, Math.max(0L, start - System.currentTimeMillis()), scheduleId, null, 0, null, "O365");
        return dobj;
    }

    /** Removes the schedule of that name, or of the tenant that O365_Tenant_{tenant id} names. */
    public void deleteO365ScanSchedule(String scheduleName) throws Exception {
        String name = scheduleName.endsWith("_Schedule") ? scheduleName : scheduleName(scheduleName.substring("O365_Tenant_".length()));
        DataObject dobj = DataAccess.get("Task_Input", eq("Task_Input", "SCHEDULE_NAME", name));
        for (Iterator<?> it = dobj.getRows("Task_Input"); it.hasNext();) {
            Object scheduleId = ((Row) it.next()).get("SCHEDULE_ID");
            DataAccess.delete(eq("Periodic", "SCHEDULE_ID", scheduleId));
            DataAccess.delete(eq("Task_Input", "SCHEDULE_ID", scheduleId));
            DataAccess.delete(eq("Schedule", "SCHEDULE_ID", scheduleId));
        }
    }

    public long getO365ConfigId(long scheduleId) throws Exception {
        DataObject dobj = DataAccess.get("O365Account", eq("O365Account", "SCHEDULE_ID", scheduleId));
        return dobj.isEmpty() ? 0L : (Long) dobj.getFirstRow("O365Account").get("ID");
    }

    public DataObject getO365ScheduleFullData(long scheduleId) throws Exception {
        DataObject input = DataAccess.get("Task_Input", eq("Task_Input", "SCHEDULE_ID", scheduleId));
        DataObject periodic = DataAccess.get("Periodic", eq("Periodic", "SCHEDULE_ID", scheduleId));
        input.merge(periodic);
        return input;
    }

    /** Reads the tenant's users from Graph into O365Users; gives the scan's audit (status, scan_comments, user count). */
    public JSONObject syncNowOperation(long accountId) throws Exception {
        JSONArray users = graph(accessToken(accountId), "/v1.0/users?$select=id,userPrincipalName,displayName,mail,assignedLicenses").getJSONArray("value");
        DataAccess.delete(eq("O365Users", "ACCOUNTID", accountId));
        WritableDataObject dobj = new WritableDataObject();
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            Row row = new Row("O365Users");
            row.set("ACCOUNTID", accountId);
            row.set("O365_USER_ID", user.getString("id"));
            row.set("UPN", user.optString("userPrincipalName", null));
            row.set("DISPLAY_NAME", user.optString("displayName", null));
            row.set("EMAIL", user.optString("mail", null));
            row.set("LICENSES", String.valueOf(user.optJSONArray("assignedLicenses")));
            dobj.addRow(row);
        }
        if (users.length() > 0) {
            DataAccess.add(dobj);
        }
        return new JSONObject().put("status", new JSONObject().put("name", "Completed")).put("users_count", users.length())
                .put("scan_comments", "O365 discovery completed : " + users.length() + " users");
    }

    public void saveO365Details(String entity, JSONObject audit, String operation, long accountId) throws Exception {
        APIRequest request = SDPAPIUtil.invokeUpdateAPI(entity, accountId, null, new JSONObject().put(entity, audit), null, true, true, false, false, null, false, false);
        if (!SDPAPIUtil.isAPICallSuccessfull(request)) {
            throw new Exception("Microsoft 365 account " + accountId + " was not updated");
        }
    }

    /** Starts the tenant's discovery (O365DiscoveryThread) for the signed-in user; it saves its audit on the account when done. */
    public APIResult syncNow(Long accountId, String operationName) throws Exception {
        new O365DiscoveryThread(accountId, operationName, MDHThreadLocal.getHelpdesk(), MDHThreadLocal.getUserId()).start();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
        er.addMessages(new EntityMessages());
        return new APIResult(er);
    }

    /** The tenant's organization and its licences (subscribed SKUs) from Graph. */
    public APIResult fetchGraphData(Long accountId, String operationName) throws Exception {
        String token = accessToken(accountId);
        JSONObject data = new JSONObject().put("organization", graph(token, "/v1.0/organization").optJSONArray("value"))
                .put("licenses", graph(token, "/v1.0/subscribedSkus").optJSONArray("value"));
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
        er.setData(data);
        return new APIResult(er);
    }

    /** The licences and service plans of one discovered user (O365Users ID). */
    public APIResult fetchUserLicensesServicesDetails(Long o365UserId, String operationName) throws Exception {
        DataObject dobj = DataAccess.get("O365Users", eq("O365Users", "ID", o365UserId));
        if (dobj.isEmpty()) {
            throw new Exception("No Microsoft 365 user " + o365UserId);
        }
        Row user = dobj.getFirstRow("O365Users");
        JSONObject details = graph(accessToken((Long) user.get("ACCOUNTID")), "/v1.0/users/" + URLEncoder.encode((String) user.get("O365_USER_ID"), StandardCharsets.UTF_8) + "/licenseDetails");
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
        er.setData(new JSONObject().put("licenses", details.optJSONArray("value")));
        return new APIResult(er);
    }

    /** Forgets the discovered users linked to these service desk users. */
    public void deleteO365User(Long[] userIds) throws Exception {
        DataAccess.delete(new Criteria(Column.getColumn("O365Users", "USERID"), userIds, QueryConstants.IN));
    }
}
