/*
 * Defines the string keys and lookup tables that the asset API code shares: field names, link
 * names, filter and operation names, and per-device field lists. Scalar keys are compile-time
 * String constants. The sets are built with double-brace HashSet initializers and then frozen with
 * Set.copyOf, while the Properties, HashMap and ArrayList tables stay mutable. Many tables start
 * from an earlier one through addAll, so each base table must be declared above every table that
 * copies it. Several differently named keys carry the same string, such as "model", "os_version"
 * or "firmware", and act as one key wherever values are compared.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Every member is static, so an instance would hold no state of its own. Members are read as
 * AssetConstant.NAME, or by simple name inside the anonymous initializers below.
 */
public class AssetConstant {

    //Asset Structure
    public static final String BASE_ASSET_TEMPLATE = "base_asset_template";
    /**
     * ASSET_ASSET and ASSET_COMPUTER also key the per-entity OP2OD tables near the end of the
     * class. The other entities there, such as "asset_printer" or "asset_switch", are keyed by
     * literal strings rather than by constants.
     */
    public static final String ASSET_ASSET = "asset_asset";
    public static final String ASSET_ASSETS = "asset_assets";
    public static final String ASSET_COMPUTER = "asset_computer";

    //Additional Fields
    public static final String ASSET_ADDITIONAL_FIELDS = "asset_additional_fields";
    public static final String ASSET_COLUMNALIASES = "asset_columnaliases";

    //Asset Origins
    public static final String FROM_SCAN = "FROM_SCAN";
    /**
     * The origin values are upper case, unlike the lower snake case field keys that follow. A
     * case-sensitive comparison such as equals matches only the exact text written here.
     */
    public static final String FROM_PURCHASE_ORDER = "FROM_PURCHASE_ORDER";
    public static final String FROM_BACKWARD_COMPATIBILITY = "FROM_BACKWARD_COMPATIBILITY";
    public static final String FROM_BARCODE = "FROM_BARCODE";

    //Common Fields
    public static final String ID = "id";
    /**
     * Every key in this block is a compile-time constant, so javac copies its value into each
     * class that reads it. If a value here changes, those other classes see the new value only
     * after they are recompiled as well.
     */
    public static final String BARCODE ="barcode";
    public static final String NAME = "name";
    public static final String PRODUCT = "product";
    public static final String ACQUISITION_DATE = "acquisition_date";
    public static final String ASSET_TAG = "asset_tag";
    public static final String DESCRIPTION = "description";
    public static final String EXPIRY_DATE = "expiry_date";
    public final static String IS_ASSET_DEPRECIATION = "is_asset_depreciation";
    public static final String IS_LOANABLE = "is_loanable";
    public static final String LOAN_END = "loan_end";
    public static final String LOAN_START = "loan_start";
    public static final String LOCATION = "location";
    public static final String ORG_SERIAL_NUMBER = "org_serial_number";
    public static final String PURCHASE_COST = "purchase_cost";
    public static final String RETAIN_USER_SITE = "retain_user_site";
    public static final String STATE_HISTORY_COMMENTS = "state_history_comments";
    public static final String WARRANTY_EXPIRY = "warranty_expiry";
    public static final String DEPRECIATION_DETAIL = "depreciation_detail";
    public static final String DEPARTMENT = "department";
    public static final String SITE = "site";
    public static final String REGION = "region";
    public static final String STATE = "state";
    public static final String USED_BY_ASSET = "used_by_asset";
    public static final String USER = "user";
    public static final String VENDOR = "vendor";
    /**
     * Among the tables in this class, UDF_FIELDS appears only in
     * FIELDS_NEEDED_IN_ACKNOWLEDGEMENT_CRITERIA.
     */
    public static final String UDF_FIELDS = "udf_fields";
    public static final String CREATED_TIME = "created_time";
    public static final String CURRENT_COST = "current_cost";
    public static final String IS_DEPRECIATION_CALCULATED = "is_depreciation_calculated";
    public static final String IS_DEPRECIATION_CONFIGURED="is_depreciation_configured";
    public static final String IS_LOANED = "is_loaned";
    public static final String LAST_SCAN_FAILURE_TIME="last_scan_failure_time";
    public static final String LAST_SCAN_SUCCESS_TIME="last_scan_success_time";
    public static final String LAST_SCAN_TIME="last_scan_time";
    public static final String MANUFACTURER = "manufacturer";
    public static final String MODIFIED_TIME = "modified_time";
    public static final String MODULE = "module";
    public static final String OPERATIONAL_COST = "operational_cost";
    public static final String PART_NO = "part_no";
    public static final String PURCHASE_ORDER_NO = "purchase_order_no";
    public static final String TOTAL_COST = "total_cost";
    /**
     * ASSET_CATEGORY and ASSET_TYPE go into the list-view sets. The filter and sync-rule sets
     * instead add the bare literals "category" and "type", which are different strings.
     */
    public static final String ASSET_CATEGORY = "asset_category";
    public static final String CREATED_BY = "created_by";
    public static final String LAST_OPERATION_DATA_SOURCE_INFO = "last_operation_data_source_info";
    public static final String LAST_SCAN_SUCCESS_DATASOURCE_INFO="last_scan_success_datasource_info";
    public static final String LAST_SCAN_DATASOURCE_INFO="last_scan_datasource_info";
    public static final String LAST_OPERATION_STATUS = "last_operation_status";
    public static final String LAST_OPERATION_STATUS_CODE = "last_operation_status_code";
    public static final String LAST_OPERATION_TRIGGERED_BY = "last_operation_triggered_by";
    public static final String LAST_SCAN_TRIGGERED_BY="last_scan_triggered_by";
    public static final String LAST_SCAN_SUCCESS_TRIGGERED_BY="last_scan_success_triggered_by";
    public static final String LAST_SCAN_STATUS = "last_scan_status";
    public static final String LAST_SCAN_STATUS_CODE = "last_scan_status_code";
    public static final String MODIFIED_BY = "modified_by";
    public static final String PRODUCT_DEPRECIATION = "product_depreciation";
    public static final String PURCHASE_ORDER = "purchase_order";
    public static final String ASSET_TYPE = "asset_type";
    public static final String ASSET_ATTACHMENTS = "asset_attachments";
    public static final String ASSET_CONNECTIONS = "asset_connections";
    public static final String ATTACHMENTS = "attachments";
    public static final String BUSINESS_SERVICE_CONNECTIONS = "business_service_connections";
    public static final String COMPONENT_ATTACHMENTS = "component_attachments";
    public static final String CONTRACTS = "contracts";
    public static final String COSTS = "costs";
    public static final String DEPRECIATION_VALUES = "depreciation_values";
    public static final String STATE_HISTORY = "state_history";
    public static final String HISTORY_DESCRIPTION = "history_description";
    public static final String LAST_SCAN_HISTORY_DESCRIPTION = "last_scan_history_description";
    /**
     * "barcode_id" is a separate key from BARCODE's "barcode". The view, sync and acknowledgement
     * tables below add BARCODE.
     */
    public static final String BARCODE_ID = "barcode_id";
    public static final String DELETED_TIME = "deleted_time";
    public static final String PURCHASE_LOT_ID = "purchase_lot_id";
    public static final String CREATION_SOURCE = "creation_source";
    public static final String LAST_MODIFIED_SOURCE = "last_modified_source";
    public static final String PRODUCT_LAST_MODIFIED_SOURCE = "product_last_modified_source";
    public static final String PRODUCT_TYPE = "product_type";
    public static final String PRODUCT_TYPE_LAST_MODIFIED_SOURCE = "product_type_last_modified_source";
    public static final String ASSET_IDENTIFIER = "asset_identifier";
    public static final String LINKED_CI = "linked_ci";
    public static final String OPERATION_DATA_SOURCE_INFO = "operation_data_source_info";
    public static final String OPERATION_TRIGGERED_BY = "operation_triggered_by";
    public static final String OPERATION_IDENTIFIER = "operation_identifier";
    public static final String OPERATION_STATUS = "operation_status";
    public static final String OPERATION_STATUS_CODE = "operation_status_code";
    public static final String HISTORY_ID = "history_id";
    public static final String HISTORY_GROUP = "history_group";
    public static final String REGION_SYS_ATTRIBUTE = "region_sys_attribute";
    public static final String TECHNICIAN_SYS_ATTRIBUTE = "technician_sys_attribute";
    public static final String SPACE = "space";

    //Network Adapter Fields
    public static final String IP_ADDRESSES = "ip_addresses";
    /**
     * For ASSET_ASSET, OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES renames "mac_addresses" to
     * "mac_address". That is the same child field that SECONDARY_PK pairs with NETWORK_ADAPTERS.
     */
    public static final String MAC_ADDRESSES = "mac_addresses";
    /**
     * PRIMARY_IP is in SCAN_FIELDS_TO_BE_UPDATED and both asset filter bases. It enters the list
     * views through IT_ASSET_LIST_VIEW_FIELDS, so ASSET_LIST_VIEW_FIELDS itself lacks it.
     */
    public static final String PRIMARY_IP = "primary_ip";
    public static final String NETWORK_ADAPTERS = "network_adapters";

    //IT asset fields
    public static final String DISCOVERED_SERIAL_NUMBER = "discovered_serial_number";
    /**
     * These four sys_ keys make up OP2OD_ASSET_SNMP_FIELDS. SNMP_LIST_VIEW_FIELDS and
     * SNMP_MAPPING_FIELDS_FOR_BARCODE_GEN add them together with DISCOVERED_SERIAL_NUMBER.
     */
    public static final String SYS_DESCRIPTION = "sys_description";
    public static final String SYS_LOCATION = "sys_location";
    public static final String SYS_NAME = "sys_name";
    public static final String SYS_UPTIME = "sys_uptime";

    //Computer Related Fields
    public static final String BIOS_DATE = "bios_date";
    public static final String BIOS_MANUFACTURER = "bios_manufacturer";
    public static final String BIOS_NAME = "bios_name";
    public static final String BIOS_VERSION = "bios_version";
    public static final String BUILD_NUMBER = "build_number";
    public static final String LAST_LOGGED_USER = "last_logged_user";
    public static final String LOGICAL_CPU_COUNT = "logical_cpu_count";
    public static final String RAM_SLOTS_COUNT = "ram_slots_count";
    /**
     * For asset_computer, "os_name" is renamed to "os", and the computer "operating_system" group
     * in OP2OD_ASSET_ENTITY_FIELDS_GROUPING lists "os", not this key.
     */
    public static final String OS_NAME = "os_name";
    /**
     * "os_version" is also the value of MOBILE_DEVICE_OS_VERSION, ROUTER_OS_VERSION,
     * STORAGE_DEVICE_OS_VERSION, SWITCH_OS_VERSION and NTP_OS_VERSION. A set or map therefore
     * holds all six as one entry, and the computer rename to "version" is keyed by this shared
     * string.
     */
    public static final String OS_VERSION = "os_version";
    public static final String OS_LICENSE_TYPE = "os_license_type";
    public static final String OS_LICENSE_STATUS = "os_license_status";
    public static final String OS_SYSTEM_DRIVE = "os_system_drive";
    public static final String PHYSICAL_MEMORY = "physical_memory";
    public static final String PRODUCT_ID = "product_id";
    public static final String SERVICE_PACK = "service_pack";
    public static final String SERVICE_TAG = "service_tag";
    public static final String SM_BIOS_VERSION = "sm_bios_version";
    public static final String SYSTEM_TYPE = "system_type";
    public static final String VIRTUAL_MEMORY = "virtual_memory";
    /**
     * The plural collection keys from HARD_DISKS to VIDEO_CARDS are the members of
     * COMPUTER_SUB_FORM_LIST, and each has an entry in SECONDARY_PK. For asset_computer,
     * KEYBOARDS, SOUND_CARDS, MOUSE_DEVICES and VIDEO_CARDS are renamed to singular forms.
     */
    public static final String HARD_DISKS = "hard_disks";
    public static final String KEYBOARDS = "keyboards";
    public static final String LOGICAL_DRIVES = "logical_drives";
    public static final String MEMORY_MODULES = "memory_modules";
    public static final String MONITORS = "monitors";
    public static final String MOUSE_DEVICES = "mouse_devices";
    public static final String MOTHERBOARDS = "motherboards";
    public static final String PHYSICAL_DRIVES = "physical_drives";
    public static final String PORTS = "ports";
    public static final String PRINTER_DETAILS = "printer_details";
    /**
     * PROCESSORS keys four tables: SECONDARY_PK ("name"), CHILD_FIELDS_FOR_IMPORT (name, speed),
     * the computer sub-form defaults and the excluded-field table.
     */
    public static final String PROCESSORS = "processors";
    public static final String SOUND_CARDS = "sound_cards";
    public static final String USB_CONTROLLERS = "usb_controllers";
    public static final String USER_ACCOUNTS = "user_accounts";
    public static final String VIDEO_CARDS = "video_cards";
    /**
     * The value is the plural "softwares" although the constant name is singular. SECONDARY_PK
     * maps "softwares" to the child field "software".
     */
    public static final String SOFTWARE = "softwares";
    public static final String AGENT_INSTALLED_TIME = "agent_installed_time";
    public static final String AGENT_VERSION = "agent_version";
    public static final String FREE_SLOTS = "free_slots";
    public static final String LAST_BOOT_TIME = "last_boot_time";
    public static final String LAST_CONTACT_TIME = "last_contact_time";
    public static final String LAST_AGENT_SCAN_TIME = "last_agent_scan_time";
    public static final String LOGGED_ON_USER = "logged_on_user";
    /**
     * "model" is also the value of MOBILE_DEVICE_MODEL and ROUTER_MODEL, so a set holding any one
     * of them matches all three. SCAN_FIELDS_TO_BE_UPDATED and the computer "computer_system"
     * group both include it.
     */
    public static final String MODEL = "model";
    public static final String PROCESSOR_NAMES = "processor_names";
    public static final String TOTAL_DISK_SPACE = "total_disk_space";
    public static final String TOTAL_PROCESSOR_CORE_COUNT = "total_processor_core_count";
    public static final String TOTAL_PROCESSOR_COUNT = "total_processor_count";
    public static final String REMOTE_OFFICE = "remote_office";
    public static final String CHASSIS_TYPE = "chassis_type";
    /**
     * DOMAIN ("domain") is a plain computer field. NETWORK_DOMAIN ("network_domain") is a
     * collection key that SECONDARY_PK pairs with "name".
     */
    public static final String DOMAIN = "domain";
    public static final String REMOTE_SESSION_HISTORY = "remote_session_history";
    public static final String SYSTEM_MANUFACTURER = "system_manufacturer";
    public static final String SCAN_SCRIPT_VERSION = "scan_script_version";
    /**
     * NETWORK_DNS and NETWORK_DOMAIN are keyed only in SECONDARY_PK, and both map to "name".
     */
    public static final String NETWORK_DNS = "network_dns";
    public static final String NETWORK_DOMAIN = "network_domain";
    public static final String ICON = "icon";

