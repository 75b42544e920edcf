package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Holds the settings of one additional field as read from a form or API request. It also has the
 * type-mapping and validation helpers. Validation failures are recorded in responseObj instead of
 * being thrown.
 */
public class AdditionalFieldDetails{

	private static Logger logger = Logger.getLogger(AdditionalFieldDetails.class.getName());

    private Long columnAliasesId = null;
    private int length = 0;
    private int maxSize = 0;
    private String fieldtype = null;
    private String datatype = null;
    private String columnName = null;
    private String aliasname = null;
    private String description = null;
    private String defaultValue = null;
    private String adminLabel = null;
    private String module = null;
    private String subModule = null;
    /**
     * These are boxed, but the constructor sets each to false and the setters take primitives. So
     * the boolean getters never unbox a null.
     */
    private Boolean only_numbers = null;
    private String udfType = null;
    private Boolean iscommon = null;
    private Boolean isPII = null;
    private Boolean isEncrypted = null;
    private ArrayList pickListValues = null;
    private Boolean isPicklist_sorted = false;
    private Long entityId = null;

    private ArrayList updatedParams = null;


    public AdditionalFieldDetails()
    {
        // Strings start empty rather than null so that the isEmpty and equals checks in the
        // validators and type helpers work on a fresh object.
        aliasname = "";
        columnName = "";
        datatype = "";
        defaultValue = "";
        description = "";
        fieldtype = "";
        only_numbers = false;
        iscommon = false;
        isPII = false;
        isEncrypted = false;
        udfType = "UDF"; // No I18N
    }

    /**
     * map to get server field type for the client parameter passed
     */
    private static final Map<String, String> CLIENT_TO_SERVER_FIELD_TYPE_MAP = Collections.unmodifiableMap(initClientToServerFieldType());

    /**
     * @return initialized map for field type conversion from client to server
     */
    private static HashMap<String, String> initClientToServerFieldType() {
        // Keys are the client's lower-case names. Values are the server labels that the checks in
        // this class compare against, for example "pick_list" becomes "Pick List".
        HashMap<String, String> fieldTypeMap = new HashMap<>();
        fieldTypeMap.put("single_line", "Single Line"); //No I18N

        fieldTypeMap.put("pick_list", "Pick List"); //No I18N

        fieldTypeMap.put("multi_line", "Multi Line"); //No I18N

        fieldTypeMap.put("multi_select", "MultiSelect"); //No I18N

        fieldTypeMap.put("date/time", "Date/Time"); //No I18N

        fieldTypeMap.put("numeric", "Numeric"); //No I18N

        fieldTypeMap.put("decimal", "Decimal"); //No I18N

        fieldTypeMap.put("checkbox", "CheckBox"); //No I18N

        fieldTypeMap.put("radio", "Radio"); //No I18N

        fieldTypeMap.put("boolean", "Boolean"); //No I18N
        return fieldTypeMap;
    }

    public void setSubModule(String subModule) {
        this.subModule = subModule;
    }

