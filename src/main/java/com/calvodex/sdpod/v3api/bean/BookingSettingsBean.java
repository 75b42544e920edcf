package com.calvodex.sdpod.v3api.bean;

/**
 * Bean of the booking settings. Periods are kept in days; the *Hours getters give the same period in
 * milliseconds, the unit the booking times are compared in.
 */
public class BookingSettingsBean extends EntityBeanObject {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public boolean isBookingEnabled() {
        return optBoolean("is_booking_enabled", false);
    }

    public long getBookingAllowedDays() {
        return optLong("booking_allowed_days", 0L);
    }

    public long getBookingAllowedHours() {
        return getBookingAllowedDays() * DAY_MILLIS;
    }

    public long getPreBookingMinDays() {
        return optLong("pre_booking_min_days", 0L);
    }

    public long getPreBookingMinHours() {
        return getPreBookingMinDays() * DAY_MILLIS;
    }

    public long getPreBookingMaxDays() {
        return optLong("pre_booking_max_days", 0L);
    }

    public long getPreBookingMaxHours() {
        return getPreBookingMaxDays() * DAY_MILLIS;
    }
}
