/*
 * Loads every saved filter whose module is the requested entity and adds them to the list
 * metadata. Each filter becomes an object with its id, its name and its criteria parsed from text
 * into a JSON array. The list is written under "custom_filters" even when empty, replacing any
 * earlier value under that key.
 */
package com.calvodex.servicedesk.customfilter.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;

/**
 * The saved list filters of modules (CustomFilterDetails FILTERID, FILTERMODULE, FILTERNAME, CRITERIA) in the module's list metadata.
 */
public class CustomFilterUtil {

    private static final CustomFilterUtil INSTANCE = new CustomFilterUtil();

    public static CustomFilterUtil getInstance() {
        return INSTANCE;
    }

    /** Puts the module's saved filters into the metadata as "custom_filters". */
    public void modifyCustomViewConfigurationsForModule(APIRequest request, JSONObject metadata) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("CustomFilterDetails"));
        sq.addSelectColumn(Column.getColumn("CustomFilterDetails", "*"));
        // FILTERMODULE is compared with the entity's name, so a filter is found only when it was
        // saved under that exact name.
        sq.setCriteria(new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"), request.entity.getName(), QueryConstants.EQUAL));
        DataObject dobj = DataAccess.get(sq);
        JSONArray filters = new JSONArray();
        for (Iterator<?> it = dobj.getRows("CustomFilterDetails"); it.hasNext();) {
            Row row = (Row) it.next();
            // A null CRITERIA is stored as JSONObject.NULL because org.json's put removes a key
            // given a plain null, and "criteria" would then be missing. Text that is not a JSON
            // array throws.
            filters.put(new JSONObject().put("id", row.get("FILTERID")).put("name", row.get("FILTERNAME"))
                    .put("criteria", row.get("CRITERIA") == null ? JSONObject.NULL : new JSONArray(row.get("CRITERIA").toString())));
        }
        metadata.put("custom_filters", filters);
    }
}
