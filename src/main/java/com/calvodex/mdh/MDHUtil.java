package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.CommonDOUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service desk administrators (users holding the SDAdmin role), the ESM canvas page and the
 * landing page of a portal switch.
 */
public class MDHUtil {

    private static final MDHUtil INSTANCE = new MDHUtil();
    private Map<Long, String> sdAdmins;

    public static MDHUtil getInstance() {
        return INSTANCE;
    }

    /** The users holding the SDAdmin role (and meeting the criteria), by user id. */
    private static DataObject admins(Criteria criteria) throws Exception {
        SelectQuery query = ServiceDeskUtil.getLoginRolesQuery();
        query.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        query.setCriteria(CommonDOUtil.eq("AaaRole", "NAME", "SDAdmin").and(criteria));
        query.addSortColumn(new SortColumn("AaaLogin", "USER_ID", true));
        return DataAccess.get(query);
    }

    /** The administrators by user id, with their names. */
    public synchronized Map<Long, String> getSDAdminList() throws Exception {
        if (sdAdmins == null) {
            Map<Long, String> admins = new LinkedHashMap<>();
            admins(null).getRows("AaaUser").forEachRemaining(row -> admins.put(row.getLong("USER_ID"), row.getString("FIRST_NAME")));
            sdAdmins = admins;
        }
        return sdAdmins;
    }

    private boolean isSDAdmin(Long userId) throws Exception {
        return !admins(CommonDOUtil.eq("AaaLogin", "USER_ID", userId)).isEmpty();
    }

    /** Adds the user to the cached administrators when he holds the SDAdmin role. */
    public synchronized void addSDAdminToCache(Long userId, EntityBeanObject userBean) throws Exception {
        if (isSDAdmin(userId)) {
            getSDAdminList().put(userId, userBean.optString("name", null));
        }
    }

    /** Drops the user from the cached administrators; with reload, the list is read again later. */
    public synchronized void removeSDAdminFromCache(Long userId, boolean reload) throws Exception {
        if (sdAdmins != null) {
            sdAdmins.remove(userId);
            if (reload) {
                sdAdmins = null;
            }
        }
    }

    public synchronized void updateSDAdminFromCache(Long userId, EntityBeanObject oldBean, EntityBeanObject newBean, String entityName) throws Exception {
        getSDAdminList().remove(userId);
        addSDAdminToCache(userId, newBean);
    }

    /** Creates the organisation-level canvas page (the layout ESMCanvas of view type 0, without a help desk) through the layout API. */
    public void createESMCanvasPage() throws Exception {
        JSONObject page = new JSONObject().put("name", "ESMCanvas").put("view_type", 0)
                .put("design", new JSONObject().put("ui", new JSONObject()).put("children", new JSONArray()));
        SDPAPIUtil.invokeAddAPI("canvas", null, new JSONObject().put("canvas", page), ServiceDeskUtil.getInstance().getUserId(), true, false, false, false, null, false, true);
    }

    /** The landing page asked for by the request (parameter landing_page), or null. */
    public String getRedirectUrlForLandingPage(HttpServletRequest request) {
        String url = request.getParameter("landing_page");
        return url == null || url.trim().isEmpty() || !url.startsWith("/") ? null : url.trim();
    }
}
