/*
 * Reads the single SMS configuration row, either from the cache entry SMS_CONFIGURATION or from
 * the SmsConfig table, and reports how SMS is sent. checkSmsConfigDetails runs the lookup as the
 * default helpdesk and its first owner, then puts the caller's thread-local helpdesk and user back
 * in a finally block. It returns a map with the keys smsMail and actionId, and sometimes
 * unicode_type. isSMSGatewayConfigured reduces that map to a yes or no answer. Callers reach the
 * class through one shared instance that is created eagerly.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.mdh.CustomList;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public class SmsConfigUtil {

    public static final String TABLE = "SmsConfig";
    public static final String SMSCONFIGID = "SMSCONFIGID";
    public static final String SMSMAIL = "SMSMAIL";
    public static final String SERVICEACTIONID = "SERVICEACTIONID";
    public static final String UNICODE_TYPE = "UNICODE_TYPE";

    private static final SmsConfigUtil SMS_CONFIG_UTIL = new SmsConfigUtil();
    private static final Logger LOGGER = Logger.getLogger(SmsConfigUtil.class.getName());
    public static SmsConfigUtil getInstance() {
        return SMS_CONFIG_UTIL;
    }

    public HashMap checkSmsConfigDetails() throws Exception
    {
        // Saved here so the finally block can restore them; otherwise the calling thread would
        // keep the default helpdesk identity after the call.
        Long oldHelpDesk = MDHThreadLocal.getHelpdesk();
        Long oldUserID = MDHThreadLocal.getUserId();
        HashMap hmp = new HashMap();
        try{
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            CustomList<Long> ITHelpDeskOwner = MDHSettings.getInstance().getHelpdeskOwnerIds(MDHSettings.getInstance().getDefaultHelpdeskId());
            MDHThreadLocal.setUserId(ITHelpDeskOwner.get(0));
            // On a cache miss the whole SmsConfig table is read and cached under this key,
            // registered with the table list SmsConfig.
            DataObject serviceListDO = (DataObject) CacheManager.getCacheRepository().getFromCache("SMS_CONFIGURATION");
            if(serviceListDO==null) {
                SelectQueryImpl sq1 = new SelectQueryImpl(new Table("SmsConfig"));
                sq1.addSelectColumn(Column.getColumn("SmsConfig", "*"));
                serviceListDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq1);
                List tableNames = new ArrayList();
                tableNames.add("SmsConfig");
                com.adventnet.persistence.cache.CacheManager.getCacheRepository().addToCache("SMS_CONFIGURATION", serviceListDO, tableNames);
            }
            Row sms_config_row = null;
            String unicode_type = null;
            // If the table is absent, nothing is put and the map comes back empty.
            if (serviceListDO.containsTable("SmsConfig")) {
                sms_config_row = serviceListDO.getFirstRow("SmsConfig");
                Boolean smsMail = (Boolean) sms_config_row.get("SMSMAIL");
                if (sms_config_row.get("UNICODE_TYPE") != null) {
                    unicode_type = (String) sms_config_row.get("UNICODE_TYPE");
                }
                // SMSMAIL is unboxed here, so a null value throws; the catch below then returns
                // the map still empty.
                if (smsMail) {
                    hmp.put("smsMail", smsMail);
                    hmp.put("actionId", null);
                } else {
                    hmp.put("smsMail", smsMail);
                    if (sms_config_row.get("SERVICEID") != null) {
                        // For example, SERVICEID 12 stores getActionID("send_sms", 12);
                        // unicode_type is added only on this branch.
                        hmp.put("actionId", IntegrationUtil.getInstance().getActionID("send_sms", sms_config_row.getLong("SERVICEID")));
                        hmp.put("unicode_type", unicode_type);
                    } else {
                        hmp.put("actionId", null);
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            MDHThreadLocal.setHelpdeskId(oldHelpDesk);
            MDHThreadLocal.setUserId(oldUserID);
        }
        return hmp;
    }

    /**
     * True only when smsMail is false and actionId is non-null; an empty map gives "null" from
     * String.valueOf, so the result is false.
     */
    public Boolean isSMSGatewayConfigured() throws Exception {
        HashMap hmp = checkSmsConfigDetails();
        // "smsMail" is absent when no SMS configuration could be read
        if(String.valueOf(hmp.get("smsMail")).equals("false") && hmp.get("actionId")!=null){
            return true;
        }
            return false;
    }

}
