/*
 * Consumes data-sync messages that arrive as a JSON array, handling each element on its own. For
 * each element it starts DataSyncUtil's per-sync state, fills in the source module, helpdesk, user
 * and instance id, switches the thread-local helpdesk and user, and passes the element to
 * consumeMQueueData. A finally block restores the earlier thread identity and resets the sync
 * state. Messages that are not JSON arrays are ignored.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.mfw.message.MessageListener;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncConsumer implements MessageListener {
    private static final Logger LOGGER = Logger.getLogger("SyncRule");
    @Override
    public void onMessage(Object message) {
        LOGGER.log(Level.INFO,"SyncConsumer called ");
        // Captured once, before the loop, so each element's finally block restores the identity
        // the listener thread had on entry.
        Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
        Long currentUserID = MDHThreadLocal.getUserId();
        if (message instanceof JSONArray) {
            JSONArray messageObjs = (JSONArray) message;
            for (int i = 0; i < messageObjs.length(); i++) {
                JSONObject messageObj = messageObjs.getJSONObject(i);
                try {
                    // optLong returns 0 for a missing key; helpdesk 0 is passed on as is, and user
                    // 0 becomes null below.
                    Long helpdeskID = messageObj.optLong("helpdesk");
                    Long userID = messageObj.optLong("userid");

                    // Starts the per-element sync state that the setters fill in; the finally
                    // block's resetCurrentSyncObject ends it, so state never carries over to the
                    // next element.
                    DataSyncUtil.getInstance().initCurrentSyncObject();
                    DataSyncUtil.getInstance().setSourceModuleID(messageObj.optLong("source_module"));
                    DataSyncUtil.getInstance().setHelpdeskID(helpdeskID);
                    DataSyncUtil.getInstance().setUserID(userID);
                    // A missing currentbean makes optJSONObject return null, so this line throws
                    // and the element is logged and skipped.
                    DataSyncUtil.getInstance().setInstanceID(messageObj.optJSONObject("currentbean").optLong("id"));

                    MDHThreadLocal.setHelpdeskId(helpdeskID);
                    MDHThreadLocal.setUserId(userID != 0L && userID != JSONObject.NULL ? userID : null);
                    DataSyncUtil.getInstance().consumeMQueueData(messageObj);
                } catch (Exception ex) {
                    // The exception is logged at INFO, one line per stack frame, and the loop goes
                    // on to the next element.
                    LOGGER.log(Level.INFO, "Exception while processing sync bean "+ex.getMessage());
                    StackTraceElement[] traceElements = ex.getStackTrace();
                    Arrays.stream(traceElements).forEach(traceElement -> LOGGER.log(Level.INFO, " at " + traceElement.toString()));
                } finally {
                    MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
                    MDHThreadLocal.setUserId(currentUserID);
                    DataSyncUtil.getInstance().resetCurrentSyncObject();
                }
            }
        }
    }
}
