/*
 * Looks up one personalization entry for the signed-in user under a key and returns it parsed as a
 * JSON object. It never returns null: an empty object stands for no data.
 */
package com.calvodex.servicedesk.common.util;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The signed-in user's personalization (UserPersonalize USERID, KEY, DATA).
 */
public class PersonalizationUtil {

    private static final PersonalizationUtil INSTANCE = new PersonalizationUtil();

    public static PersonalizationUtil getInstance() {
        return INSTANCE;
    }

    /** The user's data for the key, {} when the user set none. */
    public JSONObject getPersonalization(String key) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("UserPersonalize"));
        sq.addSelectColumn(Column.getColumn("UserPersonalize", "*"));
        // The user comes from ServiceDeskUtil rather than from a parameter, so callers can only
        // read the current user's entries.
        sq.setCriteria(new Criteria(Column.getColumn("UserPersonalize", "USERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("UserPersonalize", "KEY"), key, QueryConstants.EQUAL)));
        DataObject dobj = DataAccess.get(sq);
        // If several rows match, the first one is used. A missing row and a null DATA both give an
        // empty object.
        Object data = dobj.isEmpty() ? null : dobj.getFirstRow("UserPersonalize").get("DATA");
        // DATA is stored as text and parsed here. Text that is not a JSON object makes the
        // JSONObject constructor throw.
        return data == null ? new JSONObject() : new JSONObject(data.toString());
    }
}
