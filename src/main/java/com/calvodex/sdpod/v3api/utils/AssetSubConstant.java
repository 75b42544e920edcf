/*
 * Names the asset sub-entity APIs (hardware parts, software, printer units, network, NetApp,
 * mobile and virtual machine) and the field keys read from them.
 */
package com.calvodex.sdpod.v3api.utils;

public class AssetSubConstant {
	
	public static final String ASSET_SUB_PROCESSOR = "asset_sub_processor";
	public static final String ASSET_SUB_NETWORK_ADAPTER = "asset_sub_network_adapter";
	public static final String ASSET_SUB_HARD_DISK = "asset_sub_hard_disk";
	public static final String ASSET_SUB_KEYBOARD = "asset_sub_keyboard";
	public static final String ASSET_SUB_LOGICAL_DRIVE = "asset_sub_logical_drive";
	public static final String ASSET_SUB_MEMORY_MODULE = "asset_sub_memory_module";
	public static final String ASSET_SUB_MONITOR = "asset_sub_monitor";
	public static final String ASSET_SUB_MOTHERBOARD = "asset_sub_motherboard";
	public static final String ASSET_SUB_MOUSE = "asset_sub_mouse";
	public static final String ASSET_SUB_MULTIMEDIA = "asset_sub_multimedia";
	public static final String ASSET_SUB_PHYSICAL_DRIVE = "asset_sub_physical_drive";
	public static final String ASSET_SUB_PORT = "asset_sub_port";
	public static final String ASSET_SUB_PRINTER = "asset_sub_printer";
	public static final String ASSET_SUB_USB_CONTROLLER = "asset_sub_usb_controller";
	public static final String ASSET_SUB_USER_ACCOUNT = "asset_sub_user_account";
	public static final String ASSET_SUB_SOUND_CARD ="asset_sub_sound_card";
	public static final String ASSET_SUB_NETWORK_DOMAIN ="asset_sub_network_domain";
	public static final String ASSET_SUB_NETWORK_DNS ="asset_sub_network_dns";
	/**
	 * Unlike the other entity names, this value carries no "asset_sub_" prefix.
	 */
	public static final String REMOTE_SESSION_HISTORY ="remote_session_history";
	
	/**
	 * Service packs and software are listed apart from the hardware parts above.
	 */
	public static final String ASSET_SUB_SERVICE_PACK = "asset_sub_service_pack";
	public static final String ASSET_SUB_SOFTWARE = "asset_sub_software";
	
	//Printer
	public static final String ASSET_SUB_INPUT_UNIT = "asset_sub_input_unit";
	public static final String ASSET_SUB_MARKER_SUPPLY_UNIT = "asset_sub_marker_supply_unit";
	public static final String ASSET_SUB_MARKER_SUB_UNIT = "asset_sub_marker_sub_unit";
	public static final String ASSET_SUB_OUTPUT_UNIT = "asset_sub_output_unit";
	
	//Network
	public static final String ASSET_SUB_SENSOR = "asset_sub_sensor";
	public static final String ASSET_SUB_DEVICE_INTERFACE = "asset_sub_device_interface";
	
	//NetApp
	public static final String ASSET_SUB_NETAPP_AGGREGATOR = "asset_sub_netapp_aggregator";
	public static final String ASSET_SUB_NETAPP_PHYSICAL_DISK = "asset_sub_netapp_physical_disk";
	public static final String ASSET_SUB_NETAPP_VOLUME = "asset_sub_netapp_volume";
	
	//Misc
	public static final String ASSET_SUB_SWITCH_PORT = "asset_sub_switch_port";
	
	/**
	 * Camera and mobile network, certificate and application parts.
	 */
	public static final String ASSET_SUB_CAMERA = "asset_sub_camera";
	public static final String ASSET_SUB_MOBILE_NETWORK = "asset_sub_mobile_network";
	public static final String ASSET_SUB_MOBILE_CERTIFICATE = "asset_sub_mobile_certificate";
	public static final String ASSET_SUB_MOBILE_APPLICATION = "asset_sub_mobile_application";
	
	//Virtual Machine 
	public static final String ASSET_SUB_VIRTUAL_MACHINE = "asset_sub_virtual_machine";
	
	/**
	 * Generic keys shared by every sub-entity, including the ids that link rows to history groups,
	 * diffs and activities.
	 */
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String HISTORY_ID = "history_id";
	public static final String HISTORY_GROUP = "history_group";
	public static final String SUB_HISTORY_ID = "sub_history_id";
	public static final String ASSET_HISTORY_DIFF_ID = "asset_history_diff_id";
	public static final String ASSET_ACTIVITY_ID = "asset_activity_id";
	
	/**
	 * Keys specific to disk records.
	 */
	public static final String DISK_CAPACITY = "disk_capacity";
	public static final String DISK_MODEL = "disk_model";
	public static final String DISK_SERIAL_NUMBER = "disk_serial_number";

	/**
	 * Keys for processor and other hardware details.
	 */
	public static final String NUMBER_OF_CORES = "number_of_cores";
	public static final String SPEED = "speed";
	/**
	 * MOUSE_TYPE and KEYBOARD_TYPE both resolve to "type", so code that switches on the value
	 * cannot tell them apart. They differ only by the sub-entity they are read from.
	 */
	public static final String MOUSE_TYPE = "type";
	public static final String KEYBOARD_TYPE = "type";
	/**
	 * BIOS_DATE and DATE are separate keys: "bios_date" for the BIOS and the plain "date" for
	 * other records.
	 */
	public static final String BIOS_DATE = "bios_date";
	public static final String DATE = "date";
	/**
	 * Flags whether a user account is local.
	 */
	public static final String IS_LOCAL_ACCOUNT = "is_local_account";
	/**
	 * Identifies a virtual machine instance.
	 */
	public static final String INSTANCE_UUID = "instance_uuid";


}
