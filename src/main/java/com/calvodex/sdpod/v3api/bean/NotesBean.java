package com.calvodex.sdpod.v3api.bean;

/**
 * Bean of a note.
 */
public class NotesBean extends EntityBeanObject {

    public void setLastUpdatedBy(Long userID) {
        setRef("last_updated_by", userID);
    }
}
