package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.utils.CommonDOUtil;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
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

    private static ServiceDeskUtil instance;

    public static synchronized ServiceDeskUtil getInstance() {
        if (instance == null) {
            instance = new ServiceDeskUtil();
        }
        return instance;
    }

    // ---- database helpers ----

    /** The column's value in the row of the table whose key column holds the key; null for a null key, as in SQL. */
    private static Object value(String table, String column, String keyColumn, Object key) throws Exception {
        return key == null ? null : CommonDOUtil.firstValue(table, column, CommonDOUtil.eq(table, keyColumn, key));
    }

    private static Criteria ignoreCase(String table, String column, String value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL, false);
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
            return (Long) CommonDOUtil.firstValue("AaaLogin", "USER_ID", ignoreCase("AaaLogin", "NAME", loginName));
        }
        Object user = request.getSession(false) != null ? request.getSession(false).getAttribute("LoggedUserId") : null;
        return user != null ? Long.valueOf(user.toString()) : null;
    }

    public boolean isSystemUserInAPI() throws Exception {
        Long systemUser = getSystemUser();
        return systemUser != null && systemUser.equals(getUserIdFromAPIContext());
    }

    public Long getSystemUser() throws Exception {
        return (Long) CommonDOUtil.firstValue("AaaLogin", "USER_ID", ignoreCase("AaaLogin", "NAME", "system"));
    }

    public Long getLoginId() throws Exception {
        return (Long) value("AaaLogin", "LOGIN_ID", "USER_ID", getUserId());
    }

    public String getLoginName() throws Exception {
        return getLoginNameFor(getUserId());
    }

    public String getLoginNameFor(Long userId) throws Exception {
        return (String) value("AaaLogin", "NAME", "USER_ID", userId);
    }

    public String getDomainNameForUserId(Long userId) throws Exception {
        return (String) value("AaaLogin", "DOMAINNAME", "USER_ID", userId);
    }

    public String getUserName(Long userId) throws Exception {
        return (String) value("AaaUser", "FIRST_NAME", "USER_ID", userId);
    }

    public Long getUserID(String userName) throws Exception {
        return (Long) CommonDOUtil.firstValue("AaaUser", "USER_ID", ignoreCase("AaaUser", "FIRST_NAME", userName));
    }

    public String getUserEMailID(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaContactInfo"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        query.addJoin(new Join("AaaContactInfo", "AaaUserContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
        query.setCriteria(CommonDOUtil.eq("AaaUserContactInfo", "USER_ID", userId));
        return (String) DataAccessUtil.getInstance().get(query).getFirstValue("AaaContactInfo", "EMAILID");
    }

    /** The user's rows (AaaUser, SDUser, PortalUsers), cached until one of those tables changes; null for no such user. */
    public DataObject getUserFromLRUCache(Long userId) throws Exception {
        DataObject user = (DataObject) CacheUtil.getFromLRUCache("USER_DO", String.valueOf(userId));
        if (user == null) {
            user = DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
            if (user.isEmpty()) {
                return null;
            }
            user.merge(DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL)));
            user.merge(DataAccessUtil.getInstance().get("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL)));
            CacheUtil.addToLRUCache("USER_DO", String.valueOf(userId), user, Arrays.asList("AaaUser", "SDUser", "PortalUsers"));
        }
        return user;
    }

    /** A user is a technician when the help desk crew ("HelpDeskCrew") holds him. */
    public String getUserType(Long userId) throws Exception {
        return value("HelpDeskCrew", "TECHNICIANID", "TECHNICIANID", userId) != null ? "Technician" : "Requester";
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
        for (Iterator<Row> rows = getUserRoles(userId); rows.hasNext(); ) {
            roles.add(rows.next().getString("NAME"));
        }
        return roles;
    }

    public List<String> getUserRolesForApi(Long userId) throws Exception {
        return getRolesForUser(userId);
    }

    public Hashtable<Long, String> getAssociatedRolesForUser(long userId) throws Exception {
        Hashtable<Long, String> roles = new Hashtable<>();
        for (Iterator<Row> rows = getUserRoles(userId); rows.hasNext(); ) {
            Row row = rows.next();
            roles.put(row.getLong("ROLE_ID"), row.getString("NAME"));
        }
        return roles;
    }

    /** The logins joined to the roles of their accounts (AaaAccount, AaaAuthorizedRole, AaaRole). */
    public static SelectQuery getLoginRolesQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        return query;
    }

    private static Iterator<Row> getUserRoles(Long userId) throws Exception {
        SelectQuery query = getLoginRolesQuery();
        query.addSelectColumn(Column.getColumn("AaaRole", "*"));
        query.setCriteria(CommonDOUtil.eq("AaaLogin", "USER_ID", userId));
        return DataAccessUtil.getInstance().get(query).getRows("AaaRole");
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
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        query.addJoin(new Join("AaaUser", "HelpDeskCrew", new String[]{"USER_ID"}, new String[]{"TECHNICIANID"}, Join.INNER_JOIN));
        for (Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("AaaUser"); rows.hasNext(); ) {
            Row row = rows.next();
            if (siteId < 0 || getUserSites(row.getLong("USER_ID")).containsKey(siteId)) {
                technicians.put(row.getLong("USER_ID"), row.getString("FIRST_NAME"));
            }
        }
        return technicians;
    }

    public Long getAaaServiceID() throws Exception {
        return (Long) value("AaaService", "SERVICE_ID", "NAME", System.getProperty("sdp.aaa.service", "System"));
    }

    // ---- departments and sites ----

    public Long getUserDeptID(Long userId) throws Exception {
        return (Long) value("UserDepartment", "DEPTID", "USERID", userId);
    }

    public String getDepartmentName(Long deptId) throws Exception {
        return (String) value("DepartmentDefinition", "DEPTNAME", "DEPTID", deptId);
    }

    public Long getSiteOfDepartment(Long deptId) throws Exception {
        return (Long) value("DepartmentDefinition", "SITEID", "DEPTID", deptId);
    }

    /** The site of the user's department, else the default site. */
    public Long getUserSite(Long userId) throws Exception {
        Long deptId = getUserDeptID(userId);
        Long siteId = deptId != null ? getSiteOfDepartment(deptId) : null;
        return siteId != null ? siteId : getDefaultSiteId();
    }

    public Long getDefaultSiteId() throws Exception {
        return (Long) value("SiteDefinition", "SITEID", "ISDEFAULTSITE", true);
    }

    public String getSiteName(Long siteId) throws Exception {
        return (String) value("SDOrganization", "NAME", "ORG_ID", siteId);
    }

    public Long getSiteId(String siteName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SiteDefinition"));
        query.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
        query.addJoin(new Join("SiteDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
        query.setCriteria(ignoreCase("SDOrganization", "NAME", siteName));
        return (Long) DataAccessUtil.getInstance().get(query).getFirstValue("SiteDefinition", "SITEID");
    }

    public ArrayList<Long> getAllSite(boolean activeOnly) throws Exception {
        return new ArrayList<>(CommonDOUtil.<Long>values("SiteDefinition", "SITEID", activeOnly ? CommonDOUtil.eq("SiteDefinition", "ISDELETED", false) : null));
    }

    /** Site id to name: every site for the administrator, else the sites the user is mapped to. */
    public Map<Long, String> getUserSites(Long userId) throws Exception {
        Map<Long, String> sites = new LinkedHashMap<>();
        boolean restricted = isRestrictedAccess(null, userId);
        SelectQuery query = new SelectQueryImpl(Table.getTable("SDOrganization"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        query.addJoin(new Join("SDOrganization", restricted ? "UserSiteMapping" : "SiteDefinition", new String[]{"ORG_ID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
        query.setCriteria(restricted ? CommonDOUtil.eq("UserSiteMapping", "USERID", userId) : CommonDOUtil.eq("SiteDefinition", "ISDELETED", false));
        for (Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("SDOrganization"); rows.hasNext(); ) {
            Row row = rows.next();
            sites.put(row.getLong("ORG_ID"), row.getString("NAME"));
        }
        return sites;
    }

    public ArrayList<Long> getSites(Long userId, Object module) throws Exception {
        return new ArrayList<>(getUserSites(userId).keySet());
    }

    public Long getReferedSiteID(Long siteId, int configId) throws Exception {
        Long referred = (Long) CommonDOUtil.firstValue("SiteConfigSettings", "REFER_TO_SITE_ID", CommonDOUtil.eq("SiteConfigSettings", "SITEID", siteId)
                .and(CommonDOUtil.eq("SiteConfigSettings", "CONFIGID", configId)));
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
                Criteria siteCriteria = new Criteria(Column.getColumn(tableName, "SITEID"), getUserSites(userId).keySet().toArray(), QueryConstants.IN);
                query.setCriteria(query.getCriteria() == null ? siteCriteria : query.getCriteria().and(siteCriteria));
                return;
            }
        }
    }

    public DataObject getAllQueuesDOFromCache() throws Exception {
        return DataAccessUtil.getInstance().get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, QueryConstants.EQUAL));
    }

    // ---- configuration ----

    public DataObject getGlobalConfigCache() throws Exception {
        return DataAccessUtil.getInstance().get("GlobalConfig", (Criteria) null);
    }

    public Object getGlobalConfigParamValue(String category, String parameter) throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
    }

    public String getAttachmentConfigParamValue(String parameter) throws Exception {
        return (String) value("AttachmentConfig", "PARAMVALUE", "PARAMETER", parameter);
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
        return (String) CommonDOUtil.firstValue("UserPreference", "PREFVALUE", preference(accountId, key));
    }

    public void setUserPreference(long accountId, String key, String prefValue) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("UserPreference");
        query.setUpdateColumn("PREFVALUE", prefValue);
        query.setCriteria(preference(accountId, key));
        if (DataAccessUtil.getInstance().update(query) == 0) {
            Row row = new Row("UserPreference");
            row.set("ACCOUNT_ID", accountId);
            row.set("PREFKEY", key);
            row.set("PREFVALUE", prefValue);
            DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
            dataObject.addRow(row);
            DataAccessUtil.getInstance().add(dataObject);
        }
    }

    private static Criteria preference(long accountId, String key) {
        return CommonDOUtil.eq("UserPreference", "ACCOUNT_ID", accountId).and(CommonDOUtil.eq("UserPreference", "PREFKEY", key));
    }

    public void updateRecentItems2Call(Long entityId, String entityName, Long userId, String url, String shortDesc, String imageUrl) throws Exception {
        deleteRecentItems(entityId, userId, entityName);
        Row row = new Row("RecentItems");
        row.set("ENTITYID", entityId);
        row.set("ENTITYNAME", entityName);
        row.set("USERID", userId);
        row.set("URL", url);
        row.set("SHORTDESC", shortDesc);
        row.set("IMAGEURL", imageUrl);
        row.set("ACCESSEDTIME", System.currentTimeMillis());
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        dataObject.addRow(row);
        DataAccessUtil.getInstance().add(dataObject);
    }

    public void deleteRecentItems(Long entityId, Long userId, String entityName) throws Exception {
        DataAccessUtil.getInstance().delete(CommonDOUtil.eq("RecentItems", "ENTITYID", entityId).and(CommonDOUtil.eq("RecentItems", "USERID", userId))
                .and(CommonDOUtil.eq("RecentItems", "ENTITYNAME", entityName)));
    }

    public void handleUserDeleteForContactCollection(Long userId) throws Exception {
        SelectQuery accounts = new SelectQueryImpl(Table.getTable("AaaAccount"));
        accounts.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
        accounts.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        accounts.setCriteria(CommonDOUtil.eq("AaaLogin", "USER_ID", userId));
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("UserPreference", "ACCOUNT_ID"), new DerivedColumn("ACCOUNT_ID", accounts), QueryConstants.IN));
    }

    public void handleUserDeleteforSurveyResultNotification(Long userId) throws Exception {
        DataAccessUtil.getInstance().delete(CommonDOUtil.eq("RecentItems", "USERID", userId));
    }

    public DataObject getUDFDO(String tableName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL));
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
