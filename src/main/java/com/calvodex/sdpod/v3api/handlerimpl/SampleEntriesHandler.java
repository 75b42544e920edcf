/*
 * Loads or removes the sample data set through an API request, either queuing the work as a
 * one-time background job or running it inline. Each request is audited first, then rejected
 * unless it comes from the web client, no sample data scheduler is running, and the license and
 * portal checks pass. A stored global setting tells whether sample data is present: load runs only
 * when it is false and remove only when it is true. Every outcome is returned as a localized
 * message in the entity response.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.SampleEntriesUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.utils.ImplAssistUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SampleEntriesHandler extends DefaultEntityHandler{

	public SampleEntriesHandler(Entity entity) {
		super(entity);
	}
	private static final Logger LOGGER = Logger.getLogger(SampleEntriesHandler.class.getName());

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception{
		boolean isFromWebClient = apiRequest.isFromWebClient();
    	// Audit logging happens before any check, so rejected requests are logged too.
    	JSONObject userAuditJSON =TechnicianSpaceUtil.getInstance( ).getUserAuditJSON(apiRequest,apiRequest.convenienceOperationName);
		UserAuditUtil.getInstance( ).addUserAuditLogs(userAuditJSON, null);
		
		String operation = apiRequest.convenienceOperationName;
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operation);
		EntityMessages em = new EntityMessages();
		boolean isSampleJobSchedulerRunning = SampleEntriesUtil.getInstance().getSampleSchedulerStatus();
		LOGGER.log(Level.INFO, "isSampleJobSchedulerRunning:::" +isSampleJobSchedulerRunning);
		if(!isFromWebClient) {
			em.addLocalizedMesasge(MessageType.FAILED, "sdp.common.operation.autherror");
			er.addMessages(em);
			return new APIResult(er);
		}
		if(isSampleJobSchedulerRunning) {
			em.addLocalizedMesasge(MessageType.FAILED, "sample.data.scheduler");
			er.addMessages(em);
			return new APIResult(er);
		}
		String licenseType = Wield.getInstance().getUserType();
		boolean isITPortal = MDHSettings.getInstance().isITHelpdesk();
		boolean isAdminDataAdded = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("SAMPLE_DATA", "SAMPLE_ENTRIES", "false"));
		// With license type T this always passes. Otherwise the portal must be an IT helpdesk and
		// the sample data setting must already be true. Example: another license on an IT helpdesk
		// with no sample data yet is rejected.
		if(!"T".equals(licenseType) && !isITPortal || !"T".equals(licenseType) && !isAdminDataAdded) {
			em.addLocalizedMesasge(MessageType.FAILED, "sdp.common.operation.autherror");
			er.addMessages(em);
			return new APIResult(er);
		}
		Long loggedInUserId = apiRequest.userId;
		// Reads the same setting as isAdminDataAdded; when the config is absent it defaults to
		// false, meaning no sample data is loaded.
		boolean isSampleDataAdded = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("SAMPLE_DATA", "SAMPLE_ENTRIES", "false"));
		if("load".equals(operation) && apiRequest.operation.equals(EntityOperation.ADD)) {
			if(isSampleDataAdded) {
				em.addLocalizedMesasge(MessageType.FAILED, "sample.data.add.error");
				er.addMessages(em);
				return new APIResult(er);
			}
			
			JSONObject inputObj = apiRequest.inputData.getInputJSON();
			String selectedIndustry = "default";
			if(inputObj != null && inputObj.has("sample_entry")) {
				JSONObject sampleEntryObj = inputObj.getJSONObject("sample_entry");
				// getString throws if sample_entry has no industry; an empty industry falls back
				// to default.
				selectedIndustry = sampleEntryObj.getString("industry");
				if("".equals(selectedIndustry)) {
					selectedIndustry = "default";
				}
			}
			// Set before queuing or loading, so the plan status has already changed even when the
			// inline load later reports a failure.
			ImplAssistUtil.getInstance().changePlanStatus("inactive");
			// With the scheduler up, only the job is queued and the reply reports initialization;
			// the load itself is not done in this request.
			if(JobScheduler.isJobSchedulerRunning()) {
				JSONObject jobInputJson = new JSONObject();
				jobInputJson.put("action", "SAMPLE_ENTRIES");
				jobInputJson.put("operation", "ADD");
				jobInputJson.put("user_id", loggedInUserId);
				jobInputJson.put("selected_industry", selectedIndustry);
				JobInput jobInput = new JobInput(jobInputJson);
				JobQueue.addOneTimeJobToQueue(jobInput, null, JobExecutorEnum.COMMON_ACTIONS_JOB);
				em.addLocalizedMesasge(MessageType.SUCCESS, "sample.data.addition.initialized");
			}else {
				JSONObject sampleData = SampleEntriesUtil.getInstance().addSampleData(loggedInUserId, selectedIndustry);
				String responseStatus = sampleData.getString("status");
				if("SUCCESS".equals(responseStatus)) {
					em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.common.success");
				}
				else {
					String failed_entities = sampleData.optString("failed_entities");
					// On failure, the failed_entities text from the result is passed as the
					// message key.
					em.addLocalizedMesasge(MessageType.FAILED, failed_entities);
				}
			}
			er.addMessages(em);
			return new APIResult(er);
		}
		if("remove".equals(operation) && apiRequest.operation.equals(EntityOperation.DELETE)) {
			if(!isSampleDataAdded) {
				em.addLocalizedMesasge(MessageType.FAILED, "sample.data.del.error");
				er.addMessages(em);
				return new APIResult(er);
			}
			// As with load, the plan status changes before the delete is queued or run.
			ImplAssistUtil.getInstance().changePlanStatus("ongoing");
			if(JobScheduler.isJobSchedulerRunning()) {
				JSONObject jobInputJson = new JSONObject();
				jobInputJson.put("action", "SAMPLE_ENTRIES");
				jobInputJson.put("operation", "DELETE");
				jobInputJson.put("user_id", loggedInUserId);
				JobInput jobInput = new JobInput(jobInputJson);
				JobQueue.addOneTimeJobToQueue(jobInput, null, JobExecutorEnum.COMMON_ACTIONS_JOB);
			}else {
				SampleEntriesUtil.getInstance().deleteSampleEntriesData(loggedInUserId);
			}
			// Reported as initialized whether the delete was queued or has already run inline.
			em.addLocalizedMesasge(MessageType.SUCCESS, "sample.data.deletion.initialized");
		}
		// Operation names other than load and remove, or either name with the wrong operation
		// type, fall through here with no message added.
		er.addMessages(em);
		return new APIResult(er);
	}
}
