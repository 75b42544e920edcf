/*
 * Checks a network adapter's IP address once the parent asset sub-form checks have passed. On add,
 * or on update when ip_address is in the diff, the address must be a non-empty string. Each of its
 * comma-separated parts must be a valid IPv4 or IPv6 address. Otherwise an SDPAPIException with
 * code 4001 is raised against ip_address.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NetworkAdapterBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.Map;

public class NetworkAdapterValidator extends AssetSubFormValidator {


  public NetworkAdapterValidator(final Entity entity) {
    super(entity);
  }


  @Override
  public boolean validate(final Map<String, FieldDiff> diff, final EntityBeanObject currentBean, final APIRequest req) throws Exception {
    boolean valid = super.validate(diff, currentBean, req);
    if (valid) {
      EntityOperation operation = req.operation;
      NetworkAdapterBean bean = (NetworkAdapterBean) currentBean;
      String ipAddress = bean.fetchIpAddress(null);
      // On an update that leaves ip_address unchanged, the stored address is not checked again.
      if ((EntityOperation.UPDATE.equals(operation) && diff.containsKey("ip_address")) || EntityOperation.ADD.equals(operation)) {
        if (!CommonUtil.isValidString(ipAddress)) {
          throw new SDPAPIException("sdp.asset.invalid.ip.address", new String[]{ipAddress}, 4001, "ip_address");
        }
        String[] ipAddresses = ipAddress.split(",");
        for (int i = 0; i < ipAddresses.length; i++) {
          String ip = ipAddresses[i].trim();
          if (!CommonUtil.isValidIp(ip) && !CommonUtil.isIpv6Address(ip)){
            throw new SDPAPIException("sdp.asset.invalid.ip.address", new String[]{ipAddress}, 4001, "ip_address");
          }
        }
      }
    }
    return valid;
  }
}
