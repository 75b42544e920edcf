/*
 * Holds the fixed names used in asset history: metadata keys, the four operation status strings,
 * the add, edit and delete operation names, change-category names and several read-only sets of
 * field names. A static initializer builds the sets once, when the class loads. It builds a base
 * set of 45 common fields first, then thirteen derived sets that each copy the base and add their
 * own names, and then two independent sets and a one-entry set. Each set is filled in a local
 * HashSet and published with Set.copyOf, so the public sets are unmodifiable and share no storage
 * with the working sets.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.HashSet;
import java.util.Set;

/**
 * Only static members are declared, so every value is read through the class name and no instance
 * holds state.
 */
public class AssetHistoryConstant {

    /**
     * These seven metadata keys are plain strings, so they match only by exact, case-sensitive
     * text.
     */
    public static final String ASSET_OPERATION_SOURCE = "asset_operation_source";
    public static final String ASSET_OPERATION_STATUS = "asset_operation_status";
    public static final String ASSET_OPERATION_CODE = "asset_operation_code";
    public static final String ASSET_OPERATION_DATA_SOURCE_INFO = "asset_operation_data_source_info";
    public static final String ASSET_OPERATION_MIDDLEWARE = "asset_operation_middleware";
    public static final String ASSET_OPERATION_MIDDLEWARE_PROTOCOL = "asset_operation_middleware_protocol";
    public static final String ASSET_OPERATION_TRIGGER = "asset_operation_trigger";

    /**
     * The status values are upper case while the operation names below are lower case, so
     * String.equals treats ERROR and error as different values.
     */
    public static final String OPERATION_STATUS_ERROR = "ERROR";
    public static final String OPERATION_STATUS_NO_DIFF = "NO_DIFF";
    public static final String OPERATION_STATUS_PARTIAL = "PARTIAL";
    public static final String OPERATION_STATUS_COMPLETE = "COMPLETE";

    public static final String ADD_OPERATION = "add";
    public static final String EDIT_OPERATION = "edit";
    public static final String DELETE_OPERATION = "delete";

    /**
     * DESCRIPTION is the same text as the description entry in ASSET_HISTORY_DIFF_FIELDS, so a key
     * taken from either one matches the other.
     */
    public static final String DESCRIPTION = "description";
    public static final String OPERATION_IDENTIFIER = "operation_identifier";
    /**
     * Each _ENTITY key is its ASSET_OPERATION_ counterpart with _entity appended. For example,
     * asset_operation_status becomes asset_operation_status_entity, and the two forms are distinct
     * keys.
     */
    public static final String ASSET_OPERATION_SOURCE_ENTITY = "asset_operation_source_entity";
    public static final String ASSET_OPERATION_STATUS_ENTITY = "asset_operation_status_entity";
    public static final String ASSET_OPERATION_TRIGGER_ENTITY = "asset_operation_trigger_entity";
    public static final String ASSET_OPERATION_DATA_SOURCE_INFO_ENTITY = "asset_operation_data_source_info_entity";

    /**
     * ALL_CHANGES is just the text all; it is not built from the other seven category names.
     */
    public static final String ALL_CHANGES = "all";
    public static final String HARDWARE_CHANGES = "hardware";
    public static final String SOFTWARE_CHANGES = "software";
    public static final String PROCESSOR_CHANGES = "processor";
    public static final String MEMORY_CHANGES = "memory";
    public static final String NETWORK_CHANGES = "network";
    public static final String HARD_DISK_CHANGES = "hard_disk";
    public static final String OTHER_HARDWARE_CHANGES = "other_hardware";

