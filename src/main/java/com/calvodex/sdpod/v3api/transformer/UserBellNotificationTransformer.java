/*
 * Builds the client-facing form of a user's bell notification by writing a display message, a
 * helpdesk summary and client-local date and time back into the entity JSON. transformEntityJSON
 * reads the notification's type, module id, owner and time. It asks TechnicianSpaceUtil for the
 * message text and MDHSettings for the helpdesk of the module. In a multi-helpdesk setup it
 * appends the helpdesk name to the message unless the notification type is marked common. The
 * static date helper labels today's and yesterday's timestamps with localized words and formats
 * older ones as client dates.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public class UserBellNotificationTransformer extends EntityTransformer{
  public UserBellNotificationTransformer(Entity entity) {
    super(entity);
  }

  public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navigationInfo) throws Exception {
    String notifyType = null;
    String display_message = null;
    // "-" stays the sender when owner is missing, JSON null, or serialises as the string "null".
    String senderName = "-";
    Long userId = ServiceDeskUtil.getInstance().getUserId();
    // optLong gives 0 when module_id is absent, and that 0 is then used for the helpdesk lookup.
    Long moduleId = entityJSON.optLong("module_id");
    notifyType = entityJSON.getString("type");

    if(entityJSON.has("owner") && entityJSON.get("owner") != null && !"null".equals(entityJSON.get("owner").toString()))
    {
      senderName = entityJSON.getJSONObject("owner").getString("name") ;
    }
    Long helpdeskId = MDHSettings.getInstance().getHelpdeskId(moduleId);
    Boolean isHelpdeskOwner = MDHSettings.getInstance().isPortalOwnerForHelpdesk(helpdeskId, userId);

    // The returned data must contain display_message, and it may also supply is_account_locked,
    // domain_id and module_id, which are copied below.
    JSONObject data = TechnicianSpaceUtil.getInstance().getDisplayMessage(senderName,moduleId,notifyType,userId);
    display_message = data.getString("display_message");
    // The notification must carry a time object with a numeric value, otherwise getJSONObject or
    // getLong throws.
    JSONObject timeobj = getClientDateTimeObjForUserNotification(entityJSON.getJSONObject("time").getLong("value"));
    JSONObject clientTime = new JSONObject();
    clientTime.put("date",timeobj.getString("date"));
    clientTime.put("time",timeobj.getString("time"));
    JSONObject helpdesk = new JSONObject();
    helpdesk.put("is_owner",isHelpdeskOwner);
    helpdesk.put("name",MDHSettings.getInstance().getHelpdeskName(helpdeskId));
    helpdesk.put("status",MDHSettings.getInstance().getHelpdeskStatus(helpdeskId));
    helpdesk.put("id",helpdeskId);
    entityJSON.put("helpdesk",helpdesk);
    entityJSON.put("client_time",clientTime);

    DataObject notifAttrDO=TechnicianSpaceUtil.getInstance().getNotificationAttributesDO();
    // Looks up the attribute row whose NOTIFY_TYPE equals this notification's type; its
    // ISCOMMONNOTIFICATION flag decides the suffix below.
    Row notifAtrrRow = notifAttrDO.getRow("NotificationAttributes", new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), notifyType, QueryConstants.EQUAL));
    if(MDHSettings.getInstance().isMDHSetup() && !notifAtrrRow.getBoolean("ISCOMMONNOTIFICATION")){
      // For a helpdesk named "IT", a message "X" becomes "X - IT".
      display_message = display_message+" - "+MDHSettings.getInstance().getHelpdeskName(helpdeskId);
    }

    entityJSON.put("display_message",display_message);
    if("account-locked".equals(notifyType)&& data.has("is_account_locked")){
      entityJSON.put("is_account_locked",data.getBoolean("is_account_locked"));
    }
    // Only the four count notification types expose domain_id.
    if("tech-count".equals(notifyType)||"req-count".equals(notifyType)||"azure-req-count".equals(notifyType)||"azure-tech-count".equals(notifyType))
    {
      entityJSON.put("domain_id",data.get("domain_id"));
    }
    // A module_id from the message data replaces the incoming one and is stored as a string.
    if(data.has("module_id")){
      entityJSON.put("module_id",data.get("module_id").toString());
    }
  }

  /**
   * value may be any object whose toString parses as a long timestamp. Today is checked before
   * yesterday, and each check uses the inclusive date1 to date2 bounds from DateTime. A timestamp
   * outside both ranges gets the client date format.
   */
  public static JSONObject getClientDateTimeObjForUserNotification(Object value) throws Exception{

    JSONObject jsonObject = new JSONObject();
    Long date = new Long(value.toString());
    String formatedDate = null;
    Hashtable today = DateTime.determine_From_To_Times("today");
    long todayfromdate = ((Long)today.get("date1")).longValue();
    long todaytodate = ((Long)today.get("date2")).longValue();

    Hashtable yesterday = DateTime.determine_From_To_Times("yesterday");
    long yesterdayfromdate = ((Long)yesterday.get("date1")).longValue();
    long yesterdaytodate = ((Long)yesterday.get("date2")).longValue();

    if( todayfromdate<=date && date<=todaytodate)
    {
      formatedDate = PlaceHolderUtil.getI18NValueForPlaceHolders("today");
    }
    else if(yesterdayfromdate<=date && date<=yesterdaytodate)
    {
      formatedDate = PlaceHolderUtil.getI18NValueForPlaceHolders("yesterday");
    }
    else
    {
      formatedDate = SDPAPIUtil.getClientDate(date);
    }
    jsonObject.put("date",formatedDate);
    // The time is formatted for every timestamp, whichever date label was chosen.
    jsonObject.put("time",SDPAPIUtil.getClientTime(new Long(value.toString())));
    return jsonObject;

  }
}