    //Mobile Device Fields
    public static final String MOBILE_DEVICE_MODEL = "model";
    public static final String IMEI = "imei";
    public static final String UD_ID = "ud_id";
    public static final String SERIAL_NUMBER = "serial_number";
    public static final String FIRMWARE_VERSION = "firmware_version";
    public static final String IS_PERSONAL = "is_personal";
    public static final String MOBILE_OS_TYPE = "mobile_os_type";
    public static final String BUILD_VERSION = "build_version";
    public static final String MOBILE_DEVICE_OS_VERSION = "os_version";
    public static final String HARDWARE_ENCRYPTION = "hardware_encryption";
    public static final String PASSCODE_COMPLIANT = "passcode_compliant";
    public static final String PASSCODE_COMPLIANT_PROFILE = "passcode_compliant_profile";
    public static final String PASSCODE_PRESENT = "passcode_present";
    public static final String ALLOW_ADD_GAME_FRIENDS = "allow_add_game_friends";
    public static final String ALLOW_APP_INSTALLATION = "allow_app_installation";
    public static final String ALLOW_APP_PURCHASE = "allow_app_purchase";
    public static final String ALLOW_CAMERA = "allow_camera";
    public static final String ALLOW_FACETIME = "allow_facetime";
    public static final String ALLOW_MULTI_PLAYER_GAME = "allow_multi_player_game";
    public static final String ALLOW_SCREENCAPTURE = "allow_screencapture";
    public static final String ALLOW_SYNC = "allow_sync";
    public static final String ALLOW_VOICE_DIALING = "allow_voice_dialing";
    public static final String FORCE_BACKUP = "force_backup";
    public static final String ACCEPT_COOKIES = "accept_cookies";
    public static final String ALLOW_ITUNES = "allow_itunes";
    public static final String ALLOW_SAFARI = "allow_safari";
    public static final String ALLOW_YOUTUBE = "allow_youtube";
    public static final String ALLOW_POPUPS = "allow_popups";
    public static final String ENABLE_AUTOFILL = "enable_autofill";
    public static final String ENABLE_JAVASCRIPT = "enable_javascript";
    public static final String EXPLICIT_MUSIC_PODCAST = "explicit_music_podcast";
    public static final String FORCE_FRAUD_WARNING = "force_fraud_warning";
    public static final String ACTIVATE_DATA_NETWORK = "activate_data_network";
    public static final String ALLOW_BACKGROUND_DATA = "allow_background_data";
    public static final String ALLOW_BLUETOOTH = "allow_bluetooth";
    public static final String ALLOW_NFC = "allow_nfc";
    public static final String DEVICE_ADMIN = "device_admin";
    /**
     * MOBILE_TOTAL_CAPACITY shares "total_capacity" with the storage key TOTAL_CAPACITY. Both
     * mobile capacity keys also fill the mobile entry of OP2OD_ASSET_ENTITY_MEMORY_FIELDS and its
     * "inventory_details" group.
     */
    public static final String MOBILE_TOTAL_CAPACITY = "total_capacity";
    public static final String MOBILE_AVAILABLE_CAPACITY = "available_capacity";
    public static final String NETWORK = "network";
    public static final String CERTIFICATES = "certificates";
    public static final String INSTALLED_APPLICATIONS = "installed_applications";

    //Printer Related Fields
    public static final String PRINTER_SERIAL_NUMBER = "printer_serial_number";
    /**
     * For asset_printer, "memory_capacity" is renamed to "capacity". The same string
     * "memory_capacity" is also the memory-module child field in
     * OP2OD_COMPUTER_SUB_FORM_MEMORY_FIELDS.
     */
    public static final String MEMORY_CAPACITY = "memory_capacity";
    public static final String MEMORY_TYPE = "memory_type";

    /**
     * Each of the four printer unit collections, and SENSORS, has its own SECONDARY_PK entry. The
     * units map to "index" and SENSORS maps to "name".
     */
    public static final String INPUT_UNITS = "input_units";
    public static final String MARKER_SUPPLY_UNITS = "marker_supply_units";
    public static final String MARKER_SUB_UNITS = "marker_sub_units";
    public static final String OUTPUT_UNITS = "output_units";
    public static final String SENSORS = "sensors";

    //Router Related Fields
    public static final String CONFIG_REGISTER = "config_register";
    public static final String CPU = "cpu";
    public static final String CPU_REVISION = "cpu_revision";
    public static final String DRAM_SIZE = "dram_size";
    public static final String ESTIMATED_BANDWIDTH = "estimated_bandwidth";
    public static final String FIRMWARE_REVISION = "firmware_revision";
    public static final String FLASH_SIZE = "flash_size";
    /**
     * ROUTER_MODEL equals MODEL and MOBILE_DEVICE_MODEL. ROUTER_OS_VERSION below equals OS_VERSION
     * and is reused in the switch grouping.
     */
    public static final String ROUTER_MODEL = "model";
    public static final String NVRAM_SIZE = "nvram_size";
    public static final String OS_TYPE = "os_type";
    public static final String ROUTER_OS_VERSION = "os_version";
    /**
     * SECONDARY_PK pairs INTERFACES with "index".
     */
    public static final String INTERFACES = "interfaces";

    //Storage Devices Related Fields
    public static final String ALLOCATED_DISKS = "allocated_disks";
    public static final String STORAGE_DEVICE_TYPE = "storage_device_type";
    public static final String FAILED_DISK = "failed_disk";
    /**
     * "firmware" is also the value of VIDEO_ENCODER_FIRMWARE, FIREWALL_FIRMWARE and UPS_FIRMWARE.
     * These four device keys are the same key in every table.
     */
    public static final String FIRMWARE = "firmware";
    /**
     * "manufacturer" equals MANUFACTURER. As a result it adds nothing new to a set that already
     * holds the common manufacturer field.
     */
    public static final String STORAGE_DEVICE_MANUFACTURER = "manufacturer";
    public static final String MODEL_NUMBER = "model_number";
    public static final String NUMBER_OF_DRIVES = "number_of_drives";
    public static final String STORAGE_DEVICE_OS_VERSION = "os_version";
    public static final String SPARED_DISK = "spared_disk";
    public static final String TOTAL_AGGREGATE = "total_aggregate";
    public static final String TOTAL_CAPACITY = "total_capacity";
    public static final String TOTAL_DISK = "total_disk";
    public static final String VOLUME = "volume";
    /**
     * Each NETAPP collection pairs in SECONDARY_PK with its own index field ("aggregator_index",
     * "raid_index", "volume_index") instead of the plain "index" that the printer units use.
     */
    public static final String NETAPP_AGGREGATORS = "netapp_aggregators";
    public static final String NETAPP_PHYSICAL_DISKS = "netapp_physical_disks";
    public static final String NETAPP_VOLUMES = "netapp_volumes";

    //Switch Related Fields
    public static final String SWITCH_CONFIG_REGISTER = "config_register";
    public static final String SWITCH_CPU = "cpu";
    public static final String CPU_TYPE = "cpu_type";
    public static final String SWITCH_DRAM_SIZE = "dram_size";
    public static final String SWITCH_ESTIMATED_BANDWIDTH = "estimated_bandwidth";
    public static final String SWITCH_FIRMWARE_REVISION = "firmware_revision";
    public static final String SWITCH_FLASH_SIZE = "flash_size";
    /**
     * For asset_switch, "num_ports" is renamed to "number_of_ports", and the switch
     * "inventory_details" group lists the renamed form.
     */
    public static final String NUM_PORTS = "num_ports";
    public static final String SWITCH_NVRAM_SIZE = "nvram_size";
    public static final String SWITCH_OS_TYPE = "os_type";
    public static final String SWITCH_OS_VERSION = "os_version";
    public static final String PROCESSOR_BOARD_ID = "processor_board_id";
    /**
     * For asset_switch, "switch_ports" is renamed to "ports", which is PORTS' value. SECONDARY_PK
     * pairs "switch_ports" with "index" and "ports" with "name", so which key is looked up decides
     * the child field that comes back.
     */
    public static final String SWITCH_PORTS = "switch_ports";

    //Video Encoder
    public static final String VIDEO_ENCODER_FIRMWARE = "firmware";

    //Cisco IP Phones related fields
    public static final String CAMERAS = "cameras";
    public static final String APP_LOAD_ID = "app_load_id";
    public static final String BOOT_LOAD_ID = "boot_load_id";
    public static final String FIPS_MODE_ENABLED = "fips_mode_enabled";
    public static final String HARDWARE_REVISION = "hardware_revision";
    public static final String HEAP_FREE_MEMORY = "heap_free_memory";
    public static final String MESSAGE_WAITING = "message_waiting";
    public static final String PHONE_DN = "phone_dn";
    public static final String POOL_FREE_MEMORY = "pool_free_memory";
    public static final String SYSTEM_FREE_MEMORY = "system_free_memory";
    public static final String UNIQUE_DEVICE_IDENTIFIER = "unique_device_identifier";
    /**
     * "version" is also the asset_computer rename target of OS_VERSION. The computer
     * "operating_system" group reads it through AssetConstant.VERSION.
     */
    public static final String VERSION = "version";

    //IP Phone
    public static final String IP_PHONE_ID = "ip_phone_id";

    //Firewall Related Fields
    public static final String FIREWALL_FIRMWARE = "firmware";

    //IPS Field
    public static final String HARDWARE_VERSION = "hardware_version";
    public static final String SOFTWARE_VERSION = "software_version";

    //NTP Field
    public static final String NTP_OS_VERSION = "os_version";
    public static final String NTP_SYSTEM_TYPE = "system_type";

    //Rack Related Fields
    public static final String FOOT_PRINT = "foot_print";
    public static final String POWER_CONSUMPTION = "power_consumption";
    public static final String RACK_IN_USE = "rack_in_use";
    public static final String RACK_UNIT = "rack_unit";
    public static final String ASSIGNED_TO = "assigned_to";

    //UPS Related Fields
    public static final String BATTERY_CAPACITY = "battery_capacity";
    public static final String BATTERY_CURRENT = "battery_current";
    public static final String BATTERY_TIME_REMAINING = "battery_time_remaining";
    public static final String BATTERY_VOLTAGE = "battery_voltage";
    public static final String UPS_FIRMWARE = "firmware";

