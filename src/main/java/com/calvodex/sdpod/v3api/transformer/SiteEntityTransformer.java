/*
 * Shapes site entities for API responses and normalises incoming descriptions. getValueToStore
 * stores a missing or blank description as an empty string. transformEntityJSON edits the parent's
 * JSON in a fixed sequence: it renames sites for a form context, drops fields in asset builds, and
 * points holiday and support-group sites at the site they refer to. It then flags the default site
 * in admin allowed-values lookups and marks deleted sites still associated with the current
 * helpdesk. Last, outside asset builds, it adds operational-hour data. Several steps depend on the
 * navigation parent entity and on the request held in APIContext.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class SiteEntityTransformer extends EntityTransformer {

    public SiteEntityTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public Object getValueToStore(Field field, Object jsonValue) throws Exception {
        if ("description".equals(field.getName())) {
            // null, JSONObject.NULL and whitespace-only text all become "". Any other description,
            // and every other field, goes through the parent.
            if (jsonValue == null || jsonValue == JSONObject.NULL || jsonValue.toString().trim().equals("")) {
                return "";
            }
        }
        return super.getValueToStore(field, jsonValue);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo,Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

        // The rename applies only when the context param is customSitesForForm and the site is
        // listed under a support_group or holiday parent. The name is wrapped in the
        // common.refer.helpcard message, with the old name as its argument.
        if (APIContext.getAPIRequest().inputData.getContextParam() != null && "customSitesForForm".equals(APIContext.getAPIRequest().inputData.getContextParam())) {
            if(navInfo != null && (navInfo.getParentEntity().getName().equals("support_group") || navInfo.getParentEntity().getName().equals("holiday"))) {
                entityJSON.put("name", SDResourceBundle.getI18nMsg("common.refer.helpcard", new Object[]{entityJSON.get("name")}));
            }
        }
        if(ServiceDeskUtil.getInstance().isAssetBuild()) {
            // Asset builds drop role_associations and timezone from the response.
            entityJSON.remove("role_associations");
            entityJSON.remove("timezone");
        }

        // for holidays and support groups, point to the site whose settings this site refers to
        if (navInfo != null && (navInfo.getParentEntity().getName().equals("holiday") || navInfo.getParentEntity().getName().equals("support_group"))) {
            // holiday passes config id 2 and support_group passes 4 to the referred-site lookup.
            Integer configId = (navInfo.getParentEntity().getName().equals("holiday")) ? 2 : 4;
            Long siteID = entityJSON.getId();
            Long referredSiteID = ServiceDeskUtil.getInstance().getReferedSiteID(entityJSON.getId(), configId);
            // a site referring to another site gets that site as its parent
            if (!Objects.equals(siteID, referredSiteID)) {
                JSONObject jsonObject = new JSONObject();
                // The new parent holds the referred site's id and its name, looked up by that id.
                jsonObject.put("id", referredSiteID);
                jsonObject.put("name", ServiceDeskUtil.getInstance().getSiteName(referredSiteID));
                entityJSON.put("parent", jsonObject);
            }
        }
        if (navInfo != null) {
            Entity parentEntity = navInfo.getParentEntity();
            if (parentEntity != null) {
                String group = parentEntity.getGroup();
                // is_default_site is set only for allowed_values convenience calls under an
                // admin-group parent, and only when the site id equals the default site id.
                // Otherwise the key is absent rather than false.
                if (group != null && "admin".equalsIgnoreCase(group) && APIContext.getAPIRequest().convenienceOperationName != null && APIContext.getAPIRequest().convenienceOperationName.equals("allowed_values") && (Objects.equals(ServiceDeskUtil.getInstance().getDefaultSiteId(), entityJSON.getId()))) {
                    entityJSON.put("is_default_site",true);
                }
            }
        }

        // mark deleted sites that are still associated with the current helpdesk
        if(MDHUsers.getInstance().isUserContainsRole("SDAdmin") && MDHSettings.getInstance().isMDHSetup() && APIContext.getAPIRequest().isFromWebClient() && entityJSON.has("deleted") && entityJSON.get("deleted") == Boolean.TRUE) {
            // Reached only for SDAdmin users in an MDH setup calling from the web client, and only
            // when deleted is the Boolean TRUE object.
            long siteid = entityJSON.getLong("id");
            Criteria cri = new Criteria(Column.getColumn("SiteAssociation", "ASSOCIATED_SITEID"), Long.valueOf(siteid), QueryConstants.EQUAL);
            // Both criteria must match: this site as ASSOCIATED_SITEID and the helpdesk bound to
            // the current thread.
            cri = cri.and(new Criteria(Column.getColumn("SiteAssociation", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
            DataObject dob = DataAccessUtil.getInstance().get("SiteAssociation", cri);
            // Any matching SiteAssociation row marks the site, and site_association holds the
            // site's own id.
            if (dob.containsTable("SiteAssociation")) {
                entityJSON.put("site_association", siteid);
            }
        }
        if(!ServiceDeskUtil.getInstance().isAssetBuild()){
            // As the last step outside asset builds, the site id, navInfo (which may be null) and
            // entityJSON go to the operational-hour utility.
            OperationalHourUtil.getInstance().getOHDataForAssociationBasedOnType(navInfo, entityJSON.getId(), entityJSON);
        }
    }
}
