// Stands in for the platform's custom views: runs the query of a request and gives its rows as a table model.
package com.adventnet.customview;

import com.adventnet.model.table.CVTableModelImpl;

public class CustomViewManager {

    public ViewData getData(CustomViewRequest request) throws Exception {
        return new ViewData(new CVTableModelImpl(request.getSelectQuery()));
    }
}
