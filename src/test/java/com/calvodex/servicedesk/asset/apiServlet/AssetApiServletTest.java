/*
 * Shows the servlet refusing the asset left navigation, then calls AssetLeftNavApiUtil directly
 * with a user and helpdesk set on the thread, and looks up nodes in the returned trees by their
 * id.
 */
package com.calvodex.servicedesk.asset.apiServlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.AssetLeftNavApiUtil;
import com.calvodex.servicedesk.server.Http;

/**
 * /servlet/AssetApiServlet answers only for a licensed asset module (the licence refuses: 7001); from just behind the
 * check, the left navigation roots the asset modules' tree at asset_asset and its search lists each module with its path.
 */
class AssetApiServletTest {

    @Test
    void leftNavigationFromBehindTheLicence() throws Exception {
        String[] answer = Http.call("GET", "/servlet/AssetApiServlet", "module", "asset_left_nav");
        // 7001 is the licence's refusal of the asset module.
        assertEquals(7001, new JSONObject(answer[1]).getJSONObject("response_status").getInt("status_code"));

        // Sets user 1 and the default helpdesk on this thread before the utility is called
        // directly.
        MDHThreadLocal.setUserId(1L);
        MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
        try {
            JSONObject nav = AssetLeftNavApiUtil.newInstance().getAssetLeftNav().getResultJSON(EntityOperation.GET).getJSONObject("asset_left_nav");
            assertEquals("Workstations", find(nav.getJSONArray("data"), "asset_workstations").getString("text"), nav.toString());
            JSONObject search = AssetLeftNavApiUtil.newInstance().getAssetLeftNavSearch().getResultJSON(EntityOperation.GET).getJSONObject("asset_left_nav_search");
            assertEquals("[\"Computer\"]", find(search.getJSONArray("data"), "asset_workstations").getJSONArray("path").toString(), search.toString());
        } finally {
            // Clears the thread's user even when an assertion fails, so later code on the same
            // thread starts without it.
            MDHThreadLocal.removeUser();
        }
    }

    /**
     * Depth-first search: a node is matched on its id, then its children are searched before its
     * next sibling; a node without children gives null from optJSONArray, which the loop guard
     * treats as empty. Returns null when no node matches.
     */
    private static JSONObject find(JSONArray nodes, String id) {
        for (int i = 0; nodes != null && i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            JSONObject found = id.equals(node.optString("id")) ? node : find(node.optJSONArray("children"), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
