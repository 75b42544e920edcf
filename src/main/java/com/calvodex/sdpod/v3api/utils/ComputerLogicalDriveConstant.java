/*
 * Holds the string keys for a computer logical drive's fields, including file system and remote
 * host and path; each constant's value is its lower-case snake_case key.
 */
package com.calvodex.sdpod.v3api.utils;

public class ComputerLogicalDriveConstant {
	public static final String ID					= "id";
	public static final String DRIVE_CAPACITY 		= "drive_capacity";
	public static final String DRIVE_SERIAL_NUMBER 	= "drive_serial_number";
	public static final String DRIVE_TYPE 			= "drive_type";
	public static final String FILE_SYSTEM			= "file_system";
	public static final String FREE_SPACE 			= "free_space";
	public static final String NAME 				= "name";
	public static final String REMOTE_HOST			= "remote_host";
	public static final String REMOTE_PATH			= "remote_path";
	public static final String DESCRIPTION 			= "description";
	public static final String BASE_VALUE 			= "base_value";
}
