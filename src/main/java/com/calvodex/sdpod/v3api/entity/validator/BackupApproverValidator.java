/*
 * Validates backup approver configurations, which name a user, a backup user and a from/to period,
 * before they are saved. preProcess reads the current request from APIContext. On update it
 * applies rules about expired, running and cancelled configs, and on add it resolves the backup
 * user. It then checks the date order and looks up overlapping non-cancelled configs for either
 * user. Any failure throws SDPAPIException with the offending fields.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.helpdesk.util.BackupApproverUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BackupApproverValidator extends DefaultEntityValidator {

	private static final Logger LOGGER = Logger.getLogger(BackupApproverValidator.class.getName());
	protected Entity entity;

	public BackupApproverValidator(Entity entity) {
		super(entity);
	}

	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {

		Long userId = currentBean.getEntityBeanObject("user").getId();
		Long backupApproverId = null;
		Long fromDate = currentBean.getDateTimeValue("from");
		Long toDate = currentBean.getDateTimeValue("to");
		// One timestamp is taken so every comparison below uses the same instant.
		Long currentTime = System.currentTimeMillis();

		APIRequest apiRequest = APIContext.getAPIRequest();

		if (apiRequest.operation == EntityOperation.UPDATE) {
			DateTime.getFromToTimes("today");
			boolean fromDateModified = false;
			Long oldFromDate = fromDate;
			// The dates come from the diff's old values, so the expiry and running checks below
			// judge the record as it was stored, not as the request changes it.
			if (diff.containsKey("from")) {
				FieldDiff fd = diff.get("from");
				JSONObject fromDateObj = (JSONObject) fd.getOldValue();
				oldFromDate = fromDateObj.getLong("value");
				fromDateModified = true;
			}
			boolean toDateModified = false;
			Long oldToDate = toDate;
			if (diff.containsKey("to")) {
				FieldDiff fd = diff.get("to");
				JSONObject toDateObj = (JSONObject) fd.getOldValue();
				oldToDate = toDateObj.getLong("value");
				toDateModified = true;
			}

			// A config whose old end time has passed cannot be edited at all. One that has already
			// started may still change its end date or its cancel flag, but not from, user or
			// backup user.
			if (currentTime > oldToDate) {
				LOGGER.log(Level.SEVERE, "Not allowed to update an expired backup approver config (ID: {0}) ",
						currentBean.getId());
				throw new SDPAPIException(4009);
			} else if (oldFromDate <= currentTime && (diff != null) && (fromDateModified || diff.containsKey("user")
					|| diff.containsKey("backup_user"))) {
				LOGGER.log(Level.SEVERE,
						"Not allowed to update any of these fields: from date, user, backup user in a"
								+ " currently running backup approver config (ID: {0})",
						currentBean.getId());
				ArrayList fieldList = new ArrayList();
				fieldList.add("from");
				fieldList.add("user");
				fieldList.add("backup_user");
				throw new SDPAPIException(4009, fieldList);
			} else if (diff.containsKey("is_cancelled")) {
				// Cancellation is accepted only from internal calls and only from false to true.
				// It is also allowed only while the config is running, strictly between from and
				// to.
				if (!apiRequest.isInternalCall()) {
					throw new SDPAPIException("sdp.api.exception.unauthorized.for.edit", 4002);
				}
				FieldDiff cancelObj = diff.get("is_cancelled");
				if (!Boolean.TRUE.equals(cancelObj.getNewValue())) {
					LOGGER.log(Level.SEVERE, "Cancelled backup approver config records cannot be accepted again: {0}",
							currentBean.getId());
					throw new SDPAPIException(4009);
				} else if (!(fromDate < currentTime && currentTime < toDate)) {
					LOGGER.log(Level.SEVERE, "Not permitted to cancel future records: {0}", currentBean.getId());
					throw new SDPAPIException(4002);
				}
				LOGGER.log(Level.INFO, "Cancelling backup approver config of id: {0}", currentBean.getId());
			}

			backupApproverId = currentBean.getEntityBeanObject("backup_user").getId();
		} else if (apiRequest.operation == EntityOperation.ADD) {
			if (currentBean.has("backup_user") && (currentBean.getEntityBeanObject("backup_user").getId()) != null) {
				backupApproverId = currentBean.getEntityBeanObject("backup_user").getId();
			} else {
				// When no backup user is given on add, the user's reporting manager is used. If
				// none is found, the add fails with 4012 on backup_user.
				backupApproverId = UserAdminUtil.getInstance().getReportingTo(userId);
			}

			if (backupApproverId == null) {
				throw new SDPAPIException(4012, "backup_user");
			} else if (Boolean.TRUE.equals(currentBean.get("is_cancelled"))) {
				LOGGER.log(Level.SEVERE, "Newly added backup approver config record cannot be a cancelled record");
				throw new SDPAPIException(4009);
			}
		}

		if (toDate < fromDate) {
			LOGGER.log(Level.SEVERE, "Backup approver config's To Date must greater than From Date");
			ArrayList fieldList = new ArrayList();
			fieldList.add("from");
			fieldList.add("to");
			throw new SDPAPIException(4001, fieldList);
		}

		currentBean.setDateTimeValue("from", fromDate);
		currentBean.setDateTimeValue("to", toDate);

		// The overlap lookup runs unless a new or changed user pair names the same person twice.
		// Adding user 5 with backup 5 goes to the else branch and fails. Adding 5 with backup 7
		// runs the lookup, and so does an update that leaves both users alone.
		if (!(apiRequest.operation == EntityOperation.ADD
				|| (diff != null && (diff.containsKey("user") || diff.containsKey("backup_user")))) || !userId.equals(backupApproverId)) {

			// Look for an overlapping, non-cancelled config involving either user
			Long id = null;
			if (currentBean.has("id")) {
				id = currentBean.getLong("id");
			}
			Boolean is_cancelled = false;
			// Searches by both users and the period, passing the record's own id when it has one
			// and false for the cancelled flag.
			DataObject dob = BackupApproverUtil.getInstance().getBackupApproverDO(fromDate, toDate, userId, backupApproverId,
					id, is_cancelled, currentTime);
			if (dob.containsTable("BackupApproverDetails")) {
				Row row = dob.getFirstRow("BackupApproverDetails");
				ArrayList fieldList = new ArrayList();
				Long approverId = (Long) row.get("USER_ID");
				// The first conflicting row decides the error fields. Its user matching ours flags
				// user, and its user matching our backup flags backup_user. Its backup being our
				// user flags both, and any other match throws with an empty list.
				if (userId.equals(approverId)) {
					fieldList.add("user");
				} else if (backupApproverId.equals(approverId)) {
					fieldList.add("backup_user");
				} else {
					Long backupAppr = (Long) row.get("BACKUP_APPROVERID");
					if (userId.equals(backupAppr)) {
						fieldList.add("user");
						fieldList.add("backup_user");
					}
				}

				LOGGER.log(Level.SEVERE, "Duplicate Entry for given data. Existing Backup config id :: {0}",
						(Long) row.get("BACKUP_CONFIG_ID"));
				throw new SDPAPIException(4008, fieldList);
			}
		} else {
			LOGGER.log(Level.SEVERE,
					"Both user and backup user cannot be same: {0} ", userId);
			ArrayList fieldList = new ArrayList();
			fieldList.add("backup_user");
			fieldList.add("user");
			throw new SDPAPIException(4001, fieldList);
		}
	}
}
