/*
 * Admin handler for mail entities whose main job is turning stored audit-history diffs into
 * readable form. transformHistoryDiffJson resolves each diff's field, then masks or relabels
 * values: booleans become started or stopped and enabled or disabled, passwords and
 * acknowledgements become "updated", numeric result codes become messages, and comma-separated key
 * lists become display names. transformHistoryJson relabels add and delete entries with the
 * entity's display name. The remaining overrides fix the order of diffs and limit history queries
 * to the entity and, for some mail entities, the helpdesk. A bridge object and an English resource
 * bundle are created on first use and kept in static fields shared by every instance.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailHandler extends AdminEntityHandler {
	private static final String MAILSCHEDULEFIELD = "mail_schedule";
	private static final String SPAMRULEFIELD = "spam_rule";
	private static final String MOVEMAILS_OPTION_FIELD = "move_mails";
	private static final String MOVEMAILS_RESULT_FIELD = "move_mails_result";
	private static final String MAIL_SCHEDULE_REASON = "reason";
	private static final String MAIL_CUSTOM_TRUSTSTORE = "is_custom_truststore_enabled";
	private static final String APPEND_PARSER_INFO = "append_parser_info";
	private static final String INCLUDED_FIELDS = "included_fields";
	private static final String EXCLUDED_ACTIONS = "excluded_actions";
	private static final String ZIA_PARSER_ACK = "zia_parser_ack";
	private static final String ZIA_PARSER_NOPREDIC_ACK = "zia_parser_nopredic_ack";
	/**
	 * Field names that, for the email_parser entity, are looked up first on the zia_parser entity,
	 * since their definitions live there.
	 */
	private static final List < String > ZIAEMAILPARSERFIELDS = Arrays.asList("enabled","subject",INCLUDED_FIELDS,EXCLUDED_ACTIONS,APPEND_PARSER_INFO,"parser_info","send_acknowledge",ZIA_PARSER_ACK,ZIA_PARSER_NOPREDIC_ACK);
	/**
	 * Created on first use by getAeSdpBridgeInterface and reused by every handler instance.
	 */
	private static AeSdpBridgeInterface aeSdpBridgeInterface = null;
	/**
	 * English bundle loaded on first use by getEnglishResourceBundle and shared by every instance.
	 */
	private static ResourceBundle bundle = null;

	public MailHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Delete operations on these entities produce no history entries.
	 */
	protected boolean isHistoryToBeCapturedForDelete() {
		return false;
	}

	@Override
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
		JSONObject fieldObject = new JSONObject();
		String fieldName = histDiff.getString("field");
		Field field = null;
		// Field names are lower-cased only for this membership test; the lookups below use the
		// name exactly as stored.
		if ( "email_parser".equalsIgnoreCase( entity.getName() ) && MailHandler.ZIAEMAILPARSERFIELDS.contains( fieldName.toLowerCase() ) ) {
		
			field = EntityFields.getFieldByName(Entity.getByName("zia_parser"), fieldName);
		} 
		// Falls back to this handler's own entity when the zia_parser lookup is skipped or finds
		// nothing; if both fail, only the raw name is wrapped at the end.
		if (field == null) {
			field = EntityFields.getFieldByName(entity, fieldName);
		}
		if (field != null) {
			fieldObject.put("display_name", field.getDisplayValue());
			// Boolean changes drop the previous value and show a single label; spam_rule and
			// move_mails show a fixed label whatever the new value.
			if (FieldType.BOOLEAN == field.getFieldType()) {
				histDiff.remove("previous_value");
				boolean currentValue = Boolean.parseBoolean(histDiff.getString("current_value"));
				if (MAILSCHEDULEFIELD.equals(field.getName())) {
					if (currentValue){
						histDiff.put("current_value", SDResourceBundle.getI18nMsg("common.started"));
					} else {
						histDiff.put("current_value", SDResourceBundle.getI18nMsg("common.stopped"));
					}
				} else if (SPAMRULEFIELD.equals(field.getName())) {
					histDiff.put("current_value", SDResourceBundle.getI18nMsg("sdp.requests.history.updated"));
				} else if (MOVEMAILS_OPTION_FIELD.equals(field.getName())) {
					histDiff.put("current_value", SDResourceBundle.getI18nMsg("common.invoked"));
				} else if(currentValue){
					histDiff.put("current_value", SDResourceBundle.getI18nMsg("sdp.common.enabled"));
				} else {
					histDiff.put("current_value", SDResourceBundle.getI18nMsg("common.disabled"));
				}
			} else if (FieldType.PASSWORD == field.getFieldType()) {
				histDiff.remove("previous_value");
				histDiff.put("current_value", SDResourceBundle.getI18nMsg("sdp.requests.history.updated"));
			} else if (MOVEMAILS_RESULT_FIELD.equals(field.getName())) {
				try {
					// Codes 1 to 4 map to four move-folder messages; any other integer, or a value
					// that is not an integer, makes the method return null instead of a diff.
					int movemails_result = histDiff.getInt("current_value");
					String resultString = null;
					if (1 == movemails_result) {
						resultString = SDResourceBundle.getI18nMsg("mail.error.folder.move.success");
					} else if (2 == movemails_result) {
						resultString = SDResourceBundle.getI18nMsg("mail.error.folder.move.failure");
					} else if (3 == movemails_result) {
						resultString = SDResourceBundle.getI18nMsg("mail.error.folder.move.failure.not.configured");
					} else if (4 == movemails_result) {
						resultString = SDResourceBundle.getI18nMsg("mail.error.folder.move.info.1");
					}
					if (resultString == null) {
						return null;
					}
					histDiff.put("current_value", resultString);
				} catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
			} else if (MAIL_SCHEDULE_REASON.equals(field.getName())) {
				try {
					// Same pattern as the move result: codes 1 to 4 become stop reasons, and
					// anything else returns null.
					int currentValue = histDiff.getInt("current_value");
					String resultString = null;
					if (1 == currentValue) {
						resultString = SDResourceBundle.getI18nMsg("mail.schedule.stop.user");
					} else if (2 == currentValue) {
						resultString = SDResourceBundle.getI18nMsg("mail.schedule.stop.changes");
					} else if (3 == currentValue) {
						resultString = SDResourceBundle.getI18nMsg("mail.schedule.stop.error");
					} else if (4 == currentValue) {
						resultString = SDResourceBundle.getI18nMsg("mail.schedule.stop.invalid.portal");
					}
					if (resultString == null) {
						return null;
					}
					histDiff.put("current_value", resultString);
				} catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
			} else if (MAIL_CUSTOM_TRUSTSTORE.equals(field.getName())) {
				// Only null counts as disabled; any stored value, even false or an empty string,
				// is shown as enabled.
				histDiff.put("current_value", histDiff.isNull("current_value") ? SDResourceBundle.getI18nMsg("common.disabled") : SDResourceBundle.getI18nMsg("common.enabled") );
				histDiff.remove("previous_value");
			} else if ( "oauth_grant_type".equals(field.getName()) ) {
				String[] keys = {"current_value", "previous_value"};

				// Both sides are converted: "client_credentials" becomes the application label,
				// any other non-empty value becomes the delegated label, and empty or missing
				// sides stay as they are.
				for(String key : keys){
					String value = histDiff.optString (key);
					if (!value.isEmpty()) {

					if ("client_credentials".equals(value)) {
						histDiff.put ( key, SDResourceBundle.getI18nMsg ( "sdp.admin.mailsettings.oauth.application" ) );
					} else {
						histDiff.put ( key, SDResourceBundle.getI18nMsg ( "sdp.admin.mailsettings.oauth.delegated" ) );
					}
				}
			} 
			} else if (MailHandler.APPEND_PARSER_INFO.equals(field.getName()) ) {
				String[] keys = {"current_value", "previous_value"};
				for (String key : keys) {
					String value = histDiff.optString(key);
					if (!value.isEmpty()) {
						// Known values are swapped for labels; an unrecognised value is written
						// back unchanged.
						switch (value) {
							case "all":
								value = SDResourceBundle.getI18nMsg("zia.parser.config.all.notifications");
							break;
							case "template":
								value = SDResourceBundle.getI18nMsg("zia.parser.config.template");
							break;
							case "none":
								value = SDResourceBundle.getI18nMsg("common.none");
							break;
						}
						histDiff.put(key, value);
					}
				}
			} else if (MailHandler.INCLUDED_FIELDS.equals(field.getName()) ) {
				try {
				String[] keys = {"current_value", "previous_value"};
                                // The map goes from field key to either a custom-field display
                                // name or an English resource key.
                                HashMap < String, String > supportedFields = getAeSdpBridgeInterface().getZiaParserSupportedFields(true);
				for (String key: keys) {
					String value = histDiff.optString(key);
						if (!value.isEmpty()) {
							List<String> excludedFieldsList = Arrays.asList(value.split(","));
							StringBuilder sb = new StringBuilder();
						for (String excludedField: excludedFieldsList) {
								String displayName = supportedFields.get(excludedField);
									if ( displayName != null && !displayName.isEmpty() ) {
									// Keys starting with udf_ use the map value as shown; other
									// keys treat it as a key into the English bundle, and keys
									// missing from the map show as-is. For example,
									// "subject,udf_x" gives "<Subject text>, <udf_x name>".
									displayName = excludedField.startsWith("udf_") ? displayName : getEnglishResourceBundle().getString(displayName);
									} else {
										displayName = excludedField;
									}
								sb.append(", ").append(displayName);
							}
						// substring(2) drops the leading separator, so "a,b" becomes "A, B" with no
						// leading space.
						value = sb.length() > 0 ? sb.substring(2) : sb.toString();
						histDiff.put(key, value);
							}
						}
				} catch (Exception e) {
				}
			} else if ( MailHandler.EXCLUDED_ACTIONS.equals(field.getName() )) {
				try {
					String[] keys = {"current_value", "previous_value"};
					// Each action's map entry holds the English resource key under
					// ACTION_DISPLAY_KEY, which is resolved below to produce the text shown.
					Map < String, Map < String, Object >> actionsMap = getAeSdpBridgeInterface().getZiaParserSupportedActionsMap();
					for (String key: keys) {
						String value = histDiff.optString(key);
							if (!value.isEmpty()) {
								List < String > excludedActionsList = Arrays.asList(value.split(","));
								StringBuilder sb = new StringBuilder();
								for (String excludedAction: excludedActionsList) {
									Map < String, Object > actionMap = actionsMap.get(excludedAction);
									String displayName = getEnglishResourceBundle().getString( (String) actionMap.get("ACTION_DISPLAY_KEY"));
									sb.append(", ").append(displayName);
								}
							value = sb.length() > 0 ? sb.substring(2) : sb.toString();
							histDiff.put(key, value);
							}
						}
					} catch (Exception e) {
					}
					
			} else if ( MailHandler.ZIA_PARSER_ACK.equals (field.getName()) || MailHandler.ZIA_PARSER_NOPREDIC_ACK.equals (field.getName()) ) {
				// Acknowledgement template changes hide both values and show only "updated".
				histDiff.remove("previous_value");
				histDiff.put ( "current_value", SDResourceBundle.getI18nMsg ( "sdp.requests.history.updated" ) );
			}
		}
		// The plain field name is replaced by an object holding the name plus, when the field was
		// resolved, its display name.
		fieldObject.put("name", fieldName);
		histDiff.put("field", fieldObject);
		return histDiff;
	}

	private AeSdpBridgeInterface getAeSdpBridgeInterface () throws Exception {
		if (aeSdpBridgeInterface == null) {
			// Loaded by class name through reflection and then cached.
			aeSdpBridgeInterface = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		}
		return aeSdpBridgeInterface;
	}


	private ResourceBundle getEnglishResourceBundle()  throws Exception {
		if(bundle == null) {
			// History text for parser fields is always built from the English bundle, whatever the
			// user's locale.
			bundle = ResourcesUtil.getInstance().getResourceBundle(Locale.ENGLISH);	
		}

		return bundle;
	}

	protected List<SortColumn> getHistoryDiffSortColumn(ListInfo listInfo,SelectQuery selectQuery ,List<SortColumn> sortColumns) throws Exception{
		// Appends HISTORYDIFFID ascending to any sort columns the caller already set, so diffs
		// follow the order in which they were recorded.
		sortColumns.add(new SortColumn("AdminAuditHistoryDiff","HISTORYDIFFID",true));
		return sortColumns;
	}

	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
		String operation = historyRowData.getString("OPERATION");
		// For add and delete, the diff array is read before the super call and put back after it,
		// and its first entry's field is labelled with the entity's display name rather than a
		// field name.
		if(operation.equals("delete") || operation.equals("add")) {
			JSONArray diff = historyJson.getJSONArray("diff");
			if (diff != null && diff.length() > 0) {
				historyJson = super.transformHistoryJson(historyJson, historyRowData);
				diff.getJSONObject(0).getJSONObject("field").put("display_name", historyJson.getJSONObject("entity").getString("display_name"));
				historyJson.put("diff", diff);
				return historyJson;
			}
		}
		return super.transformHistoryJson(historyJson, historyRowData);
	}
	@Override
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
		Criteria currentEntityCriteria= new Criteria(Column.getColumn(entity.getHistoryTable(),"ENTITY"), entity.getName(), QueryConstants.EQUAL);
		Criteria helpdeskCriteria = null;
		if(MailUtilities.getInstance().isOutgoingMailEntity(entity) || MailUtilities.getInstance().isIncomingMailEntity(entity) || ("common_mail_property".equals(entity.getName()))) {
			// HELPDESKID is compared with null, and whether the comparator is 0 or 1 depends on
			// whether the request is in the ESM directory.
			helpdeskCriteria = new Criteria(Column.getColumn("AdminAuditHistory","HELPDESKID"),null,MDHThreadLocal.isESMDirectory() ? 0 : 1);
		}
		// Mail entities replace the plain ENTITY-name match with MailUtilities' own entity
		// criteria, still combined with any helpdesk criterion.
		if(MailUtilities.isMailEntity(entity)) {
			Criteria entityCriteria = MailUtilities.getAdditionalEntityCriteria(entity,true);
			return SDPAPIUtil.mergeCriteria(entityCriteria,helpdeskCriteria);
		}
		return SDPAPIUtil.mergeCriteria(currentEntityCriteria,helpdeskCriteria);
	}
}
