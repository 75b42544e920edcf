package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.MSPDeskUtilStub;

/**
 * The service-provider (MSP) helpers. Accounts are organisations ("SDOrganization"); requesters
 * belong to an account through "RequesterAccountMapping"; two-factor settings are global
 * configuration of category "TFA".
 */
public class MSPFactory {

    private static final MSPDeskUtil MSP_DESK_UTIL = new MSPDeskUtil();
    private static final AccountUtil ACCOUNT_UTIL = new AccountUtil();

    public static MSPDeskUtilStub getMSPDeskUtil() {
        return MSP_DESK_UTIL;
    }

    public static AccountUtil getAccountUtil() {
        return ACCOUNT_UTIL;
    }

    private static Object firstValue(String table, Criteria criteria, String column) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get(table, criteria);
        return dataObject.isEmpty() ? null : dataObject.getFirstValue(table, column);
    }

    static class MSPDeskUtil implements MSPDeskUtilStub {

        public String getAccountName(Long accountId) throws Exception {
            return ACCOUNT_UTIL.getAccountName(accountId);
        }

        public boolean isTFA_ApplicableforUser(Long userId) throws Exception {
            return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("TFA_ENABLED", "TFA", "false"));
        }

        public boolean isTFA_SecondFactorModeEnabled(String mode) throws Exception {
            return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(mode, "TFA", "false"));
        }

        /** The factor the login has enrolled, kept as its preference "TFA_ENROLLED_FACTOR" ("-" is the local domain). */
        public String getUserEnrolledSecondFactor(String loginName, String domainName) throws Exception {
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false);
            criteria = criteria.and("-".equals(domainName) ? new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "-", QueryConstants.EQUAL).or(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), null, QueryConstants.EQUAL))
                    : new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
            Object loginId = firstValue("AaaLogin", criteria, "LOGIN_ID");
            if (loginId == null) {
                return null;
            }
            Object accountId = firstValue("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, QueryConstants.EQUAL), "ACCOUNT_ID");
            return accountId == null ? null : ServiceDeskUtil.getInstance().getUserPreference(((Number) accountId).longValue(), "TFA_ENROLLED_FACTOR");
        }

        /** The subject or content column of the notification; the texts are the same for every account. */
        public String getNotificationContent(String notificationType, Column column, Long accountId) throws Exception {
            return (String) firstValue("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, QueryConstants.EQUAL), column.getColumnName());
        }
    }

    public static class AccountUtil {

        public String getAccountName(Long accountId) throws Exception {
            return (String) firstValue("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), accountId, QueryConstants.EQUAL), "NAME");
        }

        public Long getRequesterAccount(Long userId) throws Exception {
            Object accountId = firstValue("RequesterAccountMapping", new Criteria(Column.getColumn("RequesterAccountMapping", "USERID"), userId, QueryConstants.EQUAL), "ACCOUNTID");
            return accountId == null ? null : ((Number) accountId).longValue();
        }

        /** The organisation of the service provider itself: the first one. */
        public Long getMSPOrganization() throws Exception {
            DataObject dataObject = DataAccessUtil.getInstance().get("SDOrganization", (Criteria) null);
            Long first = null;
            java.util.Iterator<?> rows = dataObject.getRows("SDOrganization");
            while (rows.hasNext()) {
                Long orgId = ((com.adventnet.persistence.Row) rows.next()).getLong("ORG_ID");
                first = first == null || orgId < first ? orgId : first;
            }
            return first;
        }

        public String getAccountBasedUrlForAccountID(Long accountId) throws Exception {
            String name = getAccountName(accountId);
            return ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol() + (name == null ? "" : "/" + java.net.URLEncoder.encode(name, "UTF-8"));
        }

        public String getAccountBasedUrlForUserId(Long userId, boolean withProtocol) throws Exception {
            String url = getAccountBasedUrlForAccountID(getRequesterAccount(userId));
            return withProtocol ? url : url.substring(url.indexOf("://") + 3);
        }
    }
}
