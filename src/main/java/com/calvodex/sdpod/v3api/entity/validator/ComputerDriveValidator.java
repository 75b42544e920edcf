/*
 * Validates a computer's logical drive sub-form. Once the parent validation passes, it rejects a
 * drive whose free space is greater than its capacity.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.ComputerLogicalDriveBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

public class ComputerDriveValidator extends ComputerSubFormValidator {
	   
    public ComputerDriveValidator(Entity entity) {
        super(entity);
    }
    
    @Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
    	boolean valid=super.validate(diff,currentBean,req);
		if(valid){
			ComputerLogicalDriveBean bean = (ComputerLogicalDriveBean)currentBean;
			Double driveCapacity = bean.fetchDriveCapacityValue(null);
			Double freeSpace = bean.fetchFreeSpaceValue(null);
			// The check runs only when both values are present. For example, capacity 100 with
			// free space 120 fails, while equal values pass.
			if(driveCapacity != null && freeSpace != null){ 
				if(driveCapacity < freeSpace){
					throw new SDPAPIException("sdp.asset.drive.space.error", 4001);
				}
			}
		}
		return valid;
	}
}
