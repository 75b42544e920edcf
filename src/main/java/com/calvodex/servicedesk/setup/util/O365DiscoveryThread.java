/*
 * Runs one Office 365 discovery pass on its own thread for the account, user and help desk given
 * to the constructor. For the "sync_now" operation with a non-null account, the audit JSON comes
 * from O365Util's sync call. An exception in that step turns the audit into a Failed status with a
 * comment. Whatever happened, the finally block stamps last_sync_time on the audit and saves it as
 * an UPDATE on o365_account, so a record is written after failures and for other operation values
 * too.
 */
package com.calvodex.servicedesk.setup.util;

import com.calvodex.mdh.MDHThreadLocal;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class O365DiscoveryThread extends Thread{
    private Long accountId = null;
    private String operation = null;
    private Long helpDeskId = null;
    private Long userId = null;
    private static Logger logger = null;
    
    public O365DiscoveryThread(Long accountId, String operation, Long helpDeskId, Long userId){
        this.accountId = accountId;
        this.operation = operation;
        this.helpDeskId = helpDeskId;
        this.userId = userId;
        this.logger = Logger.getLogger(O365DiscoveryThread.class.getName());
    }
    
    @Override
    public void run() { 
        JSONObject auditJSON = new JSONObject();
        // Context is bound on this worker thread before any O365Util call, so the sync and the
        // save run with this user and help desk.
        MDHThreadLocal.setUserId(this.userId);
        MDHThreadLocal.loadHelpdeskDetails(this.helpDeskId);
        try {
            logger.log(Level.INFO,"O365 discovery started at");
            if("sync_now".equals(this.operation)) {
                if(this.accountId != null) {
                    // The returned JSON replaces the empty audit, so a sync that throws leaves the
                    // audit empty apart from the failure fields added below.
                    auditJSON = O365Util.getInstance().syncNowOperation(this.accountId);
                }
                else
                    logger.log(Level.INFO,"EXCEPTION : O365 discovery Scan has been scheduled without any O365 account.");
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO,"Some issue happened in scan O365DiscoveryThread....");
            e.printStackTrace();
            // For example, a message of "timeout" gives scan_comments "O365 discovery failed :
            // timeout".
            auditJSON.put("status", new JSONObject().put("name", "Failed"));
            auditJSON.put("scan_comments", "O365 discovery failed : "+e.getMessage());
        }
        finally {
            // The nested try logs a failed save instead of letting it escape run().
            try{
                logger.log(Level.INFO,"After O365 discovery updating last sync time.");
                auditJSON.put("last_sync_time", System.currentTimeMillis());
                O365Util.getInstance().saveO365Details("o365_account", auditJSON, "UPDATE", this.accountId);
            }catch(Exception e){
                logger.log(Level.INFO,"Exception occured while updating the O365 scanned data.");
                e.printStackTrace();
            }
            logger.log(Level.INFO,"O365 discovery completed at");
        }
    }     
        
}
