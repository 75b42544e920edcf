/*
 * Reads the template global variables as nested JSON and checks the variable names of a group
 * before it is saved. getGVJoinJSON loads both tables whole and pairs each group with its
 * variables in memory. It scans every variable row once per group. validatevariables returns true
 * or throws an SDPAPIException on the first name that breaks a rule.
 */
package com.calvodex.servicedesk.common.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * Global variables for templates, in groups (GlobalVariableGroup ID, NAME; GlobalVariable ID, GROUPID, VARIABLEKEY, VALUE, IS_ENCRYPTED).
 */
public class GlobalVariablesUtil {

    /** {"global_variable_group": {"{group}_{id}": {"{variable}_{id}": value}}}; an encrypted one is {"is_encrypted": true}, its value left out. */
    public static JSONObject getGVJoinJSON() throws Exception {
        SelectQuery groups = new SelectQueryImpl(new Table("GlobalVariableGroup"));
        groups.addSelectColumn(Column.getColumn("GlobalVariableGroup", "*"));
        SelectQuery variables = new SelectQueryImpl(new Table("GlobalVariable"));
        variables.addSelectColumn(Column.getColumn("GlobalVariable", "*"));
        DataObject groupDO = DataAccess.get(groups);
        DataObject variableDO = DataAccess.get(variables);
        JSONObject result = new JSONObject();
        for (Iterator<?> it = groupDO.getRows("GlobalVariableGroup"); it.hasNext();) {
            Row group = (Row) it.next();
            JSONObject vars = new JSONObject();
            for (Iterator<?> v = variableDO.getRows("GlobalVariable"); v.hasNext();) {
                Row variable = (Row) v.next();
                // A variable whose GROUPID matches no group ID is left out of the result.
                if (group.get("ID").equals(variable.get("GROUPID"))) {
                    // A key such as "host_12" stays unique through the ID suffix. An encrypted
                    // variable's VALUE is never copied. Boolean.TRUE.equals treats a null
                    // IS_ENCRYPTED as not encrypted.
                    vars.put(variable.get("VARIABLEKEY") + "_" + variable.get("ID"), Boolean.TRUE.equals(variable.get("IS_ENCRYPTED")) ? new JSONObject().put("is_encrypted", true) : variable.get("VALUE"));
                }
            }
            // A group with no variables still appears, holding {}. Two groups with the same NAME
            // stay apart through their ID suffix.
            result.put(group.get("NAME") + "_" + group.get("ID"), vars);
        }
        return new JSONObject().put("global_variable_group", result);
    }

    /** The group's variables need names that are identifiers, each once in the group. */
    public static boolean validatevariables(Map<String, FieldDiff> diff, EntityBeanObject bean, APIRequest request) throws Exception {
        // A missing or null "variables" array skips the loop, so the method returns true.
        JSONArray variables = bean.optJSONArray("variables");
        Set<String> names = new HashSet<>();
        for (int i = 0; variables != null && i < variables.length(); i++) {
            String name = variables.getJSONObject(i).optString("name", "");
            // A name must start with a letter, followed only by letters and digits. "Host2"
            // passes; "2fa", "host_name" and a missing name ("") fail.
            if (!name.matches("[A-Za-z][A-Za-z0-9]*")) {
                throw new SDPAPIException("sdp.global.variables.invalid.name", new String[]{name}, 4001, "variables");
            }
            // Duplicates are checked without regard to case, so "Host" followed by "HOST" throws
            // on the second name.
            if (!names.add(name.toLowerCase())) {
                throw new SDPAPIException("sdp.global.variables.duplicate.name", new String[]{name}, 4001, "variables");
            }
        }
        return true;
    }
}
