/*
 * Holds the reference data shared by the asset API: string constants for asset types, states,
 * operations and field-name prefixes, plus lists and maps that link table names, entity names,
 * display keys, import fields and memory units. Everything is built once, when the class is
 * initialized: field initializers and the static block run in source order, so a later step may
 * read an earlier one but not the reverse. Build checks decide whether some navigation entries
 * exist, and a license check decides one required field. Their results are fixed for as long as
 * the class stays loaded. Apart from the four lists wrapped by Collections.unmodifiableList, every
 * collection and JSON value here is an ordinary mutable instance behind a public static field, so
 * a write by any caller is seen by every other reader.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, and nothing here needs an instance; readers go through the class name.
 */
public class AssetConstants {

	/**
	 * Used only inside the static block, to record at INFO level a build check that threw.
	 */
	private static final Logger LOGGER = Logger.getLogger(AssetConstants.class.getName());

	/**
	 * Capitalized type names. Matching with equals is case-sensitive, so "Printer" here does not
	 * match the lowercase "printer" in ASSET_ENTITES_LIST. EXTENDED_ENTITIES, DEFAULT_PRODUCTTYPES
	 * and INTERNAL_COMPONENTTYPE reuse these constants, so changing a value here changes those
	 * collections too.
	 */
	public static final String ROUTER = "Router";
	public static final String PRINTER = "Printer";
	public static final String WORKSTATION = "Workstation";
	public static final String SERVER = "Server";
	public static final String ASSET = "Asset";
	public static final String CONSUMABLE = "Consumable";
	public static final String COMPONENT = "Component";
	public static final String IT = "IT";
	/**
	 * The value has a hyphen, "NON-IT", while the constant name has an underscore; match against
	 * the value.
	 */
	public static final String NON_IT = "NON-IT";
	public static final String SOFTWARE = "Software";
	public static final String PRODUCT = "Product";
	public static final String SWITCH = "Switch";
	/**
	 * Unlike the type names above, the operation keys from here on are lowercase with underscores.
	 */
	public static final String SCAN ="scan";
	public static final String COPY_ASSET = "asset_copy";
	public static final String CONFIG_DEPRECIATION = "configure_depreciation";

	/**
	 * The value contains a space, "Smart Phone", so it must be matched exactly as written, space
	 * included.
	 */
	public static final String SMARTPHONE = "Smart Phone";
	public static final String TABLET = "Tablet";

	/**
	 * State names, capitalized and with spaces; the barcode lists further down refer to the state
	 * field by the lowercase key "state".
	 */
	public static final String IN_STORE = "In Store";
	public static final String IN_USE = "In Use";
	public static final String IN_REPAIR = "In Repair";
	public static final String EXPIRED = "Expired";
	public static final String DISPOSED = "Disposed";

	public static final String MANAGED = "Managed";
	/**
	 * Lowercase keys. The same strings appear as literals in ASSET_FIELDS_FOR_BARCODE_LABEL and
	 * ASSET_REFER_FIELDS_FOR_BARCODE.
	 */
	public static final String TYPE="type";
	public static final String CATEGORY="category";
	/**
	 * Boxed Integers, not ordered by name: NONE is 0, VMACHINE is 1, VHOST is 2. These values sit
	 * inside the Integer cache, so == on autoboxed values happens to work, but equals or intValue
	 * does not depend on that.
	 */
	public static final Integer VM_TYPE_NONE = 0;
	public static final Integer VM_TYPE_VHOST = 2;
	public static final Integer VM_TYPE_VMACHINE = 1;
	public static final String HYPERV = "HyperV";

	public static final String GET_UNASSOCIATED_PRODUCTS = "get_unassociated_products";
	public static final String GET_UNASSOCIATED_VENDORS = "get_unassociated_vendors";
	public static final String UDF_REFER_ENTITY_FIELDS = "udf_refer_entity_fields";

	public static final String GET_DEPENDENCIES_COUNT = "get_dependencies_count";
	public static final String ACTIVATE = "activate";
	public static final String DEACTIVATE="deactivate";
	public static final String COMMENTS = "comments";
	public static final String FROM = "from";
	/**
	 * The constant names differ from their values: OWNED_BY_ASSET holds "parent_asset" and
	 * OWNED_BY_USER holds "parent_user". Incoming keys carry the values.
	 */
	public static final String OWNED_BY_ASSET = "parent_asset";
	public static final String OWNED_BY_USER = "parent_user";
	public static final String USER_DELETION = "user_deletion";
	/**
	 * Double-brace initialization builds an anonymous ArrayList subclass, and the serialVersionUID
	 * is there because ArrayList is Serializable. The unmodifiable wrapper makes add or remove
	 * throw UnsupportedOperationException. The "ci" entries are separate names from their base
	 * entities, so a membership test for "asset" does not cover "assetci".
	 */
	public static final List<String> ASSET_ENTITES_LIST = Collections.unmodifiableList(new ArrayList<String>() {
		private static final long serialVersionUID = 1L;
		{
			add("asset");
			add("printer");
			add("switch");
			add("workstation");
			add("router");
			add("assetci");
			add("workstationci");
		}
	});

	/**
	 * Built from the class constants, so these are capitalized type names: "Workstation",
	 * "Server", "Software", "Smart Phone", "Tablet".
	 */
	public static final List<String> DEFAULT_PRODUCTTYPES = Collections.unmodifiableList(new ArrayList<String>() {
		private static final long serialVersionUID = 1L;
		{
			add(AssetConstants.WORKSTATION);
			add(AssetConstants.SERVER);
			add(AssetConstants.SOFTWARE);
			add(AssetConstants.SMARTPHONE);
			add(AssetConstants.TABLET);
		}
	});

	/**
	 * Field names listed here are left out when two versions of a record are compared for history;
	 * the list cannot be changed at runtime.
	 */
	public static final List<String> IGNORE_FIELDS_FOR_HISTORY_DIFF = Collections.unmodifiableList(new ArrayList<String>() {
		private static final long serialVersionUID = 1L;
		{
			add("barcode_id");
			add("model");
			add("modified_time");
			add("modified_by");
		}
	});

	/**
	 * Capitalized names: "Switch", "Printer", "Router". The lowercase entity names in
	 * ASSET_ENTITES_LIST will not match them without a case change.
	 */
	public static final List<String> EXTENDED_ENTITIES = Collections.unmodifiableList(new ArrayList<String>() {
		private static final long serialVersionUID = 1L;
		{
			add(AssetConstants.SWITCH);
			add(AssetConstants.PRINTER);
			add(AssetConstants.ROUTER);
		}
	});


