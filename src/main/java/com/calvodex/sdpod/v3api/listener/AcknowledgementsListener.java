/*
 * Before an acknowledgement is added, gives it the next custom id from the acknowledgement
 * configuration and records its asset count. It then queues an update of the configuration that
 * advances that counter. Other operations pass through unchanged.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.AcknowledgementBean;
import com.calvodex.sdpod.v3api.bean.AcknowledgementConfigBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AcknowledgementUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class AcknowledgementsListener implements EntityListener{

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {

        AcknowledgementBean newBean = (AcknowledgementBean)event.new_beanobj;
        EntityOperation operation = event.request.operation;

        if(operation == EntityOperation.ADD) {
            AcknowledgementUtil ackUtil = AcknowledgementUtil.getInstance();
            AcknowledgementConfigBean ackbean = ackUtil.getAcknowledgementConfig();
            // The config's current display id becomes this acknowledgement's id; for example, 42
            // here gives the new record 42 and writes 43 back below.
            Long customId = ackbean.getDisplayID();
            newBean.setCustomId(customId);

            JSONArray assetsJA = newBean.getAssets();
            newBean.setAssetCount(assetsJA.length());

            Long configId = ackbean.getId();
            JSONObject configUpdateJSON = new JSONObject();
            configUpdateJSON.put("custom_acknowledgement_id",customId+1);
            Entity configEntity = Entity.getByName("acknowledgement_config");
            InputData configInputData = new InputData(configUpdateJSON,configEntity,configId);
            // The counter increment travels as a sub-request of the same API request, with its
            // operation forced to UPDATE of the config row identified by configId.
            APIRequest.SubApiRequest subReq = (APIRequest.SubApiRequest) event.request.addSubRequest(configInputData);
            subReq.operation = EntityOperation.UPDATE;
        }
    }
}