    //Virtual Machines
    public static final String VM_PLATFORM = "vm_platform";
    public static final String ALLOWED_VMS = "allowed_vms";
    public static final String INSTALLED_VMS = "installed_vms";
    /**
     * VIRTUAL_MACHINES has the same value as the literal key "virtual_machines" in SECONDARY_PK.
     * There it maps to "vm_name", the value of VM_NAME.
     */
    public static final String VIRTUAL_MACHINES = "virtual_machines";
    public static final String VIRTUAL_MACHINE = "virtual_machine";
    public static final String CPU_CONFIGURED = "cpu_configured";
    public static final String CPU_LIMIT = "cpu_limit";
    public static final String CPU_LIMIT_PERCENTAGE = "cpu_limit_percentage";
    public static final String CPU_RESERVATION = "cpu_reservation";
    public static final String CPU_RESERVATION_PERCENTAGE = "cpu_reservation_percentage";
    public static final String CPU_SHARELEVEL = "cpu_sharelevel";
    public static final String CPU_SHARES = "cpu_shares";
    public static final String MEMORY_CONFIGURED = "memory_configured";
    public static final String MEMORY_LIMIT = "memory_limit";
    public static final String MEMORY_RESERVATION = "memory_reservation";
    public static final String MEMORY_SHARELEVEL = "memory_sharelevel";
    public static final String MEMORY_SHARES = "memory_shares";
    public static final String VM_NAME = "vm_name";
    /**
     * VM_HOST is in ASSET_LIST_VIEW_FIELDS. Every list-view set that descends from it, directly or
     * through IT or SNMP, therefore contains "vm_host".
     */
    public static final String VM_HOST = "vm_host";

    //Filter Constants
    public static final String DISPOSED_ASSETS = "disposed_assets";
    public static final String NOT_IN_CONTRACT = "not_in_contract";
    /**
     * The value is mixed case "AutoAssign", unlike the neighbouring snake case filter keys, so it
     * matches only with that exact casing.
     */
    public static final String AUTOASSIGN = "AutoAssign";
    public static final String DEPRECIATED_ASSETS = "depreciated_assets";
    public static final String UNACCOUNTED_ASSETS="unaccounted_assets";
    public static final String COMPUTER_FAILED_SCAN = "computer_failed_scan";
    public static final String COMPUTER_UNSCANNED = "computer_unscanned";
    public static final String WS_FOR_UNKNOWN_PROCESSORS = "ws_for_unknown_processors";
    public static final String VM_SERVER_TYPE = "vm_server_type";
    public static final String ALL_ASSET_ENTITY = "all_asset_entity";
    public static final String ASSET_FILTER_BY = "asset_filter_by";

    //Query Constants
    public static final String BARCODE_HISTORY_FILTER = "barcode_history";

    //Bulk Operation Constants
    public static final String IMPORT = "import";
    public static final String ADVANCED_FILTER = "advanced_filter";
    public static final String HISTORY = "history";
    public static final String REPORTS = "reports";


    //Sync Rule Constants
    public static final String SYNC_RULE = "sync_rule";
    public static final String REVERSE_SYNC_RULE = "reverse_sync_rule";

    // Barcode Constants
    public static final String BARCODE_ASSET_MAPPING = "barcode_asset_mapping";

    //Component Endpoints
    public static final String FOR_DETAIL_VIEW = "for_detail_view";
    public static final String FOR_LIST_VIEW = "for_list_view";
    public static final String FOR_FILTER_VIEW = "for_filter_view";
    public static final String REORDER_SUBFORMS = "REORDER_SUBFORMS";  // No I18N

    //Operation Constants
    public static final String ADD_OPERATION = "add";
    /**
     * COPY is one of the entries in NON_DISPOSED_LINKS.
     */
    public static final String COPY = "copy";
    public static final String PRINT_PREVIEW = "print_preview";

    //Link Constants
    public static final String CONFIGURE_DEPRECIATION = "configure_depreciation";
    public static final String MODIFY_TYPE = "modify_type";
    public static final String ATTACH_DOCUMENT = "attach_document";
    public static final String MODIFY_STATE = "modify_state";
    /**
     * ATTACH_ASSET is in ASSET_LINKS, ATTACH_LINKS, NON_DISPOSED_LINKS and IN_ACTIVE_USER.
     * ATTACH_COMPONENT is in every one of those except ATTACH_LINKS.
     */
    public static final String ATTACH_ASSET = "attach_asset";
    public static final String ATTACH_COMPONENT = "attach_component";
    public static final String CHANGE_SCAN_CREDENTIAL = "change_scan_credential";
    /**
     * COMPUTER_ONLY_LINKS writes "add_software" as a literal, which equals this constant.
     * NON_DISPOSED_LINKS and NON_VIRTUAL_HOST_LINKS add it through the constant.
     */
    public static final String ADD_SOFTWARE = "add_software";
    public static final String UNINSTALL_AGENT = "uninstall_agent";
    public static final String UPGRADE_AGENT = "upgrade_agent";
    public static final String ADD_TO_GROUP = "add_to_group";
    public static final String ASSIGN_TO_DEPARTMENT = "assign_to_department";
    public static final String RECONCILE = "reconcile";
    public static final String ASSIGN_TO_SITE = "assign_to_site";
    /**
     * "list_view_scan_now" and SCAN_NOW's "scan_now" are different keys. Of the two, only SCAN_NOW
     * is in SCAN_LINKS.
     */
    public static final String LIST_VIEW_SCAN_NOW = "list_view_scan_now";
    public static final String EXCLUDED_FROM_SCAN = "excluded_from_scan";
    public static final String LINKS_ADD_PRODUCT_TYPE = "links_add_product_type";
    public static final String LINKS_ADD_PRODUCT = "links_add_product";
    public static final String LINKS_ADD_VENDOR = "links_add_vendor";
    public static final String LINKS_PRODUCT_VENDOR_ASSOCIATION = "links_product_vendor_association";
    public static final String ASSIGN_STATE = "assign_state";
    public static final String ADD_COST = "add_cost";
    public static final String EDIT_COST = "edit_cost";
    public static final String DELETE_COST = "delete_cost";
    public static final String SCAN_NOW = "scan_now";
    public static final String LINKS_GET_CI = "links_get_ci";
    public static final String GET_UNKNOWN_DEVICES = "get_unknown_devices";
    /**
     * The constant names are singular, but the values use plural words, e.g.
     * "scan_barcodes_and_add_assets".
     */
    public static final String SCAN_BARCODE_AND_ADD_ASSET = "scan_barcodes_and_add_assets";
    public static final String PRINT_BARCODES = "print_barcodes";
    public static final String GENERATE_BARCODE_AND_ADD_ASSET = "generate_barcodes_and_add_assets";
    public static final String ASSOCIATE_BARCODES_TO_ASSET = "associate_barcodes_to_assets";

    /**
     * ASSET, LICENSE_KEY and GLOBAL_CONFIG_CATEGORY all hold "asset", so they compare equal even
     * though they are named for different purposes.
     */
    public static final String ASSET = "asset";
    /**
     * These two values contain spaces and capitals, unlike the other keys.
     */
    public static final String ALL_ASSETS = "All Assets";
    public static final String IT_ASSETS = "IT Assets";

    //License Key
    public static final String LICENSE_KEY = "asset";

    //Global Configuration
    public static final String GLOBAL_CONFIG_CATEGORY = "asset";

    /**
     * Set.copyOf returns an unmodifiable set, so add or remove on it throws
     * UnsupportedOperationException, and contains(null) throws NullPointerException instead of
     * returning false. Iteration order is unspecified. The anonymous HashSet only collects the
     * nine keys before they are copied.
     */
    public static final Set<String> SCAN_FIELDS_TO_BE_UPDATED = Set.copyOf(new HashSet<String>() {
        {
            add(AGENT_INSTALLED_TIME);
            add(AGENT_VERSION);
            add(LAST_BOOT_TIME);
            add(LAST_CONTACT_TIME);
            add(LOGGED_ON_USER);
            add(REMOTE_OFFICE);
            add(CHASSIS_TYPE);
            add(MODEL);
            add(PRIMARY_IP);
        }
    });