    /**
     * These fields are declared without values and are assigned exactly once in the static block
     * below, which Java requires of every blank static final before the class finishes
     * initializing.
     */
    public static final Set<String> ASSET_HISTORY_DIFF_FIELDS;
    public static final Set<String> COMPUTER_HISTORY_DIFF_FIELDS;
    public static final Set<String> FIREWALL_HISTORY_DIFF_FIELDS;
    public static final Set<String> CISCO_IP_PHONE_HISTORY_DIFF_FIELDS;
    public static final Set<String> IPS_HISTORY_DIFF_FIELDS;
    public static final Set<String> NTP_HISTORY_DIFF_FIELDS;
    public static final Set<String> MOBILE_DEVICE_HISTORY_DIFF_FIELDS;
    public static final Set<String> PRINTER_HISTORY_DIFF_FIELDS;
    public static final Set<String> RACK_HISTORY_DIFF_FIELDS;
    public static final Set<String> ROUTER_HISTORY_DIFF_FIELDS;
    public static final Set<String> STORAGE_DEVICE_HISTORY_DIFF_FIELDS;
    public static final Set<String> SWITCH_HISTORY_DIFF_FIELDS;
    public static final Set<String> UPS_HISTORY_DIFF_FIELDS;
    public static final Set<String> VIDEO_ENCODER_HISTORY_DIFF_FIELDS;
    /**
     * The three sets below are built only from their own names and do not include the base set.
     */
    public static final Set<String> SKIP_DIFF_FIELDS;
    public static final Set<String> ASSET_HISTORY_FIELDS;
    public static final Set<String> ASSET_SUB_SKIP_LIST;

