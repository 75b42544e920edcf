/*
 * Reacts to comment events on either side of the database write. Before the write, it processes
 * mentions for adds and updates when the "mentions" config is supported, and adjusts the comment
 * count of a solution on adds and deletes. After the write, outside the ESM directory, it fills
 * the bean from transient request values, runs custom triggers and sends mention or reply
 * notifications, through a queued job when the scheduler runs and inline otherwise. It also
 * updates solution comment counts when visibility changes and writes a user audit entry for
 * "reply" requests.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.comment.CommentUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentListener implements EntityListener {
    
    private static final Logger LOGGER = Logger.getLogger(CommentListener.class.getName());

    @Override
    public void beforeDBEvent(EntityEvent entityEvent) throws Exception {
        EventType eventType = entityEvent.getType();
		String parentEntity = CommentUtil.getInstance().getParentEntity(entityEvent.request);

        if (eventType == EventType.ADD || eventType == EventType.UPDATE) {
			if (CommentUtil.getInstance().isConfigSupported("mentions", entityEvent.request)) {
				CommentUtil.getInstance().handleMentions(entityEvent);
			}
        }
		// Solution counts change here only for adds and deletes; a visibility change on update is
		// handled after the write.
		if ( "solution".equalsIgnoreCase(parentEntity) && ( eventType == EventType.DELETE || eventType == EventType.ADD )) {
				CommentUtil.getInstance().updateSolCommentCount(entityEvent, eventType);
		}
    }

    @Override
    public void afterDBEvent(EntityEvent entityEvent) throws Exception {
        APIRequest apiRequest = entityEvent.request;
        EventType eventType = entityEvent.getType();
		String parentEntity = CommentUtil.getInstance().getParentEntity(entityEvent.request);
        CommentBean bean = (CommentBean)entityEvent.new_beanobj;
        boolean isDyanmicEntity = entityEvent.getNavigationInfo().getParentEntity().isDynamicEntity();
		// The ESM directory gets no mentions, triggers or notifications, but the solution and
		// reply-audit steps below still run.
		if ( !MDHThreadLocal.isESMDirectory() && ( eventType == EventType.ADD || eventType == EventType.UPDATE )) {
			// These transient values come from earlier processing of the same request; a missing
			// value leaves the bean's field null.
			bean.setMentions((List<Long>)apiRequest.getTransientValue("mentions"));
			bean.setParentBean((CommentBean)apiRequest.getTransientValue("parentCommentBean"));
			bean.setParentEntity(parentEntity);
			bean.setParentEntityId(apiRequest.navigationInfo.getEntityIdInPath(parentEntity));
			CommentUtil.getInstance().handleCustomtriggers(entityEvent);
            ArrayList<String> notTypes = new ArrayList<>();
            List<Long> mentions = bean.getMentions();
            if(mentions!=null && !mentions.isEmpty()){
                notTypes.add("comment-mention");
            }
            // A reply notice goes out unless the parent comment's owner is already mentioned. E.g.
            // mentions [5,7] with parent owner 7 gives only "comment-mention", while mentions [5]
            // gives both types.
            if(bean.getParentBean()!=null && (mentions == null || mentions.isEmpty() || !mentions.contains(bean.getParentBean().getCommentOwner()))) {
                notTypes.add("comment-reply"); 
            }
            if (notTypes.size()>0) {
                try {
                    // With the scheduler running, the work goes to a one-time
                    // COMMENT_NOTIFICATION_JOB; the bean and types travel in the object store, and
                    // the JSON carries the ids, path and mentions.
                    if (JobScheduler.isJobSchedulerRunning()) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("ENTITY_NAME", "Comment");
                        jsonObject.put("NOTIFY_FROM", "CommentAPI");
                        jsonObject.put("ENTITY_ID", bean.getId());
                        jsonObject.put("path", APIFrameworkUtil.getPath(entityEvent.getNavigationInfo(), entityEvent.getEntity(), bean.getId()));
                        jsonObject.put("mentions",new JSONArray(mentions)); 
                        JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
                        jobInputObjectStore.addObject("commentBean", bean);
                        jobInputObjectStore.addObject("notTypes",notTypes);
                        JobInput jobInput = new JobInput(jsonObject);
                        JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore,JobExecutorEnum.COMMENT_NOTIFICATION_JOB);
                    } else {
                        CommentUtil.getInstance().sendNotifications(bean, entityEvent.getNavigationInfo(), notTypes);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception while notifying comments : "+e);
                }
            }
		}
		if ( "solution".equalsIgnoreCase(parentEntity) && eventType == EventType.UPDATE ) {
				Boolean oldval = (Boolean)entityEvent.old_ro_beanobj.getBoolean("is_public");
				Boolean newval = (Boolean)entityEvent.new_beanobj.getBoolean("is_public");
				if ( oldval != newval ) {	
					// The solution ID is taken from the grandparent when the path has one, and
					// from the direct parent otherwise.
					Long parentId = apiRequest.navigationInfo.getGrandParentInfo() != null ?  apiRequest.navigationInfo.getGrandParentInfo().getParentId() : apiRequest.navigationInfo.getParentId();
					// The bridge class is loaded by name at run time, and a new instance is made
					// on each visibility change.
					AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					// newval is the comment's new visibility
					sdpBridge.updateCommentCount(newval, parentId);	
				}
		}
        // The audit module is the parent entity's name for dynamic entities and the bean's stored
        // parent entity otherwise; module_id is the navigation parent's ID.
        if ("reply".equals(apiRequest.convenienceOperationName)) {
            JSONObject userAudit = new JSONObject();
            userAudit.put("action", eventType);
            userAudit.put("module", isDyanmicEntity ? entityEvent.getNavigationInfo().getParentEntity().getName() : bean.getParentEntity());
            userAudit.put("module_id", entityEvent.getNavigationInfo().getParentId());
            userAudit.put("mode", "application");
            userAudit.put("sub_module", "comment_reply");
            userAudit.put("sub_module_id", bean.getId());
            UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
        }
    }
}
