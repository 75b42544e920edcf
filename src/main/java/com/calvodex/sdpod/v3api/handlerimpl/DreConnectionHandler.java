/*
 * Adds an is_authorized flag to each partial-data row. It looks up the connection named by the
 * row's link_name and copies that connection's isConnected value.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.zoho.dre.onpremise.util.connection.ConnectionOnpremiseUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class DreConnectionHandler extends AdminEntityHandler {
	public DreConnectionHandler(Entity entity) {
		super(entity);
	}

	@Override
	public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
		JSONArray jsonArray = super.getPartialData(valArr, fieldName);

		int len = jsonArray.length();
		// Each row must carry link_name, and one connection lookup is made per row.
		for (int i = 0; i < len; i++) {
			JSONObject dreObj = jsonArray.getJSONObject(i);
			String linkname = dreObj.getString("link_name");
			JSONObject connectionObject = ConnectionOnpremiseUtil.getConnectionInfo(linkname)
					.optJSONObject("connection");
			dreObj.put("is_authorized", connectionObject.getBoolean("isConnected"));
		}
		return jsonArray;
	}

}
