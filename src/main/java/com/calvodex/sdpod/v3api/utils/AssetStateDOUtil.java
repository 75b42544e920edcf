/*
 * Looks up asset states in ResourceState by display name or id and builds the state lists other
 * code filters on. Disposed and Expired form the one named set: getDissociateAssetStates returns
 * them and getScanEnabledStates leaves them out. Every read failure is logged and becomes null,
 * false or an empty list instead of an exception.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asset states (ResourceState): ids by name and the states that free or stop an asset.
 */
public class AssetStateDOUtil extends CommonDOUtil {

    private static final Logger LOGGER = Logger.getLogger(AssetStateDOUtil.class.getName());
    private static final String TABLE = "ResourceState";
    private static AssetStateDOUtil util = null;

    public static synchronized AssetStateDOUtil getInstance() {
        if (util == null) {
            util = new AssetStateDOUtil();
        }
        return util;
    }

    public Long getResourceStateID(String stateName) {
        try {
            // The name is compared with DISPLAYSTATE, so the names passed below must match the
            // stored display names. A failed read gives null.
            return (Long) firstValue(TABLE, "RESOURCESTATEID", eq(TABLE, "DISPLAYSTATE", stateName));
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
            return null;
        }
    }

    public String getResourceStateName(Long stateID) {
        try {
            return (String) firstValue(TABLE, "DISPLAYSTATE", eq(TABLE, "RESOURCESTATEID", stateID));
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
            return null;
        }
    }

    public Long getResourceStateIDForDisposed() {
        return getResourceStateID("Disposed");
    }

    public List<Long> getResourceStateIDsForDisposedAndExpired() {
        List<Long> stateIDs = new ArrayList<>();
        // Disposed comes before Expired, and a name with no state row is skipped, so the list
        // holds zero to two ids.
        for (String name : new String[]{"Disposed", "Expired"}) {
            Long id = getResourceStateID(name);
            if (id != null) {
                stateIDs.add(id);
            }
        }
        return stateIDs;
    }

    /**
     * States in which an asset's associations are dropped: disposed and expired.
     */
    public List<Long> getDissociateAssetStates() {
        return getResourceStateIDsForDisposedAndExpired();
    }

    public Collection<Long> getAllResourceStateIDs() {
        try {
            return values(TABLE, "RESOURCESTATEID", (Criteria) null);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
            return new ArrayList<>();
        }
    }

    /**
     * States in which assets are scanned: all but disposed and expired.
     */
    public Collection<Long> getScanEnabledStates() {
        // The ids are copied into a new list before Disposed and Expired are removed, so the
        // collection returned by values() is not changed. If reading all ids fails, the result is
        // empty.
        Collection<Long> states = new ArrayList<>(getAllResourceStateIDs());
        states.removeAll(getResourceStateIDsForDisposedAndExpired());
        return states;
    }

    public boolean getIsOwnershipMandatory(Long stateID) {
        try {
            // Only a stored value of exactly true counts. A null column, a missing state or a
            // failed read gives false.
            return Boolean.TRUE.equals(firstValue(TABLE, "ISOWNERSHIPMANDATORY", eq(TABLE, "RESOURCESTATEID", stateID)));
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
            return false;
        }
    }
}