	/**
	 * Maps an entity name to a dotted resource key rather than to display text. Each "ci" variant
	 * reuses the key of its base entity.
	 */
	public static final HashMap<String, String> ENTITY_DISPLAY_NAMES = new HashMap<>();
	/**
	 * Filled with seven field-type labels at the start of the static block; the list stays
	 * mutable.
	 */
	public static final ArrayList<String> ASSET_UDF_FOR_LUCENE = new ArrayList<>();
	/**
	 * Maps an entity name to a table name. It is roughly the reverse of TABLENAMEVSENTITYNAME, but
	 * the two are kept by hand and do not hold the same pairs.
	 */
	public static final HashMap<String, String> ASSET_REF_ENTITIES_MAP = new HashMap<>();
	/**
	 * Gives a second key column for four sub-entities only; any other sub-entity name returns null
	 * from get.
	 */
	public static final HashMap<String, String> ASSET_SUB_ENTITIES_SECPKCOLUMN = new HashMap<>();
	/**
	 * Many-to-one: six tables (SoundCardInfo, MemoryInfo, OsInfo, SystemInfo, KeyboardInfo and
	 * SystemInfoDomain) all map to "workstation". Inverting this map therefore keeps only one of
	 * them for that entity.
	 */
	public static final HashMap<String, String> TABLENAMEVSENTITYNAME = new HashMap<>();
	/**
	 * Plain English labels, unlike the resource keys in ENTITY_DISPLAY_NAMES.
	 */
	public static final HashMap<String, String> ASSET_ENTITIES_DISPLAY_NAMES = new HashMap<>();
	/**
	 * Keys are Strings "1" to "3", so get(1) with an Integer returns null; callers must pass the
	 * code as a String.
	 */
	public static final HashMap<String, String> AUDITOPERATION_STRINGS = new HashMap<>();
	/**
	 * This and the following finals have no initializer, so the static block must assign each of
	 * them exactly once on every path. Java rejects an assignment placed only inside a try or an
	 * if.
	 */
	public static final LinkedHashMap<String, JSONObject> INTERNAL_COMPONENTTYPE;
	/**
	 * Keyed by tab name. Most values are JSONArrays of items with display_name, order and href,
	 * but "summary" holds an empty JSONObject, so values cannot all be read as arrays.
	 */
	public static final JSONObject LEFT_NAV_OTHER_CATEEGORIES;
	/**
	 * Entries carry no order field; their position in the list is the only ordering. The my_assets
	 * entry exists only when the build check at 330 returns true.
	 */
	public static final ArrayList<HashMap<String,Object>> LEFT_NAV_TOP_CATEGORIES;
	/**
	 * Each entry is a HashMap with display_key, icon and tabName. An entry has either an href of
	 * its own or a "children" list, never both.
	 */
	public static final ArrayList<HashMap<String,Object>> LEFT_NAV_BOTTOM_CATEGORIES;
	/**
	 * Plural sub-entity names of a workstation, with three exceptions: "mouse", "video_card" and
	 * "printer_details".
	 */
	public static final ArrayList<String> WS_SUBENTITY_LIST;
	public static final ArrayList<String> ASSET_SUBENTITY_LIST;
	public static final ArrayList<String> EXCLUDE_FIELD_LIST;
	/**
	 * The five udf prefixes end in an underscore, so a suffix appended directly gives names such
	 * as "udf_sline_5". UDF_FIELD has no trailing underscore and is a different kind of string.
	 */
	public static final String UDF_LONG = "udf_long_";
	public static final String UDF_SLINE = "udf_sline_";
	public static final String EXACT_LENGTH = "exact_length";
	public static final String MAX_LENGTH = "max_length";
	public static final String NUMBER_ONLY = "number_only";
	public static final String UDF_MLINE = "udf_mline_";
	public static final String UDF_PICK = "udf_pick_";
	public static final String UDF_DATE = "udf_date_";
	public static final String UDF_FIELD = "udf_field";
	/**
	 * Maps a module key, always starting with "asset_", to the extra field names accepted for that
	 * module on import.
	 */
	public static final HashMap<String, ArrayList<String>> ASSET_IMPORT_FIELDS_HASHMAP;
	/**
	 * Maps a unit name (B, KB, MB, GB, TB, PB) to the fields measured in that unit.
	 */
	public static final HashMap<String, ArrayList<String>> ASSET_MODULE_MEMORY_FIELDS;
	public static final JSONArray REMOTE_CONTROL_SETTINGS;
	/**
	 * Not the same as ASSET_ENTITES_LIST: this mutable list adds virtual_host and virtual_machine
	 * and leaves out printer, switch and router.
	 */
	public static final ArrayList<String> ASSET_ENTITY_LIST;
	/**
	 * Eleven fixed entries, plus "account" as a twelfth when the license check at 564 returns true
	 * during class initialization.
	 */
	public static final ArrayList<String> ASSET_UDF_REQUIRED_FIELDS;
	public static final ArrayList<String> VENDOR_UDF_UNREQUIRED_FIELDS;
	public static final ArrayList<String> DEPARTMENT_UDF_UNREQUIRED_FIELDS;
	public static final String BARCODE_LABEL_PROPERTIES = "barcode_label_properties";
	/**
	 * Twenty asset fields. ASSET_REFER_FIELDS_FOR_BARCODE is a subset of this list.
	 */
	public static final ArrayList<String> ASSET_FIELDS_FOR_BARCODE_LABEL;
	public static final ArrayList<String> ASSET_REFER_FIELDS_FOR_BARCODE;

