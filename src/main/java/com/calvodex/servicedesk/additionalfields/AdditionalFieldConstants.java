/*
 * Defines the string keys, database column names, lookup tables, type groupings and validation
 * patterns that additional-field code shares by name. Most members are plain string constants. The
 * collections are filled once, by the two static initializer blocks that run when the class loads,
 * so any code that reads a static member sees them already populated. The inline-image predicate
 * links this class to AdditionalFieldUtil. All members are static and are shared by every caller
 * in the JVM.
 */
package com.calvodex.servicedesk.additionalfields;

import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.entity.Constraint;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

import static com.calvodex.common.util.CustomModuleConstants.CustomFieldType.*;
import static com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil.isInlineImageSupportForField;

/**
 * Holds only static members, so callers reference them through the class name and never create an
 * instance.
 */
public class AdditionalFieldConstants {

    public static final String IDS = "ids";
    public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String INDEX = "index";
	public static final String TABLE_NAME = "table_name";
	public static final String FIELD_TYPES = "field_types";
	public static final String AGENT="agent";
	public static final String LICENSE_MODULE="license_module";
	public static final String ENTITIES_TO_REFER="entities_to_refer";
	public static final String SAVE_SELECTABLE_VALUE_AS_TEXT="save_selectable_value_as_text";
    public static final String GENERAL="general";
	public static final String ALLOW_OPTIONS_ADDITIONAL_ATTRIBUTE = "allow_options_additional_attribute";

	/**
	 * Option-count limit keys, one for each of the four selectable types; only the checkbox and
	 * multi-select types also get a "max allowed to select" key, since only they accept more than
	 * one chosen value.
	 */
	public static final String PICKLIST_OPTIONS_LIMIT="picklist_options_limit";
	public static final String RADIO_OPTIONS_LIMIT="radio_options_limit";
	public static final String CHECKBOX_OPTIONS_LIMIT="checkbox_options_limit";
	public static final String MULTI_SELECT_OPTIONS_LIMIT="multi_select_options_limit";
	public static final String MAX_CHECKBOX_OPTIONS_ALLOWED_TO_SELECT="max_checkbox_options_allowed_to_select";
	public static final String MAX_MULTI_SELECT_OPTIONS_ALLOWED_TO_SELECT="max_multi_select_options_allowed_to_select";
	public static final String ROLES="roles";
	public static final String OPTIONS_HAS_IMAGE = "options_has_image";

	public static final String SLINE_CHAR_LIMIT = "sline_char_limit";
	public static final String MLINE_CHAR_LIMIT = "mline_char_limit";
	public static final String DISPLAY_NAME_CHAR_LIMIT = "display_name_char_limit";
    public static final String DISPLAY_NAME_MIN_CHAR_LIMIT = "display_name_min_char_limit";

	public static final String ADDITIONAL_ENTITIES_FOR_COLUMN_CREATION="additional_entities_for_column_creation";
	public  final static String ADDITIONAL_ATTRIBUTES="additional_attributes";
	public static final String OPTIONS_ADDITIONAL_ATTRIBUTE_CONFIG = "options_additional_attribute_config";
	public static final String PICTURES = "pictures";
	public  final static String PRECISION="precision";

	/**
	 * The ARC_ pairs have the same shape as CURRENT_TABLES and CURRENT_MULTI_SELECT_TABLES, with
	 * values prefixed by archived_request_.
	 */
	public static final String CURRENT_TABLES = "current_tables";
	public static final String CURRENT_MULTI_SELECT_TABLES = "current_multi_select_tables";
	public static final String ARC_CURRENT_TABLES = "archived_request_current_tables";
	public static final String ARC_CURRENT_MULTI_SELECT_TABLES = "archived_request_current_multi_select_tables";
	public static final String ADD_FIELD_TO_MICKEY_CLIENT_LIST_VIEW ="add_field_to_mickey_list_view";
	public static final String MICKEY_CLIENT_VIEW_NAME ="mickey_client_view_name";
	public static final String MAX_OPTION_NAME_CHAR_LIMIT = "max_option_name_char_limit";
	public static final String FIELD_REFERENCE_EXIST="field_reference_exist";
	public static final String UDF_FIELD="udf_field";
	public static final String OPTION = "option";
	public static final String COLUMN_NAME ="column_name";
    public static final String DISPLAY_NAME="display_name";
    public static final String ADMIN_LABEL="admin_label";
    public static final String DESCRIPTION="description";
	public static final String FIELD_TYPE="field_type";


