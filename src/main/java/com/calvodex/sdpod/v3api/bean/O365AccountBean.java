package com.calvodex.sdpod.v3api.bean;

/**
 * Bean of a Microsoft 365 account; the validator marks when its data-sync schedule changed so that the
 * handler reschedules it.
 */
public class O365AccountBean extends EntityBeanObject {

    private boolean scheduleDataChange;

    public Boolean getIsScheduleDataChange() {
        return scheduleDataChange;
    }

    public void setIsScheduleDataChange(boolean scheduleDataChange) {
        this.scheduleDataChange = scheduleDataChange;
    }
}
