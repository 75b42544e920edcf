// Stands in for the platform's custom views: the answer to a CustomViewRequest.
package com.adventnet.customview;

public class ViewData {

    private final Object model;

    public ViewData(Object model) {
        this.model = model;
    }

    /** The rows, as a com.adventnet.model.table.CVTableModel. */
    public Object getModel() {
        return model;
    }
}
