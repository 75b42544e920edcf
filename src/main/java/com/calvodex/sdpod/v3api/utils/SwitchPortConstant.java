/*
 * String keys for a switch port's fields: its name, index, admin and operational state,
 * description, speed, type and the switch it belongs to.
 */
package com.calvodex.sdpod.v3api.utils;

public class SwitchPortConstant {
    public static final String SWITCH_PORT = "switch_port";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String INDEX = "index";
    public static final String ADMIN_STATE = "admin_state";
    public static final String DESCRIPTION = "description";
    public static final String OPERATIONAL_STATE = "operational_state";
    public static final String SPEED = "speed";
    public static final String TYPE = "type";
    public static final String SWITCH = "switch";
}
