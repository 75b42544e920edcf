/*
 * Two placeholders that compute their value afresh on each returnValue call: the current user's id
 * from ServiceDeskUtil, or the current time in epoch milliseconds.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Values filled in automatically when a record is written.
 */
public enum PlaceHolder {
    UPDATED_BY {
        @Override
        public Object returnValue(Object context) {
            try {
                return ServiceDeskUtil.getInstance().getUserId();
            } catch (Exception e) {
                // returnValue declares no checked exception, so a failed user lookup is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }
    },
    UPDATED_TIME {
        @Override
        public Object returnValue(Object context) {
            return System.currentTimeMillis();
        }
    };

    public abstract Object returnValue(Object context);
}
