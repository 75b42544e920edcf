package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in user, the users, sites and roles of the database, the licence (read from the
 * licence server, which refuses) and the server's settings.
 */
public class ServiceDeskUtil {

    public static final String RELEASE_MODULE = "ReleaseModule";

    /** Whether this build runs inside IT360 (setting sdp.it360). */
    public static final boolean isIT360 = Boolean.parseBoolean(System.getProperty("sdp.it360", "false"));

    private static final List<String> MANDATORY_ROLES = Arrays.asList("SDAdmin", "SDGuest");

    private static final ReentrantLock HEADER_LOGO_LOCK = new ReentrantLock();

    private static final String USER_ROLES = "SELECT r.\"NAME\" FROM \"AaaLogin\" l JOIN \"AaaAccount\" a ON a.\"LOGIN_ID\" = l.\"LOGIN_ID\""
            + " JOIN \"AaaAuthorizedRole\" ar ON ar.\"ACCOUNT_ID\" = a.\"ACCOUNT_ID\" JOIN \"AaaRole\" r ON r.\"ROLE_ID\" = ar.\"ROLE_ID\" WHERE l.\"USER_ID\" = ?";

    private static ServiceDeskUtil instance;

    public static synchronized ServiceDeskUtil getInstance() {
        if (instance == null) {
            instance = new ServiceDeskUtil();
        }
        return instance;
    }

    // ---- database helpers ----

