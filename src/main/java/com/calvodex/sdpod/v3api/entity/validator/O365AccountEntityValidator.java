/*
 * Checks and prepares an O365 account entity for the v3 API before it is stored. On add it looks
 * up the account with the given client id, tenant id and client secret through O365Util, rejects a
 * tenant name that already exists and writes the looked-up tenant id and name back to the bean. On
 * update it rechecks changed credentials against the stored tenant name. Both operations also
 * check the start_date and frequency schedule fields and derive next_sync_time.
 * validateAndPreProcess decrypts a web client's secret, drops an unchanged secret or a null
 * credential_id, and then defers to the parent.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.O365AccountBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.util.O365Util;

import java.net.UnknownHostException;
import java.util.Map;

import org.json.JSONObject;

public class O365AccountEntityValidator extends DefaultEntityValidator {

  public O365AccountEntityValidator(final Entity entity) {
    super(entity);
  }


  @Override
  public boolean validate( final Map<String, FieldDiff> diff, final EntityBeanObject currentBean, final APIRequest apiRequest ) throws Exception {
    JSONObject connectionJSON;
    // The parent's result is kept and returned at the end; the checks below can only throw and
    // never change that result.
    Boolean isValidated = super.validate(diff, currentBean, apiRequest);
    if ( apiRequest.operation == EntityOperation.ADD) {
      String o365clientId = currentBean.optString("client_id");
      String o365tenantId = currentBean.optString("tenant_id");
      String o365secretValue = currentBean.optString("client_secret");
      try {
        connectionJSON = O365Util.getInstance().getO365AccountDetails(o365clientId, o365tenantId, o365secretValue);
        String result = connectionJSON.optString("Result");
        // Only a "Success" result leads to the duplicate check and the write-back; any other
        // result lets the add go on without an error here.
        if ("Success".equals(result)) {
          // Duplicates are judged by the tenant name the lookup returned, not by the tenant id the
          // caller sent.
          Boolean isAccountExist = O365Util.getInstance().isAccountExist(connectionJSON.optString("TenantName"));
          if (isAccountExist) {
            throw new SDPAPIException("ae.admin.o365.duplicatetenant", 4001, "Duplicate tenant");
          }
          // The caller's tenant_id is overwritten with the id the lookup resolved, so the stored
          // value is the one the service reported.
          currentBean.put("tenant_id", connectionJSON.optString("TenantId"));
          currentBean.put("tenant_name", connectionJSON.optString("TenantName"));
        }
      } catch (UnknownHostException e) {
        e.printStackTrace();
        throw new SDPAPIException("Microsoft is not reachable, Kindly check the internet connection",4001);
      } catch (SDPAPIException e) {
        // SDPAPIException is rethrown as is, so the duplicate-tenant error is not caught by the
        // Exception clause below and reported as a connection failure.
        throw e;
      } catch (Exception e) {
        e.printStackTrace();
        throw new SDPAPIException("o365.connection.failure", 4001, "Connection failure");
      }
    }
    // The remote check runs only when a credential field changed and the diff has no sync time or
    // status, so updates that only record sync progress make no remote call.
    if ( apiRequest.operation == EntityOperation.UPDATE && ((diff.containsKey("tenant_id") || diff.containsKey("client_id") || diff.containsKey("client_secret")) && (!diff.containsKey("next_sync_time") && !diff.containsKey("last_sync_time") && !diff.containsKey("status")))) {
      try {
        String o365clientId = currentBean.optString("client_id");
        String o365tenantId = currentBean.optString("tenant_id");
        String o365secretValue = currentBean.optString("client_secret");
        connectionJSON = O365Util.getInstance().getO365AccountDetails(o365clientId, o365tenantId, o365secretValue);
        // The stored record for this id is read to compare its tenant name with the one the new
        // credentials resolve to.
        JSONObject object = O365Util.getInstance().getO365AccountCredential(currentBean.optLong("id"));
        String result = connectionJSON.optString("Result");
        if ("Success".equals(result) && !connectionJSON.optString("TenantName").equals(object.optJSONObject("o365_account").optString("tenant_name"))) {
          throw new SDPAPIException("ae.admin.o365tenant.editdifferentusername", 4001, "Different Tenant name for same account.");
        }
      } catch (UnknownHostException e) {
        e.printStackTrace();
        throw new SDPAPIException("Microsoft is not reachable, Kindly check the internet connection",4001);
      } catch (SDPAPIException e) {
        throw e;
      } catch (Exception e) {
        e.printStackTrace();
        throw new SDPAPIException("o365.connection.failure", 4001, "Connection failure");
      }
    }
    // Schedule checks run on every add, and on an update unless the diff carries a sync time or
    // status.
    if ( (apiRequest.operation == EntityOperation.ADD) || (apiRequest.operation == EntityOperation.UPDATE && (!(diff.containsKey("next_sync_time") || diff.containsKey("last_sync_time")) && !diff.containsKey("status")))) {
      // start_date (with a non-null value) and frequency must come together. A start date given on
      // add or changed by an update must not be before the current time, and frequency must be 1
      // to 365 inclusive.
      if ( currentBean.has("start_date") && !currentBean.isNull("start_date") &&
              currentBean.optJSONObject("start_date").has("value") && !currentBean.optJSONObject("start_date").isNull("value") &&
              ( !currentBean.has("frequency") || currentBean.isNull("frequency") )) {
        throw new SDPAPIException("ae.admin.o365.schedule.frequency.validation", 4001, "Repeat(No. of days)");
      }
      else if ( (!currentBean.has("start_date") || currentBean.isNull("start_date") ||
              !currentBean.optJSONObject("start_date").has("value") || currentBean.optJSONObject("start_date").isNull("value")) && currentBean.has("frequency") && !currentBean.isNull("frequency")) {
        throw new SDPAPIException("ae.admin.o365.schedule.startdate.validation", 4001, "Start Date");
      } else if ( (apiRequest.operation == EntityOperation.ADD || diff.containsKey("start_date")) &&
              currentBean.has("start_date") && !currentBean.isNull("start_date") &&
              !(currentBean.optJSONObject("start_date").optString("value").isEmpty()) &&
              currentBean.optJSONObject("start_date").optLong("value") < System.currentTimeMillis() ) {
        throw new SDPAPIException("ae.admin.o365.schedule.startdate.currentdate.validation", 4001, "Start Date");
      }
      else if ( currentBean.has("frequency") && !currentBean.isNull("frequency") &&
              (currentBean.optLong("frequency") > 365 || currentBean.optLong("frequency") < 1)) {
        throw new SDPAPIException("ae.admin.o365.schedule.repeat.365days.warning", 4001, "Repeat No. of Days");
      }
      // next_sync_time is set to the start_date value whenever a start date is given on add or
      // changed by an update, which also overwrites any earlier next_sync_time.
      if ( (apiRequest.operation == EntityOperation.ADD || diff.containsKey("start_date")) &&
              currentBean.has("start_date") && !currentBean.isNull("start_date") &&
              !(currentBean.optJSONObject("start_date").optString("value").isEmpty())) {
        // next_sync_time takes the same {"value": millis} shape as start_date.
        currentBean.put("next_sync_time", new JSONObject().put( "value", currentBean.optJSONObject("start_date").optLong("value")));
      }
    }
    if (apiRequest.operation == EntityOperation.UPDATE &&
            (diff.containsKey("start_date") || diff.containsKey("frequency"))) {
      // The cast expects the bean to be an O365AccountBean; it marks that start_date or frequency
      // changed in this update.
      O365AccountBean bean = (O365AccountBean) currentBean;
      bean.setIsScheduleDataChange(true);
    }
    return isValidated;
  }

  @Override
  public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
    // The method signature does not carry the request, so it is taken from APIContext.
    APIRequest apiRequest = APIContext.getAPIRequest();
    // Only when the transient value "fromWebClient" is set is the secret treated as RSA-encrypted
    // and replaced with its plain text.
    if (apiRequest.getTransientValue("fromWebClient") != null) {
      if (newBean != null && newBean.has("client_secret") && !newBean.isNull("client_secret") && !newBean.optString("client_secret").isEmpty()) {
        String plainText = SecurityUtil.getInstance().decryptDataWithRSA((newBean.optString("client_secret")));
        newBean.put("client_secret", plainText);
      }
    }

    if(oldBean != null && newBean != null && apiRequest.operation == EntityOperation.UPDATE) {
      String oldClientSecret = null;
      String newClientSecret = null;

      // The old secret comes from the old bean if present, otherwise from the stored credential
      // record looked up by id.
      if(oldBean.has("client_secret")) {
        oldClientSecret = oldBean.getString("client_secret");
      }
      else {
        JSONObject oldO365Account  = O365Util.getInstance().getO365AccountCredential(oldBean.getId());

          if ( oldO365Account != null && oldO365Account.has("o365_account") && oldO365Account.getJSONObject("o365_account").has("client_secret") )
          {
            oldClientSecret  =  oldO365Account.getJSONObject("o365_account").optString("client_secret");

          }
      }

      if(newBean.has("client_secret")) {
        newClientSecret = newBean.getString("client_secret");
      }
      // Because decryption happens above, this compares plain texts; an equal secret is removed
      // from the new bean so it does not count as a change.
      if((oldClientSecret != null && newClientSecret != null) &&
              (oldClientSecret.equals(newClientSecret))) {
        newBean.remove("client_secret");
      }

      // An explicit JSON null credential_id is dropped, leaving the field absent rather than set
      // to null.
      if(newBean.has("credential_id") && newBean.get("credential_id") == JSONObject.NULL) {
        newBean.remove("credential_id");
      }

    }
    // The parent runs last, so it sees the decrypted and trimmed new bean.
    super.validateAndPreProcess(oldBean, newBean);
  }


}
