package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static com.calvodex.sdpod.v3api.utils.CommonDOUtil.eq;

/**
 * Software ("SoftwareList": SOFTWAREID, SOFTWARENAME, SWMANUFACTURERID, CATEGORYID, LICENSETYPEID),
 * its installations ("SoftwareInfo": WORKSTATIONID, SOFTWAREID, SUITEID), manufacturers
 * ("SoftwareManufacturer"), categories ("SoftwareCategory"), licence types
 * ("SoftwareLicenseTypes": LICENSETYPEID, MANUFACTURERID), reconciled names
 * ("ReconciledSoftware": SOFTWARENAME, SOFTWAREID) and the endpoint server's software
 * ("DCSoftwareInfo": DCSOFTWAREID, SOFTWARENAME).
 */
public class SoftwareUtil {

    private static SoftwareUtil instance;

    public static synchronized SoftwareUtil getInstance() {
        if (instance == null) {
            instance = new SoftwareUtil();
        }
        return instance;
    }

    public Long getSoftwareId(String softwareName) throws Exception {
        return CommonAssetUtil.idOf("SoftwareList", "SOFTWARENAME", softwareName, "SOFTWAREID");
    }

    public Long getSWCategoryId(String categoryName) throws Exception {
        return CommonAssetUtil.idOf("SoftwareCategory", "NAME", categoryName, "CATEGORYID");
    }

    /** The manufacturer's id; a manufacturer not known yet is added. */
    public Long getSoftwareManufacturerId(String manufacturerName) throws Exception {
        Long id = CommonAssetUtil.idOf("SoftwareManufacturer", "NAME", manufacturerName, "MANUFACTURERID");
        if (id != null) {
            return id;
        }
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("SoftwareManufacturer");
        row.set("NAME", manufacturerName);
        dataObject.addRow(row);
        return DataAccessUtil.getInstance().add(dataObject).getFirstRow("SoftwareManufacturer").getLong("MANUFACTURERID");
    }

    /** For each name that was reconciled into another software, that software's name. */
    public HashMap<String, String> getReconciledSoftwareMap(ArrayList<String> softwareNames) throws Exception {
        HashMap<String, String> reconciled = new HashMap<>();
        if (softwareNames.isEmpty()) {
            return reconciled;
        }
        Iterator<Row> it = DataAccessUtil.getInstance().get("ReconciledSoftware", eq("ReconciledSoftware", "SOFTWARENAME", softwareNames.toArray())).getRows("ReconciledSoftware");
        while (it.hasNext()) {
            Row row = it.next();
            DataObject target = DataAccessUtil.getInstance().get("SoftwareList", eq("SoftwareList", "SOFTWAREID", row.get("SOFTWAREID")));
            if (!target.isEmpty()) {
                reconciled.put(row.getString("SOFTWARENAME"), target.getFirstRow("SoftwareList").getString("SOFTWARENAME"));
            }
        }
        return reconciled;
    }

    /** Two different, existing software, neither of them a suite or part of one, can be reconciled. */
    public boolean validationSoftwaresReconcile(Long fromId, Long toId) throws Exception {
        if (fromId == null || fromId.equals(toId)) {
            return false;
        }
        CommonAssetUtil assets = CommonAssetUtil.getInstance();
        for (Long id : new Long[]{fromId, toId}) {
            if (DataAccessUtil.getInstance().get("SoftwareList", eq("SoftwareList", "SOFTWAREID", id)).isEmpty() || assets.isSuiteSoftware(id) || assets.isSuiteComponentSoftware(id)) {
                return false;
            }
        }
        return true;
    }

