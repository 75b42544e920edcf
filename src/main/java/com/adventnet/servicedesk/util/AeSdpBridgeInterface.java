/*
 * Declares the calls one side of the product makes on the other, so callers depend only on this
 * interface; AeSdpBridgeImpl in this document implements it, reading most answers from global
 * configuration and writing its data through DataAccessUtil. Each method throws Exception, so
 * callers must handle failed database or configuration access. The interface holds no state of its
 * own.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the asset side asks of the help desk side of the product (requests, approvals, the Zia
 * assistant, telephony and integrations); com.adventnet.servicedesk.utils.AeSdpBridgeImpl answers it.
 */
public interface AeSdpBridgeInterface {

    /**
     * AeSdpBridgeImpl does not read the request here; each call adds a new IntegrationServiceConf
     * row for the service, syncing to where the service's first configuration syncs, else to
     * "cmdb".
     */
    void addAPMIntegrationConf(HttpServletRequest request) throws Exception;

    void addOPMIntegrationConf(HttpServletRequest request) throws Exception;

    void checkAndUpdateOPMUrl(HttpServletRequest request) throws Exception;

    void checkAndHandleZiaAgents(Long helpdeskId, Object roles) throws Exception;

    void clearZiaParserNotificationCache() throws Exception;

    void disableZiaParser(Long helpdeskId) throws Exception;

    /**
     * AeSdpBridgeImpl returns time plus the configured interval in minutes times 60000; with the
     * default of 1440, a time of 0 gives 86400000, one day later.
     */
    Long getApprovalReminderTime(Long time, Long siteId, Long groupId) throws Exception;

    Long getApprovalClarificationReminderTime(Long time, Long siteId, Long groupId) throws Exception;

    boolean isApprovalReminderEnabled() throws Exception;

    boolean isApprovalClarificationReminderEnabled() throws Exception;

    List<String> getImageSupportedNotifyTypeFromRules() throws Exception;

    String getModeNameForHistory(String mode, boolean isI18n) throws Exception;

    /**
     * AeSdpBridgeImpl returns the text after the last "_by_", so "update_by_zia" gives "zia"; an
     * operation without "_by_" comes back whole.
     */
    String getVendorForHistory(String operation) throws Exception;

    String getModifiedMailContent(String content, String module, String moduleId, long levelId, Long approvalId, Long userId, String link, String connectorCard) throws Exception;

    Long getSiteIDForQueueID(Long queueId) throws Exception;

    JSONArray getSupportGroupsMapping(String integration) throws Exception;

    String getZiaParserInfoContentForDollarVariable(boolean isHtml) throws Exception;

    String getZiaParserSubject() throws Exception;

    Map<String, Map<String, Object>> getZiaParserSupportedActionsMap() throws Exception;

    HashMap<String, String> getZiaParserSupportedFields(boolean isI18n) throws Exception;

    boolean isZiaAgentEnabled() throws Exception;

    boolean isZiaApprovalEnabled() throws Exception;

    void handleEntityDelete(String entityName, Long[] ids) throws Exception;

    void handleUserDeleteForTelephony(Long userId) throws Exception;

    void removeUserFromZohoTelephony(Long userId, String entityName) throws Exception;

    JSONObject inActiveEntityUsedInPortalCriteria() throws Exception;

    boolean isUserAllowedToViewProjectsTab() throws Exception;

    boolean toAccessReleaseModule() throws Exception;

    void resetChangeThreadLocal() throws Exception;

    /**
     * AeSdpBridgeImpl adds one TechSpaceNotification row per mentioned user, with notesInfo stored
     * as its JSON text.
     */
    void sendTechSpaceNotification(String notifyType, String module, Long entityId, ArrayList<Long> mentions, JSONObject notesInfo) throws Exception;

    /**
     * AeSdpBridgeImpl reads the flag as whether the comment is public: true adds one to the public
     * count and takes one from the private count, each floored at 0, so counts of 0 public and 2
     * private become 1 and 1.
     */
    void updateCommentCount(Boolean isAdd, Long parentId) throws Exception;

    void updateWOTablesOnAssetDeletion(ArrayList<Long> assetIds) throws Exception;

    JSONObject getReleaseRoleBeanFromCache(String value, String field) throws Exception;

    JSONObject getLocationObject(String spaceId) throws Exception;

    void deleteUnresolvedOrgRoleApprovals(Long orgRoleId) throws Exception;

    void addHistoryForChildEntity(String operation, String description, DataObject childDO) throws Exception;

    void addHistoryForSpaceAssetAsso(Long oldSpaceId, Long newSpaceId, Object assetId) throws Exception;

    /**
     * AeSdpBridgeImpl first deletes every extension of the user, then adds newBean's "sip_user"
     * unless it is missing or empty or the action is "delete".
     */
    void handleEntityForIntegration(String action, Long userId, JSONObject oldBean, JSONObject newBean) throws Exception;

    void deregisterExtension(String sipUser) throws Exception;

    void handleUserChannels(String entityName, Long userId, JSONObject oldBean, JSONObject newBean) throws Exception;
}
