// Stands in for the platform's task engine: what one run of a Task is given. It carries the object handed
// to an on-demand run and the SCHEDULE_ID whose Task_Input row the task reads.
package com.adventnet.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class TaskContext {

    private final Long scheduleID;
    private DataObject taskInputDO;
    private Object userObject;

    public TaskContext(Long scheduleID, DataObject taskInputDO, Object userObject) {
        this.scheduleID = scheduleID;
        this.taskInputDO = taskInputDO;
        this.userObject = userObject;
    }

    public Long getScheduleID() {
        return scheduleID;
    }

    /** The Task_Input rows of this run's schedule (read from the database when the run was not handed them). */
    public DataObject getTaskInputDO() throws Exception {
        if (taskInputDO == null) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Task_Input"));
            sq.addSelectColumn(Column.getColumn("Task_Input", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
            taskInputDO = DataAccess.get(sq);
        }
        return taskInputDO;
    }

    public Object getUserObject() {
        return userObject;
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }
}