    /** The first software's installations become the second's; its name is remembered for it and it is removed. */
    public void softwaresReconcile(Long fromId, Long toId) throws Exception {
        if (!validationSoftwaresReconcile(fromId, toId)) {
            throw new IllegalArgumentException("Software " + fromId + " cannot be reconciled with " + toId);
        }
        DataObject from = DataAccessUtil.getInstance().get("SoftwareList", eq("SoftwareList", "SOFTWAREID", fromId));
        UpdateQuery installations = new UpdateQueryImpl("SoftwareInfo");
        installations.setUpdateColumn("SOFTWAREID", toId);
        installations.setCriteria(eq("SoftwareInfo", "SOFTWAREID", fromId));
        DataAccessUtil.getInstance().update(installations);
        UpdateQuery earlier = new UpdateQueryImpl("ReconciledSoftware");
        earlier.setUpdateColumn("SOFTWAREID", toId);
        earlier.setCriteria(eq("ReconciledSoftware", "SOFTWAREID", fromId));
        DataAccessUtil.getInstance().update(earlier);
        DataObject mapping = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("ReconciledSoftware");
        row.set("SOFTWARENAME", from.getFirstRow("SoftwareList").getString("SOFTWARENAME"));
        row.set("SOFTWAREID", toId);
        mapping.addRow(row);
        DataAccessUtil.getInstance().add(mapping);
        DataAccessUtil.getInstance().delete(eq("SoftwareList", "SOFTWAREID", fromId));
    }

    /** Sets the software's manufacturer and the manufacturer's licence type (none when it has none). */
    public void updateSWLicenseType(Long softwareId, Long manufacturerId) throws Exception {
        DataObject types = DataAccessUtil.getInstance().get("SoftwareLicenseTypes", eq("SoftwareLicenseTypes", "MANUFACTURERID", manufacturerId));
        UpdateQuery query = new UpdateQueryImpl("SoftwareList");
        query.setUpdateColumn("SWMANUFACTURERID", manufacturerId);
        query.setUpdateColumn("LICENSETYPEID", types.isEmpty() ? null : types.getFirstRow("SoftwareLicenseTypes").getLong("LICENSETYPEID"));
        query.setCriteria(eq("SoftwareList", "SOFTWAREID", softwareId));
        DataAccessUtil.getInstance().update(query);
    }

    /** The workstations with at least the given number of the suite's components installed. */
    public Long[] getSuiteInstallationIds(Long suiteId, Object criteria, Long minimumComponents) throws Exception {
        List<Long> components = new SoftwareRepository().getSuiteComponentSoftwareIds(suiteId);
        if (components.isEmpty()) {
            return new Long[0];
        }
        Map<Long, Integer> counts = new HashMap<>();
        Iterator<Row> it = DataAccessUtil.getInstance().get("SoftwareInfo", eq("SoftwareInfo", "SOFTWAREID", components.toArray())).getRows("SoftwareInfo");
        while (it.hasNext()) {
            counts.merge(it.next().getLong("WORKSTATIONID"), 1, Integer::sum);
        }
        List<Long> workstations = new ArrayList<>();
        counts.forEach((ws, count) -> {
            if (count >= minimumComponents) {
                workstations.add(ws);
            }
        });
        return workstations.toArray(new Long[0]);
    }

    /** The suite's components installed on the workstations are marked as installed with the suite. */
    public void updateAsSuiteInstallation(Long suiteId, Long[] workstationIds) throws Exception {
        List<Long> components = new SoftwareRepository().getSuiteComponentSoftwareIds(suiteId);
        if (components.isEmpty() || workstationIds.length == 0) {
            return;
        }
        UpdateQuery query = new UpdateQueryImpl("SoftwareInfo");
        query.setUpdateColumn("SUITEID", suiteId);
        query.setCriteria(eq("SoftwareInfo", "SOFTWAREID", components.toArray()).and(eq("SoftwareInfo", "WORKSTATIONID", workstationIds)));
        DataAccessUtil.getInstance().update(query);
    }

    /** The installations of the software stop being part of a suite. */
    public void removeSuiteInstallation(List<Long> softwareIds) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("SoftwareInfo");
        query.setUpdateColumn("SUITEID", null);
        query.setCriteria(eq("SoftwareInfo", "SOFTWAREID", softwareIds.toArray()));
        DataAccessUtil.getInstance().update(query);
    }

    /** Replaces the endpoint server's software list (its id to name). */
    public void updateDCSoftwareInfo(Hashtable softwares) throws Exception {
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("DCSoftwareInfo", "DCSOFTWAREID"), null, QueryConstants.NOT_EQUAL));
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        for (Object key : softwares.keySet()) {
            Row row = new Row("DCSoftwareInfo");
            row.set("DCSOFTWAREID", Long.valueOf(key.toString()));
            row.set("SOFTWARENAME", String.valueOf(softwares.get(key)));
            dataObject.addRow(row);
        }
        DataAccessUtil.getInstance().add(dataObject);
    }
}
