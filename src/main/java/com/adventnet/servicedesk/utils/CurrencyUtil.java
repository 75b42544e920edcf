package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;

/**
 * The currencies of the "CurrencyDefinition" table.
 */
public class CurrencyUtil {

    /** The id of the base currency, or null when none is marked. */
    public Long getBaseCurrencyID() throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get("CurrencyDefinition", new Criteria(Column.getColumn("CurrencyDefinition", "ISBASECURRENCY"), true, QueryConstants.EQUAL));
        return dataObject.isEmpty() ? null : dataObject.getFirstRow("CurrencyDefinition").getLong("CURRENCYID");
    }
}
