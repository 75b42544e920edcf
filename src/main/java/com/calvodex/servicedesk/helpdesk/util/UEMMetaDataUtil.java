/*
 * Tracks the state of a connected UEM server (configured, reachable, compatible, build numbers,
 * product name and edition, license edition, tools add-on, connection status) in static fields
 * mirrored to an external cache. Each setter writes both the static field and a cache entry. Each
 * getter reads the cache and, when an entry exists, copies it into the static field, so the field
 * is the fallback when the cache has nothing. notifyUEMServiceUp and notifyUEMServiceDown drive
 * the reachability transitions, and the down path can retest the connection first. The FIPS flag
 * and the logs download map live only in memory.
 */
package com.calvodex.servicedesk.helpdesk.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UEMMetaDataUtil {
    private static Logger logger = Logger.getLogger(UEMMetaDataUtil.class.getName());

    /**
     * Defaults returned by the getters until a cache entry exists; isCompatible starts true, so
     * compatibility is assumed until setUEMCompatibility records otherwise.
     */
    private static boolean isConfigured = false;
    private static boolean isReachable = false;
    private static boolean isCompatible = true;
    private static int buildNumber = 0;
    private static int compatibleBuildNumber = 0;
    /**
     * "UEM Product" is the placeholder restored by setIsConfigured(false) and is itself one of the
     * names setProductName accepts.
     */
    private static String productName = "UEM Product";
    /**
     * Public, so direct reads of this field skip the cache lookup in getProductEdition and see
     * only the last value set or fetched here.
     */
    public static String productEdition = null;
    private static String licenseEdition = null;
    private static DCConnectionStatus dcConnectionStatus =  null;
    public static boolean isToolsAddonAvailable = false;
    /**
     * Keys are the upper-cased simple class name plus a suffix, e.g.
     * "UEMMETADATAUTIL_ISCONFIGURED", so renaming the class changes every cache key.
     */
    public static final String UEMMETADATAUTIL_ISCONFIGURED = UEMMetaDataUtil.class.getSimpleName().toUpperCase() + "_ISCONFIGURED";
    public static final String UEMMETADATAUTIL_ISREACHABLE = UEMMetaDataUtil.class.getSimpleName().toUpperCase() + "_ISREACHABLE";
    public static final String UEMMETADATAUTIL_ISCOMPATIBLE = UEMMetaDataUtil.class.getSimpleName().toUpperCase() + "_ISCOMPATIBLE";
    public static final String UEMMETADATAUTIL_BUILDNUMBER = UEMMetaDataUtil.class.getSimpleName().toUpperCase() + "_BUILDNUMBER";
    public static final String UEMMETADATAUTIL_PRODUCTNAME = UEMMetaDataUtil.class.getSimpleName().toUpperCase() + "_PRODUCTNAME";
    public static final String UEMMETADATAUTIL_PRODUCTEDITION = UEMMetaDataUtil.class.getSimpleName().toUpperCase() + "_PRODUCTEDITION";
    public static final String UEMMETADATAUTIL_LICENSEEDITION = UEMMetaDataUtil.class.getSimpleName().toUpperCase() + "_LICENSEEDITION";
    public static final String UEMMETADATAUTIL_ISTOOLSADDONAVAILABLE = UEMMetaDataUtil.class.getSimpleName().toUpperCase() + "_ISTOOLSADDONAVAILABLE";
    public static final String UEMMETADATAUTIL_COMPATIBLEBUILDNUMBER = UEMMetaDataUtil.class.getSimpleName().toUpperCase() + "_COMPATIBLEBUILDNUMBER";
    public static final String UEMMETADATAUTIL_DCCONNECTIONSTATUS = UEMMetaDataUtil.class.getSimpleName().toUpperCase() + "_DCCONNECTIONSTATUS";
    /**
     * Kept only in this field; unlike the other flags it is never written to the external cache.
     */
    public static boolean isFIPSEnabled = false;

    /**
     * Null until the first setOngoingLogsDownloadDetails call and again after a flush; every
     * access goes through methods synchronized on the class.
     */
    private static HashMap<String, Object> ongoingLogsDownloadDetails = null;

    /**
     * Pairs each connection outcome with a flag and a message key; the flag is true for running,
     * SSL handshake failure and invalid API key, and false for not running, invalid protocol and
     * invalid PKIX path.
     */
    public enum DCConnectionStatus{
        DC_CONFIGURED_AND_RUNNING(true, "sdp.dc.deployment.success"),
        DC_NOT_RUNNING(false,"sdp.dc.header.dcdown.admin"),
        DC_SSL_HANDSHAKE_NOT_ESTABLISHED(true, "sdp.uem.sslhandshake.failed"),
        DC_INVALID_APIKEY(true, "sdp.uem.apikey.invalid"),
        DC_INVALID_PROTOCOL(false,"sdp.uem.protocol.invalid"),
        DC_INVALID_PKIX_PATH(false,"sdp.uem.pkix.path.invalid");

        public boolean status;
        public String message;
        DCConnectionStatus(boolean status , String message){
            this.status = status;
            this.message = message;
        }
    }

    /**
     * A missing cache entry keeps the last static value, which is false unless set earlier in this
     * process.
     */
    public static boolean getIsReachable() {
        Object isReachableObj = ExternalCacheRepositoryImpl.getInstance().getFromCache(UEMMETADATAUTIL_ISREACHABLE);
        if(isReachableObj != null) {
            isReachable = (boolean) isReachableObj;
        }
        return isReachable;
    }

    /**
     * Passing false clears reachability, build number, product name and both editions through
     * their setters, so each reset also reaches the cache; compatibility, compatible build number,
     * connection status and the tools add-on flag are left as they are.
     */
    public static void setIsConfigured(boolean isConfigured) {
        UEMMetaDataUtil.isConfigured = isConfigured;
        ExternalCacheRepositoryImpl.getInstance().addToCache(UEMMETADATAUTIL_ISCONFIGURED, isConfigured);
        if(!isConfigured) {
            setIsReachable(false);
            setBuildNumber(0);
            setProductName("UEM Product");
            setProductEdition(null);
            setLicenseEdition(null);
        }
    }

    public static int getCompatibleBuildNumber() {
        Object compatibleBuildNumberObj = ExternalCacheRepositoryImpl.getInstance().getFromCache(UEMMETADATAUTIL_COMPATIBLEBUILDNUMBER);
        if(compatibleBuildNumberObj !=  null) {
            // The cast unboxes an Integer, so a cache entry of another type throws
            // ClassCastException here.
            compatibleBuildNumber = (int) compatibleBuildNumberObj;
        }
        return compatibleBuildNumber;
    }

    public static void setCompatibleBuildNumber(int number) {
        compatibleBuildNumber = number;
        ExternalCacheRepositoryImpl.getInstance().addToCache(UEMMETADATAUTIL_COMPATIBLEBUILDNUMBER,number);
    }

    public static int getBuildNumber() {
        Object buildNumberObj = ExternalCacheRepositoryImpl.getInstance().getFromCache(UEMMETADATAUTIL_BUILDNUMBER);
        if(buildNumberObj != null) {
            buildNumber = (int) buildNumberObj;
        }
        return buildNumber;
    }

    public static void setBuildNumber(int buildNumber) {
        UEMMetaDataUtil.buildNumber = buildNumber;
        ExternalCacheRepositoryImpl.getInstance().addToCache(UEMMETADATAUTIL_BUILDNUMBER,buildNumber);
    }

    /**
     * Only a true value also marks the bundled DC status as installed; false just records the
     * flag.
     */
    public static void setUEMCompatibility(boolean isCompatible) {
        UEMMetaDataUtil.isCompatible = isCompatible;
        ExternalCacheRepositoryImpl.getInstance().addToCache(UEMMETADATAUTIL_ISCOMPATIBLE,isCompatible);
        if(isCompatible) {
            DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_INSTALLED);
        }
    }

    public static boolean isUEMCompatible() {
        Object isCompatibleObj = ExternalCacheRepositoryImpl.getInstance().getFromCache(UEMMETADATAUTIL_ISCOMPATIBLE);
        if(isCompatibleObj != null) {
            isCompatible = (boolean) isCompatibleObj;
        }
        return isCompatible;
    }

    public static void setProductEdition(String productEdition) {
        UEMMetaDataUtil.productEdition = productEdition;
        ExternalCacheRepositoryImpl.getInstance().addToCache(UEMMETADATAUTIL_PRODUCTEDITION,productEdition);
    }

    public static String getProductEdition() {
        Object productEditionObj = ExternalCacheRepositoryImpl.getInstance().getFromCache(UEMMETADATAUTIL_PRODUCTEDITION);
        if(productEditionObj != null) {
            productEdition = (String) productEditionObj;
        }
        return productEdition;
    }

    public static String getProductName() {
        Object productNameObj = ExternalCacheRepositoryImpl.getInstance().getFromCache(UEMMETADATAUTIL_PRODUCTNAME);
        if(productNameObj != null) {
            productName = (String) productNameObj;
        }
        return productName;
    }

    /**
     * Names outside this fixed list are ignored and the previous name stays; a null argument
     * throws NullPointerException because equals is called on it.
     */
    public static void setProductName(String productName) {
        if(productName.equals("Endpoint Central") || productName.equals("Patch Manager Plus") || productName.equals("Remote Access Plus") || productName.equals("Application Control Plus") || productName.equals("Vulnerability Manager Plus") || productName.equals("Device Control Plus") || productName.equals("UEM Product") || productName.equals("Browser Security Plus") || productName.equals("Endpoint DLP Plus")) {
            UEMMetaDataUtil.productName = productName;
            ExternalCacheRepositoryImpl.getInstance().addToCache(UEMMETADATAUTIL_PRODUCTNAME,productName);
        }
    }

    /**
     * Only DC_CONFIGURED_AND_RUNNING is downgraded, to DC_NOT_RUNNING; a more specific failure
     * such as DC_INVALID_APIKEY is kept and passed on unchanged.
     */
    public static void notifyUEMServiceDown(boolean checkAgain) {
        if(getDcConnectionStatus() == DCConnectionStatus.DC_CONFIGURED_AND_RUNNING){
            setDcConnectionStatus(DCConnectionStatus.DC_NOT_RUNNING);
        }
        notifyUEMServiceDown(checkAgain, getDcConnectionStatus());
    }

    /**
     * With checkAgain and a currently reachable server, a connection test that completes without
     * throwing returns early and changes nothing. A failed test, checkAgain false, or an already
     * unreachable server all fall through to mark the server down.
     */
    public static void notifyUEMServiceDown(boolean checkAgain, DCConnectionStatus status) {
        if(checkAgain) {
            if(getIsReachable()) {
                try {
                    DCBundlingUtil.getInstance().testDCConnection();
                    return;
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while testing connection : {0}", e.getMessage());
                }
            }
        }
        // Reachability is cleared before the status is stored, so readers never see reachable
        // together with the new failure status.
        setIsReachable(false);
        setDcConnectionStatus(status);
        // A failure to write the "serve is down" entry is only logged, so the state changes above
        // still stand.
        try {
            ServiceDeskUtil.getInstance().populateErrorLog("Inventory", getProductName() + " serve is down", "");
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in updating dc server up to systemlog");
        }
    }

    /**
     * Configured and running are recorded on every call. The startup sync and the "serve is up"
     * entry run only on the unreachable-to-reachable change, so repeated calls do not resync.
     */
    public static void notifyUEMServiceUp() {
        setIsConfigured(true);
        setDcConnectionStatus(DCConnectionStatus.DC_CONFIGURED_AND_RUNNING);
        if(!getIsReachable()) {
            // Set before the sync, so if handleDCSyncForStartUp throws, the server still counts as
            // reachable and the up entry is skipped.
            setIsReachable(true);
            try {
                DCBundlingUtil.getInstance().handleDCSyncForStartUp();
                ServiceDeskUtil.getInstance().populateErrorLog("Inventory", getProductName() + " serve is up", "");
            } catch (Exception e) {
                logger.log(Level.INFO, "Error in updating dc server up to systemlog");
            }
        }
    }

    public static boolean getIsConfigured() {
        Object isConfiguredObj = ExternalCacheRepositoryImpl.getInstance().getFromCache(UEMMETADATAUTIL_ISCONFIGURED);
        if(isConfiguredObj != null) {
            isConfigured = (boolean) isConfiguredObj;
        }
        return isConfigured;
    }
    /**
     * Stores the enum constant itself in the cache; getDcConnectionStatus casts it back.
     */
    public static void setDcConnectionStatus(DCConnectionStatus status) {
        dcConnectionStatus = status;
        ExternalCacheRepositoryImpl.getInstance().addToCache(UEMMETADATAUTIL_DCCONNECTIONSTATUS,status);
    }

    public static void setIsReachable(boolean isReachable) {
        UEMMetaDataUtil.isReachable = isReachable;
        ExternalCacheRepositoryImpl.getInstance().addToCache(UEMMETADATAUTIL_ISREACHABLE,isReachable);
    }

    public static String getLicenseEdition() {
        Object licenseEditionObj = ExternalCacheRepositoryImpl.getInstance().getFromCache(UEMMETADATAUTIL_LICENSEEDITION);
        if(licenseEditionObj != null) {
            licenseEdition = (String) licenseEditionObj;
        }
        return licenseEdition;
    }

    public static void setLicenseEdition(String licenseEdition) {
        UEMMetaDataUtil.licenseEdition = licenseEdition;
        ExternalCacheRepositoryImpl.getInstance().addToCache(UEMMETADATAUTIL_LICENSEEDITION,licenseEdition);
    }

    public static boolean getIsToolsAddonAvailable() {
        Object isToolsAddonAvailableObj = ExternalCacheRepositoryImpl.getInstance().getFromCache(UEMMETADATAUTIL_ISTOOLSADDONAVAILABLE);
        if(isToolsAddonAvailableObj != null) {
            isToolsAddonAvailable = (boolean) isToolsAddonAvailableObj;
        }
        return isToolsAddonAvailable;
    }

    /**
     * Returns null when no status has ever been set or cached, and notifyUEMServiceDown(boolean)
     * then forwards that null.
     */
    public static DCConnectionStatus getDcConnectionStatus() {
        Object status = ExternalCacheRepositoryImpl.getInstance().getFromCache(UEMMETADATAUTIL_DCCONNECTIONSTATUS);
        if(status != null) {
            dcConnectionStatus = (DCConnectionStatus) status;
        }
        return dcConnectionStatus;
    }

    /**
     * Reads memory only, so the value is local to this process.
     */
    public static boolean isFIPSEnabled() {
        return isFIPSEnabled;
    }

    public static void setIsFIPSEnabled(boolean isFIPSEnabled) {
        UEMMetaDataUtil.isFIPSEnabled = isFIPSEnabled;
    }

    public static void setIsToolsAddonAvailable(boolean isToolsAddonAvailable) {
        UEMMetaDataUtil.isToolsAddonAvailable = isToolsAddonAvailable;
        ExternalCacheRepositoryImpl.getInstance().addToCache(UEMMETADATAUTIL_ISTOOLSADDONAVAILABLE,isToolsAddonAvailable);
    }

    /**
     * Returns the shared map itself, or null when nothing has been recorded since the last flush.
     */
    public static synchronized HashMap<String, Object> getOngoingLogsDownloadDetails() {
        return ongoingLogsDownloadDetails;
    }

    /**
     * Creates the map on first use; an existing key is overwritten by the new value.
     */
    public static synchronized void setOngoingLogsDownloadDetails(String key, Object value) {
        if (ongoingLogsDownloadDetails == null) {
            ongoingLogsDownloadDetails = new HashMap<>();
        }
        ongoingLogsDownloadDetails.put(key, value);
    }

    /**
     * Drops every entry at once; the next set call starts a fresh map.
     */
    public static synchronized void flushOngoingLogsDownloadDetails() {
        ongoingLogsDownloadDetails = null;
    }

    /**
     * True only when the license edition is exactly "F"; a null edition, as after
     * setIsConfigured(false), gives false.
     */
    public static boolean isFreeEdition() {
        return "F".equals(getLicenseEdition());
    }
}
