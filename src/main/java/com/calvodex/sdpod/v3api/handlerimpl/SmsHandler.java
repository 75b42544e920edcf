/*
 * Serves the admin SMS settings entity and adds a "send_sms" operation. getDiff adds one history
 * entry that says how SMS sending is configured, based on the input bean of the current request.
 * handleOperation handles send_sms itself and passes every other operation to the parent handler.
 * For send_sms it rejects demo builds and users without ModifyRequests, sends through
 * NotificationFactory, and parses the returned string as JSON. With a gateway configured it
 * reports provider, response, credits and description; a result that cannot be read as JSON is
 * reported as a Mobile Service send with the raw result as a message ID.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.SmsConfigUtil;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SmsHandler extends AdminEntityHandler {

	private static final Logger SMS_HANDLER_LOG = Logger.getLogger(IntegrationHandler.class.getName());

	public SmsHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		// Starts from the parent's field differences and appends at most one extra "name" entry.
		// Its old value is null, so it reads as a newly set value.
		List<FieldDiff> fieldDiffs = super.getDiff(olddo, newdo);
		// The bean comes from the thread's current API request, not from olddo or newdo, so the
		// entry reflects what the caller sent.
		EntityBeanObject inputBean = APIContext.getAPIRequest().inputData.getCurrentBeanObject();
		if(inputBean.has("integration") && inputBean.getJSONObject("integration").has("name")) {
			String msg="Send SMS is configured through SMS Gateway Provider";
			msg+="("+inputBean.getJSONObject("integration").getString("name")+")";
			// When sms_mail is true, the mobile provider text replaces the gateway text and a
			// system log entry is written. For example, integration name "X" with sms_mail false
			// gives "Send SMS is configured through SMS Gateway Provider(X)".
			if(inputBean.optBoolean("sms_mail")) {
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "SMS Settings", "Send SMS is configured through Mobile Service Provider", "", 2, 2);
				msg="Send SMS is configured through Mobile Service Provider";
			}
			fieldDiffs.add(new FieldDiff("name", null,msg));
			
		}
		return fieldDiffs;
	}
	
	/**
	 * Deletes of this entity record no history.
	 */
	protected boolean isHistoryToBeCapturedForDelete() {
		return false;
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		// Only send_sms is handled here; any other convenience operation falls through to the
		// parent at the end.
		if (apiRequest.convenienceOperationName.equals("send_sms")) {
			APIResult response = null;
			JSONObject output_json = new JSONObject();
			response = new APIResult(new EntityOrRelationshipResponse("send_sms"));
			SMS_HANDLER_LOG.log(Level.INFO, "Inside sendSMSHandler function of SDPAPISendSmsExecutor ");
			// The demo build check runs before the role check, so demo builds reject even users
			// who hold the role.
			if (SDDataManager.getInstance().isDemoBuild()) {
				throw (new SDPAPIException("sdp.setup.orgdef.demoonline.jserror", 4002));
			}
			if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) {
				JSONObject inputData = apiRequest.inputData.getInputJSON();
				JSONObject send_sms = inputData.getJSONObject("send_sms");
				// message and recipients are required. A missing one makes getString throw here,
				// outside the try blocks, before anything is sent.
				String message = send_sms.getString("message");
				String recipients = send_sms.getString("recipients");
				String from = "";
				String sender_id ="";
				String title = ""; 
				if (send_sms.has("sender_id")) {
					sender_id = send_sms.getString("sender_id");
				}
				// title defaults to the empty string when absent.
				if (send_sms.has("title")) {
					title = send_sms.getString("title");
				}
				String module = new String("Send_SMS_API");
				// No module record id is passed; moduleId stays null for this call.
				Long moduleId = null;
				try {
					Long userID = apiRequest.userId;
					String sms_results = NotificationFactory.getInstance().sendSMSNotification(module, moduleId,recipients, title, message, userID);
					try {
						// The result is read as JSON with an is_sms_sent flag. On failure, its
						// "response" field holds another JSON string, which replaces smsResults so
						// that data, credits and description come from the nested details.
						JSONObject smsResults = new JSONObject(sms_results);
						Boolean is_sms_sent = (Boolean)smsResults.get("is_sms_sent");
						if (!is_sms_sent) {
							JSONObject result_response = new JSONObject(smsResults.getString("response"));
							smsResults = result_response;
						}
						JSONObject integrations = new JSONObject();
						HashMap hmp = SmsConfigUtil.getInstance().checkSmsConfigDetails();
						// Gateway fields are filled only when an SMS gateway is configured;
						// otherwise output_json stays the empty object created at the top. The
						// provider name is resolved from the configured actionId through the
						// integration service.
						if (SmsConfigUtil.getInstance().isSMSGatewayConfigured()) {
							Long serviceID = IntegrationUtil.getInstance().getServiceID((Long) hmp.get("actionId"));
							JSONObject service = IntegrationUtil.getInstance().getServiceDetails(serviceID);
							String servicename = service.getString("name");
							integrations.put("provider", servicename);
							integrations.put("response", smsResults.get("data"));
							integrations.put("credits", smsResults.get("credits"));
							integrations.put("description", smsResults.get("description"));
							integrations.put("is_sms_sent", is_sms_sent);
							output_json = integrations;
							// A failed gateway send raises an error that carries the integrations
							// details, and both catch blocks rethrow it unchanged.
							if (!is_sms_sent) {
								throw (new SDPAPIException("api.send_sms.failed", 4001, integrations));
							}
						}
					} catch (Exception e) {

						// Rethrowing here stops the gateway failure above from being turned into
						// the success response below.
						if (e instanceof SDPAPIException) {
							throw e;
						}
						// Any other failure while parsing or reading the result, such as a string
						// that is not JSON, is reported as sent through Mobile Service. The raw
						// result is wrapped under messageID.
						JSONObject Results = new JSONObject();
						Results.put("provider", "Mobile Service");
						JSONObject msgID = new JSONObject("{'messageID':"+sms_results+"}");
						Results.put("is_sms_sent", true);
						Results.put("response", msgID);
						output_json = Results;
					}

					response.er.setData(output_json);
				} catch (Exception e) {

					// API errors pass through as they are. Any other error, including one from
					// sendSMSNotification, is printed and replaced by a generic send failure.
					if (e instanceof SDPAPIException) {
						throw e;
					}

					e.printStackTrace();
					throw (new SDPAPIException("api.send_sms.failed", 4001));

				}

			} else {
				// Users without the ModifyRequests role get an authorisation error.
				throw (new SDPAPIException("sdp.common.operation.autherror", 4002));
			}
			return response;
		}

		return super.handleOperation(apiRequest);
	}
	
}