	public final static String FIXED_LENGTH="fixed_length";
	public final static String ONLY_NUMERIC="only_numeric";
	public final static String DEFAULT_VALUE="default_value";
	public final static String IS_PII="is_pii";
	public final static String IS_ENCRYPTED="is_encrypted";
	public final static String CATEGORY="category";
	public final static String ENTITY_CATEGORY="entity_category";
	public final static String REFERENCE_ENTITY="reference_entity";
	public final static String REFERENCE_ENTITY_ALLOWED="reference_entity_allowed";
	public final static String REFER_FIELD="refer_field";
	public final static String FIELD_GROUP="field_group";
	public final static String FK_CONSTRAINT="fk_constraint";
	public final static String CRITERIA="criteria";
	public final static String MODULE="module";
	public final static String IS_UDF="is_udf";
	public static final String STATUS="status";
	public static final String DRAFT="draft";
	public static final String PUBLISHED="published";
	public static final String ENTITY_STATUS = "entity_status";
	/**
	 * The value is details_page, which shares no words with the constant name, so a search for the
	 * literal will not find this constant by name.
	 */
	public static final String UDF_FOR_WITH_SUSPENDED = "details_page";
	public static final String SUSPENDED="suspended";
	/**
	 * The stored value is retired; code that compares statuses must use this constant rather than
	 * a literal spelled after its name.
	 */
	public static final String RETRIED="retired";
	public static final String INTERNAL_NAME="internal_name";
	public static final String OPTIONS="options";
	public static final String TYPE_WISE_COUNT = "type_wise_count";
	public static final String TOTAL_FIELDS = "total_fields";
	public static final String MAX_FIELDS = "max_fields";

	public static final String LIST_INFO= "list_info";
	public static final String SEARCH_CRITERIA = "search_criteria";
	public static final String AVAILABLE_FIELDS = "available_fields";
	public static final String MAX_COLUMNS = "max_columns";
	public static final String CURRENT_TABLE = "current_table";
	public static final String CURRENT_MULTISELECT_TABLE = "current_multiselect_table";
	public static final String REPORT_SUBMODULES = "report_submodules";

	public static final String RTA_TABLE = "rta_table";
	public static final String RESTRICT = "restrict";
	public static final String CASCADE = "cascade";
	public static final String SET_DEFAULT="set_default";
	public static final String SET_NULL="set_null";
	/**
	 * Filled in the first static block with exactly four entries, matching the initial capacity.
	 * Single-choice types swap only with each other (Pick List with Radio) and multi-choice types
	 * only with each other (MultiSelect with CheckBox). A lookup of any other type, such as a
	 * numeric type, returns null.
	 */
	public static final Map<String, String> CHANGEABLE_FIELDS_MAP = new HashMap<>(4);
	/**
	 * A bidirectional map, so both get(2) giving set_null and getKey("cascade") giving 1 work.
	 * Values must stay unique, because putting a value that is already present removes its earlier
	 * key.
	 */
	public static final BidiMap<Integer, String> FK_CONSTRAINTS = new DualHashBidiMap();
	/**
	 * These entries are the same display-form strings as the keys of CHANGEABLE_FIELDS_MAP.
	 * Arrays.asList gives a fixed-size list, so add or remove throws
	 * UnsupportedOperationException.
	 */
	public final static List<String> SELECTABLE_FIELD_TYPES = Arrays.asList("Pick List", "Radio", "MultiSelect", "CheckBox");

	public static final String BASE_TABLE="base_table";
	public static final String PK_COLUMN="pk_column";
	public  static final String CAN_BE_REFERRED = "can_be_referred";

	public static final String FIELD="field";
	public static final String MAX_RANGE= "max_range";
	public static final String MIN_RANGE= "min_range";
	public static final String PREV_VALUE = "previous_value";
	public static final String CURRENT_VALUE = "current_value";
	public static final String PII_ENABLED= "pii_enabled";
	public static final String ENCRYPT_ENABLED= "encrypt_enabled";
	public static final String FIELD_SHAREABLE= "field_shareable";
	public static final String TOTAL="total";
	public static final String AVAILABLE_COUNT="available";
	public static final String USED_COUNT="used";
	public static final String MAX_LIMIT = "max_limit";
	public static final String SORT_ORDER="sort_order";
	public static final String OPTION_ENTITY="option_entity";
	public static final String DELETED = "deleted";

	public static final String PARTIAL_DATA="_UDF_PARTIAL_DATA";
	public static final String REFERENCE_ENTITY_PREVIEW ="reference_entity_preview";

