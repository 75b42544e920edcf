/*
 * Holds the lookup tables that translate old asset and workstation field names and dotted search
 * paths into their newer names, plus the default field lists and sub-entity groupings used
 * alongside them. Every collection is declared first and then filled by one static initializer
 * when the class loads, so all callers share the same instances. Several tables combine: a parent
 * rename from OLD_VS_NEW_FIELDS and a child rename from the sub-entity maps together give the
 * dotted pairs listed in ASSET_BC_SEARCH_FIELDS. Only the two workstation lists are wrapped as
 * unmodifiable; the other maps and lists stay ordinary mutable HashMap, ArrayList and JSONArray
 * instances.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Acts purely as a holder of static tables and string constants; it has no instance state and no
 * methods.
 */
public class BCAssetConstant {

    /**
     * Keys are old dotted search paths and values are the new paths, for example
     * "operating_system.version" gives "os_version" and "keyboard.keyboard_type" gives
     * "keyboards.type".
     */
    public static final HashMap<String, String> ASSET_BC_SEARCH_FIELDS = new HashMap<>();
    /**
     * Dotted paths of size-valued fields; the list mixes old paths such as
     * "memory.physical_memory" with new ones such as "hard_disks.disk_capacity".
     */
    public static final ArrayList<String> ASSET_BC_MEMORY_SEARCH_FIELDS = new ArrayList<>();
    /**
     * Default asset field names, 33 entries in insertion order; none of them also appear in
     * WORKSTATION_DEFAULT_FIELDS.
     */
    public static final ArrayList<String> ASSET_DEFAULT_FIELDS = new ArrayList<>();
    /**
     * Default workstation field names, 26 entries, written in the new naming, for example
     * "os_name" rather than "os".
     */
    public static final ArrayList<String> WORKSTATION_DEFAULT_FIELDS = new ArrayList<>();
    /**
     * Maps a sub-entity name to the old child field names listed for it; the keys match those of
     * WORKSTATION_OBJ_FIELDS.
     */
    public static final HashMap<String,ArrayList<String>> WORKSTATION_BC_EMPTY_FIELDS = new HashMap<>();
    /**
     * Maps a field name to an entity name; several keys can share one value, as "site" and
     * "site_sys_attribute" both give "site".
     */
    public static final HashMap<String,String> FIELD_TO_ENTITY_NAME_MAPPING = new HashMap<>();
    /**
     * First step of an allowed-values lookup: an old field name becomes a new name, which
     * FIELD_TO_ENTITY_NAME_MAPPING can then turn into an entity, so "product_type" gives
     * "product_type" and then "asset_module".
     */
    public static final HashMap<String,String> ALLOWED_VALUES_OLD_VS_NEW_FIELD_MAPPING = new HashMap<>();
    /**
     * Maps a field to an entity name for allowed values; unlike FIELD_TO_ENTITY_NAME_MAPPING it
     * sends "used_by_asset" to "asset", not "asset_asset", so the two maps cannot stand in for
     * each other.
     */
    public static final HashMap<String, String> ALLOWED_VALUES_ENTITY_GET_FIELD_MAPPING = new HashMap<>();
    /**
     * Nested map from a referenced field to a map of new child names back to old child names, the
     * reverse direction of the matching entry in ASSET_SUB_SEARCH_FIELDS.
     */
    public static final HashMap<String, HashMap<String, String>> ASSET_BC_REFER_ENTITY_FIELD = new HashMap<>();
    /**
     * Top-level old to new renames without a dotted parent, for example "ci" gives
     * "linked_instance" and "mouse" gives "mouse_devices".
     */
    public static final HashMap<String,String> OLD_VS_NEW_FIELDS = new HashMap<>();
    /**
     * Maps an entity key to the name of the field that holds its user-defined fields; it has
     * exactly two entries, filled first in the static block.
     */
    public static final HashMap<String, String> ENTITY_TO_UDF_HOLDER_MAPPING = new HashMap<>();
    /**
     * String constants used as keys, entity names and holder names; ASSET_ASSET and ASSET_COMPUTER
     * are the two keys of ENTITY_TO_UDF_HOLDER_MAPPING, and UDF_FIELDS and WORKSTATION_UDF_FIELDS
     * its two values. Being compile-time constants, they are usable in the static block regardless
     * of their position.
     */
    public static final String NEW_API_NAME = "new_api_name";
    public static final String ALLOWED_VALUES = "allowed_values";
    public static final String OLD_API_NAME = "old_api_name";
    public static final String NEW_UDF_HOLDER_NAME = "new_holder";
    public static final String UDF_FIELD_TYPE = "field_type";
    public static final String OLD_UDF_HOLDER_NAME = "old_holder";
    public static final String IS_REFER_UDF = "is_refer_entity";
    public static final String FIELD = "field";
    public static final String ASSET = "asset";
    public static final String ASSET_ASSETS = "asset_assets";
    public static final String ASSET_COMPUTERS = "asset_computers";
    public static final String ASSET_WORKSTATION = "asset_workstation";
    public static final String ASSET_SERVER = "asset_server";
    public static final String SEARCH_CRITERIA = "search_criteria";
    public static final String UDF_FIELDS = "udf_fields";
    public static final String WORKSTATION_UDF_FIELDS = "workstation_udf_fields";
    public static final String ASSET_ASSET = "asset_asset";
    public static final String WORKSTATION = "workstation";
    public static final String META_INFO = "metainfo";
    public static final String ASSET_COMPUTER = "asset_computer";
    public static final String IS_WORKSTATION= "is_workstation";
    public static final String CAN_ASSOCIATE_ASSET = "is_asset_association_possible";
    /**
     * Nested map from a parent field to old child paths and their new child paths; the outer keys
     * are "product_type" and "software".
     */
    public static final HashMap<String, HashMap<String, String>> ASSET_SUB_SEARCH_FIELDS = new HashMap<>();
    /**
     * Ordered JSONArray of 15 software field paths, written in the new naming such as
     * "software.type" and "usage", the values produced by the "software" entry of
     * ASSET_SUB_SEARCH_FIELDS.
     */
    public static final JSONArray ASSET_SOFTWARE_BC_FIELDS_REQUIRED = new JSONArray();
    // Workstation fields grouping Map
    public static final HashMap<String, ArrayList<String>> WORKSTATION_FIELD_GROUPING = new HashMap<>();

