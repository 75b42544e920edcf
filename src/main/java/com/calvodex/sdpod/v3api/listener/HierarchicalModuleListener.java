package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/**
 * Listener of modules that form a hierarchy (product types): a new module also gets its
 * Report_Modules entry, under its name, so that reports can be built on it.
 */
public class HierarchicalModuleListener extends ModuleListener {

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        if (event.getType() == EventType.ADD && event.new_beanobj != null) {
            addEntriesForReport(event.new_beanobj);
        }
        super.afterDBEvent(event);
    }

    protected void addEntriesForReport(EntityBeanObject ebo) throws Exception {
        DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("Report_Modules");
        row.set("ENTITY_NAME", ebo.getString("name"));
        dObj.addRow(row);
        DataAccessUtil.getInstance().add(dObj);
    }
}