	public static final String FIELD_STATUS="field_status";
	public static final String PICKLISTID = "PickListID";
	public static final String TABLENAME = "TABLENAME";
	public static final String COLUMNNAME = "COLUMNNAME";
	public static final String FIELD_ID = "FIELD_ID";
	public static final String VALUE = "VALUE";
	public static final String VALUE_INDEX = "VALUE_INDEX";
	public static final String IS_DELETED = "IS_DELETED";
	public static final String ATTRIBUTE_1 = "ATTRIBUTE_1";
	public static final String ATTRIBUTE_2 = "ATTRIBUTE_2";
	public static final String ATTRIBUTE_3 = "ATTRIBUTE_3";
	public static final String ATTRIBUTE_4 = "ATTRIBUTE_4";
	public static final String ATTRIBUTE_5 = "ATTRIBUTE_5";
	/**
	 * Filled in the static block below in order ATTRIBUTE_1 to ATTRIBUTE_5, so index i holds
	 * ATTRIBUTE_(i+1) and the size is 5 once the class has loaded.
	 */
	public static final List<String> ADDITIONAL_ATTRIBUTES_COLUMNS = new ArrayList<>();
	static {
		// The integer codes are fixed by this order: a stored 0 reads back as restrict and a
		// stored 3 as set_default. Renumbering would change the meaning of any code already saved.
		FK_CONSTRAINTS.put(0, RESTRICT);
		FK_CONSTRAINTS.put(1, CASCADE);
		FK_CONSTRAINTS.put(2, SET_NULL);
		FK_CONSTRAINTS.put(3, SET_DEFAULT);
		CHANGEABLE_FIELDS_MAP.put("Pick List", "Radio");
		CHANGEABLE_FIELDS_MAP.put("MultiSelect", "CheckBox");
		CHANGEABLE_FIELDS_MAP.put("Radio", "Pick List");
		CHANGEABLE_FIELDS_MAP.put("CheckBox", "MultiSelect");
		ADDITIONAL_ATTRIBUTES_COLUMNS.add(ATTRIBUTE_1);
		ADDITIONAL_ATTRIBUTES_COLUMNS.add(ATTRIBUTE_2);
		ADDITIONAL_ATTRIBUTES_COLUMNS.add(ATTRIBUTE_3);
		ADDITIONAL_ATTRIBUTES_COLUMNS.add(ATTRIBUTE_4);
		ADDITIONAL_ATTRIBUTES_COLUMNS.add(ATTRIBUTE_5);
	}

	public static final String MEDIAID = "MEDIAID";

	public static final String UDF_REFER_ENTITY_FIELDS = "udf_refer_entity_fields";
	public static final String OPTION_INDEX = "option_index";
	public static final String DATE_FIELDS = "date_fields";
	public static final String ATTACHMENT_FIELDS = "attachment_fields";
	public static final String LARGE_TEXT_FIELDS = "large_text_fields";
	public static final String BOOLEAN_FIELDS = "boolean_fields";
	public static final String SINGLE_SELECT_FIELDS = "single_select_fields";
	public static final String MULTI_SELECT_FIELDS = "multi_select_fields";
	public static final String NUMERIC_FIELDS = "numeric_fields";
	public static final String TEXT_FIELDS = "text_fields";

	/**
	 * No CustomFieldType appears in more than one of these eight lists, so a type belongs to at
	 * most one category. Each list pairs with one of the category keys above, such as
	 * NUMERIC_FIELDS or TEXT_FIELDS.
	 */
	public static final List<CustomModuleConstants.CustomFieldType> NUMERIC_FIELD_TYPES = Arrays.asList(NUMERIC, DECIMAL, PERCENT);
	public static final List<CustomModuleConstants.CustomFieldType> TEXT_FIELD_TYPES = Arrays.asList(SINGLE_LINE, PHONE, EMAIL, URL, COLOR);
	public static final List<CustomModuleConstants.CustomFieldType> DATE_FIELD_TYPES = Arrays.asList(DATE_TIME, DATE);
	public static final List<CustomModuleConstants.CustomFieldType> ATTACHMENT_FIELD_TYPES = Arrays.asList(ATTACHMENT);
	public static final List<CustomModuleConstants.CustomFieldType> LARGE_TEXT_FIELD_TYPES = Arrays.asList(MULTI_LINE, HTML);
	public static final List<CustomModuleConstants.CustomFieldType> BOOLEAN_FIELD_TYPES = Arrays.asList(BOOLEAN);
	public static final List<CustomModuleConstants.CustomFieldType> SINGLE_SELECT_FIELD_TYPES = Arrays.asList(PICK_LIST, RADIO);
	public static final List<CustomModuleConstants.CustomFieldType> MULTI_SELECT_FIELD_TYPES = Arrays.asList(MULTI_SELECT, CHECK_BOX);

	public static final String UDF="udf";

	public static final String IS_INLINE_IMAGE_SUPPORTED="is_inline_image_supported";
	public static final String ID="id";
	/**
	 * The && short-circuits, so the cast to DynamicField happens only after the type check passes.
	 * Any HTML field given to the predicate must therefore be a DynamicField, or the cast throws
	 * ClassCastException.
	 */
	public static final Predicate<? super Field> INLINE_IMAGE_SUPPORTED_HTML_FIELDS = field -> (field.getFieldType().equals(FieldType.HTML) && isInlineImageSupportForField((DynamicField) field));
	/**
	 * The key's value is identical to the constant's own name.
	 */
	public static final String INLINE_IMAGE_SUPPORTED_HTML_FIELDS_CACHE_KEY = "INLINE_IMAGE_SUPPORTED_HTML_FIELDS_CACHE_KEY";