    // Workstation Sub Entity Field Mapping -> MEMORY_FIELD_MAPPING, WORKSTATION_SUBENTITY_OLD_VS_NEW_FIELD_MAPPING, ASSET_SUB_ENTITY_OLD_VS_NEW_FIELD_MAPPING
    public static final HashMap<String, HashMap<String, String>> WORKSTATION_SUBENTITY_OLD_VS_NEW_FIELD_MAPPING = new HashMap<>();
    /**
     * Same nested shape as the workstation sub-entity map, but it holds only the
     * "network_adapters" entry, renaming "dhcp" to "is_dhcp".
     */
    public static final HashMap<String, HashMap<String, String>> ASSET_SUB_ENTITY_OLD_VS_NEW_FIELD_MAPPING = new HashMap<>();
    /**
     * Maps a sub-entity to its size-valued child fields in the new naming; each pair, joined with
     * a dot, is one entry of ASSET_BC_MEMORY_SEARCH_FIELDS, such as "hard_disks" with
     * "free_space".
     */
    public static final HashMap<String, ArrayList<String>> MEMORY_FIELD_MAPPING = new HashMap<>();

    /**
     * Built with an anonymous HashMap subclass whose instance block adds one entry; get on any
     * other key returns null, not false, so callers must allow for a null Boolean.
     */
    public static final HashMap<String, Boolean> TRANSIENT_OBJECTS = new HashMap<String, Boolean>() {
        {
            put("FROM_BACKWARD_COMPATIBILITY", true);
        }
    };

    /**
     * Old top-level names of the memory-related workstation values; wrapped with
     * Collections.unmodifiableList, so add or remove throws UnsupportedOperationException.
     * "disk_space" is renamed to "total_disk_space" by OLD_VS_NEW_FIELDS.
     */
    public static final List<String> WORKSTATION_MEMORY_FIELDS =
            Collections.unmodifiableList(

                new ArrayList<String>() {

                    {
                        add("physical_memory");
                        add("virtual_memory");
                        add("disk_space");
                    }
                }

            );

    /**
     * Unmodifiable list of the two workstation sub-entities that also key
     * WORKSTATION_BC_EMPTY_FIELDS and have renames in the workstation sub-entity map.
     */
    public static final List<String> WORKSTATION_OBJ_FIELDS =
            Collections.unmodifiableList(

                new ArrayList<String>() {

                    {
                        add("keyboard");
                        add("sound_card");
                    }
                }

            );

