package com.calvodex.servicedesk.asset.action;

import com.calvodex.sdpod.v3api.utils.AssetSummaryUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The inventory home of the asset left navigation (/InventoryHome.do?module=summary): the asset summary, whose
 * charts read the request attributes that AssetSummaryUtil fills.
 */
public class InventoryHome {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String module = request.getParameter("module");
        if ("summary".equals(module)) {
            AssetSummaryUtil.getInstance().populateAssetSummaryData(request, false);
        }
        return mapping.findForward(module);
    }
}