	/**
	 * Allows an optional sign, at most five integer digits and an optional fraction of one or two
	 * digits. So 12.5 and -.75 match, while 123456 (six digits) and 1.234 (three decimals) do not.
	 */
	public static final String REGEX_PERCENT="^[-+]?[0-9]{0,5}(\\.[0-9]{1,2})?$";
	/**
	 * Under a whole-string match such as String.matches, it allows up to thirteen integer digits
	 * and any number of fraction digits. So 1234.56789 passes but a fourteen-digit integer fails.
	 */
	public static final String REGEX_DECIMAL="^[-+]?[0-9]{0,13}(\\.[0-9]+)?";
	/**
	 * Accepts one or more of letters, digits, hyphen, parentheses, space and plus, in any order. A
	 * value containing a dot or a comma fails.
	 */
	public static final String REGEX_PHONE="^([0-9A-Za-z\\-\\(\\)\\ \\+])+$";
	/**
	 * The first character must be a word character, followed by an @ and a domain part. The value
	 * must end in a dot and 2 to 22 letters, optionally followed by up to two more
	 * dot-and-two-letter labels, such as a country suffix.
	 */
	public static final String REGEX_EMAIL="^[\\w]([\\w\\-\\.\\+\\'\\/]*)@([\\w\\-\\.]*)(\\.[a-zA-Z]{2,22}(\\.[a-zA-Z]{2}){0,2})$";
	/**
	 * The four underscore keys here equal the values of PRECISION, SORT_ORDER, MIN_RANGE and
	 * MAX_RANGE, so lookups with those constants succeed. The length keys use hyphens instead
	 * (max-len, min-len).
	 */
	public static final Map<String, String> DEFAULT_FIELD_ATTRIBUTES_VS_DISPLAYNAME = new HashMap<>();
	public static final String PORTAL = "portal";

	public static final String UDF_PREFIX="udf_";
	public static final String IS_UDF_PREFIX_SUPPORTED="is_udf_prefix_supported";
	/**
	 * Holds a single entry, filled in the second static block; a lookup of any property other than
	 * precision returns null.
	 */
	public static final  Map<String, String> PROPERTY_NAME_VS_FW_NAME = new HashMap<>();
	/**
	 * These two limits give the allowed API name length, with 2 as the lower bound and 50 as the
	 * upper.
	 */
	public static final int MAX_LEN_FOR_API_NAME = 50;
	public static final int MIN_LEN_FOR_API_NAME = 2;
	public static final String INTERNAL_API_NAME = "internal_api_name";

	public static final String FIELD_GROUP_DISPLAY_NAME = "field_group_display_name";
	public static final String FIELD_GROUP_ALLOWED_VALUES = "field_group_allowed_values";
	public static final String FIELD_GROUP_ALLOWED_VALUES_HREF = "field_group_allowed_values_href";
	public static final String MANDATORY_FIELD_GROUP = "mandatory_field_group";
	public static final String IS_FIELD_GROUP_EDITABLE = "is_field_group_editable";
	/**
	 * Entries are prefixes, each ending in an underscore: sys_total begins with the second entry,
	 * while system begins with none of them.
	 */
	public static final List<String> RESERVED_STARTS_FOR_API_NAME = Arrays.asList("s_", "sys_", "pf_");

	static {
		// The values are dotted key strings, and each is keyed by an attribute name.
		DEFAULT_FIELD_ATTRIBUTES_VS_DISPLAYNAME.put("max-len","admin.udf.additional.attribute.max.len");
		DEFAULT_FIELD_ATTRIBUTES_VS_DISPLAYNAME.put("min-len","admin.udf.additional.attribute.min.len");
		DEFAULT_FIELD_ATTRIBUTES_VS_DISPLAYNAME.put("precision","admin.udf.additional.attribute.precision");
		DEFAULT_FIELD_ATTRIBUTES_VS_DISPLAYNAME.put("sort_order","admin.udf.additional.attribute.sort.order");
		DEFAULT_FIELD_ATTRIBUTES_VS_DISPLAYNAME.put("min_range","admin.udf.additional.attribute.min.range");
		DEFAULT_FIELD_ATTRIBUTES_VS_DISPLAYNAME.put("max_range","admin.udf.additional.attribute.max.range");


		// Calls getConstraintStr at class load, so the Constraint.FieldConstraint enum is
		// initialized no later than this class.
		PROPERTY_NAME_VS_FW_NAME.put(PRECISION, Constraint.FieldConstraint.DECIMAL.getConstraintStr());
	}

}
