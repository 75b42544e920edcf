/*
 * Lets callers fill either a Collection or a JSONArray through one code path: initialize supplies
 * a container when none is valid, and populate appends to whichever kind was given.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;

public class CommonAPIUtil {

    public Object initialize(Class classObj, Object containerObject){
        if (CommonUtil.isValid(containerObject)) {
            return containerObject;
        }
        // Only ArrayList and JSONArray are created; any other class returns null.
        if (ArrayList.class.equals(classObj)) {
            return new ArrayList<>();
        }
        else if (JSONArray.class.equals(classObj)) {
            return new JSONArray();
        }
        return null;
    }

    /**
     * Generic Method
     * @param object
     * @param containerObject
     */
    public void populate(Object object, Object containerObject){
        // A container of any other type, including null, is left unchanged and the object is
        // dropped.
        if (containerObject instanceof Collection) {
            ((Collection) containerObject).add(object);
        }
        else if (containerObject instanceof JSONArray) {
            ((JSONArray) containerObject).put(object);
        }
    }

}
