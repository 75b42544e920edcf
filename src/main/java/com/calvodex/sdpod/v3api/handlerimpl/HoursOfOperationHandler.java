/*
 * Builds the data object for an hours-of-operation record and lets the standard-hours records
 * within one operational_hour request share a single row. The first standard record saves its
 * generated id as a transient value on the parent request. A later standard record takes that id
 * and is returned as a fresh data object holding a blind update of the row. Its own sub-requests
 * are dropped.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

public class HoursOfOperationHandler extends DefaultEntityHandler {


    public HoursOfOperationHandler(Entity entity){
        super(entity);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dob = super.convertToDO(apiRequest);
        Row row = dob.getRow("HoursOfOperation");
        // Generated values are filled before the id is read, so the first standard record has an
        // id to store for later records.
        DataAccessUtil.getInstance().fillGeneratedValues(dob);
        if(row.getBoolean("ISSTANDARD"))
        {

            // This transient value is the one saved on the parent operational_hour request by the
            // first standard record.
            Object stdID =  apiRequest.getTransientValue("standard_hours_id");

            if(stdID!=null){//if record already exists.

                row.set("HOURSOFOPERATIONID", stdID);
                DataObject newDob = DataAccessUtil.getInstance().constructDataObject();
                // The row carries the existing id, so it is written as a blind update to that
                // record rather than as a new one.
                newDob.updateBlindly(row);
                if(apiRequest.subRequest!=null){
                    // Clearing the sub-requests keeps nested data under this reused record from
                    // being processed.
                    apiRequest.subRequest.clear();
                }
               return newDob;
            }else{

                if(apiRequest.isSubRequest()){//Add to the Transient value of the operational_hour APIReq if this is the first operational_hour
                    APIRequest.SubApiRequest cloneApiRequest =  (APIRequest.SubApiRequest)apiRequest;
                    // The id is stored only when the parent entity is "operational_hour";
                    // otherwise nothing is saved and later standard records are not merged.
                    if (cloneApiRequest != null &&  "operational_hour".equals(cloneApiRequest.getParentRequest().entity.getName())) {
                        cloneApiRequest.getParentRequest().setTransientValue("standard_hours_id", row.get("HOURSOFOPERATIONID"));
                    }
                }
            }
        }

        return dob;
    }

}