	static{

		// ASSET UDF TYPES
		ASSET_UDF_FOR_LUCENE.add("Single Line");
		// Labels are added in this order and kept mutable; a lookup must match the exact text,
		// spaces and capitals included, e.g. "Pick List".
		ASSET_UDF_FOR_LUCENE.add("Multi Line");
		ASSET_UDF_FOR_LUCENE.add("Pick List");
		ASSET_UDF_FOR_LUCENE.add("Radio");
		ASSET_UDF_FOR_LUCENE.add("Email");
		ASSET_UDF_FOR_LUCENE.add("Url");
		ASSET_UDF_FOR_LUCENE.add("Phone");

		// ENTITY NAMES FOR DISPLAY
		ENTITY_DISPLAY_NAMES.put("asset", "common.asset");
		// The "ci" entries share the resource keys of their base entities.
		ENTITY_DISPLAY_NAMES.put("workstation", "sdp.header.workstation");
		ENTITY_DISPLAY_NAMES.put("assetci", "common.asset");
		ENTITY_DISPLAY_NAMES.put("workstationci", "sdp.header.workstation");
		ENTITY_DISPLAY_NAMES.put("workstation_processor", "sdp.inventory.detailWS.processorTitle");
		ENTITY_DISPLAY_NAMES.put("workstation_motherboard", "detailWS.motherboardTitle");
		ENTITY_DISPLAY_NAMES.put("workstation_user_account", "sdp.header.user");
		ENTITY_DISPLAY_NAMES.put("workstation_memory_module", "sdp.inventory.wsDetailView.hw.insMemTitle");
		ENTITY_DISPLAY_NAMES.put("workstation_hard_disk", "sdp.inventory.wsDetailView.hw.hdTitle");
		ENTITY_DISPLAY_NAMES.put("workstation_logical_drive", "sdp.inventory.wsDetailView.logicaldrives");
		ENTITY_DISPLAY_NAMES.put("workstation_physical_drive", "sdp.inventory.wsDetailView.hw.phyDriveTitle");
		ENTITY_DISPLAY_NAMES.put("workstation_printer", "asset.printer.name");
		ENTITY_DISPLAY_NAMES.put("workstation_mouse", "sdp.inventory.detailWS.mouseTitle");
		ENTITY_DISPLAY_NAMES.put("workstation_multimedia", "sdp.inventory.wsDetailView.hw.multimedia");
		ENTITY_DISPLAY_NAMES.put("workstation_monitor", "sdp.inventory.detailWS.monitorTitle");
		ENTITY_DISPLAY_NAMES.put("workstation_port", "sdp.inventory.wsDetailView.hw.portTitle");
		ENTITY_DISPLAY_NAMES.put("workstation_usb_controller", "sdp.inventory.wsDetailView.hw.usbcontrollers");
		ENTITY_DISPLAY_NAMES.put("network_adapter", "sdp.inventory.wsDetailView.ws.nwTitle");
		ENTITY_DISPLAY_NAMES.put("asset_cost", "sdp.itil.common.service.cost");

		// SUB ENTITY SECOND PK COLUMN
		ASSET_SUB_ENTITIES_SECPKCOLUMN.put("asset_sub_hard_disk", "disk_model");
		// Only these four asset_sub entities have a second key column; the others have no entry
		// here.
		ASSET_SUB_ENTITIES_SECPKCOLUMN.put("asset_sub_memory_module", "module_tag");
		ASSET_SUB_ENTITIES_SECPKCOLUMN.put("asset_sub_mouse", "mouse_type");
		ASSET_SUB_ENTITIES_SECPKCOLUMN.put("asset_sub_monitor", "monitor_type");

		// TABLE NAME VS ENTITY NAME
		TABLENAMEVSENTITYNAME.put("DriveInfo","workstation_logical_drive");
		// Keys are table names. Most tables map to a workstation_ sub-entity, while the
		// whole-record tables below map to "workstation" itself.
		TABLENAMEVSENTITYNAME.put("HardDiskInfo","workstation_hard_disk");
		TABLENAMEVSENTITYNAME.put("PhysicalDriveInfo","workstation_physical_drive");
		TABLENAMEVSENTITYNAME.put("NetworkInfo","network_adapter");
		TABLENAMEVSENTITYNAME.put("ProcessorInfo","workstation_processor");
		TABLENAMEVSENTITYNAME.put("MotherBoardInfo","workstation_motherboard");
		TABLENAMEVSENTITYNAME.put("MultiMediaInfo","workstation_multimedia");
		TABLENAMEVSENTITYNAME.put("MemoryModuleInfo","workstation_memory_module");
		TABLENAMEVSENTITYNAME.put("MemoryModuleInfo","workstation_memory_module");
		TABLENAMEVSENTITYNAME.put("UsbInfo","workstation_usb_controller");
		TABLENAMEVSENTITYNAME.put("PortInfo","workstation_port");
		TABLENAMEVSENTITYNAME.put("MouseInfo","workstation_mouse");
		TABLENAMEVSENTITYNAME.put("PrinterInfo","workstation_printer");
		// From here, six tables fold into "workstation", so the entity name alone cannot tell
		// which table a value came from.
		TABLENAMEVSENTITYNAME.put("SoundCardInfo","workstation");
		TABLENAMEVSENTITYNAME.put("MemoryInfo","workstation");
		TABLENAMEVSENTITYNAME.put("OsInfo","workstation");
		TABLENAMEVSENTITYNAME.put("SystemInfo","workstation");
		TABLENAMEVSENTITYNAME.put("MonitorInfo","workstation_monitor");
		TABLENAMEVSENTITYNAME.put("KeyboardInfo","workstation");
		TABLENAMEVSENTITYNAME.put("SystemInfoDomain","workstation");
		TABLENAMEVSENTITYNAME.put("Resources","asset");
		TABLENAMEVSENTITYNAME.put("ResourceCost","asset_cost");
		// The two VM tables map to virtual_machine and virtual_host, which are also entries of
		// ASSET_ENTITY_LIST.
		TABLENAMEVSENTITYNAME.put("VMInfo","virtual_machine");
		TABLENAMEVSENTITYNAME.put("VMHosts","virtual_host");

		// WS ENTITY VS ASSET REF ENTITY
		ASSET_REF_ENTITIES_MAP.put("workstation_processor", "ProcessorInfo");
		// Fifteen entity-to-table pairs. workstation_user_account maps to UsersAccountInfo, which
		// has no key in TABLENAMEVSENTITYNAME, so a round trip through both maps gives null for
		// it.
		ASSET_REF_ENTITIES_MAP.put("workstation_motherboard", "MotherBoardInfo");
		ASSET_REF_ENTITIES_MAP.put("workstation_memory_module", "MemoryModuleInfo");
		ASSET_REF_ENTITIES_MAP.put("network_adapter", "NetworkInfo");
		ASSET_REF_ENTITIES_MAP.put("workstation_hard_disk", "HardDiskInfo");
		ASSET_REF_ENTITIES_MAP.put("workstation_logical_drive", "DriveInfo");
		ASSET_REF_ENTITIES_MAP.put("workstation_physical_drive", "PhysicalDriveInfo");
		ASSET_REF_ENTITIES_MAP.put("workstation_mouse", "MouseInfo");
		ASSET_REF_ENTITIES_MAP.put("workstation_multimedia", "MultiMediaInfo");
		ASSET_REF_ENTITIES_MAP.put("workstation_port", "PortInfo");
		ASSET_REF_ENTITIES_MAP.put("workstation_usb_controller", "UsbInfo");
		ASSET_REF_ENTITIES_MAP.put("workstation_printer", "PrinterInfo");
		ASSET_REF_ENTITIES_MAP.put("workstation_monitor", "MonitorInfo");
		ASSET_REF_ENTITIES_MAP.put("asset_cost", "ResourceCost");
		ASSET_REF_ENTITIES_MAP.put("workstation_user_account", "UsersAccountInfo");

		// The "ci" entities get the same labels as their base entities.
		ASSET_ENTITIES_DISPLAY_NAMES.put("asset", "Asset");
		ASSET_ENTITIES_DISPLAY_NAMES.put("workstation", "Workstation");
		ASSET_ENTITIES_DISPLAY_NAMES.put("workstationci", "Workstation");
		ASSET_ENTITIES_DISPLAY_NAMES.put("assetci", "Asset");
		ASSET_ENTITIES_DISPLAY_NAMES.put("workstation_processor", "Processor");
		ASSET_ENTITIES_DISPLAY_NAMES.put("workstation_motherboard", "Motherboard");
		ASSET_ENTITIES_DISPLAY_NAMES.put("workstation_hard_disk", "Hard Disk");
		ASSET_ENTITIES_DISPLAY_NAMES.put("workstation_memory_module", "Memory Module");
		ASSET_ENTITIES_DISPLAY_NAMES.put("workstation_logical_drive", "Logical Drive");
		ASSET_ENTITIES_DISPLAY_NAMES.put("workstation_physical_drive", "Physical Drive");
		ASSET_ENTITIES_DISPLAY_NAMES.put("workstation_printer", "Printer");
		ASSET_ENTITIES_DISPLAY_NAMES.put("workstation_mouse", "Mouse");
		ASSET_ENTITIES_DISPLAY_NAMES.put("workstation_multimedia", "Multimedia");
		ASSET_ENTITIES_DISPLAY_NAMES.put("workstation_monitor", "Monitor");
		ASSET_ENTITIES_DISPLAY_NAMES.put("workstation_port", "Port");
		ASSET_ENTITIES_DISPLAY_NAMES.put("workstation_usb_controller", "USB Controller");
		ASSET_ENTITIES_DISPLAY_NAMES.put("network_adapter", "Network Adapter");
		ASSET_ENTITIES_DISPLAY_NAMES.put("asset_cost", "Cost");
		ASSET_ENTITIES_DISPLAY_NAMES.put("workstation_user_account", "User");

		// AUDIT ACTION STRING NAMES
		AUDITOPERATION_STRINGS.put("1","Insert");
		// Only three codes are mapped; any other code, or a code passed as an Integer, returns
		// null.
		AUDITOPERATION_STRINGS.put("2","Update");
		AUDITOPERATION_STRINGS.put("3","Delete");

		/*Category in which components are shown*/
		INTERNAL_COMPONENTTYPE = new LinkedHashMap<>();
		// LinkedHashMap keeps insertion order for iteration. The order values are Strings, so a
		// string sort puts "10" before "2"; parse them to sort by number.
		INTERNAL_COMPONENTTYPE.put("Access Point",new JSONObject().put("order","1"));
		INTERNAL_COMPONENTTYPE.put(PRINTER, new JSONObject().put("order","2"));
		INTERNAL_COMPONENTTYPE.put(ROUTER, new JSONObject().put("order","3"));
		INTERNAL_COMPONENTTYPE.put(SWITCH, new JSONObject().put("order","4"));
		// Workstation is the only entry with children. Its four sub-items differ in the
		// computer_group value (1 to 4), and all four pass is_server=false.
		INTERNAL_COMPONENTTYPE.put(WORKSTATION, new JSONObject().put("order", "5").put("children",new JSONArray()
				.put(new JSONObject().put("display_name", "Laptop").put("order", "1").put("href", "/Assets.do?&module=workstations&computer_group=1&is_server=false"))
				.put(new JSONObject().put("display_name", "Desktop").put("order", "2").put("href", "/Assets.do?module=workstations&computer_group=2&is_server=false"))
				.put(new JSONObject().put("display_name", "Tablet").put("order", "3").put("href", "/Assets.do?module=workstations&computer_group=3&is_server=false"))
				.put(new JSONObject().put("display_name", "Others").put("order", "4").put("href", "/Assets.do?module=workstations&computer_group=4&is_server=false"))));
		INTERNAL_COMPONENTTYPE.put(SERVER,new JSONObject().put("order", "6"));
		INTERNAL_COMPONENTTYPE.put("Firewall",new JSONObject().put("order", "7"));
		INTERNAL_COMPONENTTYPE.put("IP Phone",new JSONObject().put("order", "8"));
        INTERNAL_COMPONENTTYPE.put("IPS",new JSONObject().put("order", "9"));
        INTERNAL_COMPONENTTYPE.put("NTP",new JSONObject().put("order", "10"));
        INTERNAL_COMPONENTTYPE.put("Rack",new JSONObject().put("order", "11"));
        INTERNAL_COMPONENTTYPE.put("Room Sensor",new JSONObject().put("order", "12"));
        INTERNAL_COMPONENTTYPE.put(SMARTPHONE,new JSONObject().put("order", "13"));
        INTERNAL_COMPONENTTYPE.put("Storage Device",new JSONObject().put("order", "14"));
        INTERNAL_COMPONENTTYPE.put(TABLET,new JSONObject().put("order", "15"));
        INTERNAL_COMPONENTTYPE.put("UPS",new JSONObject().put("order", "16"));
        INTERNAL_COMPONENTTYPE.put("Video Encoder", new JSONObject().put("order", "17"));
        // From here the order values start again at 1 (1, 2, 3, then 1 for Keyboard), so order is
        // unique only within each run and can tie with earlier entries such as Access Point.
        INTERNAL_COMPONENTTYPE.put("Projector",new JSONObject().put("order","1"));
        INTERNAL_COMPONENTTYPE.put("Scanner",new JSONObject().put("order","2"));
        INTERNAL_COMPONENTTYPE.put("Switch Ports",new JSONObject().put("order","3"));
        INTERNAL_COMPONENTTYPE.put("Keyboard",new JSONObject().put("order","1"));

        // JSONObject.put and JSONArray.put return the same object, which makes the chained
        // builders below possible.
        LEFT_NAV_OTHER_CATEEGORIES = new JSONObject();
        // A local array, used only as the children of the second asset_loan group at 289.
        JSONArray loanJSON = new JSONArray()
                .put(new JSONObject().put("key","sdp.asset.loan.registry").put("order","1").put("href","/ui/asset_loans?&view=all"))
                .put(new JSONObject().put("key","sdp.inventory.assetListViewAction.leasedAssetsFilter").put("order","2").put("href","/ui/asset_loans?&view=loaned_assets"))
                .put(new JSONObject().put("key","sdp.asset.loan.loanableAssets").put("order","3").put("href","/ui/asset_loans?&view=loanable_assets"))
                .put(new JSONObject().put("key","sdp.inventory.home.leaseExpiredAssets").put("order","4").put("href","/ui/asset_loans?&view=expired_assets"));
        JSONArray bookingJSON = new JSONArray()
                .put(new JSONObject().put("key","booking.registry").put("order","1").put("href","/ui/assets/bookings?mode=list"))
                .put(new JSONObject().put("key","booking.settings").put("order","2").put("href","/ui/assets/bookings?mode=settings#specification"));

        // Two groups under asset_loan: booking with order "1", then loan with order "2". Each
        // group carries both key and display_name with the same value.
        LEFT_NAV_OTHER_CATEEGORIES.put("asset_loan",new JSONArray().put(new JSONObject().put("order","1").put("key","booking.title").put("display_name","booking.title").put("children",bookingJSON))
                .put(new JSONObject().put("order","2").put("display_name","sdp.asset.loan.title").put("key","sdp.asset.loan.title").put("children",loanJSON)));

        LEFT_NAV_OTHER_CATEEGORIES.put("virtual_hosts_VMs",new JSONArray().put(new JSONObject().put("display_name", "sdp.inventory.asset.vmhostslistview.vmhosts").put("order", "1").put("href", "/Assets.do?module=virtual_hosts&mode=get"))
				.put(new JSONObject().put("display_name","sdp.inventory.asset.vmlistview.vms").put("order","2").put("href","/Assets.do?module=virtual_machines&mode=get")));

		// Six software items with orders "1" to "6", each linking to a separate page.
		LEFT_NAV_OTHER_CATEEGORIES.put("software",new JSONArray()
				.put(new JSONObject().put("display_name","sdp.inventory.lhsViews.sw").put("order","1").put("href","/SoftwareListView.do")) //NO I18N
				.put(new JSONObject().put("display_name","sdp.inventory.breadcrumb.software").put("order","2").put("href","/SoftwareHome.do?operation=showhomepage")) //NO I18N
				.put(new JSONObject().put("display_name","sdp.software.license.agreement.linkname").put("order","3").put("href","/LicenseAgreement.do?operation=showlist")) //NO I18N
				.put(new JSONObject().put("display_name","sdp.inventory.lhsViews.sl").put("order","4").put("href","/SoftwareLicenseListView.do?action=view")) //NO I18N
				.put(new JSONObject().put("display_name","ae.admin.o365").put("order","5").put("href","/ui/software/office365")) //NO I18N
				.put(new JSONObject().put("display_name","sdp.common.leftnav.ServicePacks").put("order","6").put("href","/HotfixListView.do?action=view"))); //NO I18N

		// The two barcode items use orders "1" and "3"; no item has "2".
		LEFT_NAV_OTHER_CATEEGORIES.put("barcode",new JSONArray().put(new JSONObject().put("display_name","ae.barcode.generation").put("order","1").put("href","/BarcodeScanAction.do?method=showHome"))
                            .put(new JSONObject().put("display_name","ae.barcode.history").put("order","3").put("href","/BarcodeScanAction.do?method=history")));

        LEFT_NAV_OTHER_CATEEGORIES.put("groups",new JSONArray().put(new JSONObject().put("display_name","sdp.inventory.breadcrumb.managegroups").put("order","1").put("href","/ManageGroups.do?mode=get"))
                            .put(new JSONObject().put("display_name","sdp.inventory.breadcrumb.newgroups").put("order","2").put("href","/GroupResourcesDef.do?mode=get")));

		// Added without any condition, unlike the two tabs added inside the try below.
		LEFT_NAV_OTHER_CATEEGORIES.put("asset_replenishment",new JSONArray().put(new JSONObject().put("display_name","asset.replenishments.title").put("order","1").put("key","asset_replenishment").put("href","/ui/asset_replenishment"))); //NO I18N
		// An exception escaping a static initializer fails class initialization with
		// ExceptionInInitializerError, after which the class cannot be used. Catching here means a
		// failed check only leaves these two tabs out.
		try {
			if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				LEFT_NAV_OTHER_CATEEGORIES.put("asset_acknowledgement",new JSONArray().put(new JSONObject().put("display_name","sdp.admin.assetmgt.Acknowledgment.config").put("order","1").put("key","asset_acknowledgement").put("href","/ui/asset_acknowledgement?view=assets"))); //NO I18N
				LEFT_NAV_OTHER_CATEEGORIES.put("my_assets",new JSONArray().put(new JSONObject().put("display_name","common.myassets").put("order","1").put("key","my_assets").put("href","/ui/myassets?mode=get&view=owned_assets"))); //NO I18N
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"Exception in adding asset_acknowledgement tab in SDP",e);
		}

