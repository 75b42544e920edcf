package com.calvodex.servicedesk.helpdesk.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <pre>
 * Contains the methods for handling the DC service state.
 * </pre>
 */

public class DCServiceMonitor {

    private static Logger logger = Logger.getLogger(DCServiceMonitor.class.getName());

    private static DCServiceMonitor serviceMonitor = null;

    /**
     * This field is only a fallback. isDCReachable() overwrites it with the shared cache entry
     * whenever that entry exists.
     */
    private boolean isDCReachable = false;

    private static final String DCSERVICEMONITOR_ISDCREACHABLE = DCServiceMonitor.class.getSimpleName().toUpperCase() + "_ISDCREACHABLE";

    private DCServiceMonitor() {
    }

    /**
     * @return the instance of DC Service Monitor
     * <pre>
     *     Returns the instance of DCServiceMonitor
     * </pre>
     */

    public static DCServiceMonitor getInstance() {
        if (serviceMonitor == null) {
            serviceMonitor = new DCServiceMonitor();
        }
        return serviceMonitor;
    }

    /**
     * @param isDCReachable DC reachable or not
     * <pre>
     *    Sets the reachability of DC
     * </pre>
     */

    public void setDCReachable(boolean isDCReachable) {
        this.isDCReachable = isDCReachable;
        ExternalCacheRepositoryImpl.getInstance().addToCache(DCSERVICEMONITOR_ISDCREACHABLE, isDCReachable);
    }

    /**
     * @return Status of DC
     * <pre>
     *     Gets the status of DC
     * </pre>
     */

    public boolean isDCReachable() throws Exception {
        Object isDCReachableObj = ExternalCacheRepositoryImpl.getInstance().getFromCache(DCSERVICEMONITOR_ISDCREACHABLE);
        if(isDCReachableObj != null) {
            isDCReachable = (boolean) isDCReachableObj;
        }
        logger.log(Level.INFO,"isDCReachable :: {0}",isDCReachable);
        return isDCReachable;
    }

    /**
     *<pre>
     * Notify the SDP that the DC service has started
     *</pre>
     */

    public void notifyDCServiceIsUp() throws Exception  {
        notifyDCServiceIsUp(true);
    }

    public void notifyDCServiceIsUp(Boolean isSyncRequired) throws Exception  {
        // The work runs only when the state changes from unreachable to reachable. Repeated calls
        // while the service is up do nothing.
        if(!isDCReachable()) {
            // The flag is set before the sync runs. If the sync throws, the exception propagates,
            // the flag stays true, and later calls skip the sync.
            setDCReachable(true);
            if (!Boolean.FALSE.equals(isSyncRequired)) {
                DCBundlingUtil.getInstance().handleDCSyncForStartUp();
            }
            // A failure to write the system log is logged and swallowed. It does not undo the
            // reachable state.
            try {
                ServiceDeskUtil.getInstance().populateErrorLog("Inventory", DCBundlingUtil.getInstance().getIntegProdName() + " serve is up", "");
            } catch (Exception e) {
                logger.log(Level.INFO, "Error in updating dc server up to systemlog");
            }
        }
    }
}
