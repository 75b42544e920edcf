package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The asset states ("ResourceState"): whether a state keeps an owner (MAINTAINOWNERSHIP), needs
 * one (ISOWNERSHIPMANDATORY) and lets the asset be loaned (ISLOANABLE).
 */
public class ResourceStateInfoUtil {

    private static ResourceStateInfoUtil instance;

    public static synchronized ResourceStateInfoUtil getInstance() {
        if (instance == null) {
            instance = new ResourceStateInfoUtil();
        }
        return instance;
    }

    public DataObject getAllResourceStateDO() throws Exception {
        return DataAccessUtil.getInstance().get("ResourceState", (Criteria) null);
    }

    private Row stateRow(Long stateId) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get("ResourceState", new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"), stateId, QueryConstants.EQUAL));
        return dataObject.isEmpty() ? null : dataObject.getFirstRow("ResourceState");
    }

    private boolean flag(Long stateId, String column) throws Exception {
        Row row = stateRow(stateId);
        return row != null && Boolean.TRUE.equals(row.getBoolean(column));
    }

    public boolean isOwnershipEnabled(Long stateId) throws Exception {
        return flag(stateId, "MAINTAINOWNERSHIP");
    }

    public Boolean isOwnershipMandatory(Long stateId) throws Exception {
        return flag(stateId, "ISOWNERSHIPMANDATORY");
    }

    public boolean isLoanableState(Long stateId) throws Exception {
        return flag(stateId, "ISLOANABLE");
    }

    public List<Long> getDisposedAndExpiredStates() throws Exception {
        List<Long> states = new ArrayList<>();
        for (String name : new String[]{"Disposed", "Expired"}) {
            Long id = CommonAssetUtil.getInstance().getAssetStateId(name);
            if (id != null) {
                states.add(id);
            }
        }
        return states;
    }

    public boolean isDisposedORExpiredStateId(Long stateId) throws Exception {
        return getDisposedAndExpiredStates().contains(stateId);
    }

    public JSONObject getResourceStateDetails(Long stateId) throws Exception {
        Row row = stateRow(stateId);
        if (row == null) {
            return new JSONObject();
        }
        return new JSONObject().put("id", row.getLong("RESOURCESTATEID")).put("name", row.getString("DISPLAYSTATE"))
                .put("description", row.getString("STATEDESC")).put("maintain_ownership", Boolean.TRUE.equals(row.getBoolean("MAINTAINOWNERSHIP")))
                .put("is_ownership_mandatory", Boolean.TRUE.equals(row.getBoolean("ISOWNERSHIPMANDATORY")))
                .put("is_loanable", Boolean.TRUE.equals(row.getBoolean("ISLOANABLE")));
    }
}
