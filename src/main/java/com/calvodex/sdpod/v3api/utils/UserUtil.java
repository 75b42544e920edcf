/*
 * Runs the side effects of user lifecycle events (add, update, delete from the application, delete
 * from one portal) across caches, asset bookings and ownership, two-factor mail enrollment,
 * integration keys and on-premise connection grants. Each public method splits its work into
 * separate try/catch blocks, so a failure in one stage is logged and the later stages still run.
 * The two asset and admin-cache calls near the end of updateUser are the exception: they sit
 * outside any try. Many stages run only when ServiceDeskUtil reports a service desk build, and
 * those stages load the bridge reflectively by class name. The shared logger is assigned only
 * inside getInstance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.adsf.utils.SDTFAUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.setup.util.O365Util;
import com.zoho.dre.onpremise.util.connection.ConnectionOnpremiseUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserUtil {
	
	/**
	 * Stays null until the first getInstance call assigns it, so instance methods depend on
	 * getInstance having run.
	 */
	private static Logger logger = null;
	private static UserUtil util = null;

	/**
	 * Synchronized on the class, so concurrent first calls still create exactly one instance and
	 * one logger.
	 */
	public static synchronized UserUtil getInstance() throws Exception {
		if (util == null) {
			util = new UserUtil();
			logger = Logger.getLogger(UserUtil.class.getName());
		}
		return util;
	}
	
	/**
	 * Runs four independent stages in order: bridge and cache cleanup, booking cancellation, asset
	 * ownership removal, and connection revocation. An exception ends only the stage it occurs in.
	 * In the first stage, O365 deletion runs in every build type, but it is skipped if any earlier
	 * call in that block throws.
	 */
	public void deleteUserFromApplication(Long[] userIDs){
		
		try {
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				sdpBridge.handleEntityDelete("user",userIDs);
				for(Long userId:userIDs) {
					sdpBridge.handleUserDeleteForTelephony(userId);
					MDHUsers.getInstance().removeAccountIdCache(userId);
					MDHUtil.getInstance().removeSDAdminFromCache(userId,false);
				}
			}
			O365Util.getInstance().deleteO365User(userIDs);
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO,"File : UserUtil.java. Exception while deleting user common data : "+e.getMessage());
		}

		// Cancels bookings for every user in every help desk listed in the cached HelpDeskDetails
		// rows, giving help desks × users calls. For example, 3 help desks and 2 users make 6
		// calls. The Zia cache is then cleared once.
		try {
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
				Iterator itr = helpDeskDO.getRows("HelpDeskDetails");
				while(itr.hasNext()) {
					Row row = (Row) itr.next();
					Long helpDeskID = (Long)row.get("ID");
					for(int i=0;i<userIDs.length;i++) {
						Long userId = userIDs[i];
						AssetBookingUtil.getInstance().cancelAllUserBookings(userId,helpDeskID);
					}
				}
				sdpBridge.clearZiaParserNotificationCache();
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO,"File : UserUtil.java. Exception while cancelling user bookings : "+e.getMessage());
		}
		// Unlike the booking stage, this runs in every build type and again covers every cached
		// help desk. If one user and help desk pair throws, the remaining pairs in this block are
		// skipped.
		try {
			DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
			Iterator itr = helpDeskDO.getRows("HelpDeskDetails");
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				Long helpDeskID = (Long)row.get("ID");
				for(int i=0;i<userIDs.length;i++) {
					Long userId = userIDs[i];
					// Passes true here, while the portal-only path in deleteUserFromPortal passes
					// false for the same call.
					AssetApiUtil.getInstance().deAssignOwnership(userId,helpDeskID,true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO,"File : UserUtil.java. Exception while removing ownership for the assets : "+e.getMessage());
		}

		// The loop is inside the try, so the first failing user stops revocation for the IDs after
		// it.
		try{
			for(Long userID: userIDs){
				ConnectionOnpremiseUtil.revokeAllUserConnection(userID);
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.INFO, "File : UserUtil.java. Exception in revoking DRE Connection details while deleting technician : " + e.getMessage());
		}
	}
	
	/**
	 * IDs arrive as strings. A non-numeric entry makes Long.valueOf or Long.parseLong throw, which
	 * is caught and logged and ends the current stage.
	 */
	public void deleteUser(String userIDs[]){

		try {
			if ( ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				MultiLevelApprovalUtil.getInstance().deleteApproverClarifications(userIDs, null);
			}
			for (String i: userIDs){ 
				MDHUtil.getInstance().removeSDAdminFromCache(Long.valueOf(i),false);
			}
		} catch (Exception e) {
			// Logs the exception object through the {0} placeholder rather than concatenating its
			// message.
			logger.log(Level.INFO, "Exception while deleting clarifications in user delete :: {0}", e);
		}

		try{
			for(String userID: userIDs){
				ConnectionOnpremiseUtil.revokeAllUserConnection(Long.parseLong(userID));
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.INFO, "File : UserUtil.java. Exception in revoking DRE Connection details while deleting technician : " + e.getMessage());
		}

		return;

	}
		
	
	/**
	 * Scoped to the help desk currently held in MDHThreadLocal, whereas the application-wide
	 * delete iterates over every cached help desk.
	 */
	public void deleteUserFromPortal(String userIDs[]){

		try {
			logger.log(Level.INFO,"deleteUserFromPortal Method invoked for common portal specific delete");
			for (String id: userIDs){
				Long userId = new Long(id);
				IntegrationKeyUtil.getInstance().handleUserDeleteForIntegrationKey(Long.valueOf(id),false);
				if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
					JSONObject json = new JSONObject();
					json.put("primary_key_id", userId);
					json.put("operation", "delete");
					json.put("module", "User");
					// Queues a delete record for the User module so the search index drops this
					// user.
					LuceneIndexUtil.getInstance().addRecordForIndexing(json);
					// The admin cache entry is removed only when the user holds the SDAdmin role,
					// with true as the second argument, unlike the false passed in the other
					// delete paths.
					if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)){
						MDHUtil.getInstance().removeSDAdminFromCache(userId,true);
					}
				}
				if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
					AssetBookingUtil.getInstance().cancelAllUserBookings(Long.valueOf(id),MDHThreadLocal.getHelpdesk());
				}
				// Runs in every build type, after the build-specific steps for the same user.
				AssetApiUtil.getInstance().deAssignOwnership(userId,MDHThreadLocal.getHelpdesk(),false);
			}

		}
		catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, "File : UserUtil.java. Exception while deleting portal data : "+e.getMessage());
		}	

		try{
			// Unlike deleteUser and deleteUserFromApplication, revocation here happens only in a
			// service desk build.
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
				for(String userID: userIDs){
					ConnectionOnpremiseUtil.revokeAllUserConnection(Long.parseLong(userID));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.INFO, "File : UserUtil.java. Exception in revoking DRE Connection details while removing technician from portal : " + e.getMessage());
		}

		
	}
	

	public void addUserToPortal(Long userId,Long helpdeskId){

		// Only logs; no other work is done when a user joins a portal.
		logger.log(Level.INFO,"addUserToPortal Method invoked when a user is added to portal.");

		return;

	}

	public void addUser(EntityBeanObject newBean,String entityName,Long userID) throws Exception {

		try {
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				logger.log(Level.INFO,"addUser Method invoked for user add");
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				sdpBridge.handleEntityForIntegration("create",userID, null, newBean);
				// Because && binds tighter than ||, an MSP license alone satisfies the first
				// group, while an SCP license also needs isTFA_ApplicableforUser. Mail
				// authenticator mode must then be enabled, and both login_name and email_id must
				// be non-null. For example, under an MSP license the applicability check is never
				// called.
				if((ServiceDeskUtil.isMSPLicense() || ServiceDeskUtil.isSCPLicense() && MSPFactory.getMSPDeskUtil().isTFA_ApplicableforUser(userID))  && MSPFactory.getMSPDeskUtil().isTFA_SecondFactorModeEnabled("TFA_MAIL_AUTHENTICATOR") && !newBean.isNull("login_name") && !newBean.isNull("email_id")){
					JSONObject tfaArguments = new JSONObject();
					tfaArguments.put("loginName", newBean.getString("login_name"));
					tfaArguments.put("domainName", newBean.get("domain"));
					tfaArguments.put("email_id", newBean.getString("email_id"));
					SDTFAUtil.getInstance().handleME1FWUserEnrollmentDetails("enrollUser", tfaArguments);	
				}
				// Skipped if the integration or enrollment call above throws, because it shares
				// their try block.
				MDHUtil.getInstance().addSDAdminToCache(userID,newBean);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO,"File : UserUtil.java. Exception while adding user data : "+e.getMessage());
		}
		
	}

	public void updateUser(EntityBeanObject newBean, EntityBeanObject oldBean, String entityName, Long userID) throws Exception{
		//clear accountid cache while unmapping/mapping user prior to update. 
		try{
			// Clears the account ID cache only when login_name changes between JSON null and a
			// value, in either direction. For example, old NULL and new "jdoe" clears it, while
			// two different non-null names keep it.
			if(newBean != null && oldBean != null && ((newBean.get("login_name") != JSONObject.NULL && oldBean.get("login_name") == JSONObject.NULL) || (newBean.get("login_name") == JSONObject.NULL && oldBean.get("login_name") != JSONObject.NULL))){
				MDHUsers.getInstance().removeAccountIdCache(userID);
			}
		}catch(Exception e){
			logger.log(Level.INFO, "Exception while removing Accound Id from Cache : "+e.getMessage());
			e.printStackTrace();
		}
		
		try {
			// The userUpdate call is made for every license type; only the mail-enrollment branch
			// below is gated. A null bean throws here, and the exception is caught and logged.
			JSONObject tfaArguments = new JSONObject();
			tfaArguments.put("loginName", newBean.get("login_name"));
			tfaArguments.put("oldLoginName", oldBean.get("login_name"));
			tfaArguments.put("domainName", newBean.get("domain"));	
			tfaArguments.put("oldDomainName", oldBean.get("domain"));
			tfaArguments.put("oldEmailID", oldBean.get("email_id"));
			tfaArguments.put("newEmailID", newBean.get("email_id"));
			tfaArguments.put("userID", oldBean.get("id"));
			SDTFAUtil.getInstance().handleME1FWUserEnrollmentDetails("userUpdate", tfaArguments);
			// Same precedence as in addUser: an MSP license passes the first group without the
			// per-user applicability check.
			if((ServiceDeskUtil.isMSPLicense() || ServiceDeskUtil.isSCPLicense() && MSPFactory.getMSPDeskUtil().isTFA_ApplicableforUser(userID))  && MSPFactory.getMSPDeskUtil().isTFA_SecondFactorModeEnabled("TFA_MAIL_AUTHENTICATOR")) {
				// Enrollment is re-evaluated only when the caller actually supplied email_id or
				// login_name in this update.
				if(newBean.isUserGivenField("email_id") || newBean.isUserGivenField("login_name")){
					// Uses the domain object's name, or "-" when the domain value prints as
					// "null".
					String enrolledFactor = MSPFactory.getMSPDeskUtil().getUserEnrolledSecondFactor((String)newBean.get("login_name"), newBean.get("domain").toString().equals("null")? "-" : newBean.getJSONObject("domain").getString("name"));  
					//"-" represents localdomain
					boolean isMailEnrolledUser = "TFA_MAIL_AUTHENTICATOR".equals(enrolledFactor);
					boolean canMailEnrollmentProvided = !newBean.isNull("email_id") && !newBean.isNull("login_name");
					// When a mail-enrolled user loses eligibility, only a missing email_id
					// triggers deletion. A missing login_name with an email present leaves the
					// enrollment unchanged.
					if(isMailEnrolledUser && !canMailEnrollmentProvided){//deleting user if already enrolled
						if(newBean.isNull("email_id")){
							tfaArguments.put("delUserID", newBean.get("id"));
							SDTFAUtil.getInstance().handleME1FWUserEnrollmentDetails("userDelete", tfaArguments);
						}
					}else if((!isMailEnrolledUser && canMailEnrollmentProvided && !"TFA_GOOGLE_AUTHENTICATOR".equals(enrolledFactor)) || (isMailEnrolledUser && canMailEnrollmentProvided && !oldBean.getString("email_id").equals(newBean.getString("email_id")))){ //updating mail id in two cases. 1. when user is not enrolled but enrollment details provided. 2. when user is enrolled but email id has been changed in this update.
						tfaArguments.put("email_id", newBean.get("email_id"));	
						SDTFAUtil.getInstance().handleME1FWUserEnrollmentDetails("enrollUser", tfaArguments);
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, "File : UserUtil.java. Exception while updating user data : "+e.getMessage());
		}
		
		try {
			if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				String action = "update";
				// Only the entity name "change_as_user" replaces the default "update" action.
				if(entityName.equals("change_as_user")) {
					action = entityName;
				}
				logger.log(Level.INFO,"updateUser Method invoked for user update");
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				sdpBridge.handleEntityForIntegration(action,userID, oldBean, newBean);
				// Deregisters the old SIP extension only on a true-to-false change of
				// enable_telephony. A missing flag makes getBoolean throw, which the surrounding
				// catch logs.
				if(!newBean.getBoolean("enable_telephony") && oldBean.getBoolean("enable_telephony")) {
					sdpBridge.deregisterExtension(oldBean.getString("sip_user"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO,"File : UserUtil.java. Exception while updating user data : "+e.getMessage());
		}

		try{
			// Revokes connections when the user is converted through change_as_user, or when the
			// SDAdmin role is present in the old bean but absent from the new one.
			if (entityName.equals("change_as_user") || (hasAssociatedRole(oldBean, "SDAdmin") && !hasAssociatedRole(newBean, "SDAdmin"))) {
				ConnectionOnpremiseUtil.revokeAllUserConnection(userID);
			}

			// With org.json, JSONObject.NULL.equals(null) is true, so this matches an old
			// login_name that was set and a new one that is null.
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && !oldBean.get("login_name").equals(null) && newBean.get("login_name").equals(null)){
				// For org admin operations, this revokes in each cached help desk by switching the
				// thread-local help desk. The finally block restores the caller's help desk even
				// if a revoke throws, and the rethrown exception is logged by the outer catch.
				if(MDHThreadLocal.isOrgAdminOperationEnabled()){
					Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
					try {
						DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
						Iterator itr = helpDeskDO.getRows("HelpDeskDetails");
						while(itr.hasNext()) {
							Row row = (Row) itr.next();
							Long helpDeskID = (Long)row.get("ID");
							MDHThreadLocal.setHelpdeskId(helpDeskID);
							ConnectionOnpremiseUtil.revokeAllUserConnection(userID);
						}
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					}finally {
						MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
					}
				}else{
					ConnectionOnpremiseUtil.revokeAllUserConnection(userID);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.INFO, "File : UserUtil.java. Exception in revoking DRE Connection details while updating user data : " + e.getMessage());
		}
		try {
			IntegrationKeyUtil.getInstance().handleUserUpdateForIntegrationKey(userID,oldBean,newBean,entityName);
		}catch (Exception ex) {
			logger.log(Level.INFO, "Exception while changing integration key ownership ::: " + ex.getMessage());
			ex.printStackTrace();
		}
		try {
			if (entityName.equals("change_as_user") && IntegrationUtil.getInstance().isZohoTelephonyIntegrated() && ServiceDeskUtil.getInstance().isCTIEnabled()) {
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				sdpBridge.handleUserChannels(entityName,userID,oldBean, newBean);
				sdpBridge.removeUserFromZohoTelephony(userID,entityName);
			}
		}catch (Exception ex) {
			logger.log(Level.INFO, "Exception while handling user channels ownership ::: " + ex.getMessage());
			ex.printStackTrace();
		}
		// These two calls are outside any try, so their exceptions propagate out of updateUser and
		// skip the survey notification step below.
		AssetApiUtil.getInstance().handleUserChangesForAsset(oldBean,newBean);
		MDHUtil.getInstance().updateSDAdminFromCache(userID,oldBean,newBean,entityName);

		try {
			if(entityName.equals("change_as_user")){
				ServiceDeskUtil.getInstance().handleUserDeleteforSurveyResultNotification(userID);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while handling user deletion for survey result notification feature ::: "+ex.getMessage());
		}
	}

	/**
	 * Returns true if any entry in associated_roles has a name equal to role. A missing or empty
	 * array returns false.
	 */
	private boolean hasAssociatedRole(EntityBeanObject userBean, String role){
		JSONArray associatedRoles = userBean.has("associated_roles")?userBean.getJSONArray("associated_roles"):null;
		if(associatedRoles != null && !associatedRoles.isEmpty()){
			for(int i = 0; i < associatedRoles.length(); i++){
				JSONObject rolesJSON = associatedRoles.getJSONObject(i);
				if(rolesJSON.getString("name").equals(role)){
					return true;
				}
			}
		}
		return false;
	}
	
	public void beforeDeleteUserFromApp(Long userID){
		
		try {
			logger.log(Level.INFO,"beforeDeleteUserFromApp Method invoked for before user delete from application");
			// The enrollment delete is sent unless the license is SCP and TFA does not apply to
			// this user.
			if(!ServiceDeskUtil.isSCPLicense() || MSPFactory.getMSPDeskUtil().isTFA_ApplicableforUser(userID)){
				JSONObject tfaArguments = new JSONObject();
				tfaArguments.put("delUserID", userID);
				SDTFAUtil.getInstance().handleME1FWUserEnrollmentDetails("userDelete", tfaArguments);	
			}
		}catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, "File : UserUtil.java. Exception before deleting user from application : "+e.getMessage());
		}
		
		// The three calls share one try, so a failure in the integration key step skips contact
		// collection and survey cleanup.
		try {
			IntegrationKeyUtil.getInstance().handleUserDeleteForIntegrationKey(userID,true);
			ServiceDeskUtil.getInstance().handleUserDeleteForContactCollection(userID);
			ServiceDeskUtil.getInstance().handleUserDeleteforSurveyResultNotification(userID);
		}catch (Exception ex) {
			logger.log(Level.INFO, "Exception while changing integration key ownership ::: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * True only for the technician field of request and the technicians field of support_group.
	 * For example, request with technicians returns false.
	 */
	public static boolean includeAIAgentsInAllowedValues(Entity referringEntity, Field referringField) {
		boolean toReturn = false;
		if(("request".equals(referringEntity.getName()) && "technician".equals(referringField.getName())) || ("support_group".equals(referringEntity.getName()) && "technicians".equals(referringField.getName()))) {
			toReturn = true;
		}
		return toReturn;
	}
}