    static {
        /*Asset add edit history fields*/
        Set<String> tempSet = new HashSet<>();
        // The base set must be complete before it is frozen by the copy below, because every
        // derived set starts from that frozen copy.
        tempSet.add("barcode");
        tempSet.add("name");
        tempSet.add("product");

        tempSet.add("acquisition_date");
        tempSet.add("asset_tag");
        tempSet.add("description");
        tempSet.add("expiry_date");
        tempSet.add("is_asset_depreciation");
        tempSet.add("is_loanable");
        tempSet.add("loan_end");
        tempSet.add("loan_start");
        tempSet.add("location");
        tempSet.add("org_serial_number");
        tempSet.add("purchase_cost");
        tempSet.add("retain_user_site");
        tempSet.add("warranty_expiry");

        tempSet.add("depreciation_detail");
        tempSet.add("department");
        tempSet.add("site");
        tempSet.add("state");
        tempSet.add("used_by_asset");
        tempSet.add("user");
        tempSet.add("vendor");

        tempSet.add("current_cost");
        tempSet.add("last_scan_time");
        tempSet.add("last_scan_failure_time");
        tempSet.add("last_scan_success_time");
        tempSet.add("last_operation_status");

        tempSet.add("last_operation_data_source_info");
        tempSet.add("last_operation_status_code");
        tempSet.add("last_operation_triggered_by");
        tempSet.add("last_scan_status");
        tempSet.add("last_scan_status_code");

        tempSet.add("module");
        tempSet.add("operational_cost");
        tempSet.add("purchase_order_no");
        tempSet.add("total_cost");
        tempSet.add("primary_ip");
        tempSet.add("discovered_serial_number");

        tempSet.add("sys_description");
        tempSet.add("sys_location");
        tempSet.add("sys_name");
        tempSet.add("sys_uptime");
        tempSet.add("history_description");
        tempSet.add("space");

        // The base must be assigned before the derived sets, since they read it with addAll and
        // Java rejects reading a blank static final by simple name before assignment. Set.copyOf
        // throws NullPointerException on a null element, so none of the adds here may pass null.
        ASSET_HISTORY_DIFF_FIELDS = Set.copyOf(tempSet);

        /*Computer add edit history fields*/
        Set<String> tempSet1 = new HashSet<>();
        // A name added to the base appears in every derived set, while names added here stay in
        // the computer set only.
        tempSet1.addAll(ASSET_HISTORY_DIFF_FIELDS);

        tempSet1.add("bios_date");
        tempSet1.add("bios_manufacturer");
        tempSet1.add("bios_name");
        tempSet1.add("bios_version");
        tempSet1.add("build_number");
        tempSet1.add("last_logged_user");
        tempSet1.add("logical_cpu_count");
        tempSet1.add("ram_slots_count");
        tempSet1.add("os_name");
        tempSet1.add("os_version");
        tempSet1.add("os_license_type");
        tempSet1.add("os_license_status");
        tempSet1.add("os_system_drive");
        tempSet1.add("physical_memory");
        tempSet1.add("product_id");
        tempSet1.add("service_pack");
        tempSet1.add("service_tag");
        tempSet1.add("sm_bios_version");
        tempSet1.add("system_type");
        tempSet1.add("virtual_memory");
        tempSet1.add("agent_installed_time");
        tempSet1.add("agent_version");
        tempSet1.add("last_boot_time");
        tempSet1.add("last_contact_time");
        tempSet1.add("logged_on_user");
        tempSet1.add("total_disk_space");

        tempSet1.add("remote_office");
        tempSet1.add("chassis_type");
        tempSet1.add("domain");
        tempSet1.add("vm_platform");
        tempSet1.add("allowed_vms");
        tempSet1.add("installed_vms");

        // None of the 32 names added above is already in the base, so this set holds 45 + 32 = 77
        // names.
        COMPUTER_HISTORY_DIFF_FIELDS = Set.copyOf(tempSet1);

        /*Firewall add edit history fields*/
        Set<String> tempSet2 = new HashSet<>();
        tempSet2.addAll(ASSET_HISTORY_DIFF_FIELDS);

        tempSet2.add("firmware");

        // With one added name the firewall set holds 46 entries, and the video encoder set below
        // is built from the same base plus firmware, so it holds the same 46 names.
        FIREWALL_HISTORY_DIFF_FIELDS = Set.copyOf(tempSet2);

        /*Cisco IP Phone add edit history fields*/
        Set<String> tempSet3 = new HashSet<>();
        tempSet3.addAll(ASSET_HISTORY_DIFF_FIELDS);

        tempSet3.add("app_load_id");
        tempSet3.add("boot_load_id");
        tempSet3.add("fips_mode_enabled");
        tempSet3.add("hardware_revision");
        tempSet3.add("heap_free_memory");
        tempSet3.add("message_waiting");
        tempSet3.add("phone_dn");
        tempSet3.add("pool_free_memory");
        tempSet3.add("system_free_memory");
        tempSet3.add("unique_device_identifier");
        tempSet3.add("version");

        CISCO_IP_PHONE_HISTORY_DIFF_FIELDS = Set.copyOf(tempSet3);

        /*IPS add edit history fields*/
        Set<String> tempSet4 = new HashSet<>();
        tempSet4.addAll(ASSET_HISTORY_DIFF_FIELDS);

        tempSet4.add("hardware_version");
        tempSet4.add("software_version");

        IPS_HISTORY_DIFF_FIELDS = Set.copyOf(tempSet4);

        /*NTP add edit history fields*/
        Set<String> tempSet5 = new HashSet<>();
        tempSet5.addAll(ASSET_HISTORY_DIFF_FIELDS);

        // Adding a name that is already present leaves a HashSet unchanged, and each derived set
        // is separate. So os_version can appear here and in the computer, mobile, router, storage
        // and switch sets without any conflict.
        tempSet5.add("os_version");
        tempSet5.add("system_type");

        NTP_HISTORY_DIFF_FIELDS = Set.copyOf(tempSet5);

        /*MobileDevice add edit history fields*/
        Set<String> tempSet6 = new HashSet<>();
        tempSet6.addAll(ASSET_HISTORY_DIFF_FIELDS);

        //MDMAsset
        tempSet6.add("model");
        // The grouping comments are for reading only; every group goes into the same flat set, so
        // which group a name came from is not kept.
        tempSet6.add("imei");
        tempSet6.add("ud_id");
        tempSet6.add("serial_number");
        tempSet6.add("firmware_version");
        tempSet6.add("is_personal");

        //mdm_device_status
        tempSet6.add("mobile_os_type");
        tempSet6.add("build_version");
        tempSet6.add("os_version");
        tempSet6.add("hardware_encryption");
        tempSet6.add("passcode_compliant");
        tempSet6.add("passcode_compliant_profile");
        tempSet6.add("passcode_present");

        //MDMDeviceRestriction
        tempSet6.add("allow_add_game_friends");
        tempSet6.add("allow_app_installation");
        tempSet6.add("allow_app_purchase");
        tempSet6.add("allow_camera");
        tempSet6.add("allow_facetime");
        tempSet6.add("allow_multi_player_game");
        tempSet6.add("allow_screencapture");
        tempSet6.add("allow_sync");
        tempSet6.add("allow_voice_dialing");
        tempSet6.add("force_backup");
        tempSet6.add("accept_cookies");
        tempSet6.add("allow_itunes");
        tempSet6.add("allow_safari");
        tempSet6.add("allow_youtube");
        tempSet6.add("allow_popups");
        tempSet6.add("enable_autofill");
        tempSet6.add("enable_javascript");
        tempSet6.add("explicit_music_podcast");
        tempSet6.add("force_fraud_warning");
        tempSet6.add("activate_data_network");
        tempSet6.add("allow_background_data");
        tempSet6.add("allow_bluetooth");
        tempSet6.add("allow_nfc");
        tempSet6.add("device_admin");

        //mdm_storage_status
        tempSet6.add("total_capacity");
        tempSet6.add("available_capacity");

        // The copy is taken only after all four groups are added, so names added to tempSet6 later
        // would not reach this field.
        MOBILE_DEVICE_HISTORY_DIFF_FIELDS = Set.copyOf(tempSet6);

        /*Printer add edit history fields*/
        Set<String> tempSet7 = new HashSet<>();
        tempSet7.addAll(ASSET_HISTORY_DIFF_FIELDS);

        tempSet7.add("printer_serial_number");
        tempSet7.add("memory_capacity");
        tempSet7.add("memory_type");

        PRINTER_HISTORY_DIFF_FIELDS = Set.copyOf(tempSet7);

        /*Rack add edit history fields*/
        Set<String> tempSet8 = new HashSet<>();
        tempSet8.addAll(ASSET_HISTORY_DIFF_FIELDS);

        tempSet8.add("foot_print");
        tempSet8.add("power_consumption");
        tempSet8.add("rack_in_use");
        tempSet8.add("rack_unit");

        tempSet8.add("assigned_to");

        RACK_HISTORY_DIFF_FIELDS = Set.copyOf(tempSet8);

        /*Router add edit history fields*/
        Set<String> tempSet9 = new HashSet<>();
        tempSet9.addAll(ASSET_HISTORY_DIFF_FIELDS);

        tempSet9.add("config_register");
        tempSet9.add("cpu");
        tempSet9.add("cpu_revision");
        tempSet9.add("dram_size");
        tempSet9.add("estimated_bandwidth");
        tempSet9.add("firmware_revision");
        tempSet9.add("flash_size");
        // model is added here and to the mobile set and is also listed in SKIP_DIFF_FIELDS. Each
        // set is an independent lookup, so membership in one does not remove the name from
        // another.
        tempSet9.add("model");
        tempSet9.add("nvram_size");
        tempSet9.add("os_type");
        tempSet9.add("os_version");

        ROUTER_HISTORY_DIFF_FIELDS = Set.copyOf(tempSet9);

        /*Storage Device add edit history fields*/
        Set<String> tempSet10 = new HashSet<>();
        tempSet10.addAll(ASSET_HISTORY_DIFF_FIELDS);

        tempSet10.add("allocated_disks");
        tempSet10.add("storage_device_type");
        tempSet10.add("failed_disk");
        tempSet10.add("firmware");
        tempSet10.add("manufacturer");
        tempSet10.add("model_number");
        tempSet10.add("number_of_drives");
        tempSet10.add("os_version");
        tempSet10.add("spared_disk");
        tempSet10.add("total_aggregate");
        tempSet10.add("total_capacity");
        tempSet10.add("total_disk");
        tempSet10.add("volume");

        // total_capacity is added here and also to the mobile set, and firmware is shared with the
        // firewall, UPS and video encoder sets.
        STORAGE_DEVICE_HISTORY_DIFF_FIELDS = Set.copyOf(tempSet10);

        /*Switch add edit history fields*/
        Set<String> tempSet11 = new HashSet<>();
        tempSet11.addAll(ASSET_HISTORY_DIFF_FIELDS);

        tempSet11.add("config_register");
        tempSet11.add("cpu");
        tempSet11.add("cpu_type");
        tempSet11.add("dram_size");
        tempSet11.add("estimated_bandwidth");
        tempSet11.add("firmware_revision");
        tempSet11.add("flash_size");
        tempSet11.add("num_ports");
        tempSet11.add("nvram_size");
        tempSet11.add("os_type");
        tempSet11.add("os_version");
        tempSet11.add("processor_board_id");

        SWITCH_HISTORY_DIFF_FIELDS = Set.copyOf(tempSet11);

        /*UPS add edit history fields*/
        Set<String> tempSet12 = new HashSet<>();
        tempSet12.addAll(ASSET_HISTORY_DIFF_FIELDS);

        tempSet12.add("battery_capacity");
        tempSet12.add("battery_current");
        tempSet12.add("battery_time_remaining");
        tempSet12.add("battery_voltage");
        tempSet12.add("firmware");

        UPS_HISTORY_DIFF_FIELDS = Set.copyOf(tempSet12);

        /*Video encoder add edit history fields*/
        Set<String> tempSet13 = new HashSet<>();
        tempSet13.addAll(ASSET_HISTORY_DIFF_FIELDS);

        tempSet13.add("firmware");

        VIDEO_ENCODER_HISTORY_DIFF_FIELDS = Set.copyOf(tempSet13);

        /*Asset history fields not required*/
        Set<String> tempSet14 = new HashSet<>();
        tempSet14.add("id");

        tempSet14.add("state_history_comments");
        // history_description is in this set, in ASSET_HISTORY_FIELDS and in the base diff set, so
        // it also appears in every derived set.
        tempSet14.add("history_description");
        tempSet14.add("udf_fields");

        tempSet14.add("created_time");
        tempSet14.add("is_depreciation_calculated");
        tempSet14.add("is_depreciation_configured");
        tempSet14.add("is_loaned");
        tempSet14.add("modified_time");

        tempSet14.add("created_by");
        tempSet14.add("modified_by");
        tempSet14.add("product_depreciation");
        tempSet14.add("asset_type");

        tempSet14.add("ip_addresses");
        tempSet14.add("mac_addresses");
        tempSet14.add("processor_names");
        tempSet14.add("total_processor_core_count");
        tempSet14.add("total_processor_count");

        // manufacturer is listed here and is also added directly to the storage device set.
        tempSet14.add("manufacturer");
        tempSet14.add("part_no");

        tempSet14.add("asset_category");
        tempSet14.add("model");

        SKIP_DIFF_FIELDS = Set.copyOf(tempSet14);

        /*Asset history fields to be skipped while finding difference*/
        Set<String> tempSet15 = new HashSet<>();
        // Several names here, such as last_scan_time and last_operation_status, are also in the
        // base diff set. The two sets are kept separate, and nothing in this class removes a name
        // from either one.
        tempSet15.add("history_description");

        tempSet15.add("modified_time");
        tempSet15.add("modified_by");
        tempSet15.add("last_modified_source");

        tempSet15.add("last_scan_history_description");
        tempSet15.add("last_scan_time");
        tempSet15.add("last_scan_success_time");
        tempSet15.add("last_scan_failure_time");

        tempSet15.add("last_operation_data_source_info");
        tempSet15.add("last_operation_status");
        tempSet15.add("last_operation_status_code");
        tempSet15.add("last_operation_triggered_by");

        tempSet15.add("last_scan_datasource_info");
        tempSet15.add("last_scan_status");
        tempSet15.add("last_scan_status_code");
        tempSet15.add("last_scan_triggered_by");

        tempSet15.add("last_scan_success_datasource_info");
        tempSet15.add("last_scan_success_triggered_by");

        ASSET_HISTORY_FIELDS = Set.copyOf(tempSet15);

        Set<String> tempSet16 = new HashSet<>();
        // Even with a single entry, Set.copyOf yields an unmodifiable set, so names cannot be
        // added to ASSET_SUB_SKIP_LIST at runtime.
        tempSet16.add("attachment");

        ASSET_SUB_SKIP_LIST = Set.copyOf(tempSet16);
    }
}
