/*
 * Holds the string keys for a computer hard disk's fields; the value of each constant is its
 * lower-case snake_case key, such as disk_capacity or free_space.
 */
package com.calvodex.sdpod.v3api.utils;

public class ComputerHardDiskConstant {
	public static final String ID					= "id";
	public static final String DISK_CAPACITY 		= "disk_capacity";
	public static final String DISK_MANUFACTURER 	= "disk_manufacturer";
	public static final String DISK_MODEL 			= "disk_model";
	public static final String DISK_SERIAL_NUMBER 	= "disk_serial_number";
	public static final String DISK_TYPE 			= "disk_type";
	public static final String FREE_SPACE 			= "free_space";
	public static final String NAME 				= "name";
	public static final String BASE_VALUE 			= "base_value";
}
