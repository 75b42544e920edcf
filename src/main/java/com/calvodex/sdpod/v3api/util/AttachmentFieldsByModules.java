/*
 * Declares the operations a module with attachment-like fields must provide: list scoping,
 * authorisation, data-object enrichment and sub-entity history. It also keeps a static registry
 * from a field key to an implementing class. The registry is filled once at class load, and
 * callers get an instance through the static lookup, which calls the class's own getInstance.
 */
package com.calvodex.sdpod.v3api.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Any module which module like attachments can make use of this class
 */
public abstract class AttachmentFieldsByModules {

    /**
     * Maps a key such as "release_attachment_field" to its implementing class. Only the static
     * block writes to it.
     */
    private static final HashMap<String, Class> ATTACHMENT_FIELDS_MAP = new HashMap<String, Class>();

    static {
        // The release implementation is registered only when its class is on the classpath;
        // otherwise the map stays empty and every lookup returns null.
        try {
            ATTACHMENT_FIELDS_MAP.put("release_attachment_field", Class.forName("com.calvodex.servicedesk.release.utils.ReleaseAttachmentFieldsImpl"));
        } catch (ClassNotFoundException e) {
            //Release Entity not available
        }
    }

    public abstract void scopeListData(APIRequest req, SelectQuery query, ListInfo listInfo, JSONArray resultArrayJSONFields) throws Exception;

    public abstract boolean isAuthorized(AuthInfo info, JSONArray resultArrayJSONFields, EntityBeanObject entityJSON, APIRequest req) throws Exception;

    public abstract void addDetailsInDO(APIRequest req, DataObject dataObject);

    public abstract void handleHistoryForSubEntity(Long id, Entity subEntity, String editParam, String entityName, EntityBeanObject subEntityJSON, DataObject entityDO, Map<String, Long> fieldIDMap) throws Exception;

    /**
     * Returns null for an unregistered key. For a registered one, it reflectively calls the
     * class's static no-argument getInstance and casts the result. Reflection failures propagate
     * to the caller as exceptions.
     */
    public static final AttachmentFieldsByModules getAttachmentFieldsImpl(String entityName) throws Exception {
        if (ATTACHMENT_FIELDS_MAP.containsKey(entityName)) {
            Class attachmentFieldImplClass = ATTACHMENT_FIELDS_MAP.get(entityName);
            Method getInstanceMethod = attachmentFieldImplClass.getDeclaredMethod("getInstance");
            return (AttachmentFieldsByModules) getInstanceMethod.invoke(null, (Object[]) null);
        }
        return null;
    }


}