    static {

        // Java runs static field initializers and this block in textual order, so every collection
        // filled here must stay declared above the block; moving one below it becomes an illegal
        // forward reference.
        ENTITY_TO_UDF_HOLDER_MAPPING.put(ASSET_ASSET, UDF_FIELDS);
        ENTITY_TO_UDF_HOLDER_MAPPING.put(ASSET_COMPUTER, WORKSTATION_UDF_FIELDS);

        // Identity entries such as "product" to "product" are kept so that every lookup key has an
        // entry, since HashMap.get returns null for a missing key.
        FIELD_TO_ENTITY_NAME_MAPPING.put("product","product");
        FIELD_TO_ENTITY_NAME_MAPPING.put("department","department");
        FIELD_TO_ENTITY_NAME_MAPPING.put("region_sys_attribute","region");
        FIELD_TO_ENTITY_NAME_MAPPING.put("site","site");
        FIELD_TO_ENTITY_NAME_MAPPING.put("site_sys_attribute","site");
        FIELD_TO_ENTITY_NAME_MAPPING.put("state","asset_state");
        FIELD_TO_ENTITY_NAME_MAPPING.put("technician_sys_attribute","technician");
        FIELD_TO_ENTITY_NAME_MAPPING.put("used_by_asset","asset_asset");
        FIELD_TO_ENTITY_NAME_MAPPING.put("user","user");
        FIELD_TO_ENTITY_NAME_MAPPING.put("vendor","vendor");
        FIELD_TO_ENTITY_NAME_MAPPING.put("device_type","device_type");
        FIELD_TO_ENTITY_NAME_MAPPING.put("product_type","asset_module");
        FIELD_TO_ENTITY_NAME_MAPPING.put("asset_type","asset_type");
        FIELD_TO_ENTITY_NAME_MAPPING.put("asset_category","asset_category");
        FIELD_TO_ENTITY_NAME_MAPPING.put("domain","domain");
        FIELD_TO_ENTITY_NAME_MAPPING.put("chassis_type","chassis_type");
        FIELD_TO_ENTITY_NAME_MAPPING.put("softwares", "software_installation");
        FIELD_TO_ENTITY_NAME_MAPPING.put("space", "space_instance");

        // Only four old names have entries here, so get returns null for any other field name;
        // "software" becomes "softwares", which FIELD_TO_ENTITY_NAME_MAPPING sends on to
        // "software_installation".
        ALLOWED_VALUES_OLD_VS_NEW_FIELD_MAPPING.put("type","asset_type");
        ALLOWED_VALUES_OLD_VS_NEW_FIELD_MAPPING.put("category","asset_category");
        ALLOWED_VALUES_OLD_VS_NEW_FIELD_MAPPING.put("product_type","product_type");
        ALLOWED_VALUES_OLD_VS_NEW_FIELD_MAPPING.put("software", "softwares");

        //GET ALL ASSET OLD FIELD TO NEW(V3 API) MAPPING
        ASSET_BC_SEARCH_FIELDS.put("computer_system.model","model");
        // Computer system paths drop their prefix and keep the child name, so
        // "computer_system.bios_date" becomes "bios_date", a member of WORKSTATION_DEFAULT_FIELDS.
        ASSET_BC_SEARCH_FIELDS.put("computer_system.system_manufacturer","system_manufacturer");
        ASSET_BC_SEARCH_FIELDS.put("computer_system.service_tag","service_tag");
        ASSET_BC_SEARCH_FIELDS.put("computer_system.bios_version","bios_version");
        ASSET_BC_SEARCH_FIELDS.put("computer_system.bios_date","bios_date");
        ASSET_BC_SEARCH_FIELDS.put("computer_system.sm_bios_version","sm_bios_version");
        ASSET_BC_SEARCH_FIELDS.put("computer_system.bios_manufacturer","bios_manufacturer");
        ASSET_BC_SEARCH_FIELDS.put("computer_system.bios_name","bios_name");
        ASSET_BC_SEARCH_FIELDS.put("computer_system.ram_slots_count","ram_slots_count");
        // Operating system paths drop the prefix, and two children are also renamed: "os" becomes
        // "os_name" and "version" becomes "os_version", the same renames OLD_VS_NEW_FIELDS applies
        // to the bare names.
        ASSET_BC_SEARCH_FIELDS.put("operating_system.os","os_name");
        ASSET_BC_SEARCH_FIELDS.put("operating_system.version","os_version");
        ASSET_BC_SEARCH_FIELDS.put("operating_system.build_number","build_number");
        ASSET_BC_SEARCH_FIELDS.put("operating_system.service_pack","service_pack");
        ASSET_BC_SEARCH_FIELDS.put("operating_system.system_type","system_type");
        ASSET_BC_SEARCH_FIELDS.put("operating_system.product_id","product_id");
        // Memory paths become top-level new names, and bare "disk_space" becomes
        // "total_disk_space"; both old forms are also listed in ASSET_BC_MEMORY_SEARCH_FIELDS.
        ASSET_BC_SEARCH_FIELDS.put("memory.physical_memory","physical_memory");
        ASSET_BC_SEARCH_FIELDS.put("memory.virtual_memory","virtual_memory");
        ASSET_BC_SEARCH_FIELDS.put("disk_space","total_disk_space");
        // The bare parent and each dotted child are separate keys, so a lookup on
        // "product_type.type.id" does not fall back to the "product_type" entry; every depth needs
        // its own row.
        ASSET_BC_SEARCH_FIELDS.put("product_type.id","module.id");
        ASSET_BC_SEARCH_FIELDS.put("product_type","module");
        ASSET_BC_SEARCH_FIELDS.put("product_type.name","module.display_name");
        ASSET_BC_SEARCH_FIELDS.put("product_type.internal_name","module.internal_name");
        ASSET_BC_SEARCH_FIELDS.put("product_type.type","module.asset_type");
        ASSET_BC_SEARCH_FIELDS.put("product_type.type.id","module.asset_type.id");
        ASSET_BC_SEARCH_FIELDS.put("product_type.type.name","module.asset_type.name");
        ASSET_BC_SEARCH_FIELDS.put("product_type.category","module.asset_category");
        ASSET_BC_SEARCH_FIELDS.put("product_type.category.id","module.asset_category.id");
        ASSET_BC_SEARCH_FIELDS.put("product_type.category.name","module.asset_category.name");
        // Top-level category and type paths get the "asset_" prefix, matching the "category" and
        // "type" renames in OLD_VS_NEW_FIELDS.
        ASSET_BC_SEARCH_FIELDS.put("category","asset_category");
        ASSET_BC_SEARCH_FIELDS.put("category.id","asset_category.id");
        ASSET_BC_SEARCH_FIELDS.put("category.name","asset_category.name");
        ASSET_BC_SEARCH_FIELDS.put("type","asset_type");
        ASSET_BC_SEARCH_FIELDS.put("type.id","asset_type.id");
        ASSET_BC_SEARCH_FIELDS.put("type.name","asset_type.name");

        // Each entry joins a parent rename from OLD_VS_NEW_FIELDS with a child rename from
        // WORKSTATION_SUBENTITY_OLD_VS_NEW_FIELD_MAPPING; for example "keyboard" gives "keyboards"
        // and "keyboard_type" gives "type", so "keyboard.keyboard_type" becomes "keyboards.type".
        ASSET_BC_SEARCH_FIELDS.put("keyboard.name","keyboards.name");
        ASSET_BC_SEARCH_FIELDS.put("keyboard.keyboard_type","keyboards.type");
        ASSET_BC_SEARCH_FIELDS.put("keyboard.keyboard_serial_number","keyboards.serial_number");
        ASSET_BC_SEARCH_FIELDS.put("keyboard.keyboard_manufacturer","keyboards.manufacturer");
        ASSET_BC_SEARCH_FIELDS.put("sound_card.sound_card_name","sound_cards.name");
        ASSET_BC_SEARCH_FIELDS.put("sound_card.manufacturer","sound_cards.manufacturer");
        // "processors" and "hard_disks" keep their parent name, so only the child changes:
        // "hard_disks.drive_type" becomes "hard_disks.disk_type".
        ASSET_BC_SEARCH_FIELDS.put("processors.model","processors.cpu_model");
        ASSET_BC_SEARCH_FIELDS.put("processors.serial_number","processors.cpu_serial_number");
        ASSET_BC_SEARCH_FIELDS.put("mouse","mouse_devices");
        ASSET_BC_SEARCH_FIELDS.put("mouse.mouse_type","mouse_devices.type");
        ASSET_BC_SEARCH_FIELDS.put("mouse.mouse_serial_number","mouse_devices.serial_number");
        ASSET_BC_SEARCH_FIELDS.put("mouse.mouse_manufacturer","mouse_devices.manufacturer");
        ASSET_BC_SEARCH_FIELDS.put("mouse.name","mouse_devices.name");
        ASSET_BC_SEARCH_FIELDS.put("mouse.buttons","mouse_devices.buttons");
        ASSET_BC_SEARCH_FIELDS.put("video_card","video_cards");
        ASSET_BC_SEARCH_FIELDS.put("video_card.bios_version","video_cards.bios_version");
        ASSET_BC_SEARCH_FIELDS.put("video_card.chipset","video_cards.chipset");
        ASSET_BC_SEARCH_FIELDS.put("video_card.memory","video_cards.memory");
        ASSET_BC_SEARCH_FIELDS.put("video_card.name","video_cards.name");
        ASSET_BC_SEARCH_FIELDS.put("video_card.bios_date","video_cards.bios_date");
        ASSET_BC_SEARCH_FIELDS.put("hard_disks.model","hard_disks.disk_model");
        ASSET_BC_SEARCH_FIELDS.put("hard_disks.serial_number","hard_disks.disk_serial_number");
        ASSET_BC_SEARCH_FIELDS.put("hard_disks.capacity","hard_disks.disk_capacity");
        ASSET_BC_SEARCH_FIELDS.put("hard_disks.manufacturer","hard_disks.disk_manufacturer");
        ASSET_BC_SEARCH_FIELDS.put("hard_disks.drive_type","hard_disks.disk_type");

        // Only the listed children are renamed; a child with no row, such as
        // "memory_modules.manufacturer", has no entry and get returns null for it.
        ASSET_BC_SEARCH_FIELDS.put("memory_modules.capacity","memory_modules.memory_capacity");
        ASSET_BC_SEARCH_FIELDS.put("logical_drives.capacity","logical_drives.drive_capacity");
        ASSET_BC_SEARCH_FIELDS.put("logical_drives.serial_number","logical_drives.drive_serial_number");
        ASSET_BC_SEARCH_FIELDS.put("physical_drives.manufacturer","physical_drives.drive_manufacturer");
        ASSET_BC_SEARCH_FIELDS.put("network_adapters.dhcp","network_adapters.is_dhcp");
        // The depreciation parent and each of its dotted children are renamed together, keeping
        // the child part unchanged under "depreciation_detail".
        ASSET_BC_SEARCH_FIELDS.put("asset_depreciation","depreciation_detail");
        ASSET_BC_SEARCH_FIELDS.put("asset_depreciation.depreciation_percent","depreciation_detail.depreciation_percent");
        ASSET_BC_SEARCH_FIELDS.put("asset_depreciation.salvage_value","depreciation_detail.salvage_value");
        ASSET_BC_SEARCH_FIELDS.put("asset_depreciation.useful_life","depreciation_detail.useful_life");
        ASSET_BC_SEARCH_FIELDS.put("asset_depreciation.depreciation_type","depreciation_detail.depreciation_type");
        ASSET_BC_SEARCH_FIELDS.put("asset_depreciation.depreciation_type.id","depreciation_detail.depreciation_type.id");
        ASSET_BC_SEARCH_FIELDS.put("asset_depreciation.depreciation_type.name","depreciation_detail.depreciation_type.name");
        ASSET_BC_SEARCH_FIELDS.put("monitors.monitor_type","monitors.type");

        // Entries mix naming styles, so whether a path is found depends on whether the caller
        // checks it before or after renaming: "disk_space" is here but "total_disk_space" is not.
        ASSET_BC_MEMORY_SEARCH_FIELDS.add("memory.physical_memory");
        ASSET_BC_MEMORY_SEARCH_FIELDS.add("memory.virtual_memory");
        ASSET_BC_MEMORY_SEARCH_FIELDS.add("video_card.memory");
        ASSET_BC_MEMORY_SEARCH_FIELDS.add("hard_disks.free_space");
        ASSET_BC_MEMORY_SEARCH_FIELDS.add("hard_disks.disk_capacity");
        ASSET_BC_MEMORY_SEARCH_FIELDS.add("logical_drives.drive_capacity");
        ASSET_BC_MEMORY_SEARCH_FIELDS.add("logical_drives.free_space");
        ASSET_BC_MEMORY_SEARCH_FIELDS.add("memory_modules.memory_capacity");
        ASSET_BC_MEMORY_SEARCH_FIELDS.add("disk_space");

        // Contains "udf_fields", the value of UDF_FIELDS, and both "product" and "module", so old
        // and new names sit side by side in this list.
        ASSET_DEFAULT_FIELDS.add("total_cost");
        ASSET_DEFAULT_FIELDS.add("org_serial_number");
        ASSET_DEFAULT_FIELDS.add("description");
        ASSET_DEFAULT_FIELDS.add("asset_type");
        ASSET_DEFAULT_FIELDS.add("manufacturer");
        ASSET_DEFAULT_FIELDS.add("acquisition_date");
        ASSET_DEFAULT_FIELDS.add("current_cost");
        ASSET_DEFAULT_FIELDS.add("vendor");
        ASSET_DEFAULT_FIELDS.add("id");
        ASSET_DEFAULT_FIELDS.add("purchase_cost");
        ASSET_DEFAULT_FIELDS.add("state");
        ASSET_DEFAULT_FIELDS.add("department");
        ASSET_DEFAULT_FIELDS.add("barcode");
        ASSET_DEFAULT_FIELDS.add("product_depreciation");
        ASSET_DEFAULT_FIELDS.add("depreciation");
        ASSET_DEFAULT_FIELDS.add("operational_cost");
        ASSET_DEFAULT_FIELDS.add("loan_end");
        ASSET_DEFAULT_FIELDS.add("asset_tag");
        ASSET_DEFAULT_FIELDS.add("product");
        ASSET_DEFAULT_FIELDS.add("expiry_date");
        ASSET_DEFAULT_FIELDS.add("used_by_asset");
        ASSET_DEFAULT_FIELDS.add("sys_description");
        ASSET_DEFAULT_FIELDS.add("warranty_expiry");
        ASSET_DEFAULT_FIELDS.add("part_no");
        ASSET_DEFAULT_FIELDS.add("site");
        ASSET_DEFAULT_FIELDS.add("name");
        ASSET_DEFAULT_FIELDS.add("location");
        ASSET_DEFAULT_FIELDS.add("is_loaned");
        ASSET_DEFAULT_FIELDS.add("user");
        ASSET_DEFAULT_FIELDS.add("purchase_order_no");
        ASSET_DEFAULT_FIELDS.add("module");
        ASSET_DEFAULT_FIELDS.add("udf_fields");
        ASSET_DEFAULT_FIELDS.add("region");

        // Covers every new name produced from the computer_system, operating_system and memory
        // paths of ASSET_BC_SEARCH_FIELDS, plus "total_disk_space" and agent and login fields.
        WORKSTATION_DEFAULT_FIELDS.add("physical_memory");
        WORKSTATION_DEFAULT_FIELDS.add("virtual_memory");
        WORKSTATION_DEFAULT_FIELDS.add("chassis_type");
        WORKSTATION_DEFAULT_FIELDS.add("last_logged_user");
        WORKSTATION_DEFAULT_FIELDS.add("total_disk_space");
        WORKSTATION_DEFAULT_FIELDS.add("agent_installed_time");
        WORKSTATION_DEFAULT_FIELDS.add("os_name");
        WORKSTATION_DEFAULT_FIELDS.add("os_version");
        WORKSTATION_DEFAULT_FIELDS.add("build_number");
        WORKSTATION_DEFAULT_FIELDS.add("service_pack");
        WORKSTATION_DEFAULT_FIELDS.add("system_type");
        WORKSTATION_DEFAULT_FIELDS.add("product_id");
        WORKSTATION_DEFAULT_FIELDS.add("model");
        WORKSTATION_DEFAULT_FIELDS.add("system_manufacturer");
        WORKSTATION_DEFAULT_FIELDS.add("service_tag");
        WORKSTATION_DEFAULT_FIELDS.add("bios_version");
        WORKSTATION_DEFAULT_FIELDS.add("bios_date");
        WORKSTATION_DEFAULT_FIELDS.add("sm_bios_version");
        WORKSTATION_DEFAULT_FIELDS.add("bios_manufacturer");
        WORKSTATION_DEFAULT_FIELDS.add("bios_name");
        WORKSTATION_DEFAULT_FIELDS.add("ram_slots_count");
        WORKSTATION_DEFAULT_FIELDS.add("last_contact_time");
        WORKSTATION_DEFAULT_FIELDS.add("last_boot_time");
        WORKSTATION_DEFAULT_FIELDS.add("agent_version");
        WORKSTATION_DEFAULT_FIELDS.add("remote_office");
        WORKSTATION_DEFAULT_FIELDS.add("logged_on_user");

        // Child names are the old ones; "keyboard_type" is renamed to "type" only through the
        // workstation sub-entity map, while "name" has no rename there and stays as it is.
        ArrayList<String> emptyFields = new ArrayList<>();
        emptyFields.add("name");
        emptyFields.add("keyboard_type");
        emptyFields.add("keyboard_serial_number");
        emptyFields.add("keyboard_manufacturer");
        WORKSTATION_BC_EMPTY_FIELDS.put("keyboard",emptyFields);

        // A new list is created before each reuse of the variable; adding to the previous list
        // instead would change the "keyboard" entry too, since the map holds the list itself.
        emptyFields = new ArrayList<>();
        emptyFields.add("sound_card_name");
        emptyFields.add("manufacturer");
        WORKSTATION_BC_EMPTY_FIELDS.put("sound_card",emptyFields);

        // Maps new child names back to old ones, for example "display_name" back to "name".
        HashMap<String,String> asset_fields = new HashMap<>();
        asset_fields.put("asset_type","type");
        asset_fields.put("display_name","name");
        asset_fields.put("asset_category","category");

        ASSET_BC_REFER_ENTITY_FIELD.put("product_type", asset_fields);

        // Old to new child paths under "product_type"; combined with the "product_type" to
        // "module" rename they give the "module.*" values in ASSET_BC_SEARCH_FIELDS, such as
        // "module.asset_type.id".
        HashMap<String, String> asset_sub = new HashMap<>();
        asset_sub.put("name","display_name");
        asset_sub.put("type","asset_type");
        asset_sub.put("type.id","asset_type.id");
        asset_sub.put("type.name","asset_type.name");
        asset_sub.put("category","asset_category");
        asset_sub.put("category.id","asset_category.id");
        asset_sub.put("category.name","asset_category.name");

        ASSET_SUB_SEARCH_FIELDS.put("product_type",asset_sub);

        // The variable is pointed at a new map so the "product_type" entry already stored is not
        // changed; here old "software_*" children become paths under "software" or "usage".
        asset_sub = new HashMap<>();
        asset_sub.put("software_type","software.type");
        asset_sub.put("software_type.id","software.type.id");
        asset_sub.put("software_type.name","software.type.name");
        asset_sub.put("software_type.description","software.type.description");
        asset_sub.put("software_category","software.category");
        asset_sub.put("software_category.id","software.category.id");
        asset_sub.put("software_category.name","software.category.name");
        asset_sub.put("software_category.description","software.category.description");
        asset_sub.put("software_usage","usage");
        asset_sub.put("software_usage.id","usage.id");
        asset_sub.put("software_usage.name","usage.name");

        ASSET_SUB_SEARCH_FIELDS.put("software",asset_sub);

        // JSONArray.put appends, so the array keeps this order, and nothing stops a duplicate path
        // from being added twice.
        ASSET_SOFTWARE_BC_FIELDS_REQUIRED.put("name");
        ASSET_SOFTWARE_BC_FIELDS_REQUIRED.put("software");
        ASSET_SOFTWARE_BC_FIELDS_REQUIRED.put("software.name");
        ASSET_SOFTWARE_BC_FIELDS_REQUIRED.put("software.type");
        ASSET_SOFTWARE_BC_FIELDS_REQUIRED.put("software.category");
        ASSET_SOFTWARE_BC_FIELDS_REQUIRED.put("usage");
        ASSET_SOFTWARE_BC_FIELDS_REQUIRED.put("location");
        ASSET_SOFTWARE_BC_FIELDS_REQUIRED.put("file_size");
        ASSET_SOFTWARE_BC_FIELDS_REQUIRED.put("version");
        ASSET_SOFTWARE_BC_FIELDS_REQUIRED.put("installed_on");
        ASSET_SOFTWARE_BC_FIELDS_REQUIRED.put("product_id");
        ASSET_SOFTWARE_BC_FIELDS_REQUIRED.put("product_key");
        ASSET_SOFTWARE_BC_FIELDS_REQUIRED.put("added_by");
        ASSET_SOFTWARE_BC_FIELDS_REQUIRED.put("is_suite_installation");
        ASSET_SOFTWARE_BC_FIELDS_REQUIRED.put("license");

        // Keys include old names such as "category" and "type" and attribute-suffixed names such
        // as "site_sys_attribute"; get returns null for anything else.
        ALLOWED_VALUES_ENTITY_GET_FIELD_MAPPING.put("used_by_asset", "asset");
        ALLOWED_VALUES_ENTITY_GET_FIELD_MAPPING.put("state", "asset_state");
        ALLOWED_VALUES_ENTITY_GET_FIELD_MAPPING.put("region_sys_attribute", "region");
        ALLOWED_VALUES_ENTITY_GET_FIELD_MAPPING.put("site_sys_attribute", "site");
        ALLOWED_VALUES_ENTITY_GET_FIELD_MAPPING.put("technician_sys_attribute", "technician");
        ALLOWED_VALUES_ENTITY_GET_FIELD_MAPPING.put("category", "asset_category");
        ALLOWED_VALUES_ENTITY_GET_FIELD_MAPPING.put("type", "asset_type");

        // Groups old child names under their old parent, so joining "operating_system" with "os"
        // gives "operating_system.os", a key of ASSET_BC_SEARCH_FIELDS that maps to "os_name".
        ArrayList<String> workstation_fields = new ArrayList<>();
        workstation_fields.add("version");
        workstation_fields.add("os");
        workstation_fields.add("system_type");
        workstation_fields.add("service_pack");
        workstation_fields.add("product_id");
        workstation_fields.add("build_number");
        WORKSTATION_FIELD_GROUPING.put("operating_system", workstation_fields);

        workstation_fields = new ArrayList<>();
        workstation_fields.add("sm_bios_version");
        workstation_fields.add("bios_name");
        workstation_fields.add("system_manufacturer");
        workstation_fields.add("service_tag");
        workstation_fields.add("ram_slots_count");
        workstation_fields.add("bios_manufacturer");
        workstation_fields.add("model");
        workstation_fields.add("bios_date");
        workstation_fields.add("bios_version");
        WORKSTATION_FIELD_GROUPING.put("computer_system", workstation_fields);

        // The memory group holds only the two memory sizes; "disk_space" is not grouped and stays
        // a top-level name.
        workstation_fields = new ArrayList<>();
        workstation_fields.add("virtual_memory");
        workstation_fields.add("physical_memory");
        WORKSTATION_FIELD_GROUPING.put("memory", workstation_fields);

        // Each sub-entity gets a new list so no two keys share one list instance.
        ArrayList<String> memory_fields = new ArrayList<>();
        memory_fields.add("memory");
        MEMORY_FIELD_MAPPING.put("video_card", memory_fields);
        memory_fields = new ArrayList<>();
        memory_fields.add("disk_capacity");
        memory_fields.add("free_space");
        MEMORY_FIELD_MAPPING.put("hard_disks", memory_fields);
        memory_fields = new ArrayList<>();
        memory_fields.add("drive_capacity");
        memory_fields.add("free_space");
        MEMORY_FIELD_MAPPING.put("logical_drives", memory_fields);
        memory_fields = new ArrayList<>();
        memory_fields.add("memory_capacity");
        MEMORY_FIELD_MAPPING.put("memory_modules", memory_fields);


        // Keys of the inner maps are old child names and values new ones; the parent key itself
        // stays old, and OLD_VS_NEW_FIELDS renames parents separately, for example "mouse" to
        // "mouse_devices".
        HashMap<String, String> subEntity_field_mapping = new HashMap<>();
        subEntity_field_mapping.put("model", "cpu_model");
        subEntity_field_mapping.put("serial_number", "cpu_serial_number");
        WORKSTATION_SUBENTITY_OLD_VS_NEW_FIELD_MAPPING.put("processors", subEntity_field_mapping);

        subEntity_field_mapping = new HashMap<>();
        subEntity_field_mapping.put("capacity", "memory_capacity");
        WORKSTATION_SUBENTITY_OLD_VS_NEW_FIELD_MAPPING.put("memory_modules", subEntity_field_mapping);

        subEntity_field_mapping = new HashMap<>();
        subEntity_field_mapping.put("model", "disk_model");
        subEntity_field_mapping.put("serial_number", "disk_serial_number");
        subEntity_field_mapping.put("capacity", "disk_capacity");
        subEntity_field_mapping.put("drive_type", "disk_type");
        subEntity_field_mapping.put("manufacturer", "disk_manufacturer");
        WORKSTATION_SUBENTITY_OLD_VS_NEW_FIELD_MAPPING.put("hard_disks", subEntity_field_mapping);

        subEntity_field_mapping = new HashMap<>();
        subEntity_field_mapping.put("capacity", "drive_capacity");
        subEntity_field_mapping.put("serial_number", "drive_serial_number");
        WORKSTATION_SUBENTITY_OLD_VS_NEW_FIELD_MAPPING.put("logical_drives", subEntity_field_mapping);

        subEntity_field_mapping = new HashMap<>();
        subEntity_field_mapping.put("manufacturer", "drive_manufacturer");
        WORKSTATION_SUBENTITY_OLD_VS_NEW_FIELD_MAPPING.put("physical_drives", subEntity_field_mapping);

        subEntity_field_mapping = new HashMap<>();
        subEntity_field_mapping.put("monitor_type", "type");
        WORKSTATION_SUBENTITY_OLD_VS_NEW_FIELD_MAPPING.put("monitors", subEntity_field_mapping);

        // Removing the prefix is the whole rename here, so "keyboard_manufacturer" becomes
        // "manufacturer"; "name" is absent because it already has no prefix.
        subEntity_field_mapping = new HashMap<>();
        subEntity_field_mapping.put("keyboard_manufacturer", "manufacturer");
        subEntity_field_mapping.put("keyboard_type", "type");
        subEntity_field_mapping.put("keyboard_serial_number", "serial_number");
        WORKSTATION_SUBENTITY_OLD_VS_NEW_FIELD_MAPPING.put("keyboard", subEntity_field_mapping);

        subEntity_field_mapping = new HashMap<>();
        subEntity_field_mapping.put("mouse_type", "type");
        subEntity_field_mapping.put("mouse_manufacturer", "manufacturer");
        subEntity_field_mapping.put("mouse_serial_number", "serial_number");
        WORKSTATION_SUBENTITY_OLD_VS_NEW_FIELD_MAPPING.put("mouse", subEntity_field_mapping);

        subEntity_field_mapping = new HashMap<>();
        subEntity_field_mapping.put("sound_card_name", "name");
        WORKSTATION_SUBENTITY_OLD_VS_NEW_FIELD_MAPPING.put("sound_card", subEntity_field_mapping);

        // Held in a separate map from the workstation sub-entities, so a lookup that checks only
        // the workstation map does not see the "dhcp" rename.
        subEntity_field_mapping = new HashMap<>();
        subEntity_field_mapping.put("dhcp", "is_dhcp");
        ASSET_SUB_ENTITY_OLD_VS_NEW_FIELD_MAPPING.put("network_adapters", subEntity_field_mapping);


        //GET ALL OLD TO NEW FIELD MAPPING
        OLD_VS_NEW_FIELDS.put("ci","linked_instance");
        // "product_type" becomes "module", the same parent rename used in the dotted "module.*"
        // paths of ASSET_BC_SEARCH_FIELDS.
        OLD_VS_NEW_FIELDS.put("product_type","module");
        OLD_VS_NEW_FIELDS.put("mac_address","mac_addresses");
        OLD_VS_NEW_FIELDS.put("asset_depreciation","depreciation_detail");
        OLD_VS_NEW_FIELDS.put("category","asset_category");
        OLD_VS_NEW_FIELDS.put("type","asset_type");


        // Sub-entity parents are pluralised or renamed; "processors", "hard_disks" and "monitors"
        // have no entry because their names do not change.
        OLD_VS_NEW_FIELDS.put("keyboard","keyboards");
        OLD_VS_NEW_FIELDS.put("sound_card","sound_cards");
        OLD_VS_NEW_FIELDS.put("mouse","mouse_devices");
        OLD_VS_NEW_FIELDS.put("video_card","video_cards");
        // "os" and "version" are bare child names of the operating_system group in
        // WORKSTATION_FIELD_GROUPING, so a lookup on "version" from any other context would also
        // return "os_version".
        OLD_VS_NEW_FIELDS.put("os","os_name");
        OLD_VS_NEW_FIELDS.put("version","os_version");
        // Matches the "disk_space" row of ASSET_BC_SEARCH_FIELDS, so the bare name and the search
        // path give the same "total_disk_space".
        OLD_VS_NEW_FIELDS.put("disk_space","total_disk_space");



    }

}
