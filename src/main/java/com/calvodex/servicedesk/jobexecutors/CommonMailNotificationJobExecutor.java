/*
 * Sends mention notifications for a note as a scheduled job. When the input's ENTITY_NAME is
 * NOTES, execute mails the mentioned addresses through NotesAPIUtil, then sends a tech-space
 * notification to the mentioned user ids through a bridge class loaded by reflection. For any
 * other entity name it only logs success. The timeout and failure handlers log and then defer to
 * BaseJobExecutorImpl, which writes the system-log entry.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;

import java.util.ArrayList;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonMailNotificationJobExecutor extends BaseJobExecutorImpl{
    private static final Logger LOGGER = Logger.getLogger(CommonMailNotificationJobExecutor.class.getName());

    public CommonMailNotificationJobExecutor(JobInfoObject jobInfoObject) {
        super(jobInfoObject);
        LOGGER.log(Level.FINE, "Constructor called with jobInfoObject: {0}", this.jobInfoObject);
    }

    public void execute() throws Exception {
        LOGGER.log(Level.INFO,"Started processing job Id::{0}", jobInfoObject.getJobId());
        LOGGER.log(Level.FINE,"jobInfoObject: {0}", jobInfoObject);

        JobInput jobInput = jobInfoObject.getJobInput();
        // The stored objects must already be loaded, normally by the base class's
        // loadJobInputObjectStore, for NotesDO to be found here.
        JobInputObjectStore jobInputObjectStore = jobInfoObject.getJobInputObjectStore();
        JSONObject jobInputJSONObject = jobInput.toJSONObject();
        LOGGER.log(Level.FINE,"execute:::jobInput: {0}; jobInputObjectStore: {1}",new Object[]{jobInput,jobInputObjectStore});

        String entityName = jobInputJSONObject.optString("ENTITY_NAME");
        if("NOTES".equals(entityName)){
            DataObject notesDO = (DataObject) jobInputObjectStore.getObject("NotesDO");
            String toAddress = jobInputJSONObject.optString("MENTION_EMAILS");
            JSONObject mentionExtraParam = jobInputJSONObject.optJSONObject("MENTION_EXTRA_PARAM");
            String primaryEntity = jobInputJSONObject.optString("PARENT_ENTITY");
            // optLong yields 0 when PARENT_ENTITY_ID is absent, and that 0 is passed to both
            // notifications.
            Long primaryEntityId = jobInputJSONObject.optLong("PARENT_ENTITY_ID");
            String template = jobInputJSONObject.optString("NOTIFY_TEMPLATE");
            String baseTable = jobInputJSONObject.optString("BASE_TABLE");
            String securityEntity = jobInputJSONObject.optString("NOTE_ENTITY");
            // NOTE_ENTITY names the entity used for the security check. The same lookup is
            // repeated below to resolve the description field.
            NotesAPIUtil.getInstance(primaryEntity).sendImmediateMentionNotification(template, toAddress, "E-Mail", notesDO, mentionExtraParam, primaryEntity, primaryEntityId, baseTable,Entity.getByName(securityEntity));
            //tech space notification
            String notifyType = NotesAPIUtil.getInstance(primaryEntity).getNotifyTypeForDynamicNotification(primaryEntity);
            String module = NotesAPIUtil.getInstance(primaryEntity).getModuleNameForDynamicNotification(primaryEntity);
            JSONArray mentionUsers = jobInputJSONObject.optJSONArray("MENTION_USERS");
            ArrayList<Long> mentions = new ArrayList<>();
            // An absent or empty MENTION_USERS array leaves the list empty, but the tech-space
            // notification is still sent.
            if(mentionUsers != null && mentionUsers.length() > 0) {
                for(int i=0;i< mentionUsers.length();i++){
                    mentions.add(mentionUsers.getLong(i));
                }
            }
            JSONObject notesInfo = null;
            Entity entity = Entity.getByName(securityEntity);
            // notesInfo stays null when the data object is missing or empty, lacks the base table,
            // or holds an empty description. The notification then goes out without note text.
            if (notesDO != null && !notesDO.isEmpty() && notesDO.containsTable(baseTable)) {
                Row noteRow = notesDO.getFirstRow(baseTable);
                Field descriptionField = EntityFields.getFieldByName(entity, "description");
                // The description column is resolved through the entity's field metadata rather
                // than a fixed column name.
                String note = (String) noteRow.get(descriptionField.getColumnName());
                if (note != null && !note.isEmpty()) {
                    notesInfo = new JSONObject();
                    notesInfo.put("note", note);
                }
            }

            // The bridge implementation is instantiated by class name at runtime. A class-loading
            // or instantiation error propagates out of execute and reaches the failure handling.
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            sdpBridge.sendTechSpaceNotification(notifyType, module, primaryEntityId, mentions, notesInfo);
        }

        LOGGER.log(Level.INFO,"Successfully executed the job Id:: {0}", jobInfoObject.getJobId());
    }

    @Override
    public void onJobExecutionTimeOut(TimeoutException toe)throws Exception{
        LOGGER.log(Level.SEVERE,"onJobExecutionTimeOut handling for the jobId: {0}", jobInfoObject.getJobId());
        super.onJobExecutionTimeOut(toe);
    }

    @Override
    public void onJobExecutionFailure(Exception e)throws Exception{
        LOGGER.log(Level.SEVERE,"onJobExecutionFailure for JobId:: {0}", jobInfoObject.getJobId());
        super.onJobExecutionFailure(e);
    }
}
