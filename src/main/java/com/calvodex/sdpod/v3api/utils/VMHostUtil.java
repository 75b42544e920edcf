/*
 * Looks up a VM host's SERVERTYPEID by the host's ID, loading the VMHosts data object through the
 * shared VMHostDO instance; a data access failure is logged and turned into a null result.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class VMHostUtil
{
    private static final Logger LOGGER = Logger.getLogger(VMHostUtil.class.getName());
    private static VMHostUtil util = null;
    public static VMHostUtil getInstance()
    {
        if(util == null)
        {
            try
            {
                util = new VMHostUtil();
            }
            catch(Exception ex)
            {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", ex);
            }
        }
        return util;
    }

    /**
     * Returns null when loading fails with DataAccessException; other exceptions are not caught
     * here and reach the caller.
     */
    public Long getVMHostServerTypeID(Long vmHostID)
    {
        try
        {
            VMHostDO vmHostDO = VMHostDO.getInstance();
            DataObject dataObject = vmHostDO.getDataObject(vmHostID);
            return vmHostDO.getVMHostServerTypeID(dataObject);
        }
        catch(DataAccessException ex)
        {
            LOGGER.log(Level.SEVERE, "Exception", ex);
            return null;
        }
    }
}
