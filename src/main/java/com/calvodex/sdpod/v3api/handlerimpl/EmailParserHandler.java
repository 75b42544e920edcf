/*
 * Saves the email parser settings of the mail module through the v3 API and passes every other
 * operation to MailHandler. saveEmailParser validates the subject and delimiter from the
 * email_parser input. It then writes the enabled flag, subject and delimiter as GlobalConfig rows
 * under the EMAIL_PARSER category, and records a config history entry with old and new values. It
 * returns the saved settings with sample content. Validation failures and exceptions both come
 * back as messages in the result rather than as thrown errors.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EmailParserHandler extends MailHandler {
	private static final Logger LOGGER = Logger.getLogger(EmailParserHandler.class.getName());

	public EmailParserHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		// The operation name is matched exactly and case-sensitively.
		if (apiRequest.convenienceOperationName.equals("save_email_parser")) {
			return saveEmailParser(apiRequest);
		} else {
			return super.handleOperation(apiRequest);
		}
	}

	protected APIResult saveEmailParser(APIRequest apiRequest) {
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("email_parser");
		EntityMessages message = new EntityMessages();
		try {
			JSONObject inputJSON = apiRequest.inputData.getInputJSON().optJSONObject("email_parser");
			HashMap<String, Object> paramsMap = new HashMap<>();

			try {
				paramsMap.put("module", "email_parser");
				paramsMap.put("operation", "edit");
				LOGGER.log(Level.INFO, "Going to save mail parser settings");
				// A missing email_parser object leaves inputJSON null, so these reads throw and
				// the outer catch reports a server error.
				Boolean parseEnabled = inputJSON.optBoolean("email_parser", false);
				String emailCommandSubject=inputJSON.optString("email_parser_subject", "");
				String emailCommandDelimiter=inputJSON.optString("email_parser_delimiter", "");
				boolean isValid=true;
				// Checks run in order and stop at the first failure: an empty subject, then an
				// empty delimiter, then a subject equal, ignoring case, to the other parser
				// subject the bridge returns. Only that one message is reported.
				if(MailUtilities.isNullOrEmptyString(emailCommandSubject)) {
					message.addLocalizedMesasge(MessageType.FAILED, "sdp.admin.email.mailparser.subjectError");
					isValid=false;
				}
				else if(MailUtilities.isNullOrEmptyString(emailCommandDelimiter)) {
					message.addLocalizedMesasge(MessageType.FAILED, "sdp.admin.email.mailparser.delimiterError");
					isValid=false;
				}
					
				else {
					// The bridge class is loaded by name and instantiated through reflection on
					// each save.
					AeSdpBridgeInterface aeSdpBridgeInterface = (AeSdpBridgeInterface) Class
							.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					if (emailCommandSubject
							.equalsIgnoreCase(aeSdpBridgeInterface.getZiaParserSubject())) {

						String innerMessage = SDResourceBundle.getI18nMsg("zia.parser.subject.same.error",
								new String[] { SDResourceBundle.getI18nMsg("sdp.admin.email.mailparser.tooltip"),
										SDResourceBundle.getI18nMsg("zia.parser") });
						message.addLocalizedMesasge(MessageType.FAILED, "email.command.save.failure",
								new String[] { innerMessage });

						isValid=false;
					}

				}
				
				if(isValid) {
					paramsMap.put("email_parser_enabled", parseEnabled.toString());
					paramsMap.put("parser_subject", emailCommandSubject);
					paramsMap.put("parser_delimiter", emailCommandDelimiter);

					String category = "EMAIL_PARSER";

					// to fetch records from specific category only
					Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL, false);

					// Each entry pairs a GlobalConfig PARAMETER with its paramsMap key, split on
					// the colon. For example, IS_ENABLED:email_parser_enabled stores the string
					// true or false under IS_ENABLED.
					String[] values = { "IS_ENABLED:email_parser_enabled", "EMAIL_PARSER_SUBJECT_ID:parser_subject",
							"EMAIL_PARSER_DELIMITER:parser_delimiter" };

					DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig", crit1);

					for (String value : values) {
						String[] valueArray = value.split(":");
						String parameterName = valueArray[0];
						String key = valueArray[1];

						Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameterName, QueryConstants.EQUAL,
								false);// to fetch the row of this parameter only
						Row row = dobj.getRow("GlobalConfig", crit);
						// Parameters not yet stored get a new row. Existing ones keep their old
						// value under old_ plus the key in paramsMap, so populateMailConfigHistory
						// can record both the previous and the new value.
						if (row == null) {
							row = new Row("GlobalConfig");
							row.set("CATEGORY", category);
							row.set("PARAMETER", parameterName);
							row.set("PARAMVALUE", paramsMap.get(key));
							dobj.addRow(row);
						} else {
							paramsMap.put("old_" + key, row.getString("PARAMVALUE"));
							row.set("PARAMVALUE", paramsMap.get(key));
							dobj.updateRow(row);
						}
					}

					// All added and updated rows are written in one update call, before history is
					// recorded and the response is built.
					ResourcesUtil.getInstance().update(dobj);
					MailUtilities.getInstance().populateMailConfigHistory(null, null, paramsMap);

					JSONObject newConfig = new JSONObject();
					newConfig.put("email_parser", parseEnabled);
					newConfig.put("email_parser_subject", emailCommandSubject);
					newConfig.put("email_parser_delimiter", emailCommandDelimiter);
					newConfig.put("email_parser_sample_content",
							MailUtilities.getInstance().getEmailCommandsSampleContent(emailCommandDelimiter));

					er.setData(newConfig);
					
					message.addLocalizedMesasge(MessageType.SUCCESS, "api.saved.success", new String[]{SDResourceBundle.getI18nMsg("mail.parser.entity")});
					er.addMessages(message);

				}
				else {
					er.addMessages(message);
				}

			} catch (Exception ex) {
				// The exception is rethrown to the outer catch, which adds the failure and a
				// generic server error message.
				throw ex;
			}

		} catch (Exception ex) {
			message.addFailure(ex);
			message.addLocalizedMesasge(MessageType.FAILED, "sdp.api.change.server.error");

			er.addMessages(message);
		}
		return new APIResult(er);
	}

}
