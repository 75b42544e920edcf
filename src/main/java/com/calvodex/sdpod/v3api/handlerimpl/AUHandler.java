/*
 * Serves the auto-upgrade settings API. It reads and saves the on/off parameters kept in the
 * AUSettings table, replaces the list of users notified about upgrades, and runs a
 * "_server_upgrade" operation that restarts the server to apply a downloaded patch. Reads and
 * saves use the parent row-based handler and share a cache under "AUSETTINGSAPI", which holds the
 * settings rows as JSON; a save also rebuilds a derived "AUSETTINGS" flag map. Saving and
 * restarting are refused unless the setup is Windows with no HA and no load balancer. A restart
 * must create a lock directory and file before the wrapper restart is requested.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.au.SDAutoUpgradeUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.servicedesk.util.SDPHAUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperManager;

public class AUHandler extends RowBasedSettingsOldHandler {
	/**
	 * Log output goes to the logger named "DeltaAgent", not to one named after this class.
	 */
	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger("DeltaAgent");

	public AUHandler(SettingsEntity entity) {
		super(entity);
	}

	/**
	 * Handles one of two kinds of input in au_configuration. If any entry carries a notify_users
	 * array, only the user list is updated. Otherwise only the first entry's parameter/param_value
	 * pair is saved, both caches are refreshed and an audit diff is recorded.
	 */
	public void saveSettings(InputData inputData, EntityOrRelationshipResponse er) throws Exception {
		try {
			JSONArray inputJSON;
			JSONArray userJSON;
			long entityid = 0;
			Boolean oldParamvalue = null;
			ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
			// The FAILED message is added to the response before throwing, so the catch block at
			// the end sees a failed response.
			if ((System.getProperty("os.name").indexOf("Windows") == -1 || SDPHAUtil.getInstance().isHAConfigured() ||
					AELoadbalancerUtil.getInstance().isEnabled())) {
				EntityMessages em = new EntityMessages();
				em.addMessageInEnglish(MessageType.FAILED, SDPAPIUtil.getI18NString("au.updateSettingsNotAllowed"));

				er.addMessages(em);
				throw new SDPAPIException(4510, new JSONObject()
						.put("message", SDPAPIUtil.getI18NString("au.updateSettingsNotAllowed")));

			}
			inputJSON = inputData.getInputJSON().getJSONArray("au_configuration");
			userJSON = null;
			int deleteIndex = -1;
			int jsonLen = inputJSON.length();
			// Only the first entry with a notify_users array counts. For
			// [{parameter...},{notify_users:[...]}], deleteIndex becomes 1 and the loop stops
			// there.
			for (int i = 0; i < jsonLen; i++) {
				userJSON = inputJSON.getJSONObject(i).optJSONArray("notify_users");
				if (userJSON != null) {
					deleteIndex = i;
					break;
				}
			}
			if (deleteIndex != -1) {
				// This deletes the entry from the request's own au_configuration array.
				inputData.getInputJSON().getJSONArray("au_configuration").remove(deleteIndex);
			}
			DataObject userObj = null;
			if (userJSON != null) {
				HashMap<String, Object> auNotifyUsersHashmap = SDAutoUpgradeUtil.getInstance().getAUNotifyUsersHashMap();
				// This is the ID of the au_notification record whose users are replaced; unboxing
				// fails if "ID" is absent.
				long auNotifyUserId = (long) auNotifyUsersHashmap.get("ID");
				userObj = DataAccessUtil.getInstance().constructDataObject();
				ArrayList<Long> newUserIds = new ArrayList<Long>();
				jsonLen = userJSON.length();
				for (int i = 0; i < jsonLen; i++) {
					// Every element needs a numeric "id"; getLong throws otherwise, and the catch
					// block below handles it.
					newUserIds.add(Long.valueOf(userJSON.getJSONObject(i).getLong("id")));
				}


				// An empty notify_users array sends no update and adds nothing to the response.
				if (newUserIds.size() > 0) {
					JSONObject userInputData = new JSONObject();
					JSONArray userArray = new JSONArray();
					for (Long newUserId : newUserIds) {
						JSONObject user = new JSONObject();
						user.put("id", newUserId);
						userArray.put(user);
					}
					userInputData.put("notify_to_users", userArray);
					// The new list goes through the au_notification update API with all optional
					// flags false. Its first message and the updated record are copied into this
					// response.
					APIRequest res = SDPAPIUtil.invokeUpdateAPI("au_notification",
							Long.valueOf(auNotifyUserId), null, userInputData, null, Boolean.valueOf(false), Boolean.valueOf(false),
							Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.valueOf(false), Boolean.valueOf(false));

					er.addMessages(res.er.getMessages().get(0));
					er.setData(res.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("au_notification"));
				}
			} else if (inputJSON.length() > 0 && inputJSON.getJSONObject(0).opt("parameter") != null) {
				// A change is allowed only for isAUEnabled, or for isHotswapEnabled while
				// auto-upgrade is already on. For example, isHotswapEnabled with auto-upgrade off
				// is rejected with 4510, and so is any other parameter name.
				if (!inputJSON.getJSONObject(0).opt("parameter").equals("isAUEnabled") && (!inputJSON.getJSONObject(0).opt("parameter").equals("isHotswapEnabled") || !SDAutoUpgradeUtil.getInstance().isAUEnabled())) {
					EntityMessages em = new EntityMessages();
					em.addMessageInEnglish(MessageType.FAILED, SDPAPIUtil.getI18NString("au.hotswapSettingsNotAllowed"));

					er.addMessages(em);
					throw new SDPAPIException(4510, new JSONObject()
							.put("message", SDPAPIUtil.getI18NString("au.hotswapSettingsNotAllowed")));
				}
				String parameter = inputJSON.getJSONObject(0).getString("parameter");
				// The old value and row id are needed for the audit diff. They come from the
				// cached rows when present, and from the entity's data object otherwise.
				JSONObject[] jsonObjectCache = (JSONObject[]) CacheUtil.getFromCache("AUSETTINGSAPI");
				if (jsonObjectCache != null) {
					for (JSONObject itr : jsonObjectCache) {
						if (itr.get("parameter").equals(parameter)) {
							oldParamvalue = (Boolean) itr.get("param_value");
							entityid = itr.getLong("id");
							break;
						}
					}
				} else {
					DataObject oldDO = getEntityDO();
					Row r = oldDO.getRow("AUSettings", new Criteria(Column.getColumn("AUSettings", "PARAMETER"), parameter, QueryConstants.EQUAL));
					oldParamvalue = r.getBoolean("PARAMVALUE");
					entityid = r.getLong("SETTINGS_ID");
				}
				// The parent writes the new value and fills er with the current settings rows,
				// which then replace the cache.
				super.saveSettings(inputData, er);
				ArrayList<String> tblName = new ArrayList<String>();
				tblName.add("AUSettings");
				jsonObjectCache = (JSONObject[]) er.getResultJSON(EntityOperation.GET).get("au_configuration");
				// Registering the AUSettings table name ties both cache entries to that table.
				CacheUtil.addToCache("AUSETTINGSAPI", jsonObjectCache, tblName);
				// Only the two flags isAUEnabled and isHotswapEnabled are copied into the
				// "AUSETTINGS" map.
				HashMap<String, Object> auSettingsHashmap = new HashMap<String, Object>();
				for (JSONObject itr : jsonObjectCache) {
					if (itr.get("parameter").equals("isAUEnabled"))
						auSettingsHashmap.put("isAUEnabled", itr.get("param_value"));
					else if (itr.get("parameter").equals("isHotswapEnabled")) {
						auSettingsHashmap.put("isHotswapEnabled", itr.get("param_value"));
					}
				}
				CacheUtil.addToCache("AUSETTINGS", auSettingsHashmap, tblName);
				// param_value must be a JSON boolean here; any other type fails the cast.
				Boolean newParamvalue = (Boolean) inputJSON.getJSONObject(0).get("param_value");
				// A diff is recorded only when an old value was found and it differs, for example
				// old true and new false.
				if (oldParamvalue != null && oldParamvalue != newParamvalue) {
					fieldDiffArrayList.add(new FieldDiff(parameter, oldParamvalue, newParamvalue));
				}
			}
			if (userObj != null)
				DataAccessUtil.getInstance().add(userObj);
			// The audit entry is filed under module au_notification as an edit, using the id of
			// the changed settings row.
			if (fieldDiffArrayList.size() > 0) {
				HashMap<String, Object> paramMap = new HashMap<>();
				paramMap.put("entityId", entityid);
				paramMap.put("module", "au_notification");
				paramMap.put("operation", "edit");
				paramMap.put("isCommonData", true);

				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
			}
		} catch (Exception e) {
			// Every failure is logged. It is rethrown only when the response is not already marked
			// failed, so failures already reported as messages end here.
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			if (!er.isFailed()) {
				throw e;
			}
		}
	}

	@Override
	public void getSettings(EntityOrRelationshipResponse er) throws Exception {
		boolean supportedSetup = false;

		JSONObject[] jsonObjectCache = (JSONObject[]) CacheUtil.getFromCache("AUSETTINGSAPI");
		ArrayList<String> tblName = new ArrayList<String>();
		tblName.add("AUSettings");
		if (jsonObjectCache == null) {
			super.getSettings(er);
			jsonObjectCache = (JSONObject[]) er.getResultJSON(EntityOperation.GET).get("au_configuration");
			try {
				CacheUtil.addToCache("AUSETTINGSAPI", jsonObjectCache, tblName);
			} catch (Exception e) {
				throw new SDPAPIException(4004);
			}
		} else {
			er.setData(jsonObjectCache);
		}
		if (APIContext.getAPIRequest().operation == EntityOperation.GET) {
			try {
				supportedSetup = ((System.getProperty("os.name").indexOf("Windows") != -1) && !SDPHAUtil.getInstance().isHAConfigured() && !AELoadbalancerUtil.getInstance().isEnabled());
			} catch (Exception e) {
				e.printStackTrace();
				throw new SDPAPIException(4004);
			}
			// On an unsupported setup both flags are shown as false, whatever is stored.
			if (!supportedSetup) {
				JSONObject[] jsonObject = (JSONObject[]) er.getResultJSON(EntityOperation.GET).get("au_configuration");
				for (JSONObject itr : jsonObject) {
					if (itr.get("parameter").equals("isAUEnabled") || itr.get("parameter").equals("isHotswapEnabled")) {
						itr.put("param_value", false);
					}
				}
			}
			JSONObject config = new JSONObject();
			JSONObject responseJson = new JSONObject();

			HashMap<String, Object> auNotifyUsersHashmap = SDAutoUpgradeUtil.getInstance().getAUNotifyUsersHashMap();
			// The au_notification record id is returned so the client can address the notify-user
			// list.
			long auNotifyUserId = (long) auNotifyUsersHashmap.get("ID");
			responseJson.put("auNotifyUserId", auNotifyUserId);
			responseJson.put("supportedSetup", supportedSetup);
			responseJson.put("enableUpdateButton", false);
			HashMap upgradeVersion;
			try {
				upgradeVersion = SDAutoUpgradeUtil.getInstance().getUpgradeToVersion();
			} catch (Exception e) {
				throw new SDPAPIException(4004);

			}
			// The update button is enabled only when a target version exists (version not -1),
			// auto-upgrade is on and the setup is supported. The estimated time for that version
			// is then added.
			if (!upgradeVersion.isEmpty() && ((long) upgradeVersion.get("version") != -1) && SDAutoUpgradeUtil.getInstance().isAUEnabled() && supportedSetup) {
				responseJson.put("enableUpdateButton", true);
				responseJson.put("updateTimeTaken", SDAutoUpgradeUtil.getInstance().getTimeTakenForUpgrade(Long.valueOf((long) upgradeVersion.get("version"))));
			}
			try {
				responseJson.put("mailConfig", ServiceDeskUtil.getInstance().isOutgoingMailConfigured());
			} catch (Exception e) {
				throw new SDPAPIException(4004);
			}
			// Under the Java Service Wrapper the wrapper PID is nonzero; it is 0 when the JVM was
			// started without it.
			responseJson.put("startedViaService", WrapperManager.getWrapperPID() != 0);
			config.put("other_configurations", responseJson);
			er.setData(config);
		}
	}

	/**
	 * Claims the pending restart for the current user by setting INITIATED_BY on UpgradeHistory
	 * rows in the restart-message status that have no initiator yet. It returns null when a row
	 * was claimed. Otherwise it returns the name of the user already recorded. Example: the first
	 * caller updates 1 row and gets null; a second caller updates 0 rows and gets the first user's
	 * name.
	 */
	private String captureUserIdIfNotExists() throws Exception {
		String name = null;
		try {
			long userid = ServiceDeskUtil.getInstance().getUserId();
			Criteria cr = new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.restartMsg"), QueryConstants.EQUAL);
			Criteria cr1 = new Criteria(Column.getColumn("UpgradeHistory", "INITIATED_BY"), null, QueryConstants.EQUAL);
			UpdateQuery uq = new UpdateQueryImpl("UpgradeHistory");
			uq.setCriteria(cr.and(cr1));
			uq.setUpdateColumn("INITIATED_BY", userid);
			int updateCount = DataAccessUtil.getInstance().update(uq);
			if (updateCount == 0) {
				// This reads the first row in the restart-message status to find who initiated the
				// restart.
				DataObject DO = ResourcesUtil.getInstance().get("UpgradeHistory", cr);
				long existingUser = DO.getRow("UpgradeHistory").getLong("INITIATED_BY");
				name = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), Long.valueOf(existingUser)).getString("name");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw e;
		}
		return name;
	}

	/**
	 * Adds an "au.restart" installation-status row for the target upgrade and stamps its restart
	 * start time. Nothing is recorded when there is no target or its id is -1.
	 */
	private void captureRestartStatusInPatchInstallationStatus() throws Exception {
		HashMap upgradeToVersion = SDAutoUpgradeUtil.getInstance().getUpgradeToVersion();
		if (!upgradeToVersion.isEmpty() && ((long) upgradeToVersion.get("id") != -1)) {
			long upgradeId = (long) upgradeToVersion.get("id"), version = (long) upgradeToVersion.get("version");
			SDAutoUpgradeUtil.getInstance().addPatchInstallationStatusRow(version, upgradeId, "au.restart", null);
			captureRestartedTimeInUpgradeHistory(upgradeId);
		}
	}

	/**
	 * Stamps RESTART_START_TIME with the current epoch milliseconds on the row with this upgrade
	 * id. Failures are logged and rethrown.
	 */
	private void captureRestartedTimeInUpgradeHistory(long upgradeId) throws DataAccessException {
		Criteria cr = new Criteria(Column.getColumn("UpgradeHistory", "UPGRADEID"), Long.valueOf(upgradeId), QueryConstants.EQUAL);
		UpdateQuery uq = new UpdateQueryImpl("UpgradeHistory");
		uq.setCriteria(cr);
		uq.setUpdateColumn("RESTART_START_TIME", System.currentTimeMillis());
		try {
			DataAccessUtil.getInstance().update(uq);
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Runs after the lock file exists. The steps are: claim the restart, record its status, then
	 * ask the wrapper to restart; restartAndReturn returns so this response can still be sent.
	 * When another user already claimed the restart, only an "already initiated" message is
	 * returned.
	 */
	private APIResult invokeRestart() throws Exception {
		EntityMessages em = new EntityMessages();

		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("au_configurations");
		try {
			String name = captureUserIdIfNotExists();
			String msg;

			if (name == null) {
				captureRestartStatusInPatchInstallationStatus();
				WrapperManager.restartAndReturn();
				msg = SDPAPIUtil.getI18NString("au.restartInitiated");
			} else {
				msg = SDPAPIUtil.getI18NString("au.restartAlreadyInitiated");
			}
			em.addMessageInEnglish(MessageType.SUCCESS, msg);
			response.addMessages(em);
		} catch (Exception e) {
			// On failure the lock file and then its directory are removed. restartPreHandling
			// needs mkdir to succeed, so a leftover directory would block every later attempt.
			String updateAndRestartFilePath = System.getProperty("server.dir") + File.separator + "lock",
					updateAndRestartFile = updateAndRestartFilePath + File.separator + "updateAndRestart.lock";

			if (new File(updateAndRestartFile).exists()) {
				new File(updateAndRestartFile).delete();
				// The file is deleted first because File.delete removes a directory only when it
				// is empty.
				new File(updateAndRestartFilePath).delete();
			}
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			// The cause is logged above, and callers get only this generic exception.
			throw new Exception("Error while trying to restart");
		}
		return new APIResult(response);
	}

	/**
	 * Returns PATCH_NAME from the first UpgradeHistory row in the restart-message status. It
	 * returns null when there is no such row or the query fails; the failure is logged.
	 */
	private String getUpgradePatchFileName() {
		Criteria cr = new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.restartMsg"), QueryConstants.EQUAL);
		SelectQuery sq = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
		sq.addSelectColumn(Column.getColumn("UpgradeHistory", "UPGRADEID"));
		sq.addSelectColumn(Column.getColumn("UpgradeHistory", "PATCH_NAME"));
		sq.setCriteria(cr);
		String patchName = null;
		try {
			DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getRow("UpgradeHistory");
				patchName = row.getString("PATCH_NAME");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		return patchName;
	}

	/**
	 * Every refusal is returned as a FAILED message in a normal result rather than thrown. The
	 * checks run in order: supported setup, running under the wrapper, a non-empty patches.props,
	 * the named patch file present, and creation of the lock.
	 */
	private APIResult restartPreHandling() throws Exception {
		EntityMessages em = new EntityMessages();

		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("au_configurations");
		if ((System.getProperty("os.name").indexOf("Windows") == -1 || SDPHAUtil.getInstance().isHAConfigured() ||
				AELoadbalancerUtil.getInstance().isEnabled())) {
			em.addMessageInEnglish(MessageType.FAILED, SDPAPIUtil.getI18NString("au.AUNotAllowed"));

			response.addMessages(em);
			return new APIResult(response);
		}
		if (WrapperManager.getWrapperPID() != 0) {
			String ppmName = getUpgradePatchFileName();
			File patchesFile = new File(System.getProperty("server.dir") + File.separator + "patches" + File.separator + "patches.props");
			File ppmFile = new File(System.getProperty("server.dir") + File.separator + "patches" + File.separator + ppmName);
			if (patchesFile.exists() && patchesFile.length() > 0 && ppmName != null && ppmFile.exists()) {
				String path = System.getProperty("server.dir") + File.separator + "lock";
				File f = new File(path + File.separator + "updateAndRestart.lock");
				// mkdir returns false when the lock directory already exists, so a restart already
				// in progress makes a second request report au.fileCreationFailed.
				if (new File(path).mkdir()) {
					if (f.createNewFile()) {
						return invokeRestart();
					}
				}
				em.addMessageInEnglish(MessageType.FAILED, SDPAPIUtil.getI18NString("au.fileCreationFailed"));
			} else {
				em.addMessageInEnglish(MessageType.FAILED, SDPAPIUtil.getI18NString("au.unableToRestart"));
			}
		} else {
			em.addMessageInEnglish(MessageType.FAILED, SDPAPIUtil.getI18NString("au.startViaService"));
		}
		response.addMessages(em);
		return new APIResult(response);
	}

	/**
	 * Only "_server_upgrade" is handled here; every other operation goes to the parent.
	 */
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String operationName = apiRequest.convenienceOperationName;

		if (operationName.equals("_server_upgrade")) {
			return restartPreHandling();
		}
		return super.handleOperation(apiRequest);
	}
}
