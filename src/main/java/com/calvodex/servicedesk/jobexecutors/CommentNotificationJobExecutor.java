package com.calvodex.servicedesk.jobexecutors;

import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.comment.CommentUtil;

import java.util.List;

import org.json.JSONObject;

/**
 * Sends the notifications of a comment (commentBean and notTypes of the object store) for the
 * record of the comment's path.
 */
public class CommentNotificationJobExecutor extends BaseJobExecutorImpl {

    public CommentNotificationJobExecutor(JobInfoObject jobInfoObject) {
        super(jobInfoObject);
    }

    public void execute() throws Exception {
        JSONObject input = jobInfoObject.getJobInput().toJSONObject();
        CommentUtil.getInstance().sendNotifications((com.calvodex.sdpod.v3api.bean.CommentBean) jobInfoObject.getJobInputObjectStore().getObject("commentBean"),
                APIFrameworkUtil.getNavigationInfo(input.getString("path")), (List<String>) jobInfoObject.getJobInputObjectStore().getObject("notTypes"));
    }
}