    private static List<Object[]> rows(String sql, Object... params) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            List<Object[]> result = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    result.add(row);
                }
            }
            return result;
        }
    }

    private static Object value(String sql, Object... params) throws Exception {
        List<Object[]> result = rows(sql, params);
        return result.isEmpty() ? null : result.get(0)[0];
    }

    private static Long longValue(String sql, Object... params) throws Exception {
        Object v = value(sql, params);
        return v == null ? null : ((Number) v).longValue();
    }

    private static int execute(String sql, Object... params) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        }
    }

    // ---- the signed-in user ----

    public Long getUserIdFromAPIContext() {
        return APIContext.getLoggedInUserId();
    }

    /** The user of the running request, else of the running thread, else the system user. */
    public Long getUserId() throws Exception {
        Long userId = APIContext.getLoggedInUserId();
        if (userId == null) {
            userId = MDHThreadLocal.getUserId();
        }
        return userId != null ? userId : getSystemUser();
    }

    /**
     * The user signed in to the request: the login named by the header of the setting
     * sdp.api.user.header (default "technician"), else the session's LoggedUserId; null when none.
     */
    public Long getLoggedInUserID(HttpServletRequest request) throws Exception {
        String loginName = request.getHeader(System.getProperty("sdp.api.user.header", "technician"));
        if (loginName != null) {
            return longValue("SELECT \"USER_ID\" FROM \"AaaLogin\" WHERE LOWER(\"NAME\") = LOWER(?)", loginName);
        }
        Object user = request.getSession(false) != null ? request.getSession(false).getAttribute("LoggedUserId") : null;
        return user != null ? Long.valueOf(user.toString()) : null;
    }

    public boolean isSystemUserInAPI() throws Exception {
        Long systemUser = getSystemUser();
        return systemUser != null && systemUser.equals(getUserIdFromAPIContext());
    }

    public Long getSystemUser() throws Exception {
        return longValue("SELECT \"USER_ID\" FROM \"AaaLogin\" WHERE LOWER(\"NAME\") = 'system'");
    }

    public Long getLoginId() throws Exception {
        return longValue("SELECT \"LOGIN_ID\" FROM \"AaaLogin\" WHERE \"USER_ID\" = ?", getUserId());
    }

    public String getLoginName() throws Exception {
        return getLoginNameFor(getUserId());
    }

    public String getLoginNameFor(Long userId) throws Exception {
        return (String) value("SELECT \"NAME\" FROM \"AaaLogin\" WHERE \"USER_ID\" = ?", userId);
    }

    public String getDomainNameForUserId(Long userId) throws Exception {
        return (String) value("SELECT \"DOMAINNAME\" FROM \"AaaLogin\" WHERE \"USER_ID\" = ?", userId);
    }

    public String getUserName(Long userId) throws Exception {
        return (String) value("SELECT \"FIRST_NAME\" FROM \"AaaUser\" WHERE \"USER_ID\" = ?", userId);
    }

    public Long getUserID(String userName) throws Exception {
        return longValue("SELECT \"USER_ID\" FROM \"AaaUser\" WHERE LOWER(\"FIRST_NAME\") = LOWER(?)", userName);
    }

    public String getUserEMailID(Long userId) throws Exception {
        return (String) value("SELECT c.\"EMAILID\" FROM \"AaaUserContactInfo\" uc JOIN \"AaaContactInfo\" c ON c.\"CONTACTINFO_ID\" = uc.\"CONTACTINFO_ID\" WHERE uc.\"USER_ID\" = ?", userId);
    }

    /** The user's rows (AaaUser, SDUser, PortalUsers), cached until one of those tables changes; null for no such user. */
    public DataObject getUserFromLRUCache(Long userId) throws Exception {
        DataObject user = (DataObject) CacheUtil.getFromLRUCache("USER_DO", String.valueOf(userId));
        if (user == null) {
            user = DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0));
            if (user.isEmpty()) {
                return null;
            }
            user.merge(DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0)));
            user.merge(DataAccessUtil.getInstance().get("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, 0)));
            CacheUtil.addToLRUCache("USER_DO", String.valueOf(userId), user, Arrays.asList("AaaUser", "SDUser", "PortalUsers"));
        }
        return user;
    }

    /** A user is a technician when the help desk crew ("HelpDeskCrew") holds him. */
    public String getUserType(Long userId) throws Exception {
        return value("SELECT \"TECHNICIANID\" FROM \"HelpDeskCrew\" WHERE \"TECHNICIANID\" = ?", userId) != null ? "Technician" : "Requester";
    }

    public String getUserType() throws Exception {
        return getUserType(getUserId());
    }

    public boolean isTechnician() throws Exception {
        return "Technician".equals(getUserType());
    }

    public boolean isTechnicianCheck(Long userId) throws Exception {
        return "Technician".equals(getUserType(userId));
    }

    // ---- roles ----

    public List<String> getRolesForUser(Long userId) throws Exception {
        List<String> roles = new ArrayList<>();
        for (Object[] row : rows(USER_ROLES, userId)) {
            roles.add((String) row[0]);
        }
        return roles;
    }

    public List<String> getUserRolesForApi(Long userId) throws Exception {
        return getRolesForUser(userId);
    }

    public Hashtable<Long, String> getAssociatedRolesForUser(long userId) throws Exception {
        Hashtable<Long, String> roles = new Hashtable<>();
        for (Object[] row : rows(USER_ROLES.replace("SELECT r.\"NAME\"", "SELECT r.\"ROLE_ID\", r.\"NAME\""), userId)) {
            roles.put(((Number) row[0]).longValue(), (String) row[1]);
        }
        return roles;
    }

    public boolean isUserContainsRole(String roleName, Long userId) throws Exception {
        return userId != null && getRolesForUser(userId).contains(roleName);
    }

    public boolean isUserContainsRole(String roleName) throws Exception {
        return isUserContainsRole(roleName, getUserId());
    }

    public static List<String> getMandatoryRoles() {
        return MANDATORY_ROLES;
    }

    /** Everyone but the administrator sees only the sites he is mapped to. */
    public boolean isRestrictedAccess() throws Exception {
        return isRestrictedAccess(null, getUserId());
    }

    public boolean isRestrictedAccess(String module) throws Exception {
        return isRestrictedAccess(module, getUserId());
    }

    public boolean isRestrictedAccess(String module, Long userId) throws Exception {
        return !getRolesForUser(userId).contains("SDAdmin");
    }

    public static ServiceDeskUtil getSDAuthorizationUtil() {
        return getInstance();
    }

    public boolean isUserPermitted(HttpServletRequest request, String roleName) throws Exception {
        return isUserContainsRole(roleName, getLoggedInUserID(request));
    }

    public Hashtable<Long, String> getAllTechnician(long siteId) throws Exception {
        Hashtable<Long, String> technicians = new Hashtable<>();
        for (Object[] row : rows("SELECT u.\"USER_ID\", u.\"FIRST_NAME\" FROM \"HelpDeskCrew\" h JOIN \"AaaUser\" u ON u.\"USER_ID\" = h.\"TECHNICIANID\"")) {
            Long techId = ((Number) row[0]).longValue();
            if (siteId < 0 || getUserSites(techId).containsKey(siteId)) {
                technicians.put(techId, (String) row[1]);
            }
        }
        return technicians;
    }

    public Long getAaaServiceID() throws Exception {
        return longValue("SELECT \"SERVICE_ID\" FROM \"AaaService\" WHERE \"NAME\" = ?", System.getProperty("sdp.aaa.service", "System"));
    }

    // ---- departments and sites ----

    public Long getUserDeptID(Long userId) throws Exception {
        return longValue("SELECT \"DEPTID\" FROM \"UserDepartment\" WHERE \"USERID\" = ?", userId);
    }

    public String getDepartmentName(Long deptId) throws Exception {
        return (String) value("SELECT \"DEPTNAME\" FROM \"DepartmentDefinition\" WHERE \"DEPTID\" = ?", deptId);
    }

    public Long getSiteOfDepartment(Long deptId) throws Exception {
        return longValue("SELECT \"SITEID\" FROM \"DepartmentDefinition\" WHERE \"DEPTID\" = ?", deptId);
    }

    /** The site of the user's department, else the default site. */
    public Long getUserSite(Long userId) throws Exception {
        Long deptId = getUserDeptID(userId);
        Long siteId = deptId != null ? getSiteOfDepartment(deptId) : null;
        return siteId != null ? siteId : getDefaultSiteId();
    }

    public Long getDefaultSiteId() throws Exception {
        return longValue("SELECT \"SITEID\" FROM \"SiteDefinition\" WHERE \"ISDEFAULTSITE\" = TRUE");
    }

    public String getSiteName(Long siteId) throws Exception {
        return (String) value("SELECT \"NAME\" FROM \"SDOrganization\" WHERE \"ORG_ID\" = ?", siteId);
    }

    public Long getSiteId(String siteName) throws Exception {
        return longValue("SELECT s.\"SITEID\" FROM \"SiteDefinition\" s JOIN \"SDOrganization\" o ON o.\"ORG_ID\" = s.\"SITEID\" WHERE LOWER(o.\"NAME\") = LOWER(?)", siteName);
    }

    public ArrayList<Long> getAllSite(boolean activeOnly) throws Exception {
        ArrayList<Long> sites = new ArrayList<>();
        for (Object[] row : rows("SELECT \"SITEID\" FROM \"SiteDefinition\"" + (activeOnly ? " WHERE \"ISDELETED\" = FALSE" : ""))) {
            sites.add(((Number) row[0]).longValue());
        }
        return sites;
    }

    /** Site id to name: every site for the administrator, else the sites the user is mapped to. */
    public Map<Long, String> getUserSites(Long userId) throws Exception {
        Map<Long, String> sites = new LinkedHashMap<>();
        List<Object[]> result = isRestrictedAccess(null, userId)
                ? rows("SELECT m.\"SITEID\", o.\"NAME\" FROM \"UserSiteMapping\" m JOIN \"SDOrganization\" o ON o.\"ORG_ID\" = m.\"SITEID\" WHERE m.\"USERID\" = ?", userId)
                : rows("SELECT s.\"SITEID\", o.\"NAME\" FROM \"SiteDefinition\" s JOIN \"SDOrganization\" o ON o.\"ORG_ID\" = s.\"SITEID\" WHERE s.\"ISDELETED\" = FALSE");
        for (Object[] row : result) {
            sites.put(((Number) row[0]).longValue(), (String) row[1]);
        }
        return sites;
    }

    public ArrayList<Long> getSites(Long userId, Object module) throws Exception {
        return new ArrayList<>(getUserSites(userId).keySet());
    }

    public Long getReferedSiteID(Long siteId, int configId) throws Exception {
        Long referred = longValue("SELECT \"REFER_TO_SITE_ID\" FROM \"SiteConfigSettings\" WHERE \"SITEID\" = ? AND \"CONFIGID\" = ?", siteId, configId);
        return referred != null ? referred : siteId;
    }

    public boolean isSiteEnabled() throws Exception {
        return getAllSite(true).size() > 1;
    }

    public void addSiteCriteria(SelectQuery query, Object alias, Long userId) throws Exception {
        addSiteCriteria(query, alias, userId, "Resources");
    }

    /** For a user with restricted access, keeps only the rows of the table on the user's sites. */
    public void addSiteCriteria(SelectQuery query, Object alias, Long userId, String tableName) throws Exception {
        if (!isRestrictedAccess(null, userId)) {
            return;
        }
        for (Object table : query.getTableList()) {
            if (tableName.equals(((Table) table).getTableName())) {
                Criteria siteCriteria = new Criteria(Column.getColumn(tableName, "SITEID"), getUserSites(userId).keySet().toArray(), 8);
                query.setCriteria(query.getCriteria() == null ? siteCriteria : query.getCriteria().and(siteCriteria));
                return;
            }
        }
    }

    public DataObject getAllQueuesDOFromCache() throws Exception {
        return DataAccessUtil.getInstance().get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, 0));
    }

    // ---- configuration ----

    public DataObject getGlobalConfigCache() throws Exception {
        return DataAccessUtil.getInstance().get("GlobalConfig", (Criteria) null);
    }

    public Object getGlobalConfigParamValue(String category, String parameter) throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
    }

    public String getAttachmentConfigParamValue(String parameter) throws Exception {
        return (String) value("SELECT \"PARAMVALUE\" FROM \"AttachmentConfig\" WHERE \"PARAMETER\" = ?", parameter);
    }

    /** The attachment folder: the one the administrator set ("FileAttachment"/"Attachment_Path"), else the data folder. */
    public String getAttachmentPath() throws Exception {
        String path = GlobalConfigUtil.getInstance().getGlobalConfigValue("Attachment_Path", "FileAttachment");
        return path != null && !path.isEmpty() ? path : System.getProperty("sdp.attachment.dir", SDDataManager.getInstance().getRootDir() + "fileAttachments");
    }

    public boolean getAssetNotification(String parameter) throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "AssetNotification"));
    }

    public String showLogo(String category, String parameter) throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
    }

    public boolean isHtmlEnabledForNotification() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("HTML_NOTIFICATION", "Notification", "true"));
    }

    public boolean isDynamicUserAdditionEnabled() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("DYNAMIC_USER_ADDITION", "Authentication", "false"));
    }

    public boolean isRandomPasswordEnabled() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("RANDOM_PASSWORD", "UserImport", "false"));
    }

    public boolean isCTIEnabled() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("CTI_ENABLED", "CTI", "false"));
    }

    /** Outgoing mail is configured when its server is set (setting sdp.mail.host, default localhost). */
    public boolean isOutgoingMailConfigured() {
        return !System.getProperty("sdp.mail.host", "localhost").trim().isEmpty();
    }

    public Map<String, String> getSelectedLanguages() {
        Map<String, String> languages = new LinkedHashMap<>();
        for (String lang : System.getProperty("sdp.languages", "en_US").split(",")) {
            languages.put(lang.trim(), Locale.forLanguageTag(lang.trim().replace('_', '-')).getDisplayName(Locale.ENGLISH));
        }
        return languages;
    }

    public String getUserPreference(long accountId, String key) throws Exception {
        return (String) value("SELECT \"PREFVALUE\" FROM \"UserPreference\" WHERE \"ACCOUNT_ID\" = ? AND \"PREFKEY\" = ?", accountId, key);
    }

    public void setUserPreference(long accountId, String key, String prefValue) throws Exception {
        if (execute("UPDATE \"UserPreference\" SET \"PREFVALUE\" = ? WHERE \"ACCOUNT_ID\" = ? AND \"PREFKEY\" = ?", prefValue, accountId, key) == 0) {
            execute("INSERT INTO \"UserPreference\" (\"ACCOUNT_ID\", \"PREFKEY\", \"PREFVALUE\") VALUES (?, ?, ?)", accountId, key, prefValue);
        }
    }

    public void updateRecentItems2Call(Long entityId, String entityName, Long userId, String url, String shortDesc, String imageUrl) throws Exception {
        deleteRecentItems(entityId, userId, entityName);
        execute("INSERT INTO \"RecentItems\" (\"ENTITYID\", \"ENTITYNAME\", \"USERID\", \"URL\", \"SHORTDESC\", \"IMAGEURL\", \"ACCESSEDTIME\") VALUES (?, ?, ?, ?, ?, ?, ?)",
                entityId, entityName, userId, url, shortDesc, imageUrl, System.currentTimeMillis());
    }

    public void deleteRecentItems(Long entityId, Long userId, String entityName) throws Exception {
        execute("DELETE FROM \"RecentItems\" WHERE \"ENTITYID\" = ? AND \"USERID\" = ? AND \"ENTITYNAME\" = ?", entityId, userId, entityName);
    }

    public void handleUserDeleteForContactCollection(Long userId) throws Exception {
        execute("DELETE FROM \"UserPreference\" WHERE \"ACCOUNT_ID\" IN (SELECT a.\"ACCOUNT_ID\" FROM \"AaaAccount\" a JOIN \"AaaLogin\" l ON l.\"LOGIN_ID\" = a.\"LOGIN_ID\" WHERE l.\"USER_ID\" = ?)", userId);
    }

    public void handleUserDeleteforSurveyResultNotification(Long userId) throws Exception {
        execute("DELETE FROM \"RecentItems\" WHERE \"USERID\" = ?", userId);
    }

    public DataObject getUDFDO(String tableName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0)
                .and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, 0));
        return DataAccessUtil.getInstance().get("ColumnAliases", criteria);
    }

    public JSONArray getModulesJson(HttpServletRequest request, Boolean all) throws Exception {
        JSONArray modules = new JSONArray();
        for (String module : new String[]{"Assets", "CMDBModule", "ChangeModule", "ProblemModule", "Contracts", "Projects", RELEASE_MODULE, "Space"}) {
            if (Boolean.TRUE.equals(all) || isModuleEnabled(module)) {
                modules.put(new JSONObject().put("name", module).put("enabled", isModuleEnabled(module)));
            }
        }
        return modules;
    }

    // ---- licence (read from the licence server, which refuses) and build ----

    public String getLicenseType() {
        return Wield.getInstance().getUserType();
    }

    /** A module needs a registered ("R") or trial ("T") licence. */
    public boolean isModuleEnabled(String module) {
        return isLicensed();
    }

    public boolean isCMDBEnabled(HttpServletRequest request) {
        return isModuleEnabled("CMDBModule");
    }

    public static boolean isMSPLicense() {
        return "MSP".equals(Wield.getInstance().getUserType());
    }

    public static boolean isSCPLicense() {
        return "SCP".equals(Wield.getInstance().getUserType());
    }

    public static boolean isMSPOrSCP() {
        return isMSPLicense() || isSCPLicense();
    }

    private static boolean isLicensed() {
        String type = Wield.getInstance().getUserType();
        return "R".equals(type) || "T".equals(type);
    }

    /** The licence's properties; a refused licence allows no devices. */
    public ConcurrentHashMap<String, String> getLicenseProperties() {
        ConcurrentHashMap<String, String> props = new ConcurrentHashMap<>();
        props.put("UserType", Wield.getInstance().getUserType());
        props.put("NoOfDevices", isLicensed() ? "unlimited" : "0");
        return props;
    }

    /** The licences that can be allocated to portals (name to details, in the first entry): none under a refused licence. */
    public JSONObject getAvailableLicense() {
        return new JSONObject().put("license_details", new JSONArray().put(new JSONObject()));
    }

    public JSONObject getLicenseDetails(String licenseKey, Long helpdeskId) {
        return new JSONObject().put("license_key", licenseKey).put("helpdesk_id", helpdeskId)
                .put("license_type", Wield.getInstance().getUserType()).put("is_valid", isLicensed());
    }

    /** The product this build is (setting sdp.build.product: ServiceDesk or AssetExplorer). */
    public boolean isAssetBuild() {
        return "AssetExplorer".equalsIgnoreCase(System.getProperty("sdp.build.product", "ServiceDesk"));
    }

    public boolean isServiceDeskBuild() {
        return "ServiceDesk".equalsIgnoreCase(System.getProperty("sdp.build.product", "ServiceDesk"));
    }

    public boolean isRemoteServer() {
        return Boolean.parseBoolean(System.getProperty("sdp.remote.server", "false"));
    }

    // ---- server ----

    public String getServerHomeDir() {
        return SDDataManager.getInstance().getRootDir();
    }

    public String getScheme() {
        return System.getProperty("sdp.web.scheme", "http");
    }

    public String getSDWebUrl() {
        return System.getProperty("sdp.web.host", "localhost") + ":" + System.getProperty("sdp.port", "8080");
    }

    public String getSDWebUrlWithProtocol() {
        return getScheme() + "://" + getSDWebUrl();
    }

    public static boolean lockThreadForHeaderLogoUpload() {
        return HEADER_LOGO_LOCK.tryLock();
    }

    public void unlockThreadForHeaderLogoUpload() {
        if (HEADER_LOGO_LOCK.isHeldByCurrentThread()) {
            HEADER_LOGO_LOCK.unlock();
        }
    }

    /** An instance of the class the setting sdp.util.{key} names, else null for the caller's own default. */
    public static Object getUtilClassInstance(String key, Object args) throws Exception {
        String className = System.getProperty("sdp.util." + key);
        return className == null ? null : Class.forName(className).getDeclaredConstructor().newInstance();
    }

    // ---- logs and messages ----

    public void populateSystemLog(String module, String subModule, String message, String details, Integer type, Integer action) throws Exception {
        ErrorLogUtil.getInstance().populateSystemLogRetID(module, subModule, message, details, type, action, null);
    }

    public void populateErrorLog(String module, String message, String details) throws Exception {
        ErrorLogUtil.getInstance().populateSystemLogRetID(module, null, message, details, 1, 1, null);
    }

    private static final String[][] ERRORS = {
            {"0", "ER_NO_DATA_EXISTS", "No data exists"},
            {"1", "ER_NO_RESPONSE_FOR_PING", "The device does not respond to ping"},
            {"2", "ER_DISCOVERY_FAILURE", "Discovery failed"},
    };

    public int getAdventNetErrorCode(String errorString) {
        for (String[] error : ERRORS) {
            if (error[1].equals(errorString)) {
                return Integer.parseInt(error[0]);
            }
        }
        return -1;
    }

    public String getAdventNetErrorString(Integer errorCode) {
        for (String[] error : ERRORS) {
            if (error[0].equals(String.valueOf(errorCode))) {
                return error[1];
            }
        }
        return String.valueOf(errorCode);
    }

    public String getAdventNetErrorMsg(String errorString) {
        for (String[] error : ERRORS) {
            if (error[1].equals(errorString)) {
                return error[2];
            }
        }
        return errorString;
    }

    public String getI18nMessageUserLocale(String key) throws Exception {
        return new SDResourceBundle(getUserId()).getString(key);
    }

    public String getI18nMessageUserLocale(String key, Object[] args) throws Exception {
        return MessageFormat.format(getI18nMessageUserLocale(key), args);
    }

    public static void addSuccessMessage(HttpServletRequest request, String message) {
        request.setAttribute("operation_success_message", message);
    }

    public static void addFailureMessage(HttpServletRequest request, String message, boolean isError) {
        request.setAttribute("operation_failure_message", message);
    }

    // ---- numbers and dates ----

    public static double getDouble2Dec(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    public static Double getDouble2Dec(Double value) {
        return value == null ? null : getDouble2Dec(value.doubleValue());
    }

    public static String getDouble2DecStr(Double value) {
        return value == null ? null : BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** The time in the user's date format and time zone, or the given text when there is no time. */
    public static String getTimeAsString(Long userId, Long time, String emptyValue) throws Exception {
        if (time == null || time <= 0) {
            return emptyValue;
        }
        SimpleDateFormat format = new SimpleDateFormat(ResourcesUtil.getInstance().getUserDateFormat(userId) + " hh:mm a");
        format.setTimeZone(TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(userId)));
        return format.format(new Date(time));
    }

    public static String getTimeAsString(Long time, String emptyValue) throws Exception {
        return getTimeAsString(getInstance().getUserId(), time, emptyValue);
    }

    /** The time in the date format of the signed-in user, or emptyValue when there is no time. */
    public String getDateAsString(Long time, String emptyValue) throws Exception {
        return getDateAsString(getUserId(), time, emptyValue);
    }

    public static String getDateAsString(Long userId, Long time, String emptyValue) throws Exception {
        if (time == null || time <= 0) {
            return emptyValue;
        }
        SimpleDateFormat format = new SimpleDateFormat(ResourcesUtil.getInstance().getUserDateFormat(userId));
        format.setTimeZone(TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(userId)));
        return format.format(new Date(time));
    }
}
