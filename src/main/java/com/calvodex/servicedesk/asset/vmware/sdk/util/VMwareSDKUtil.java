/*
 * Turns the JSON property map returned by ServerConnection.retrieveProperties into vim25 objects.
 * getDataFromParent fetches through the root folder's connection. Each returned key listed in
 * PROPERTY_TYPES is converted by the recursive reflective toObject, and every other key keeps its
 * raw JSON value. Transport failures surface as RuntimeFaultFaultMsg and conversion failures as
 * InvalidPropertyFaultMsg. The table is filled once in the static initializer and only read
 * afterwards.
 */
package com.calvodex.servicedesk.asset.vmware.sdk.util;

import com.calvodex.servicedesk.asset.vmware.sdk.entity.Folder;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads managed objects' properties through the server connection and turns them into the vim25
 * types: a JSON value whose property names the vim25 type of the object is made of that type
 * (fields set through its setters), a reference array into ArrayOfManagedObjectReference.
 */
public class VMwareSDKUtil {

    /** The vim25 type of each property of a managed object (properties not named stay JSON values). */
    private static final Map<String, String> PROPERTY_TYPES = new HashMap<>();

    static {
        // Pairs of property name and simple vim25 class name. Keys are not tied to an object type,
        // so a "network" property of any object becomes ArrayOfManagedObjectReference.
        String[][] types = {{"answerFileValidationResult", "AnswerFileStatusResult"}, {"answerFileValidationState", "AnswerFileStatusResult"},
            {"capability", "HostCapability"}, {"complianceCheckResult", "ComplianceResult"}, {"complianceCheckState", "HostSystemComplianceCheckState"},
            {"config", "HostConfigInfo"}, {"configManager", "HostConfigManager"}, {"datastore", "ArrayOfManagedObjectReference"},
            {"hardware", "HostHardwareInfo"}, {"licensableResource", "HostLicensableResourceInfo"}, {"network", "ArrayOfManagedObjectReference"},
            {"precheckRemediationResult", "ApplyHostProfileConfigurationSpec"}, {"remediationResult", "ApplyHostProfileConfigurationResult"},
            {"remediationState", "HostSystemRemediationState"}, {"runtime", "HostRuntimeInfo"}, {"summary", "HostListSummary"},
            {"systemResources", "HostSystemResourceInfo"}, {"vm", "ArrayOfManagedObjectReference"}, {"parent", "ManagedObjectReference"}};
        for (String[] type : types) {
            // Stores the full class name, e.g. "runtime" maps to com.vmware.vim25.HostRuntimeInfo,
            // ready for Class.forName.
            PROPERTY_TYPES.put(type[0], "com.vmware.vim25." + type[1]);
        }
    }

    /** The named properties of the object of that type, found under the folder. */
    public static Map<String, Object> getDataFromParent(ManagedObjectReference mor, Folder root, String type, String... properties) throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg {
        JSONObject values;
        try {
            // The connection is taken from the folder, so the object is read from the server that
            // the root folder belongs to.
            values = root.getServerConnection().retrieveProperties(mor, root.getMOR(), type, properties);
        } catch (Exception e) {
            // I/O errors, HTTP statuses of 400 and above, and unparsable replies all end here;
            // only their message text is carried over.
            throw new RuntimeFaultFaultMsg("Could not read " + type + " " + mor.getValue() + ": " + e.getMessage());
        }
        Map<String, Object> result = new HashMap<>();
        for (String name : values.keySet()) {
            Object value = values.get(name);
            try {
                // The first property that fails to convert aborts the whole read, so the caller
                // gets no partial map.
                result.put(name, PROPERTY_TYPES.containsKey(name) ? toObject(Class.forName(PROPERTY_TYPES.get(name)), value) : value);
            } catch (Exception e) {
                throw new InvalidPropertyFaultMsg("Property " + name + " of " + type + " is not valid: " + e.getMessage());
            }
        }
        return result;
    }

    private static Object toObject(Type type, Object value) throws Exception {
        // JSON null and Java null both yield null, so a property reported as null still appears in
        // the map with a null value.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        // Parameterized types are reduced to their raw class for the checks below, while the List
        // branch still reads the type argument from type.
        Class<?> cls = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (cls == String.class) {
            return value.toString();
        }
        if (cls == Integer.class || cls == int.class) {
            // Numeric targets expect a JSON number; a string value here throws ClassCastException,
            // which the caller reports as an invalid property.
            return ((Number) value).intValue();
        }
        if (cls == Long.class || cls == long.class) {
            return ((Number) value).longValue();
        }
        if (cls == Short.class || cls == short.class) {
            return ((Number) value).shortValue();
        }
        if (cls == Double.class || cls == double.class) {
            return ((Number) value).doubleValue();
        }
        if (cls == Boolean.class || cls == boolean.class) {
            // Strings are accepted too, but Boolean.valueOf yields true only for "true" in any
            // case, so "yes" becomes false.
            return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
        }
        if (cls.isEnum()) {
            for (Object constant : cls.getEnumConstants()) {
                // Matching compares the Java constant name ignoring case, e.g. "green" matches a
                // constant GREEN; any other value the enum carries is not consulted.
                if (((Enum<?>) constant).name().equalsIgnoreCase(value.toString())) {
                    return constant;
                }
            }
            throw new IllegalArgumentException(value + " is no " + cls.getSimpleName());
        }
        if (List.class.isAssignableFrom(cls)) {
            // The element type comes from the generic parameter, so the field must be declared as
            // a parameterized List, and the value must be a JSONArray.
            Type item = ((ParameterizedType) type).getActualTypeArguments()[0];
            List<Object> list = new ArrayList<>();
            for (Object element : (JSONArray) value) {
                list.add(toObject(item, element));
            }
            return list;
        }
        // ArrayOf wrappers have no setter for their contents: the getter named after the suffix
        // (ArrayOfManagedObjectReference has getManagedObjectReference) returns the list, elements
        // are added to it, and then the wrapper itself is returned.
        if (value instanceof JSONArray && cls.getSimpleName().startsWith("ArrayOf")) {
            Object array = cls.getDeclaredConstructor().newInstance();
            Method getter = cls.getMethod("get" + cls.getSimpleName().substring("ArrayOf".length()));
            List<Object> list = (List<Object>) getter.invoke(array);
            for (Object element : (JSONArray) value) {
                list.add(toObject(((ParameterizedType) getter.getGenericReturnType()).getActualTypeArguments()[0], element));
            }
            return array;
        }
        // For any other class the code calls the no-argument constructor, then each public
        // one-argument setter fed from the JSON key named after it with the first letter lowered.
        // For example, setType and setValue read "type" and "value" from
        // {"type":"HostSystem","value":"host-10"}. JSON keys without a matching setter are
        // ignored, and a value that is not a JSONObject throws ClassCastException.
        Object bean = cls.getDeclaredConstructor().newInstance();
        JSONObject json = (JSONObject) value;
        for (Method setter : cls.getMethods()) {
            if (setter.getName().startsWith("set") && setter.getParameterCount() == 1) {
                String property = Character.toLowerCase(setter.getName().charAt(3)) + setter.getName().substring(4);
                if (json.has(property)) {
                    setter.invoke(bean, toObject(setter.getGenericParameterTypes()[0], json.get(property)));
                }
            }
        }
        return bean;
    }
}
