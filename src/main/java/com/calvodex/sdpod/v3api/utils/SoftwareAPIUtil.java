package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;

/**
 * Software products (SoftwareList: SOFTWAREID, SWMANUFACTURERID, COMPONENTID), their suites
 * (SuiteSoftwares: SUITEID, SOFTWAREID), installations (SoftwareInfo) and licenses (SoftwareLicenses).
 */
public class SoftwareAPIUtil extends CommonDOUtil {

    private static SoftwareAPIUtil util = null;

    public static synchronized SoftwareAPIUtil getInstance() {
        if (util == null) {
            util = new SoftwareAPIUtil();
        }
        return util;
    }

    public Boolean isSoftwareHasLicense(Long softwareId) throws Exception {
        return !values("SoftwareLicenses", "SOFTWAREID", eq("SoftwareLicenses", "SOFTWAREID", softwareId)).isEmpty();
    }

    /**
     * Drops the software's product link (COMPONENTID) and the licenses bought for it.
     */
    public void removeSoftwareProduct(Long softwareId) throws Exception {
        UpdateQueryImpl query = new UpdateQueryImpl("SoftwareList");
        query.setUpdateColumn("COMPONENTID", null);
        query.setCriteria(eq("SoftwareList", "SOFTWAREID", softwareId));
        DataAccess.update(query);
        DataAccess.delete(eq("SoftwareLicenses", "SOFTWAREID", softwareId));
    }

    /**
     * The software of a suite take the suite's manufacturer.
     */
    public void updateSuiteComponentManufacturer(Long suiteId, Long manufacturerId) throws Exception {
        for (Object softwareId : values("SuiteSoftwares", "SOFTWAREID", eq("SuiteSoftwares", "SUITEID", suiteId))) {
            UpdateQueryImpl query = new UpdateQueryImpl("SoftwareList");
            query.setUpdateColumn("SWMANUFACTURERID", manufacturerId);
            query.setCriteria(eq("SoftwareList", "SOFTWAREID", softwareId));
            DataAccess.update(query);
        }
    }

    /**
     * Installations of the suite's old component software, on the workstations holding the suite (installed with it),
     * become installations of the suite.
     */
    public void convertSuiteInstallation(Long suiteId, Long oldSoftwareId) throws Exception {
        if (oldSoftwareId == null) {
            return;
        }
        UpdateQueryImpl query = new UpdateQueryImpl("SoftwareInfo");
        query.setUpdateColumn("SOFTWAREID", suiteId);
        query.setCriteria(eq("SoftwareInfo", "SOFTWAREID", oldSoftwareId).and(eq("SoftwareInfo", "SUITEID", suiteId)));
        DataAccess.update(query);
    }

    /**
     * Deletes the software with its installations; withLicenses also its licenses.
     */
    public void deleteSoftware(Long softwareId, boolean withLicenses) throws Exception {
        DataAccess.delete(eq("SoftwareInfo", "SOFTWAREID", softwareId));
        DataAccess.delete(eq("SuiteSoftwares", "SOFTWAREID", softwareId));
        if (withLicenses) {
            DataAccess.delete(eq("SoftwareLicenses", "SOFTWAREID", softwareId));
        }
        DataAccess.delete(eq("SoftwareList", "SOFTWAREID", softwareId));
    }
}