		// An empty JSONObject rather than an array, so a reader that iterates every value must
		// check its type.
		LEFT_NAV_OTHER_CATEEGORIES.put("summary",new JSONObject());

        LEFT_NAV_TOP_CATEGORIES = new ArrayList<>();
        // Summary is always the first top entry. Double-brace HashMaps are anonymous subclasses,
        // so getClass on these maps is not HashMap itself.
        LEFT_NAV_TOP_CATEGORIES.add(new HashMap<String,Object>(){{
            put("display_key","update.summary");
			put("icon","/images/asset-summary.svg");
            put("href","/InventoryHome.do?module=summary");
			put("id","summary");
			put("tabName","summary");
        }});
		// A separate try per check means a failure here drops only the my_assets top entry.
		try {
			if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				LEFT_NAV_TOP_CATEGORIES.add(new HashMap<String, Object>() {{
					put("display_key", "common.myassets");
					put("icon", "/images/ae-myasset.svg");
					put("tabName","my_assets");
					put("id","my_assets");
					put("href", "/ui/myassets?mode=get&view=owned_assets");
				}});
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"Exception in adding myassets tab in SDP",e);
		}


		LEFT_NAV_BOTTOM_CATEGORIES = new ArrayList<>();
		// The software group's children are flat maps with display_key, href and id; the ids start
		// with "Software_".
		LEFT_NAV_BOTTOM_CATEGORIES.add(new HashMap<String, Object>(){{
			put("display_key","sdp.inventory.breadcrumb.softwareDetail");
			put("icon","/images/asset-software.svg");
            put("tabName","software");
			put("children", new ArrayList<HashMap<String,String>>(){{
				add(new HashMap<String, String>() {{ put("display_key", "sdp.inventory.lhsViews.sw"); put("href", "/SoftwareListView.do"); put("id","Software_list"); }});
				add(new HashMap<String, String>() {{ put("display_key", "sdp.inventory.breadcrumb.software"); put("href", "/SoftwareHome.do?operation=showhomepage"); put("id","Software_home"); }});
				add(new HashMap<String, String>() {{ put("display_key", "sdp.software.license.agreement.linkname"); put("href", "/LicenseAgreement.do?operation=showlist"); put("id","Software_show"); }});
				add(new HashMap<String, String>() {{ put("display_key", "sdp.inventory.lhsViews.sl"); put("href", "/SoftwareLicenseListView.do?action=view"); put("id","Software_licence"); }});
				add(new HashMap<String, String>() {{ put("display_key", "sdp.common.leftnav.ServicePacks"); put("href", "/HotfixListView.do?action=view"); put("id","Software_hotfix"); }});
				add(new HashMap<String, String>() {{ put("display_key", "ae.admin.o365"); put("href", "/ui/software/office365"); put("id","Software_o365");}});
			}});
		}});

		// Loan children use ids loan_reg, asset_loan, loan_list and lease_expired. These differ
		// from the ids at 387 to 390, which cover the same pages.
		LEFT_NAV_BOTTOM_CATEGORIES.add(new HashMap<String,Object>(){{
            put("display_key","sdp.asset.loan.title");
			put("icon","/images/asset-loan.svg");
            put("tabName","asset_loan");
			put("children", new ArrayList<HashMap<String,String>>(){{
                add(new HashMap<String, String>() {{ put("display_key", "sdp.asset.loan.registry"); put("href", "/ui/asset_loans?view=all"); put("id","loan_reg"); }});
				add(new HashMap<String, String>() {{ put("display_key", "sdp.inventory.assetListViewAction.leasedAssetsFilter"); put("href", "/ui/asset_loans?view=loaned_assets"); put("id","asset_loan"); }});
				add(new HashMap<String, String>() {{ put("display_key", "sdp.asset.loan.loanableAssets"); put("href", "/ui/asset_loans?view=loanable_assets"); put("id","loan_list"); }});
				add(new HashMap<String, String>() {{ put("display_key", "sdp.inventory.home.leaseExpiredAssets"); put("href", "/ui/asset_loans?view=expired_assets"); put("id","lease_expired"); }});
                }});
        }});

		// Two levels deep: each child is a group with its own "children" list of leaf maps, so a
		// reader must handle nested groups as well as plain leaves.
		LEFT_NAV_BOTTOM_CATEGORIES.add(new HashMap<String,Object>(){{
			put("display_key","booking.loan.title");
			put("icon","/images/asset-loan.svg");
			put("tabName","booking_loan");
			put("children", new ArrayList<HashMap<String,Object>>(){{
				add(new HashMap<String, Object>() {{
					put("display_key", "booking.title");
					put("children", new ArrayList<HashMap<String,String>>(){{
						add(new HashMap<String, String>() {{
							put("display_key", "booking.registry"); put("href", "/ui/assets/bookings?mode=list"); put("id","booking_registry"); }}); 
						add(new HashMap<String, String>() {{ put("display_key", "booking.settings"); put("href", "/ui/assets/bookings?mode=settings#specification"); put("id","booking_settings"); }});
					}});
				}});
				add(new HashMap<String, Object>() {{
					put("display_key", "sdp.asset.loan.title");
					put("children", new ArrayList<HashMap<String,String>>(){{
						add(new HashMap<String, String>() {{ put("display_key", "sdp.asset.loan.registry"); put("href", "/ui/asset_loans?view=all"); put("id","loan_registry"); }});
						add(new HashMap<String, String>() {{ put("display_key", "sdp.inventory.assetListViewAction.leasedAssetsFilter"); put("href", "/ui/asset_loans?view=loaned_assets"); put("id","loaned_assets"); }});
						add(new HashMap<String, String>() {{ put("display_key", "sdp.asset.loan.loanableAssets"); put("href", "/ui/asset_loans?view=loanable_assets"); put("id","loanable_assets"); }});
						add(new HashMap<String, String>() {{ put("display_key", "sdp.inventory.home.leaseExpiredAssets"); put("href", "/ui/asset_loans?view=expired_assets"); put("id","loan_expired"); }});
					}});
				}});
			}});
		}});
		// A flat entry whose own href points at the page, with no children.
		LEFT_NAV_BOTTOM_CATEGORIES.add(new HashMap<String,Object>(){{
			put("display_key","asset.replenishments.title");
			put("icon","/images/asset-replenishment.svg");
			put("tabName","asset_replenishment");
			put("id","asset_replenishment");
			put("href","/ui/asset_replenishment");
		}});

		// When the check passes, this entry goes between replenishment and barcode, so barcode
		// sits at index 5 instead of 4 and groups shifts by one as well.
		try {
			if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				LEFT_NAV_BOTTOM_CATEGORIES.add(new HashMap<String, Object>() {{
					put("display_key", "sdp.admin.assetmgt.Acknowledgment.config");
					put("icon", "/images/ae-acknowledgment.svg");
					put("tabName","asset_acknowledgement");
					put("id","asset_acknowledgement");
					put("href", "/ui/asset_acknowledgement?view=assets");
				}});
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"Exception in adding asset acknowledgement tab in SDP",e);
		}
		// Barcode children carry display_value as well as display_key, unlike the children of
		// other groups.
		LEFT_NAV_BOTTOM_CATEGORIES.add(new HashMap<String,Object>(){{
			put("display_key","barcode.qrcode.name.plural");
			put("icon","/images/asset-barcode.svg");
			put("tabName","barcode");
			put("children", new ArrayList<HashMap<String,Object>>(){{
				add(new HashMap<String, Object>() {{
					put("display_key", "barcode.left.nav.home.search.key");// scan page
					put("display_value", "barcode.qrcode.home.page.header");
					put("href", "/ui/asset_barcode/barcode_module?mode=home");
					put("id","barcode_scan");
				}});
				add(new HashMap<String, Object>() {{
					put("display_key", "barcode.left.nav.history.search.key");// history page
					put("display_value", "ae.barcode.history");
					put("href", "/ui/asset_barcode/barcode_module?mode=history");
					put("id","barcode_history");
				}});
			}});
		}});
		// Always the last entry in the bottom list.
		LEFT_NAV_BOTTOM_CATEGORIES.add(new HashMap<String,Object>(){{
			put("display_key","sdp.inventory.breadcrumb.groups");
			put("icon","/images/asset-groups.svg");
			put("tabName","groups");
			put("href","/ManageGroups.do?mode=get");
			put("id","groups");
		}});

		// Thirteen names in a fixed order; the list stays mutable.
		WS_SUBENTITY_LIST = new ArrayList<>();
		WS_SUBENTITY_LIST.add("processors");
		WS_SUBENTITY_LIST.add("motherboards");
		WS_SUBENTITY_LIST.add("user_accounts");
		WS_SUBENTITY_LIST.add("memory_modules");
		WS_SUBENTITY_LIST.add("hard_disks");
		WS_SUBENTITY_LIST.add("logical_drives");
		WS_SUBENTITY_LIST.add("physical_drives");
		WS_SUBENTITY_LIST.add("printer_details");
		WS_SUBENTITY_LIST.add("mouse");
		WS_SUBENTITY_LIST.add("video_card");
		WS_SUBENTITY_LIST.add("monitors");
		WS_SUBENTITY_LIST.add("ports");
		WS_SUBENTITY_LIST.add("usb_controllers");
		
		// Sub-entity names kept apart from the workstation ones above.
		ASSET_SUBENTITY_LIST = new ArrayList<>();
		ASSET_SUBENTITY_LIST.add("network_adapters");
		ASSET_SUBENTITY_LIST.add("device_type");
		ASSET_SUBENTITY_LIST.add("ci");

		// Five field names; a membership test must use the exact lowercase names.
		EXCLUDE_FIELD_LIST = new ArrayList<>();
		EXCLUDE_FIELD_LIST.add("purchase_order_no");
		EXCLUDE_FIELD_LIST.add("description");
		EXCLUDE_FIELD_LIST.add("free_slots");
		EXCLUDE_FIELD_LIST.add("disk_space");
		EXCLUDE_FIELD_LIST.add("mac_address");

		/*Hashmap for asset import additional fields*/
		ASSET_IMPORT_FIELDS_HASHMAP = new HashMap<>();
		// Arrays.asList gives a fixed-size view whose add throws. Each module's list is copied
		// into a new ArrayList, so the stored lists can grow.
		String assetArrayList[] = new String[] { "asset_tag", "org_serial_number", "barcode", "vendor",
				"purchase_cost", "acquisition_date", "warranty_expiry", "expiry_date", "description", "ip_address",
				"mac_address", "state", "user_login_name", "user_domain", "user", "department", "used_by_asset",
				"site", "location", "sys_name", "sys_location", "sys_uptime", "sys_description",
				"discovered_serial_number" };
		ASSET_IMPORT_FIELDS_HASHMAP.put("asset_asset", new ArrayList<>(Arrays.asList(assetArrayList)));

		// Computer fields cover BIOS, OS, processor and disk details, keyboard_type and
		// mouse_type.
		String computerArrayList[] = new String[] { "service_tag", "bios_name", "last_logged_user", "bios_version",
				"bios_date", "bios_manufacturer", "sm_bios_version", "physical_memory", "virtual_memory", "domain",
				"logical_cpu_count", "ram_slots_count", "os_name", "os_version", "service_pack", "product_id",
				"build_number", "system_type", "os_license_type", "os_license_status", "os_system_drive",
				"processor_name", "speed", "hdd_model", "hdd_serialno", "disk_capacity", "keyboard_type",
				"mouse_type" };
		ASSET_IMPORT_FIELDS_HASHMAP.put("asset_computer", new ArrayList<>(Arrays.asList(computerArrayList)));

		String firewallArrayList[] = new String[] { "firmware" };
		ASSET_IMPORT_FIELDS_HASHMAP.put("asset_firewall", new ArrayList<>(Arrays.asList(firewallArrayList)));

		// Twelve fields for the cisco_ip_phone module. pool_free_memory, system_free_memory and
		// heap_free_memory also appear in the memory-unit lists below.
		String ciscoIPPhoneArrayList[] = new String[] { "phone_dn", "version", "fips_mode_enabled", "message_waiting",
				"boot_load_id", "pool_free_memory", "hardware_revision", "system_free_memory", "app_load_id",
				"heap_free_memory", "unique_device_identifier", "timezone" };
		ASSET_IMPORT_FIELDS_HASHMAP.put("asset_cisco_ip_phone", new ArrayList<>(Arrays.asList(ciscoIPPhoneArrayList)));

		String ipsArrayList[] = new String[] { "hardware_version", "software_version" };
		ASSET_IMPORT_FIELDS_HASHMAP.put("asset_ips", new ArrayList<>(Arrays.asList(ipsArrayList)));

		// Mobile-device fields include model, which the router list also uses.
		String mobileDevicesArrayList[] = new String[] { "model", "imei", "firmware_version", "ud_id", "serial_number",
				"available_capacity", "total_capacity", "mobile_os_type", "build_version", "os_version",
				"hardware_encryption" };
		ASSET_IMPORT_FIELDS_HASHMAP.put("asset_mobile_device", new ArrayList<>(Arrays.asList(mobileDevicesArrayList)));

		String ntpArrayList[] = new String[] { "os_version", "system_type" };
		ASSET_IMPORT_FIELDS_HASHMAP.put("asset_ntp", new ArrayList<>(Arrays.asList(ntpArrayList)));

		String printerArrayList[] = new String[] { "printer_serial_number", "memory_type", "memory_capacity" };
		ASSET_IMPORT_FIELDS_HASHMAP.put("asset_printer", new ArrayList<>(Arrays.asList(printerArrayList)));

		String rackArrayList[] = new String[] { "rack_in_use", "assigned_to", "rack_unit", "foot_print",
				"power_consumption" };
		ASSET_IMPORT_FIELDS_HASHMAP.put("asset_rack", new ArrayList<>(Arrays.asList(rackArrayList)));

		// A field name can appear under several modules: os_version is listed for mobile, ntp,
		// router, storage and switch, and config_register for router and switch. A field name
		// alone does not identify its module.
		String routerArrayList[] = new String[] { "firmware_revision", "os_version", "estimated_bandwidth", "cpu",
				"os_type", "flash_size", "dram_size", "nvram_size", "config_register", "cpu_revision", "model" };
		ASSET_IMPORT_FIELDS_HASHMAP.put("asset_router", new ArrayList<>(Arrays.asList(routerArrayList)));

		String storageDevicesArrayList[] = new String[] { "storage_device_type", "os_version", "model_number",
				"allocated_disks", "total_disk", "spared_disk", "failed_disk", "number_of_drives", "volume",
				"total_capacity", "total_aggregate", "firmware" };
		ASSET_IMPORT_FIELDS_HASHMAP.put("asset_storage_device",
				new ArrayList<>(Arrays.asList(storageDevicesArrayList)));

		String switchArrayList[] = new String[] { "config_register", "cpu", "estimated_bandwidth", "cpu_type",
				"flash_size", "dram_size", "nvram_size", "firmware_revision", "num_ports", "os_version", "os_type",
				"processor_board_id" };
		ASSET_IMPORT_FIELDS_HASHMAP.put("asset_switch", new ArrayList<>(Arrays.asList(switchArrayList)));

		String upsArrayList[] = new String[] { "battery_time_remaining", "battery_capacity", "battery_current",
				"battery_voltage", "firmware" };
		ASSET_IMPORT_FIELDS_HASHMAP.put("asset_ups", new ArrayList<>(Arrays.asList(upsArrayList)));

		String videoEncoderArrayList[] = new String[] { "firmware" };
		ASSET_IMPORT_FIELDS_HASHMAP.put("asset_video_encoder",
				new ArrayList<>(Arrays.asList(videoEncoderArrayList)));

		/* HashMap for memory units in asset modules */
		ASSET_MODULE_MEMORY_FIELDS=new HashMap<>();
		// Only KB and MB have fields, but all six unit keys are present, so get on any of them
		// returns a list, never null. To find a field's unit, scan the lists: flash_size is found
		// under MB, nvram_size under KB.
		ArrayList<String> KBList=new ArrayList<>();
		KBList.add("pool_free_memory");
		KBList.add("nvram_size");
		ArrayList<String> MBList=new ArrayList<>();
		MBList.add("system_free_memory");
		MBList.add("heap_free_memory");
		MBList.add("cpu");
		MBList.add("flash_size");
		MBList.add("memory_reservation");
		MBList.add("memory_limit");
		ASSET_MODULE_MEMORY_FIELDS.put("B", new ArrayList<>());
		ASSET_MODULE_MEMORY_FIELDS.put("KB", KBList);
		ASSET_MODULE_MEMORY_FIELDS.put("MB", MBList);
		ASSET_MODULE_MEMORY_FIELDS.put("GB", new ArrayList<>());
		ASSET_MODULE_MEMORY_FIELDS.put("TB", new ArrayList<>());
		ASSET_MODULE_MEMORY_FIELDS.put("PB", new ArrayList<>());

		/* Remote control settings */
		REMOTE_CONTROL_SETTINGS=new JSONArray();
		// Both settings need the same role, "AERemoteControl"; name holds a resource key and key
		// holds the action.
		REMOTE_CONTROL_SETTINGS.put(new JSONObject().put("name", "sdp.inventory.remote.changecredential").put("key", "change_credential").put("role", "AERemoteControl"));
		REMOTE_CONTROL_SETTINGS.put(new JSONObject().put("name", "common.help").put("key", "help").put("role","AERemoteControl"));

		
		/* ASSETCI START */
		ASSET_ENTITY_LIST = new ArrayList<String>() {{ add("asset"); add("workstation"); add("assetci"); add("workstationci"); add("virtual_host"); add("virtual_machine");}};

		// isMSPLicense is called once, while the class is initialized, so "account" is present or
		// absent for as long as the class stays loaded. This call is not wrapped in a try like the
		// build checks above.
		ASSET_UDF_REQUIRED_FIELDS = new ArrayList<String>() {{ add("name"); add("barcode"); add("asset_tag"); add("state");add("module"); add("product");add("user");add("site");add("department");add("vendor");add("virtual_machines");if(ServiceDeskUtil.isMSPLicense()) add("account");}};
		
		// Two fields, created_time and id, marked as not required for vendor custom fields.
		VENDOR_UDF_UNREQUIRED_FIELDS = new ArrayList<String>() {{ add("created_time"); add("id");}};
		
		// Five department fields marked as not required, including linked_entity and
		// linked_instance.
		DEPARTMENT_UDF_UNREQUIRED_FIELDS = new ArrayList<String>() {{add("id"); add("deleted"); add("linked_entity"); add("linked_instance");add("attachments");}};
		
		
		/* Asset Barcode Fields   */
		ASSET_FIELDS_FOR_BARCODE_LABEL =  new ArrayList<String>() {{ add("type"); add("state"); add("barcode"); add("asset_tag"); add("name"); add("region"); add("acquisition_date"); add("warranty_expiry"); add("expiry_date"); add("vendor"); add("mac_addresses"); add("purchase_cost"); add("product"); add("org_serial_number"); add("ip_addresses"); add("site"); add("product_type"); add("discovered_serial_number"); add("location"); add("category");}};

		// Eight fields, each of which also appears in ASSET_FIELDS_FOR_BARCODE_LABEL.
		ASSET_REFER_FIELDS_FOR_BARCODE = new ArrayList<String>() {{ add("type"); add("state");add("region"); add("vendor"); add("product"); add("site"); add("product_type"); add("category");}};


	}
}
