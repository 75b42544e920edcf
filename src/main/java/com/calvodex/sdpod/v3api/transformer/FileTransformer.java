/*
 * Adds download details to a file entity's JSON after the default transformation: a content URL
 * built from the entity's path, a size object in place of the plain size number, and, when the
 * request asks for it and the file has an expiry, an access key token. The request-scoped
 * APIRequest supplies both the user id and the transient flags that decide whether and for whom
 * the token is made.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.FileInfoUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

import org.json.JSONObject;

public class FileTransformer extends DefaultEntityTransformer {
    
    public FileTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON,ListInfo listInfo,Map additionalInfo,NavigationInfo navInfo) throws Exception{

        super.transformEntityJSON(entityJSON,listInfo,additionalInfo,navInfo);

        // The token prefix is "file_" plus the entity's module value, e.g. module "request" gives
        // "file_request".
        String moduleToken = "file_".concat(entityJSON.getString("module"));
        APIRequest apiRequest = APIContext.getAPIRequest();
        Long userId  =  apiRequest.userId;


        String path = SDPAPIUtil.constructPath(null, entity, entityJSON.getId(), "_download", "", true);
        String contentURL = "/api/v3" + path;
        entityJSON.put("content_url", contentURL);

        Long size = entityJSON.optLong("size");
        // A zero size, which is also what optLong gives when size is absent, leaves the field
        // untouched.
        if(size != 0l){
            JSONObject sizeJSON = AttachmentUtil.getInstance().getAttachmentSizeJSON(size);
            entityJSON.put("size",sizeJSON);
        }
        long expiryTime = entityJSON.getJSONObject("expiry_time").getLong("value");
        // An expiry value of -1 skips the key entirely, whatever the transient flags say.
        if(expiryTime != -1){
            Boolean appendKey = (Boolean) apiRequest.getTransientValue("appendKey");
            if(appendKey != null && appendKey ){
                Boolean nonLoginDownload = (Boolean) apiRequest.getTransientValue("NonLoginDownload");
                // For non-login downloads getFileToken receives null instead of the requesting
                // user's id.
                if(nonLoginDownload !=null && nonLoginDownload){
                    userId = null;
                }
                String token = FileInfoUtil.getInstance().getFileToken(moduleToken, entityJSON.getId(), userId, expiryTime);
                entityJSON.put("key", token);
            }

        }
    }

}
