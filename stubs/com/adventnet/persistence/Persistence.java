// Stand-in for the platform's persistence handle: reads and writes through DataAccess.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

public interface Persistence {
    default DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    default DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccess.add(dataObject);
    }

    default DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccess.update(dataObject);
    }

    default int delete(Criteria criteria) throws DataAccessException {
        return DataAccess.delete(criteria);
    }

    default DataObject constructDataObject() {
        return new WritableDataObject();
    }
}