    /**
     * Holds 33 keys: the 29 of ASSET_FILTER_VIEW_FIELDS plus OS_NAME, PHYSICAL_MEMORY, SERVICE_TAG
     * and VIRTUAL_MEMORY. The result equals COMPUTER_FILTER_VIEW_FIELDS under Set.equals, although
     * the two are built separately.
     */
    public static final Set<String> FILTER_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            add(BARCODE);
            add(NAME);
            add(PRODUCT);
            add(MODULE);
            add(ACQUISITION_DATE);
            add(ASSET_TAG);
            add(EXPIRY_DATE);
            add(LOAN_END);
            add(LOAN_START);
            add(LOCATION);
            add(ORG_SERIAL_NUMBER);
            add(PURCHASE_COST);
            add(WARRANTY_EXPIRY);
            add(DEPARTMENT);
            add(SITE);
            add(STATE);
            add(USED_BY_ASSET);
            add(USER);
            add(VENDOR);
            add(CURRENT_COST);
            add(MANUFACTURER);
            add(OPERATIONAL_COST);
            add(PART_NO);
            add(TOTAL_COST);
            // "category" and "type" are bare literals, unlike the "asset_category" and
            // "asset_type" keys used in the list views.
            add("category");
            add(PURCHASE_ORDER);
            add("type");
            add(OS_NAME);
            add(PHYSICAL_MEMORY);
            add(SERVICE_TAG);
            add(VIRTUAL_MEMORY);
            add(IP_ADDRESSES);
            add(PRIMARY_IP);
        }
    });

    /**
     * This is the root of the list-view chain, with 36 distinct keys. IT_ASSET_LIST_VIEW_FIELDS
     * copies it, and every other list-view set copies it through IT, so it must stay declared
     * above them.
     */
    public static final Set<String> ASSET_LIST_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            add(BARCODE);
            add(NAME);
            add(PRODUCT);
            add(MODULE);
            add(ACQUISITION_DATE);
            add(ASSET_TAG);
            add(DESCRIPTION);
            add(EXPIRY_DATE);
            add(LOAN_END);
            add(LOAN_START);
            add(LOCATION);
            add(ORG_SERIAL_NUMBER);
            add(PURCHASE_COST);
            add(WARRANTY_EXPIRY);
            add(DEPARTMENT);
            add(SITE);
            add(STATE);
            add(USED_BY_ASSET);
            add(USER);
            add(VENDOR);
            add(CREATED_TIME);
            add(CURRENT_COST);
            add(IP_ADDRESSES);
            add(IS_LOANED);
            add(MANUFACTURER);
            add(MODIFIED_TIME);
            add(OPERATIONAL_COST);
            add(PART_NO);
            add(TOTAL_COST);
            add(ASSET_CATEGORY);
            add(CREATED_BY);
            add(LAST_OPERATION_TRIGGERED_BY);
            add(MODIFIED_BY);
            add(PURCHASE_ORDER);
            add(ASSET_TYPE);
            add(VM_HOST);
        }
    });

    /**
     * Static fields initialize in textual order. A reference to a later field from inside this
     * anonymous initializer still compiles, but it reads null, and addAll(null) throws
     * NullPointerException during class initialization. Counting: 36 base keys plus the 5 new keys
     * here gives 41.
     */
    public static final Set<String> IT_ASSET_LIST_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(ASSET_LIST_VIEW_FIELDS);
            add(MAC_ADDRESSES);
            add(PRIMARY_IP);
            add(LAST_SCAN_STATUS);
            add(LAST_SCAN_TIME);
            add(LAST_SCAN_TRIGGERED_BY);
        }
    });

    /**
     * IT's 41 keys plus the five SNMP keys give 46. Most device list views below start from this
     * set.
     */
    public static final Set<String> SNMP_LIST_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(IT_ASSET_LIST_VIEW_FIELDS);
            add(DISCOVERED_SERIAL_NUMBER);
            add(SYS_LOCATION);
            add(SYS_UPTIME);
            add(SYS_DESCRIPTION);
            add(SYS_NAME);
        }
    });

    /**
     * Holds the same 46 keys as SNMP_LIST_VIEW_FIELDS. It is a separate immutable copy, equal to
     * SNMP_LIST_VIEW_FIELDS under Set.equals. IP_PHONE_LIST_VIEW_FIELDS and
     * ROOM_SENSOR_LIST_VIEW_FIELDS are built the same way.
     */
    public static final Set<String> ACCESS_POINT_LIST_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(SNMP_LIST_VIEW_FIELDS);
        }
    });

    /**
     * Copies IT_ASSET_LIST_VIEW_FIELDS, not the SNMP set, so it has no sys_ keys. Its 33 additions
     * are all new, which gives 41 + 33 = 74 keys.
     */
    public static final Set<String> COMPUTER_LIST_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(IT_ASSET_LIST_VIEW_FIELDS);
            add(OS_NAME);
            add(PHYSICAL_MEMORY);
            add(SERVICE_TAG);
            add(VIRTUAL_MEMORY);
            add(BIOS_DATE);
            add(BIOS_MANUFACTURER);
            add(BIOS_NAME);
            add(BIOS_VERSION);
            add(BUILD_NUMBER);
            add(LAST_LOGGED_USER);
            add(LOGICAL_CPU_COUNT);
            add(RAM_SLOTS_COUNT);
            add(OS_VERSION);
            add(PRODUCT_ID);
            add(SERVICE_PACK);
            add(SM_BIOS_VERSION);
            add(SYSTEM_TYPE);
            add(DOMAIN);
            add(AGENT_INSTALLED_TIME);
            add(AGENT_VERSION);
            add(FREE_SLOTS);
            add(LAST_BOOT_TIME);
            add(LAST_CONTACT_TIME);
            add(LOGGED_ON_USER);
            add(PROCESSOR_NAMES);
            add(TOTAL_DISK_SPACE);
            add(TOTAL_PROCESSOR_CORE_COUNT);
            add(TOTAL_PROCESSOR_COUNT);
            add(REMOTE_OFFICE);
            add(CHASSIS_TYPE);
            add(VM_PLATFORM);
            add(INSTALLED_VMS);
            add(ALLOWED_VMS);
        }
    });

    /**
     * 46 SNMP keys plus "firmware" gives 47.
     */
    public static final Set<String> FIREWALL_LIST_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(SNMP_LIST_VIEW_FIELDS);
            add(FIREWALL_FIRMWARE);
        }
    });

    public static final Set<String> IP_PHONE_LIST_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(SNMP_LIST_VIEW_FIELDS);
        }
    });

    /**
     * Starts from IP_PHONE_LIST_VIEW_FIELDS, which holds the SNMP keys, and adds twelve phone keys
     * including the literal "timezone", giving 58.
     */
    public static final Set<String> CISCO_IP_PHONE_LIST_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(IP_PHONE_LIST_VIEW_FIELDS);
            add(APP_LOAD_ID);
            add(BOOT_LOAD_ID);
            add(FIPS_MODE_ENABLED);
            add(HARDWARE_REVISION);
            add(HEAP_FREE_MEMORY);
            add(MESSAGE_WAITING);
            add(PHONE_DN);
            add(POOL_FREE_MEMORY);
            add(SYSTEM_FREE_MEMORY);
            add(UNIQUE_DEVICE_IDENTIFIER);
            add(VERSION);
            add("timezone");
        }
    });

    public static final Set<String> IPS_LIST_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(SNMP_LIST_VIEW_FIELDS);
            add(HARDWARE_VERSION);
            add(SOFTWARE_VERSION);
        }
    });

    /**
     * "os_version" and "system_type" are new to the SNMP set, so this set has 48 keys.
     */
    public static final Set<String> NTP_LIST_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(SNMP_LIST_VIEW_FIELDS);
            add(NTP_OS_VERSION);
            add(NTP_SYSTEM_TYPE);
        }
    });

    /**
     * Copies the IT set (41) and adds 39 mobile keys, none of them already present, for 80. It
     * includes both capacity keys, which the mobile filter and sync sets leave out.
     */
    public static final Set<String> MOBILE_DEVICE_LIST_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(IT_ASSET_LIST_VIEW_FIELDS);
            add(MOBILE_DEVICE_MODEL);
            add(IMEI);
            add(UD_ID);
            add(SERIAL_NUMBER);
            add(FIRMWARE_VERSION);
            add(IS_PERSONAL);
            add(MOBILE_OS_TYPE);
            add(BUILD_VERSION);
            add(MOBILE_DEVICE_OS_VERSION);
            add(HARDWARE_ENCRYPTION);
            add(PASSCODE_COMPLIANT);
            add(PASSCODE_COMPLIANT_PROFILE);
            add(PASSCODE_PRESENT);
            add(ALLOW_ADD_GAME_FRIENDS);
            add(ALLOW_APP_INSTALLATION);
            add(ALLOW_APP_PURCHASE);
            add(ALLOW_CAMERA);
            add(ALLOW_FACETIME);
            add(ALLOW_MULTI_PLAYER_GAME);
            add(ALLOW_SCREENCAPTURE);
            add(ALLOW_SYNC);
            add(ALLOW_VOICE_DIALING);
            add(FORCE_BACKUP);
            add(ACCEPT_COOKIES);
            add(ALLOW_ITUNES);
            add(ALLOW_SAFARI);
            add(ALLOW_YOUTUBE);
            add(ALLOW_POPUPS);
            add(ENABLE_AUTOFILL);
            add(ENABLE_JAVASCRIPT);
            add(EXPLICIT_MUSIC_PODCAST);
            add(FORCE_FRAUD_WARNING);
            add(ACTIVATE_DATA_NETWORK);
            add(ALLOW_BACKGROUND_DATA);
            add(ALLOW_BLUETOOTH);
            add(ALLOW_NFC);
            add(DEVICE_ADMIN);
            add(MOBILE_TOTAL_CAPACITY);
            add(MOBILE_AVAILABLE_CAPACITY);
        }
    });

    /**
     * 46 + 3 = 49 keys.
     */
    public static final Set<String> PRINTER_LIST_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(SNMP_LIST_VIEW_FIELDS);
            add(PRINTER_SERIAL_NUMBER);
            add(MEMORY_CAPACITY);
            add(MEMORY_TYPE);
        }
    });

    public static final Set<String> RACK_LIST_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(SNMP_LIST_VIEW_FIELDS);
            add(FOOT_PRINT);
            add(POWER_CONSUMPTION);
            add(RACK_IN_USE);
            add(RACK_UNIT);
            add(ASSIGNED_TO);
        }
    });

    public static final Set<String> ROOM_SENSOR_LIST_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(SNMP_LIST_VIEW_FIELDS);
        }
    });

    /**
     * The eleven router keys are all new to the SNMP set, which gives 57. "model" and "os_version"
     * enter here as ROUTER_MODEL and ROUTER_OS_VERSION.
     */
    public static final Set<String> ROUTER_LIST_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(SNMP_LIST_VIEW_FIELDS);
            add(CONFIG_REGISTER);
            add(CPU);
            add(CPU_REVISION);
            add(DRAM_SIZE);
            add(ESTIMATED_BANDWIDTH);
            add(FIRMWARE_REVISION);
            add(FLASH_SIZE);
            add(ROUTER_MODEL);
            add(NVRAM_SIZE);
            add(OS_TYPE);
            add(ROUTER_OS_VERSION);
        }
    });

    /**
     * Thirteen adds, but STORAGE_DEVICE_MANUFACTURER is "manufacturer", which the base already
     * holds, so the set ends with 46 + 12 = 58 keys.
     */
    public static final Set<String> STORAGE_DEVICE_LIST_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(SNMP_LIST_VIEW_FIELDS);
            add(ALLOCATED_DISKS);
            add(STORAGE_DEVICE_TYPE);
            add(FAILED_DISK);
            add(FIRMWARE);
            add(STORAGE_DEVICE_MANUFACTURER);
            add(MODEL_NUMBER);
            add(NUMBER_OF_DRIVES);
            add(STORAGE_DEVICE_OS_VERSION);
            add(SPARED_DISK);
            add(TOTAL_AGGREGATE);
            add(TOTAL_CAPACITY);
            add(TOTAL_DISK);
            add(VOLUME);
        }
    });

    /**
     * All twelve switch additions are new to the SNMP set, which gives 58. Their values match the
     * router keys, apart from CPU_TYPE, NUM_PORTS and PROCESSOR_BOARD_ID.
     */
    public static final Set<String> SWITCH_LIST_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(SNMP_LIST_VIEW_FIELDS);
            add(SWITCH_CONFIG_REGISTER);
            add(SWITCH_CPU);
            add(CPU_TYPE);
            add(SWITCH_DRAM_SIZE);
            add(SWITCH_ESTIMATED_BANDWIDTH);
            add(SWITCH_FIRMWARE_REVISION);
            add(SWITCH_FLASH_SIZE);
            add(NUM_PORTS);
            add(SWITCH_NVRAM_SIZE);
            add(SWITCH_OS_TYPE);
            add(SWITCH_OS_VERSION);
            add(PROCESSOR_BOARD_ID);
        }
    });

    public static final Set<String> UPS_LIST_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(SNMP_LIST_VIEW_FIELDS);
            add(BATTERY_CAPACITY);
            add(BATTERY_CURRENT);
            add(BATTERY_TIME_REMAINING);
            add(BATTERY_VOLTAGE);
            add(UPS_FIRMWARE);
        }
    });

    public static final Set<String> VIDEO_ENCODER_LIST_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(SNMP_LIST_VIEW_FIELDS);
            add(VIDEO_ENCODER_FIRMWARE);
        }
    });

    /**
     * This is the base of every device filter set: 29 keys. Unlike ASSET_LIST_VIEW_FIELDS, it
     * leaves out description and the created, modified and loaned fields, and it includes
     * "primary_ip" and the literals "category" and "type".
     */
    public static final Set<String> ASSET_FILTER_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            add(BARCODE);
            add(NAME);
            add(PRODUCT);
            add(MODULE);
            add(ACQUISITION_DATE);
            add(ASSET_TAG);
            add(EXPIRY_DATE);
            add(LOAN_END);
            add(LOAN_START);
            add(LOCATION);
            add(ORG_SERIAL_NUMBER);
            add(PURCHASE_COST);
            add(WARRANTY_EXPIRY);
            add(DEPARTMENT);
            add(SITE);
            add(STATE);
            add(USED_BY_ASSET);
            add(USER);
            add(VENDOR);
            add(CURRENT_COST);
            add(MANUFACTURER);
            add(OPERATIONAL_COST);
            add(PART_NO);
            add(TOTAL_COST);
            add("category");
            add(PURCHASE_ORDER);
            add("type");
            add(IP_ADDRESSES);
            add(PRIMARY_IP);
        }
    });

    /**
     * 29 + 4 = 33 keys. Every device filter set copies ASSET_FILTER_VIEW_FIELDS directly, with no
     * IT or SNMP layer between them.
     */
    public static final Set<String> COMPUTER_FILTER_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(ASSET_FILTER_VIEW_FIELDS);
            add(OS_NAME);
            add(PHYSICAL_MEMORY);
            add(SERVICE_TAG);
            add(VIRTUAL_MEMORY);
        }
    });

    public static final Set<String> FIREWALL_FILTER_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(ASSET_FILTER_VIEW_FIELDS);
            add(FIREWALL_FIRMWARE);
        }
    });

    /**
     * Adds eleven phone keys but, unlike the Cisco list view, not "timezone".
     */
    public static final Set<String> CISCO_IP_PHONE_FILTER_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(ASSET_FILTER_VIEW_FIELDS);
            add(APP_LOAD_ID);
            add(BOOT_LOAD_ID);
            add(FIPS_MODE_ENABLED);
            add(HARDWARE_REVISION);
            add(HEAP_FREE_MEMORY);
            add(MESSAGE_WAITING);
            add(PHONE_DN);
            add(POOL_FREE_MEMORY);
            add(SYSTEM_FREE_MEMORY);
            add(UNIQUE_DEVICE_IDENTIFIER);
            add(VERSION);
        }
    });

    public static final Set<String> IPS_FILTER_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(ASSET_FILTER_VIEW_FIELDS);
            add(HARDWARE_VERSION);
            add(SOFTWARE_VERSION);
        }
    });

    public static final Set<String> NTP_FILTER_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(ASSET_FILTER_VIEW_FIELDS);
            add(NTP_OS_VERSION);
            add(NTP_SYSTEM_TYPE);
        }
    });

    /**
     * Adds the mobile model, identity and policy keys, but not the two capacity keys that the
     * mobile list view carries.
     */
    public static final Set<String> MOBILE_DEVICE_FILTER_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(ASSET_FILTER_VIEW_FIELDS);
            add(MOBILE_DEVICE_MODEL);
            add(IMEI);
            add(UD_ID);
            add(SERIAL_NUMBER);
            add(FIRMWARE_VERSION);
            add(IS_PERSONAL);
            add(MOBILE_OS_TYPE);
            add(BUILD_VERSION);
            add(MOBILE_DEVICE_OS_VERSION);
            add(HARDWARE_ENCRYPTION);
            add(PASSCODE_COMPLIANT);
            add(PASSCODE_COMPLIANT_PROFILE);
            add(PASSCODE_PRESENT);
            add(ALLOW_ADD_GAME_FRIENDS);
            add(ALLOW_APP_INSTALLATION);
            add(ALLOW_APP_PURCHASE);
            add(ALLOW_CAMERA);
            add(ALLOW_FACETIME);
            add(ALLOW_MULTI_PLAYER_GAME);
            add(ALLOW_SCREENCAPTURE);
            add(ALLOW_SYNC);
            add(ALLOW_VOICE_DIALING);
            add(FORCE_BACKUP);
            add(ACCEPT_COOKIES);
            add(ALLOW_ITUNES);
            add(ALLOW_SAFARI);
            add(ALLOW_YOUTUBE);
            add(ALLOW_POPUPS);
            add(ENABLE_AUTOFILL);
            add(ENABLE_JAVASCRIPT);
            add(EXPLICIT_MUSIC_PODCAST);
            add(FORCE_FRAUD_WARNING);
            add(ACTIVATE_DATA_NETWORK);
            add(ALLOW_BACKGROUND_DATA);
            add(ALLOW_BLUETOOTH);
            add(ALLOW_NFC);
            add(DEVICE_ADMIN);
        }
    });

    public static final Set<String> PRINTER_FILTER_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(ASSET_FILTER_VIEW_FIELDS);
            add(PRINTER_SERIAL_NUMBER);
            add(MEMORY_CAPACITY);
            add(MEMORY_TYPE);
        }
    });

    public static final Set<String> RACK_FILTER_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(ASSET_FILTER_VIEW_FIELDS);
            add(FOOT_PRINT);
            add(POWER_CONSUMPTION);
            add(RACK_IN_USE);
            add(RACK_UNIT);
            add(ASSIGNED_TO);
        }
    });

    public static final Set<String> ROUTER_FILTER_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(ASSET_FILTER_VIEW_FIELDS);
            add(CONFIG_REGISTER);
            add(CPU);
            add(CPU_REVISION);
            add(DRAM_SIZE);
            add(ESTIMATED_BANDWIDTH);
            add(FIRMWARE_REVISION);
            add(FLASH_SIZE);
            add(ROUTER_MODEL);
            add(NVRAM_SIZE);
            add(OS_TYPE);
            add(ROUTER_OS_VERSION);
        }
    });

    /**
     * As in the list view, "manufacturer" is already in the base, so 13 adds yield 29 + 12 = 41
     * keys.
     */
    public static final Set<String> STORAGE_DEVICE_FILTER_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(ASSET_FILTER_VIEW_FIELDS);
            add(ALLOCATED_DISKS);
            add(STORAGE_DEVICE_TYPE);
            add(FAILED_DISK);
            add(FIRMWARE);
            add(STORAGE_DEVICE_MANUFACTURER);
            add(MODEL_NUMBER);
            add(NUMBER_OF_DRIVES);
            add(STORAGE_DEVICE_OS_VERSION);
            add(SPARED_DISK);
            add(TOTAL_AGGREGATE);
            add(TOTAL_CAPACITY);
            add(TOTAL_DISK);
            add(VOLUME);
        }
    });

    public static final Set<String> SWITCH_FILTER_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(ASSET_FILTER_VIEW_FIELDS);
            add(SWITCH_CONFIG_REGISTER);
            add(SWITCH_CPU);
            add(CPU_TYPE);
            add(SWITCH_DRAM_SIZE);
            add(SWITCH_ESTIMATED_BANDWIDTH);
            add(SWITCH_FIRMWARE_REVISION);
            add(SWITCH_FLASH_SIZE);
            add(NUM_PORTS);
            add(SWITCH_NVRAM_SIZE);
            add(SWITCH_OS_TYPE);
            add(SWITCH_OS_VERSION);
            add(PROCESSOR_BOARD_ID);
        }
    });

    public static final Set<String> UPS_FILTER_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(ASSET_FILTER_VIEW_FIELDS);
            add(BATTERY_CAPACITY);
            add(BATTERY_CURRENT);
            add(BATTERY_TIME_REMAINING);
            add(BATTERY_VOLTAGE);
            add(UPS_FIRMWARE);
        }
    });

    public static final Set<String> VIDEO_ENCODER_FILTER_VIEW_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(ASSET_FILTER_VIEW_FIELDS);
            add(VIDEO_ENCODER_FIRMWARE);
        }
    });

    /**
     * Base of every sync-rule set: 23 keys. It includes DESCRIPTION and MAC_ADDRESSES but no loan,
     * manufacturer, purchase order, operational or total cost fields.
     */
    public static final Set<String> ASSET_SYNC_RULE_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            add(BARCODE);
            add(NAME);
            add(DESCRIPTION);
            add(PRODUCT);
            add(MODULE);
            add(ACQUISITION_DATE);
            add(ASSET_TAG);
            add(EXPIRY_DATE);
            add(LOCATION);
            add(ORG_SERIAL_NUMBER);
            add(PURCHASE_COST);
            add(WARRANTY_EXPIRY);
            add(DEPARTMENT);
            add(USED_BY_ASSET);
            add(USER);
            add(SITE);
            add(STATE);
            add(VENDOR);
            add(CURRENT_COST);
            add("category");
            add("type");
            add(IP_ADDRESSES);
            add(MAC_ADDRESSES);
        }
    });

    /**
     * The 33 computer additions are all new, giving 56 keys. VIRTUAL_MACHINES, INSTALLED_VMS and
     * ALLOWED_VMS are here, and the same three appear in the asset_computer excluded list.
     */
    public static final Set<String> COMPUTER_SYNC_RULE_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(ASSET_SYNC_RULE_FIELDS);
            add(OS_NAME);
            add(OS_VERSION);
            add(SYSTEM_TYPE);
            add(PHYSICAL_MEMORY);
            add(SERVICE_TAG);
            add(VIRTUAL_MEMORY);
            add(VIRTUAL_MACHINES);
            add(VM_PLATFORM);
            add(INSTALLED_VMS);
            add(ALLOWED_VMS);
            add(LAST_LOGGED_USER);
            add(BIOS_DATE);
            add(SM_BIOS_VERSION);
            add(LOGICAL_CPU_COUNT);
            add(TOTAL_DISK_SPACE);
            add(LOGGED_ON_USER);
            add(BIOS_NAME);
            add(BIOS_VERSION);
            add(BIOS_MANUFACTURER);
            add(DOMAIN);
            add(RAM_SLOTS_COUNT);
            add(CHASSIS_TYPE);
            add(AGENT_VERSION);
            add(AGENT_INSTALLED_TIME);
            add(LAST_CONTACT_TIME);
            add(REMOTE_OFFICE);
            add(LAST_BOOT_TIME);
            add(SERVICE_PACK);
            add(PRODUCT_ID);
            add(BUILD_NUMBER);
            add(OS_LICENSE_TYPE);
            add(OS_LICENSE_STATUS);
            add(OS_SYSTEM_DRIVE);
        }
    });

    public static final Set<String> FIREWALL_SYNC_RULE_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(ASSET_SYNC_RULE_FIELDS);
            add(FIREWALL_FIRMWARE);
        }
    });

    /**
     * Adds eight phone keys and leaves out the three free-memory keys and "timezone" that the
     * Cisco list view has.
     */
    public static final Set<String> CISCO_IP_PHONE_SYNC_RULE_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(ASSET_SYNC_RULE_FIELDS);
            add(APP_LOAD_ID);
            add(BOOT_LOAD_ID);
            add(FIPS_MODE_ENABLED);
            add(HARDWARE_REVISION);
            add(MESSAGE_WAITING);
            add(PHONE_DN);
            add(UNIQUE_DEVICE_IDENTIFIER);
            add(VERSION);
        }
    });

    public static final Set<String> IPS_SYNC_RULE_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(ASSET_SYNC_RULE_FIELDS);
            add(HARDWARE_VERSION);
            add(SOFTWARE_VERSION);
        }
    });

    public static final Set<String> NTP_SYNC_RULE_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(ASSET_SYNC_RULE_FIELDS);
            add(NTP_OS_VERSION);
            add(NTP_SYSTEM_TYPE);
        }
    });

    public static final Set<String> MOBILE_DEVICE_SYNC_RULE_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(ASSET_SYNC_RULE_FIELDS);
            add(MOBILE_DEVICE_MODEL);
            add(IMEI);
            add(UD_ID);
            add(SERIAL_NUMBER);
            add(FIRMWARE_VERSION);
            add(IS_PERSONAL);
            add(MOBILE_OS_TYPE);
            add(BUILD_VERSION);
            add(MOBILE_DEVICE_OS_VERSION);
            add(HARDWARE_ENCRYPTION);
            add(PASSCODE_COMPLIANT);
            add(PASSCODE_COMPLIANT_PROFILE);
            add(PASSCODE_PRESENT);
            add(ALLOW_ADD_GAME_FRIENDS);
            add(ALLOW_APP_INSTALLATION);
            add(ALLOW_APP_PURCHASE);
            add(ALLOW_CAMERA);
            add(ALLOW_FACETIME);
            add(ALLOW_MULTI_PLAYER_GAME);
            add(ALLOW_SCREENCAPTURE);
            add(ALLOW_SYNC);
            add(ALLOW_VOICE_DIALING);
            add(FORCE_BACKUP);
            add(ACCEPT_COOKIES);
            add(ALLOW_ITUNES);
            add(ALLOW_SAFARI);
            add(ALLOW_YOUTUBE);
            add(ALLOW_POPUPS);
            add(ENABLE_AUTOFILL);
            add(ENABLE_JAVASCRIPT);
            add(EXPLICIT_MUSIC_PODCAST);
            add(FORCE_FRAUD_WARNING);
            add(ACTIVATE_DATA_NETWORK);
            add(ALLOW_BACKGROUND_DATA);
            add(ALLOW_BLUETOOTH);
            add(ALLOW_NFC);
            add(DEVICE_ADMIN);
        }
    });

    /**
     * Adds the serial number and memory type, but not MEMORY_CAPACITY, which the printer list and
     * filter sets include.
     */
    public static final Set<String> PRINTER_SYNC_RULE_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(ASSET_SYNC_RULE_FIELDS);
            add(PRINTER_SERIAL_NUMBER);
            add(MEMORY_TYPE);
        }
    });

    public static final Set<String> RACK_SYNC_RULE_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(ASSET_SYNC_RULE_FIELDS);
            add(FOOT_PRINT);
            add(POWER_CONSUMPTION);
            add(RACK_IN_USE);
            add(RACK_UNIT);
            add(ASSIGNED_TO);
        }
    });

    /**
     * Leaves out DRAM_SIZE, FLASH_SIZE and NVRAM_SIZE, which the router list and filter sets
     * carry.
     */
    public static final Set<String> ROUTER_SYNC_RULE_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(ASSET_SYNC_RULE_FIELDS);
            add(CONFIG_REGISTER);
            add(CPU);
            add(CPU_REVISION);
            add(ESTIMATED_BANDWIDTH);
            add(FIRMWARE_REVISION);
            add(ROUTER_MODEL);
            add(OS_TYPE);
            add(ROUTER_OS_VERSION);
        }
    });

    /**
     * The sync base has no "manufacturer", so here STORAGE_DEVICE_MANUFACTURER is a new key and
     * all twelve adds count: 23 + 12 = 35. TOTAL_CAPACITY is not added.
     */
    public static final Set<String> STORAGE_DEVICE_SYNC_RULE_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(ASSET_SYNC_RULE_FIELDS);
            add(ALLOCATED_DISKS);
            add(STORAGE_DEVICE_TYPE);
            add(FAILED_DISK);
            add(FIRMWARE);
            add(STORAGE_DEVICE_MANUFACTURER);
            add(MODEL_NUMBER);
            add(NUMBER_OF_DRIVES);
            add(STORAGE_DEVICE_OS_VERSION);
            add(SPARED_DISK);
            add(TOTAL_AGGREGATE);
            add(TOTAL_DISK);
            add(VOLUME);
        }
    });

    /**
     * Like the router sync set, this one omits the DRAM, flash and NVRAM size keys.
     */
    public static final Set<String> SWITCH_SYNC_RULE_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(ASSET_SYNC_RULE_FIELDS);
            add(SWITCH_CONFIG_REGISTER);
            add(SWITCH_CPU);
            add(CPU_TYPE);
            add(SWITCH_ESTIMATED_BANDWIDTH);
            add(SWITCH_FIRMWARE_REVISION);
            add(NUM_PORTS);
            add(SWITCH_OS_TYPE);
            add(SWITCH_OS_VERSION);
            add(PROCESSOR_BOARD_ID);
        }
    });

    public static final Set<String> UPS_SYNC_RULE_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(ASSET_SYNC_RULE_FIELDS);
            add(BATTERY_CAPACITY);
            add(BATTERY_CURRENT);
            add(BATTERY_TIME_REMAINING);
            add(BATTERY_VOLTAGE);
        }
    });

    public static final Set<String> VIDEO_ENCODER_SYNC_RULE_FIELDS = Set.copyOf(new HashSet<String>() {
        {
            addAll(ASSET_SYNC_RULE_FIELDS);
            add(VIDEO_ENCODER_FIRMWARE);
        }
    });

    /**
     * Properties is a Hashtable, so its methods are synchronized and it rejects null keys and
     * values. The reference is final, but entries can still be added or replaced at runtime, and
     * every reader sees the change. It stays empty until the static block below runs.
     */
    public static final Properties SECONDARY_PK = new Properties();

    static {
        // getProperty(HARD_DISKS) returns "disk_model". The same field leads the hard_disks list
        // in CHILD_FIELDS_FOR_IMPORT and is a hard_disks default. Entries go in with put, but
        // every value is a String, so getProperty still returns it, while a key with no entry
        // gives null.
        SECONDARY_PK.put(HARD_DISKS,"disk_model");
        SECONDARY_PK.put(KEYBOARDS,"type");
        SECONDARY_PK.put(LOGICAL_DRIVES,"name");
        SECONDARY_PK.put(MEMORY_MODULES,"module_tag");
        SECONDARY_PK.put(MOTHERBOARDS,"product");
        SECONDARY_PK.put(MONITORS,"type");
        SECONDARY_PK.put(MOUSE_DEVICES,"type");
        SECONDARY_PK.put(PHYSICAL_DRIVES,"name");
        SECONDARY_PK.put(PORTS,"name");
        SECONDARY_PK.put(PRINTER_DETAILS,"name");
        SECONDARY_PK.put(PROCESSORS,"name");
        SECONDARY_PK.put(USB_CONTROLLERS,"name");
        // USER_ACCOUNTS maps to "sid", the only value in this table of that form.
        SECONDARY_PK.put(USER_ACCOUNTS,"sid");
        SECONDARY_PK.put(VIDEO_CARDS,"chipset");
        SECONDARY_PK.put(INPUT_UNITS,"index");
        SECONDARY_PK.put(MARKER_SUPPLY_UNITS,"index");
        SECONDARY_PK.put(MARKER_SUB_UNITS,"index");
        SECONDARY_PK.put(OUTPUT_UNITS,"index");
        SECONDARY_PK.put(SENSORS,"name");
        SECONDARY_PK.put(INTERFACES,"index");
        SECONDARY_PK.put(NETAPP_AGGREGATORS,"aggregator_index");
        SECONDARY_PK.put(NETAPP_PHYSICAL_DISKS,"raid_index");
        SECONDARY_PK.put(NETAPP_VOLUMES,"volume_index");
        SECONDARY_PK.put(SWITCH_PORTS,"index");
        SECONDARY_PK.put(CAMERAS,"name");
        SECONDARY_PK.put(SOUND_CARDS,"name");
        SECONDARY_PK.put(NETWORK_DOMAIN,"name");
        SECONDARY_PK.put(NETWORK_DNS,"name");
        // "mac_address" is also the second import child field for NETWORK_ADAPTERS and the rename
        // target of MAC_ADDRESSES for ASSET_ASSET.
        SECONDARY_PK.put(NETWORK_ADAPTERS,"mac_address");
        // COSTS and DEPRECIATION_DETAIL are asset-level collections rather than device sub-forms,
        // and they are keyed here alongside the hardware collections.
        SECONDARY_PK.put(COSTS,"cost_factor");
        SECONDARY_PK.put(DEPRECIATION_DETAIL,"depreciation_type");
        SECONDARY_PK.put(CERTIFICATES,"name");
        // No constant above carries "applications", "service_packs" or "networks". A lookup must
        // pass that exact text, and any other string returns null.
        SECONDARY_PK.put("applications","application");
        SECONDARY_PK.put(ATTACHMENTS,"name");
        SECONDARY_PK.put(SOFTWARE,"software");
        SECONDARY_PK.put("service_packs","service_pack");
        SECONDARY_PK.put("networks","bluetooth_mac");
        SECONDARY_PK.put("virtual_machines","vm_name");
    }

    /**
     * Four link keys, given as literals. "add_software" equals ADD_SOFTWARE.
     */
    public static final Set<String> COMPUTER_ONLY_LINKS = Set.copyOf(new HashSet<String>() {
        {
            add("remote_control_links");
            add("agent_remote_setting");
            add("dc_actions");
            add("add_software");
        }
    });

    /**
     * All four entries are lower case. contains is case-sensitive, so "POST" or "Add" is not a
     * member.
     */
    public static final Set<String> REMOTE_CONTROL_EXCLUDED_OPERATIONS = Set.copyOf(new HashSet<String>() {
        {
            add("post");
            add("put");
            add("add");
            add("edit");
        }
    });

    public static final Set<String> ASSET_LINKS = Set.copyOf(new HashSet<String>() {
        {
            add(ATTACH_ASSET);
            add(ATTACH_COMPONENT);
            add(RECONCILE);
        }
    });

    /**
     * ATTACH_LINKS is a one-element subset of ASSET_LINKS.
     */
    public static final Set<String> ATTACH_LINKS = Set.copyOf(new HashSet<String>() {
        {
            add(ATTACH_ASSET);
        }
    });

    /**
     * "connect_asset" and "connect_business_service" are literals with no matching constant in
     * this class.
     */
    public static final Set<String> NON_DISPOSED_LINKS = Set.copyOf(new HashSet<String>() {
        {
            add(ATTACH_ASSET);
            add(ATTACH_COMPONENT);
            add(ADD_SOFTWARE);
            add(COPY);
            add("connect_asset");
            add("connect_business_service");
        }
    });

    public static final Set<String> NON_VIRTUAL_HOST_LINKS = Set.copyOf(new HashSet<String>() {
        {
            add(ADD_SOFTWARE);
        }
    });

    public static final Set<String> SITE_LINKS = Set.copyOf(new HashSet<String>() {
        {
            add(ASSIGN_TO_SITE);
        }
    });

    /**
     * Seven keys, including the literal "acknowledgement", which has no constant.
     */
    public static final Set<String> FIELDS_NOT_NEEDED_IN_REPORTS = Set.copyOf(new HashSet<String>() {
        {
            add(DEPRECIATION_DETAIL);
            add(PRODUCT_DEPRECIATION);
            add(IS_ASSET_DEPRECIATION);
            add(IS_LOANABLE);
            add(IS_LOANED);
            add(RETAIN_USER_SITE);
            add("acknowledgement");
        }
    });

    /**
     * There are 22 add calls, but LAST_SCAN_FAILURE_TIME and LAST_SCAN_SUCCESS_TIME are each added
     * twice. A HashSet keeps one copy, so the frozen set holds 20 keys.
     */
    public static final Set<String> FIELDS_NOT_NEEDED_IN_ADVANCED_FILTER = Set.copyOf(new HashSet<String>() {
        {
            add(DEPRECIATION_DETAIL);
            add(IS_ASSET_DEPRECIATION);
            add(LAST_SCAN_FAILURE_TIME);
            add(HISTORY_DESCRIPTION);
            add(LAST_OPERATION_DATA_SOURCE_INFO);
            add(LAST_OPERATION_STATUS);
            add(LAST_OPERATION_STATUS_CODE);
            add(LAST_OPERATION_TRIGGERED_BY);
            add(LAST_SCAN_DATASOURCE_INFO);
            add(LAST_SCAN_HISTORY_DESCRIPTION);
            add(LAST_SCAN_STATUS);
            add(LAST_SCAN_STATUS_CODE);
            add(LAST_SCAN_SUCCESS_DATASOURCE_INFO);
            add(LAST_SCAN_SUCCESS_TRIGGERED_BY);
            add(LAST_SCAN_TIME);
            add(LAST_SCAN_SUCCESS_TIME);
            add(LAST_SCAN_FAILURE_TIME);
            add(LAST_SCAN_TRIGGERED_BY);
            add(LAST_SCAN_SUCCESS_TIME);
            add(PRODUCT_DEPRECIATION);
            add(ATTACHMENTS);
            add("acknowledgement");
        }
    });

    /**
     * "links_scan" is a literal. LIST_VIEW_SCAN_NOW is not in this set.
     */
    public static final Set<String> SCAN_LINKS = Set.copyOf(new HashSet<String>() {
        {
            add(EXCLUDED_FROM_SCAN);
            add(CHANGE_SCAN_CREDENTIAL);
            add(SCAN_NOW);
            add("links_scan");
        }
    });

    /**
     * The HashMap and its lists stay mutable after class load, so any change is visible to every
     * reader. Each list keeps insertion order. get on a collection with no entry, such as
     * MONITORS, returns null.
     */
    public static final HashMap<String,ArrayList<String>> CHILD_FIELDS_FOR_IMPORT = new HashMap<String,ArrayList<String>>();

    static {
        CHILD_FIELDS_FOR_IMPORT.put(NETWORK_ADAPTERS, new ArrayList<String>() {{
            add("ip_address");
            add("mac_address");
        }});
        CHILD_FIELDS_FOR_IMPORT.put(PROCESSORS, new ArrayList<String>() {{
            add(NAME);
            add("speed");
        }});
        CHILD_FIELDS_FOR_IMPORT.put(HARD_DISKS, new ArrayList<String>() {{
            add("disk_model");
            add("disk_serial_number");
            add("disk_capacity");
        }});
        CHILD_FIELDS_FOR_IMPORT.put(MOUSE_DEVICES, new ArrayList<String>() {{
            add("type");
        }});
        CHILD_FIELDS_FOR_IMPORT.put(KEYBOARDS, new ArrayList<String>() {{
            add("type");
        }});
    }

    /**
     * IT_ASSET_SUB_FORM_LIST holds only NETWORK_ADAPTERS, which is not in COMPUTER_SUB_FORM_LIST.
     */
    public static final Set<String> IT_ASSET_SUB_FORM_LIST = Set.copyOf(new HashSet<String>() {
        {
            add(NETWORK_ADAPTERS);
        }
    });

    /**
     * Fifteen sub-form keys, each of which has a child field in SECONDARY_PK, e.g. SOUND_CARDS
     * gives "name".
     */
    public static final Set<String> COMPUTER_SUB_FORM_LIST = Set.copyOf(new HashSet<String>() {
        {
            add(HARD_DISKS);
            add(KEYBOARDS);
            add(LOGICAL_DRIVES);
            add(MEMORY_MODULES);
            add(MONITORS);
            add(MOUSE_DEVICES);
            add(MOTHERBOARDS);
            add(PHYSICAL_DRIVES);
            add(PORTS);
            add(PRINTER_DETAILS);
            add(PROCESSORS);
            add(SOUND_CARDS);
            add(USB_CONTROLLERS);
            add(USER_ACCOUNTS);
            add(VIDEO_CARDS);
        }
    });

    /**
     * Holds the same two keys as ASSET_LINKS without RECONCILE.
     */
    public static final Set<String> IN_ACTIVE_USER = Set.copyOf(new HashSet<String>() {
        {
            add(ATTACH_ASSET);
            add(ATTACH_COMPONENT);
        }
    });

    /**
     * Keyed by entity name. The printer entry uses "capacity", the renamed form of MEMORY_CAPACITY
     * from the name-change table, not "memory_capacity".
     */
    public static final HashMap<String,ArrayList<String>> OP2OD_ASSET_ENTITY_MEMORY_FIELDS = new HashMap<String,ArrayList<String>>();

    static {
        OP2OD_ASSET_ENTITY_MEMORY_FIELDS.put(ASSET_COMPUTER, new ArrayList<String>() {{
            add(PHYSICAL_MEMORY);
            add(VIRTUAL_MEMORY);
            add(TOTAL_DISK_SPACE);
        }});
        OP2OD_ASSET_ENTITY_MEMORY_FIELDS.put("asset_mobile_device", new ArrayList<String>() {{
            add(MOBILE_TOTAL_CAPACITY);
            add(MOBILE_AVAILABLE_CAPACITY);
        }});
        OP2OD_ASSET_ENTITY_MEMORY_FIELDS.put("asset_printer", new ArrayList<String>() {{
            add("capacity");
        }});
    }

    /**
     * Keyed by sub-form. "video_card" is the singular rename target of VIDEO_CARDS, while
     * hard_disks and the others keep their plural keys because no rename applies to them.
     */
    public static final HashMap<String,ArrayList<String>> OP2OD_COMPUTER_SUB_FORM_MEMORY_FIELDS = new HashMap<String,ArrayList<String>>();

    static {
        OP2OD_COMPUTER_SUB_FORM_MEMORY_FIELDS.put(HARD_DISKS, new ArrayList<String>() {{
            add("free_space");
            add("disk_capacity");
        }});
        OP2OD_COMPUTER_SUB_FORM_MEMORY_FIELDS.put(LOGICAL_DRIVES, new ArrayList<String>() {{
            add("drive_capacity");
            add("free_space");
        }});
        OP2OD_COMPUTER_SUB_FORM_MEMORY_FIELDS.put(MEMORY_MODULES, new ArrayList<String>() {{
            add("memory_capacity");
        }});
        OP2OD_COMPUTER_SUB_FORM_MEMORY_FIELDS.put("video_card", new ArrayList<String>() {{
            add("memory");
        }});
    }

    /**
     * Values are typed Object and mix autoboxed Integer 0 with the String "-". A reader that casts
     * a numeric default to Long or Double gets ClassCastException.
     */
    public static final HashMap<String,HashMap<String,Object>> OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES = new HashMap<String,HashMap<String,Object>>();

    static {
        OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES.put(HARD_DISKS, new HashMap<String,Object>() {{
            put("disk_capacity", 0);
            put("free_space", 0);
            // "disk_model" defaults to "-". That is the field SECONDARY_PK pairs with HARD_DISKS,
            // so an absent model still yields a non-null value.
            put("disk_model", "-");
        }});
        OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES.put(LOGICAL_DRIVES, new HashMap<String,Object>() {{
            put("drive_capacity", 0);
            put("free_space", 0);
            put("file_system", "-");
            put("drive_serial_number", "-");
            put("drive_type", "-");
            put(NAME,"-");
        }});
        OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES.put(PRINTER_DETAILS, new HashMap<String,Object>() {{
            put("is_default", "-");
        }});
        OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES.put(MEMORY_MODULES, new HashMap<String,Object>() {{
            put("memory_capacity", 0);
            put("socket", "-");
            put("module_tag", "-");
        }});
        OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES.put(PHYSICAL_DRIVES, new HashMap<String,Object>(){{
            put(NAME, "-");
            put("description", "-");
            put("drive_manufacturer", "-");
            put("version", "-");
            put("provider", "-");
        }});
        OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES.put(PORTS, new HashMap<String,Object>() {{
            put("status", "-");
        }});
        OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES.put(PRINTER_DETAILS, new HashMap<String,Object>() {{
            put("is_default", "-");
            put(NAME, "-");
            put("server", "-");
            put("type", "-");
        }});
        OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES.put(PROCESSORS, new HashMap<String,Object>() {{
            put(NAME, "-");
        }});
        // "sound_card" and "video_card" are the renamed singular keys, matching
        // OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES for asset_computer.
        OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES.put("sound_card", new HashMap<String,Object>() {{
            put(NAME, "-");
        }});
        OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES.put("video_card", new HashMap<String,Object>() {{
            put(NAME, "-");
            put("chipset", "-");
            put("bios_version", "-");
            put("memory", 0);
        }});
    }

    public static final HashMap<String,ArrayList<String>> OP2OD_COMPUTER_SUBFORM_EXCLUDED_FIELDS = new HashMap<String,ArrayList<String>>();

    static {
        // ID is "id", and the literal "name" equals NAME. The hard_disks entry drops both, plus
        // "disk_usage".
        OP2OD_COMPUTER_SUBFORM_EXCLUDED_FIELDS.put(HARD_DISKS, new ArrayList<String>() {{
            add(ID);
            add("name");
            add("disk_usage");
        }});
        OP2OD_COMPUTER_SUBFORM_EXCLUDED_FIELDS.put(LOGICAL_DRIVES, new ArrayList<String>() {{
            add("remote_path");
            add("remote_host");
            add("drive_usage");
            add(ID);
        }});
        OP2OD_COMPUTER_SUBFORM_EXCLUDED_FIELDS.put(MEMORY_MODULES, new ArrayList<String>() {{
            add("frequency");
            add("memory_type");
        }});
        // The literal "physical_drives" has the same value as PHYSICAL_DRIVES.
        OP2OD_COMPUTER_SUBFORM_EXCLUDED_FIELDS.put("physical_drives", new ArrayList<String>() {{
            add("drive_type");
        }});
        OP2OD_COMPUTER_SUBFORM_EXCLUDED_FIELDS.put(PROCESSORS, new ArrayList<String>() {{
            add("core_count");
            add("cpu_manufacturer");
        }});
        OP2OD_COMPUTER_SUBFORM_EXCLUDED_FIELDS.put("sound_card", new ArrayList<String>() {{
            add("manufacturer");
        }});
    }

    /**
     * An outer key of entity name maps to an inner map of old field name to new name. For
     * asset_computer, "os_version" becomes "version" and "os_name" becomes "os". The literal keys
     * "mouse_devices" and "video_cards" equal MOUSE_DEVICES and VIDEO_CARDS.
     */
    public static final HashMap<String,HashMap<String,String>> OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES = new HashMap<String,HashMap<String,String>>();

    static {
        OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES.put(ASSET_COMPUTER, new HashMap<String,String>() {{
            put(KEYBOARDS, "keyboard");
            put(SOUND_CARDS, "sound_card");
            put("mouse_devices", "mouse");
            put("video_cards", "video_card");
            put("os_name", "os");
            put("os_version", "version");
        }});
        OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES.put(ASSET_ASSET, new HashMap<String,String>() {{
            put(MAC_ADDRESSES, "mac_address");
            put(ORG_SERIAL_NUMBER, "serial_number");
        }});
        OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES.put("asset_switch", new HashMap<String,String>() {{
            put("num_ports", "number_of_ports");
            put("switch_ports", "ports");
        }});
        OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES.put("asset_printer", new HashMap<String,String>() {{
            put(MEMORY_CAPACITY, "capacity");
        }});
        // MOBILE_OS_TYPE becomes "platform_type", which is the name the mobile "os_information"
        // group lists.
        OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES.put("asset_mobile_device", new HashMap<String,String>() {{
            put(FIRMWARE_VERSION, "modem_firmware_version");
            put(MOBILE_OS_TYPE, "platform_type");
        }});
    }

    /**
     * Three levels: entity, then group name, then an ordered field list. Entries name fields after
     * renaming, e.g. "capacity", "os", "version" and "number_of_ports", not the original keys.
     */
    public static final HashMap<String,HashMap<String, ArrayList<String>>> OP2OD_ASSET_ENTITY_FIELDS_GROUPING = new HashMap<String,HashMap<String, ArrayList<String>>>();

    static {
        OP2OD_ASSET_ENTITY_FIELDS_GROUPING.put("asset_printer", new HashMap<String,ArrayList<String>>(){{
            put("memory", new ArrayList<String>(){{
                add(MEMORY_TYPE);
                add("capacity");
            }});
            put("inventory_details", new ArrayList<String>(){{
                add(OS_TYPE);
            }});
        }});

        // ROUTER_OS_VERSION is "os_version", so this group holds the same string as OS_VERSION.
        OP2OD_ASSET_ENTITY_FIELDS_GROUPING.put("asset_router", new HashMap<String,ArrayList<String>>(){{
            put("inventory_details", new ArrayList<String>(){{
                add(OS_TYPE);
                add(ROUTER_OS_VERSION);
            }});

        }});
        OP2OD_ASSET_ENTITY_FIELDS_GROUPING.put("asset_mobile_device", new HashMap<String,ArrayList<String>>(){{
            put("os_information", new ArrayList<String>(){{
                add(BUILD_VERSION);
                add(MOBILE_DEVICE_OS_VERSION);
                add("platform_type");
            }});
            put("inventory_details", new ArrayList<String>(){{
                add(IMEI);
                add(MOBILE_DEVICE_MODEL);
                add(MOBILE_AVAILABLE_CAPACITY);
                add(MOBILE_TOTAL_CAPACITY);
            }});

        }});

        OP2OD_ASSET_ENTITY_FIELDS_GROUPING.put(ASSET_COMPUTER, new HashMap<String,ArrayList<String>>(){{
            // workstation_fields is reassigned three times. Each put stores the list the variable
            // refers to at that moment, so "operating_system", "computer_system" and "memory" each
            // keep their own list.
            ArrayList<String> workstation_fields = new ArrayList<String>(){{
                // AssetConstant.VERSION is the same constant as the bare VERSION used elsewhere.
                // The class prefix makes no difference inside the anonymous initializer.
                add(AssetConstant.VERSION);
                add("os");
                add(AssetConstant.SYSTEM_TYPE);
                add(AssetConstant.SERVICE_PACK);
                add(AssetConstant.PRODUCT_ID);
                add(AssetConstant.BUILD_NUMBER);
                add(AssetConstant.OS_LICENSE_TYPE);
            }};
            put("operating_system", workstation_fields);

            workstation_fields = new ArrayList<String>(){{
                add(AssetConstant.SM_BIOS_VERSION);
                add(AssetConstant.BIOS_NAME);
                add(AssetConstant.SYSTEM_MANUFACTURER);
                add(AssetConstant.SERVICE_TAG);
                add(AssetConstant.RAM_SLOTS_COUNT);
                add(AssetConstant.BIOS_MANUFACTURER);
                add(AssetConstant.MODEL);
                add(AssetConstant.BIOS_DATE);
                add(AssetConstant.BIOS_VERSION);
            }};
            put("computer_system", workstation_fields);

            workstation_fields = new ArrayList<String>(){{
                add(AssetConstant.VIRTUAL_MEMORY);
                add(AssetConstant.PHYSICAL_MEMORY);
            }};
            put("memory", workstation_fields);
        }});

        // ROUTER_OS_VERSION equals SWITCH_OS_VERSION, and "number_of_ports" is the renamed
        // NUM_PORTS.
        OP2OD_ASSET_ENTITY_FIELDS_GROUPING.put("asset_switch", new HashMap<String,ArrayList<String>>(){{
            put("inventory_details", new ArrayList<String>(){{
                add(OS_TYPE);
                add(ROUTER_OS_VERSION);
                add("number_of_ports");
            }});

        }});
    }

    /**
     * Lists per entity which keys this table excludes. The asset_computer entry holds the three VM
     * keys, and the other entries mostly repeat the device-specific keys that the matching
     * list-view sets add.
     */
    public static final HashMap<String,ArrayList<String>> OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS = new HashMap<String,ArrayList<String>>();

    static {
        OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.put(ASSET_COMPUTER, new ArrayList<String>() {{
            add(ALLOWED_VMS);
            add(INSTALLED_VMS);
            add(VIRTUAL_MACHINES);
        }});
        // Holds the same twelve phone keys, "timezone" included, that
        // CISCO_IP_PHONE_LIST_VIEW_FIELDS adds.
        OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.put("asset_cisco_ip_phone", new ArrayList<String>() {{
            add(POOL_FREE_MEMORY);
            add(PHONE_DN);
            add(MESSAGE_WAITING);
            add(HEAP_FREE_MEMORY);
            add(HARDWARE_REVISION);
            add(FIPS_MODE_ENABLED);
            add(BOOT_LOAD_ID);
            add(APP_LOAD_ID);
            add(SYSTEM_FREE_MEMORY);
            add(UNIQUE_DEVICE_IDENTIFIER);
            add("timezone");
            add(VERSION);
        }});
        OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.put("asset_firewall", new ArrayList<String>() {{
            add(FIREWALL_FIRMWARE);
        }});
        OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.put("asset_ips", new ArrayList<String>() {{
            add(HARDWARE_VERSION);
            add(SOFTWARE_VERSION);
        }});
        OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.put("asset_ntp", new ArrayList<String>() {{
            add(NTP_OS_VERSION);
            add(NTP_SYSTEM_TYPE);
        }});
        OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.put("asset_rack", new ArrayList<String>() {{
            add(POWER_CONSUMPTION);
            add(FOOT_PRINT);
            add(ASSIGNED_TO);
            add(RACK_UNIT);
            add(RACK_IN_USE);
        }});
        OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.put("asset_storage_device", new ArrayList<String>() {{
            add(STORAGE_DEVICE_MANUFACTURER);
            add(ALLOCATED_DISKS);
            add(NUMBER_OF_DRIVES);
            add(STORAGE_DEVICE_OS_VERSION);
            add(SPARED_DISK);
            add(TOTAL_AGGREGATE);
            add(TOTAL_CAPACITY);
            add(TOTAL_DISK);
            add(VOLUME);
            add(MODEL_NUMBER);
            add(FIRMWARE);
            add(FAILED_DISK);
            add(STORAGE_DEVICE_TYPE);
        }});
        OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.put("asset_ups", new ArrayList<String>() {{
            add(BATTERY_CAPACITY);
            add(BATTERY_CURRENT);
            add(BATTERY_TIME_REMAINING);
            add(BATTERY_VOLTAGE);
            add(UPS_FIRMWARE);
        }});
        OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.put("asset_video_encoder", new ArrayList<String>() {{
            add(VIDEO_ENCODER_FIRMWARE);
        }});
        OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.put("asset_switch", new ArrayList<String>() {{
            add(CPU_TYPE);
            add(SWITCH_DRAM_SIZE);
            add(SWITCH_ESTIMATED_BANDWIDTH);
            add(SWITCH_FIRMWARE_REVISION);
            add(SWITCH_FLASH_SIZE);
            add(SWITCH_NVRAM_SIZE);
            add(PROCESSOR_BOARD_ID);
        }});
        OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.put("asset_router", new ArrayList<String>() {{
            add(CONFIG_REGISTER);
            add(CPU);
            add(CPU_REVISION);
            add(ESTIMATED_BANDWIDTH);
            add(FIRMWARE_REVISION);
            add(ROUTER_MODEL);
            add(NVRAM_SIZE);
            add(DRAM_SIZE);
            add(FLASH_SIZE);
        }});
        OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.put("asset_printer", new ArrayList<String>() {{
            add(PRINTER_SERIAL_NUMBER);
        }});
        // Leaves out IMEI, model, build and OS version and the capacity keys, which instead appear
        // in the mobile groups above.
        OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.put("asset_mobile_device", new ArrayList<String>() {{
            add(UD_ID);
            add(SERIAL_NUMBER);
            add(IS_PERSONAL);
            add(HARDWARE_ENCRYPTION);
            add(PASSCODE_COMPLIANT);
            add(PASSCODE_COMPLIANT_PROFILE);
            add(PASSCODE_PRESENT);
            add(ALLOW_ADD_GAME_FRIENDS);
            add(ALLOW_APP_INSTALLATION);
            add(ALLOW_APP_PURCHASE);
            add(ALLOW_CAMERA);
            add(ALLOW_FACETIME);
            add(ALLOW_MULTI_PLAYER_GAME);
            add(ALLOW_SCREENCAPTURE);
            add(ALLOW_SYNC);
            add(ALLOW_VOICE_DIALING);
            add(FORCE_BACKUP);
            add(ACCEPT_COOKIES);
            add(ALLOW_ITUNES);
            add(ALLOW_SAFARI);
            add(ALLOW_YOUTUBE);
            add(ALLOW_POPUPS);
            add(ENABLE_AUTOFILL);
            add(ENABLE_JAVASCRIPT);
            add(EXPLICIT_MUSIC_PODCAST);
            add(FORCE_FRAUD_WARNING);
            add(ACTIVATE_DATA_NETWORK);
            add(ALLOW_BACKGROUND_DATA);
            add(ALLOW_BLUETOOTH);
            add(ALLOW_NFC);
            add(DEVICE_ADMIN);
        }});
    }

    /**
     * The four sys_ keys, in a mutable ordered list rather than a frozen set.
     */
    public static final ArrayList<String> OP2OD_ASSET_SNMP_FIELDS = new ArrayList<String>() {{
        add(SYS_UPTIME);
        add(SYS_NAME);
        add(SYS_LOCATION);
        add(SYS_DESCRIPTION);
    }};

    //Owned and Loaned assets
    public final static String OWNED_ASSETS = "owned_assets";
    public final static String LOANED_ASSETS = "loaned_assets";

    public static final String MAPPING_FIELD_FOR_BARCODE_GEN="barcode_mapping_fields";

    /**
     * Base of the barcode mapping lists: 20 keys in a fixed order, including REGION, ASSET_TYPE
     * and ASSET_CATEGORY. ArrayList keeps duplicates and order, and its contents can change at
     * runtime.
     */
    public static final ArrayList<String> ASSET_MAPPING_FIELDS_FOR_BARCODE_GEN = new ArrayList<String>() {{
        add(ASSET_TAG);
        add(ACQUISITION_DATE);
        add(PRODUCT);
        add(NAME);
        add(USED_BY_ASSET);
        add(VENDOR);
        add(USER);
        add(STATE);
        add(SITE);
        add(DEPARTMENT);
        add(WARRANTY_EXPIRY);
        add(PURCHASE_COST);
        add(ORG_SERIAL_NUMBER);
        add(LOCATION);
        add(LOAN_START);
        add(LOAN_END);
        add(EXPIRY_DATE);
        add(ASSET_TYPE);
        add(ASSET_CATEGORY);
        add(REGION);
    }};

    /**
     * addAll puts the 20 base keys first and the five SNMP keys after them, 25 in all. Derived
     * lists therefore keep base fields at indexes 0 to 19.
     */
    public static final ArrayList<String> SNMP_MAPPING_FIELDS_FOR_BARCODE_GEN = new ArrayList<String>() {{
        addAll(ASSET_MAPPING_FIELDS_FOR_BARCODE_GEN);
        add(SYS_UPTIME);
        add(SYS_NAME);
        add(SYS_LOCATION);
        add(SYS_DESCRIPTION);
        add(DISCOVERED_SERIAL_NUMBER);
    }};

    /**
     * Starts from the asset list, not the SNMP one. With 20 computer keys added, it has 40
     * entries, and PRODUCT_ID sits at index 20.
     */
    public static final ArrayList<String> COMPUTER_MAPPING_FIELDS_FOR_BARCODE_GEN = new ArrayList<String>() {{
        addAll(ASSET_MAPPING_FIELDS_FOR_BARCODE_GEN);
        add(PRODUCT_ID);
        add(LAST_LOGGED_USER);
        add(LOGICAL_CPU_COUNT);
        add(OS_NAME);
        add(OS_VERSION);
        add(VM_PLATFORM);
        add(DOMAIN);
        add(SYSTEM_TYPE);
        add(SM_BIOS_VERSION);
        add(SERVICE_TAG);
        add(SERVICE_PACK);
        add(RAM_SLOTS_COUNT);
        add(BUILD_NUMBER);
        add(OS_SYSTEM_DRIVE);
        add(OS_LICENSE_STATUS);
        add(OS_LICENSE_TYPE);
        add(BIOS_DATE);
        add(BIOS_MANUFACTURER);
        add(BIOS_NAME);
        add(BIOS_VERSION);
    }};

    /**
     * 25 + 2 = 27 entries.
     */
    public static final ArrayList<String> PRINTER_MAPPING_FIELDS_FOR_BARCODE_GEN = new ArrayList<String>() {{
        addAll(SNMP_MAPPING_FIELDS_FOR_BARCODE_GEN);
        add(MEMORY_TYPE);
        add(PRINTER_SERIAL_NUMBER);
    }};

    /**
     * 25 + 8 = 33 entries. DRAM, flash and NVRAM sizes are not included.
     */
    public static final ArrayList<String> ROUTER_MAPPING_FIELDS_FOR_BARCODE_GEN = new ArrayList<String>() {{
        addAll(SNMP_MAPPING_FIELDS_FOR_BARCODE_GEN);
        add(ROUTER_MODEL);
        add(ROUTER_OS_VERSION);
        add(CPU);
        add(CONFIG_REGISTER);
        add(OS_TYPE);
        add(FIRMWARE_REVISION);
        add(ESTIMATED_BANDWIDTH);
        add(CPU_REVISION);
    }};

    public static final ArrayList<String> FIREWALL_MAPPING_FIELDS_FOR_BARCODE_GEN = new ArrayList<String>() {{
        addAll(SNMP_MAPPING_FIELDS_FOR_BARCODE_GEN);
        add(FIREWALL_FIRMWARE);
    }};

    /**
     * The asset base has no "manufacturer", so the list gains all twelve entries: 37, none
     * repeated.
     */
    public static final ArrayList<String> STORAGE_DEVICE_MAPPING_FIELDS_FOR_BARCODE_GEN = new ArrayList<String>() {{
        addAll(SNMP_MAPPING_FIELDS_FOR_BARCODE_GEN);
        add(STORAGE_DEVICE_TYPE);
        add(FIRMWARE);
        add(STORAGE_DEVICE_MANUFACTURER);
        add(TOTAL_AGGREGATE);
        add(VOLUME);
        add(MODEL_NUMBER);
        add(NUMBER_OF_DRIVES);
        add(STORAGE_DEVICE_OS_VERSION);
        add(SPARED_DISK);
        add(ALLOCATED_DISKS);
        add(TOTAL_DISK);
        add(FAILED_DISK);
    }};

    public static final ArrayList<String> RACK_MAPPING_FIELDS_FOR_BARCODE_GEN = new ArrayList<String>() {{
        addAll(SNMP_MAPPING_FIELDS_FOR_BARCODE_GEN);
        add(FOOT_PRINT);
        add(POWER_CONSUMPTION);
        add(RACK_IN_USE);
        add(RACK_UNIT);
        add(ASSIGNED_TO);
    }};

    public static final ArrayList<String> UPS_MAPPING_FIELDS_FOR_BARCODE_GEN = new ArrayList<String>() {{
        addAll(SNMP_MAPPING_FIELDS_FOR_BARCODE_GEN);
        add(UPS_FIRMWARE);
    }};

    public static final ArrayList<String> VIDEO_ENCODER_MAPPING_FIELDS_FOR_BARCODE_GEN = new ArrayList<String>() {{
        addAll(SNMP_MAPPING_FIELDS_FOR_BARCODE_GEN);
        add(VIDEO_ENCODER_FIRMWARE);
    }};

    public static final ArrayList<String> IPS_MAPPING_FIELDS_FOR_BARCODE_GEN = new ArrayList<String>() {{
        addAll(SNMP_MAPPING_FIELDS_FOR_BARCODE_GEN);
        add(HARDWARE_VERSION);
        add(SOFTWARE_VERSION);
    }};

    public static final ArrayList<String> NTP_MAPPING_FIELDS_FOR_BARCODE_GEN = new ArrayList<String>() {{
        addAll(SNMP_MAPPING_FIELDS_FOR_BARCODE_GEN);
        add(NTP_SYSTEM_TYPE);
        add(NTP_OS_VERSION);
    }};

    /**
     * Built on the asset list rather than the SNMP list, giving 20 + 9 = 29 entries with no sys_
     * keys.
     */
    public static final ArrayList<String> MOBILE_DEVICE_MAPPING_FIELDS_FOR_BARCODE_GEN = new ArrayList<String>() {{
        addAll(ASSET_MAPPING_FIELDS_FOR_BARCODE_GEN);
        add(FIRMWARE_VERSION);
        add(BUILD_VERSION);
        add(MOBILE_DEVICE_OS_VERSION);
        add(MOBILE_OS_TYPE);
        add(HARDWARE_ENCRYPTION);
        add(MOBILE_DEVICE_MODEL);
        add(IMEI);
        add(UD_ID);
        add(SERIAL_NUMBER);
    }};

    /**
     * 25 + 9 = 34 entries, including the literal "timezone".
     */
    public static final ArrayList<String> CISCO_IP_PHONE_MAPPING_FIELDS_FOR_BARCODE_GEN = new ArrayList<String>() {{
        addAll(SNMP_MAPPING_FIELDS_FOR_BARCODE_GEN);
        add(HARDWARE_REVISION);
        add(PHONE_DN);
        add(UNIQUE_DEVICE_IDENTIFIER);
        add("timezone");
        add(VERSION);
        add(APP_LOAD_ID);
        add(BOOT_LOAD_ID);
        add(FIPS_MODE_ENABLED);
        add(MESSAGE_WAITING);
    }};

    /**
     * 25 + 10 = 35 entries. OS_TYPE is added directly, where the switch views use SWITCH_OS_TYPE,
     * but both are "os_type".
     */
    public static final ArrayList<String> SWITCH_MAPPING_FIELDS_FOR_BARCODE_GEN = new ArrayList<String>() {{
        addAll(SNMP_MAPPING_FIELDS_FOR_BARCODE_GEN);
        add(PROCESSOR_BOARD_ID);
        add(OS_TYPE);
        add(SWITCH_NVRAM_SIZE);
        add(NUM_PORTS);
        add(SWITCH_CONFIG_REGISTER);
        add(SWITCH_CPU);
        add(CPU_TYPE);
        add(SWITCH_ESTIMATED_BANDWIDTH);
        add(SWITCH_FIRMWARE_REVISION);
        add(SWITCH_OS_VERSION);
    }};

    /**
     * These are field-type labels, not field keys. contains uses equals, so the mixed case and the
     * space in "Multi Line" must match exactly.
     */
    public static final ArrayList<String> UNSUPPORTED_FIELD_TYPES_FOR_BARCODE_FIELD_MAPPING = new ArrayList<String>() {{
        add("MultiSelect");
        add("CheckBox");
        add("Boolean");
        add("Percentage");
        add("Multi Line");
    }};

    /**
     * Eighteen keys, UDF_FIELDS among them. The order is kept, and the list stays mutable after
     * class load.
     */
    public static final ArrayList<String> FIELDS_NEEDED_IN_ACKNOWLEDGEMENT_CRITERIA = new ArrayList<String>() {{
        add(ACQUISITION_DATE);
        add(BARCODE);
        add(ASSET_TAG);
        add(CREATED_TIME);
        add(CREATED_BY);
        add(DEPARTMENT);
        add(ORG_SERIAL_NUMBER);
        add(EXPIRY_DATE);
        add(MODIFIED_TIME);
        add(MODIFIED_BY);
        add(IS_LOANABLE);
        add(PRODUCT);
        add(LOCATION);
        add(NAME);
        add(SITE);
        add(STATE);
        add(USER);
        add(UDF_FIELDS);

    }};

}
