package com.calvodex.servicedesk.api.cmdb;

import java.lang.reflect.Field;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.CIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.CITypeHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.servicedesk.server.Http;

/**
 * For the tests of the older CMDB API: a call of it whose own calls of the v3 API (ci_type, ci, association_ci_relationship)
 * run through those entities' handlers from just behind the licence check, as BehindLicence runs a request.
 */
public final class CMDBBehindLicence {

    /** POST /api/cmdb/{path} with the operation and the XML input (none when null); {status, body}. */
    public static String[] call(String path, String operation, String input) throws Exception {
        Field handler = Entity.class.getDeclaredField("handler");
        handler.setAccessible(true);
        Entity type = Entity.getByName("ci_type"), ci = Entity.getByName("ci"), relationship = Entity.getByName("association_ci_relationship");
        Object[] kept = {type.getHandlerInstance(), ci.getHandlerInstance(), relationship.getHandlerInstance()};
        handler.set(type, new CITypeHandler(type) {
            @Override
            public boolean isApiAllowedForCurrentLicense(APIRequest request) {
                return true;
            }
        });
        handler.set(ci, new CIHandler(ci) {
            @Override
            public boolean isApiAllowedForCurrentLicense(APIRequest request) {
                return true;
            }
        });
        handler.set(relationship, new DefaultEntityHandler(relationship) {
            @Override
            public boolean isApiAllowedForCurrentLicense(APIRequest request) {
                return true;
            }
        });
        try {
            return input == null ? Http.call("POST", "/api/cmdb/" + path, "OPERATION_NAME", operation) : Http.call("POST", "/api/cmdb/" + path, "OPERATION_NAME", operation, "INPUT_DATA", input);
        } finally {
            handler.set(type, kept[0]);
            handler.set(ci, kept[1]);
            handler.set(relationship, kept[2]);
        }
    }
}