    public String getSubModule() {
        return this.subModule;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public JSONObject listViewInfo = null;

    public void setListViewInfo(JSONObject listViewInfo) {
        this.listViewInfo = listViewInfo;
    }

    public JSONObject getListViewInfo() {
        return this.listViewInfo;
    }

    public Integer row_count = null;

    public void setRowCount(Integer row_count) {
        this.row_count = row_count;
    }

    public Integer getRowCount() {
        return this.row_count;
    }

    public String operation = null;

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getOperation() {
        return this.operation;
    }

    public ArrayList getUpdatedParams()
    {
        return updatedParams;
    }

    public void setUpdatedParams(ArrayList updatedParams)
    {
        this.updatedParams = updatedParams;

    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public String getUDFType()
    {
        return udfType;
    }

    public void setUDFtype(String udfType)
    {
        this.udfType = udfType;
    }

    public int getLength() {
        return length;
    }

    public Long getColumnAliasesId() {
        return columnAliasesId;
    }

    public void setColumnAliasesId(Long columnAliasesId) {
        this.columnAliasesId = columnAliasesId;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getFieldtype() {
        return fieldtype;
    }

    public void setFieldtype(String fieldtype) {
        this.fieldtype = fieldtype;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public String getColumnname() {
        return columnName;
    }

    public void setColumnname(String columnname) {
        this.columnName = columnname;
    }

    public String getAliasname() {
        return aliasname;
    }

    public void setAliasname(String aliasname) {
        this.aliasname = aliasname;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public ArrayList getPickListValues() {
        return pickListValues;
    }

    public void setPickListValues(ArrayList pickListValues) {
        this.pickListValues = pickListValues;
    }

    public boolean isPicklist_sorted() {
        return isPicklist_sorted;
    }

    public void setPicklist_sorted(boolean isPicklist_sorted) {
        this.isPicklist_sorted = isPicklist_sorted;
    }

    public boolean isOnly_numbers() {
        return only_numbers;
    }

    public void setOnly_numbers(boolean only_numbers) {
        this.only_numbers = only_numbers;
    }

    public boolean isIscommon() {
        return iscommon;
    }

    public void setIscommon(boolean iscommon) {
        this.iscommon = iscommon;
    }

    public boolean getIsPII() {
        return isPII;
    }

    public void setIsPII(boolean isPII) {
        this.isPII = isPII;
    }

    public Boolean getIsEncrypted() {
        return isEncrypted;
    }

    public void setIsEncrypted(boolean isEncrypted) {
        this.isEncrypted = isEncrypted;
    }

    /**
     * To get maxSize.
	 * @return  Integer max Size
	 
	**/
    public int getMaxSize() {
        return maxSize;
    }

    /**
     * To get Adminlabel.
	 * @return  String Admin label
	 
	**/
    public String getAdminLabel() {
        return adminLabel;
    }

    public void setAdminLabel(String adminLabel) {
        this.adminLabel = adminLabel;
    }

    /**
     * To set MaxSize based on the data type and field type.
     * */
    public void setMaxSize() {
        String datatype = this.datatype;
        String fieldType = this.fieldtype;
        // CHAR fields get 3500 unless they are MultiSelect or CheckBox. Those fall through and,
        // being CHAR, end at -1. LONG, DATE and DOUBLE get 19, and every other type, BOOLEAN
        // included, gets -1. Both fields must be non-null.
        if ( !fieldType.equals("MultiSelect") && !fieldType.equals("CheckBox") && (datatype.equalsIgnoreCase("CHAR"))) { //No I18N
            maxSize = 3500;
        } else if (datatype.equalsIgnoreCase("LONG") || datatype.equalsIgnoreCase("DATE") || datatype.equalsIgnoreCase("DOUBLE")) { //No I18N
            maxSize = 19;
        } else {
            maxSize = -1;
        }
    }

    /**
     * To get MickeyType.
     * @return  String mickey type
     */
    public String getMickeyDataType() {
        String userDataType = this.datatype;
        // Encryption is checked first, so an encrypted field maps to SCHAR whatever its datatype.
        if (this.isEncrypted)
        {
            return "SCHAR"; // No I18N
        }
        // Matching ignores case but the result is upper-case. DATE is stored as BIGINT, the same
        // as LONG, and any unlisted type is returned unchanged, for example "date" becomes
        // "BIGINT".
        if (userDataType.equalsIgnoreCase("CHAR")) { //No I18N
            userDataType = "CHAR"; //No I18N
        } else if (userDataType.equalsIgnoreCase("LONG") || userDataType.equalsIgnoreCase("DATE")) { //No I18N
            userDataType = "BIGINT"; //No I18N
        } else if (userDataType.equalsIgnoreCase("DOUBLE")) { //No I18N
            userDataType = "DOUBLE"; //No I18N
        } else if (userDataType.equalsIgnoreCase("BOOLEAN")) { //No I18N
            userDataType = "BOOLEAN"; //No I18N
        }
        return userDataType;
    }

    /**
     * To get Adminlabel of API Based on the Column name
     * @param columnName
     * @return  String admin label
     * */
    public String getAdminLabelBasedOnColumn(String columnName) {
        String adminLabel = null;
        // The offsets assume a four-character prefix before the type name. For example
        // "UDF_CHAR12".substring(8) is "12", giving "Text Field 12". A name containing "GUDF" is
        // one character longer, so the string, double and boolean offsets move up by one.
        int strIndex = 8;
        int doubleIndex = 10;
        int boolIndex = 11;
        if (columnName.indexOf("GUDF") >= 0) { //No I18N
            strIndex = 9;
            doubleIndex = 11;
            boolIndex = 12;
        }
        // "> 0" means a type name at the very start does not match. CHAR is tested first, so it
        // wins when a name contains several type names. When none match, null is returned.
        if (columnName.indexOf("CHAR") > 0) { //No I18N
            adminLabel = "Text Field " + columnName.substring(strIndex); //No I18N
        } else if (columnName.indexOf("LONG") > 0) { //No I18N
            adminLabel = "Numeric Field " + columnName.substring(strIndex); //No I18N
        } else if (columnName.indexOf("DATE") > 0) { //No I18N
            adminLabel = "Date/Time Field " + columnName.substring(strIndex); //No I18N
        } else if (columnName.indexOf("DOUBLE") > 0) { //No I18N
            adminLabel = "Decimal Field " + columnName.substring(doubleIndex); //No I18N
        } else if (columnName.indexOf("BOOLEAN") > 0) { //No I18N
            adminLabel = "Boolean Field " + columnName.substring(boolIndex); //No I18N
        }
        return adminLabel;
    }

    /**
     * To get datatype from user_selected_type
     * @param fieldType
     * @return  String datatype (Db datatype)
     * */
    public String getDataTypeFromFieldType(String fieldType) {
        // Any field type not listed here, "Single Line" or an unknown value alike, yields CHAR.
        // getFieldDataType returns null in that case instead.
        String dataType = "CHAR"; //No I18N
        if (fieldType.equals("Numeric")) { //No I18N
            dataType = "LONG"; //No I18N
        } else if (fieldType.equals("Date/Time")) { //No I18N
            dataType = "DATE"; //No I18N
        } else if (fieldType.equals("Decimal")) { //No I18N
            dataType = "DOUBLE"; //No I18N
        } else if(fieldType.equals("Boolean")){ //No I18N
        	dataType = "BOOLEAN"; //No I18N
        }
        return dataType;
    }

    /**
     * To get module names from the table name
     *
     * @param tableName
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject getModuleJSON(String tableName) throws Exception{
        JSONObject moduleJSON = new JSONObject();
        try {
            String moduleName = null;
            String submoduleName = null;
            if(tableName.contains("WorkOrder")) { // No I18N
                submoduleName = "Incident"; // No I18N
                moduleName = "Request"; // No I18N
            }
            // org.json removes a key that is put with a null value. So a table name without
            // "WorkOrder" gives an empty object, not one holding null entries.
            moduleJSON.put("module", moduleName); // No I18N
            moduleJSON.put("sub_module", submoduleName); // No I18N
        } catch(Exception e) {
            e.printStackTrace();
        }
        return moduleJSON;
    }

    /**
     * To get tableName from columnAlias Id
     * @param columnAliasId
     * @return  String tableName
     * @throws Exception
     * */
    public String getTableName(Long columnAliasId)throws Exception{
		String tableName=null;
		Criteria crit = new Criteria(Column.getColumn("ColumnAliases","COLUMNALIASESID"), columnAliasId, QueryConstants.EQUAL); //No I18N
		DataObject columnAliasDO = DBUtilities.getInstance().getRows("ColumnAliases",crit); //No I18N
		if(!columnAliasDO.isEmpty()){
			Row columnAliasRow = columnAliasDO.getRow("ColumnAliases"); //No I18N
			tableName = (String)columnAliasRow.get("TABLENAME"); //No I18N
		}else{
            // Returns null instead of throwing. Callers must check for null and read the message
            // from getResponseObj.
            this.setResponseObj("column.alias.id.not.exists", "Error", null, null); //No I18N
		}
		return tableName;
	}
    /**
     * To convert field type from client to server parameters
     * @param fieldType
     * @return  String server side field type
     * */
    public String convertFieldTypeToServerParam(String fieldType){
        // Case-sensitive. Values that are not keys pass through unchanged, so server labels such
        // as "Pick List" are accepted as they are.
        String serverConvertedParam = fieldType;
        if(CLIENT_TO_SERVER_FIELD_TYPE_MAP.containsKey(fieldType)){
            serverConvertedParam = CLIENT_TO_SERVER_FIELD_TYPE_MAP.get(fieldType);
        }
        return serverConvertedParam;
    }
    /**
     * To validate the form for addition of a field.
     * @return  boolean
     * */
    public boolean isValidFormForAdd(){
        boolean   validity = false;
        try{
            // Required for an add: alias name, field type, datatype and UDF type. A null in any of
            // them throws, and the exception is caught below, so the result stays false.
            validity = (!aliasname.isEmpty() && !fieldtype.isEmpty() && !datatype.isEmpty() && !udfType.isEmpty());
            if(validity){
                if(!fieldtype.equals("Pick List") && !fieldtype.equals("MultiSelect") && !fieldtype.equals("CheckBox") && !fieldtype.equals("Radio")){ //No I18N
                    // Only list-style fields may carry pick list values. An empty but non-null
                    // list still fails.
                    if(pickListValues != null){
                        validity = false;
                    }
                }
                // A Boolean default must be empty, "true" or "false" (any case). This is the only
                // failure here that sets a message key.
                if(fieldtype.equals("Boolean") && !defaultValue.isEmpty() && !defaultValue.equalsIgnoreCase("true") && !defaultValue.equalsIgnoreCase("false")){ //No I18N
                	validity = false;
                	this.setResponseObj("sdp.admin.udf.field.valid.defaultvalue", "Error", null, null); //No I18N
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return validity;
    }

    protected StatusMessageForm responseObj = new StatusMessageForm();

    public StatusMessageForm getResponseObj() {
        return responseObj;
    }

    /**
     * Null or empty arguments leave the stored value untouched. Successive calls therefore merge
     * into one status, and an earlier key remains until it is replaced.
     */
    public void setResponseObj(String msgkey, String statusType, List params, Object[] concatParams) {
        if (msgkey != null && !msgkey.isEmpty()) {
            this.responseObj.setMessageKey(msgkey);
        }
        if (params != null && !params.isEmpty()) {
            this.responseObj.setParamsList(params);
        }
        if (concatParams != null) {
            this.responseObj.setConcatParams(concatParams);
        }
        if (statusType != null && !statusType.isEmpty()) {
            this.responseObj.setStatusType(statusType);
        }
    }

    public boolean isValidFormForUpdate(){
        boolean   validity = false;
        try{
            // An update needs only the alias name and the column alias id. The field type is not
            // required, and pick list values are not checked.
            validity =  (!aliasname.isEmpty() && columnAliasesId != null);
            if(validity && fieldtype.equals("Boolean") && !defaultValue.isEmpty() && !defaultValue.equalsIgnoreCase("true") && !defaultValue.equalsIgnoreCase("false")){ //No I18N
            	validity = false;
            	this.setResponseObj("sdp.admin.udf.field.valid.defaultvalue", "Error", null, null); //No I18N
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return validity;
    }

    public boolean isValidFormForDelete(){
        boolean   validity = false;
        try{
            // A delete is identified by the column alias id alone.
            validity = (columnAliasesId != null);
        }catch(Exception e){
            e.printStackTrace();
        }
        return validity;
    }

    /**
     * To get data type based on the field type.
     * @param field_type
     * @return  String data type
     * */
    public String getFieldDataType(String field_type)
    {
        String dataType = null;
        // Returns null for any field type not listed here, so callers must handle null.
        if (field_type.equals("Single Line") || field_type.equals("Pick List") || field_type.equals("Multi Line") || field_type.equals("MultiSelect") || field_type.equals("CheckBox") || field_type.equals("Radio")) { //No I18N
            dataType = "CHAR"; //No I18N
        } else if (field_type.equals("Numeric")) { //No I18N
            dataType = "LONG"; //No I18N
        } else if (field_type.equals("Date/Time")) { //No I18N
            dataType = "DATE"; //No I18N
        } else if (field_type.equals("Decimal")) { //No I18N
            dataType = "DOUBLE"; //No I18N
        } else if (field_type.equals("Boolean")) { //No I18N
        	dataType = "BOOLEAN"; //No I18N
        }
        return dataType;
    }
}
