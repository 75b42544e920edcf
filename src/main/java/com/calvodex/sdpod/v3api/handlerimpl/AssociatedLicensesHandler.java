/*
 * Serves a user's associated software licenses through the v3 API, and only in the IT helpdesk
 * portal. Authorization adds a per-license access check for restricted users, and metadata is
 * limited to the "user" parent and stripped of hrefs. Listing keeps only software rows that have a
 * license, and each listed row's license type is filled in with its display name from
 * SoftwareLicenseTypes. For restricted users, queries get site criteria plus joins from the
 * software to its license resource.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssociatedLicensesHandler extends DefaultEntityHandler
{

   protected static final Logger LOGGER = Logger.getLogger(AssociatedLicensesHandler.class.getName());

   public AssociatedLicensesHandler(Entity entity) {
       super(entity);
   }

   @Override
   public boolean isAuthorized(AuthInfo info, JSONArray definedRoles,
                               EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {

       // The parent's decision is taken first, but the portal check below throws regardless of it,
       // so outside IT helpdesk no request passes.
       boolean isAuthorized = super.isAuthorized(info, definedRoles,beanObj,apiRequest);
       if ( MDHSettings.getInstance().isITHelpdesk() == false ) {
           throw new SDPAPIException("This entity is not applicable for portals other than IT helpdesk.", 4002);
       }
       // The license check runs only for an authorized request whose bean holds a non-null
       // software_license. Its id is checked against the current user only when restricted access
       // is on.
       if(isAuthorized && beanObj!=null && beanObj.has("software_license") && beanObj.get("software_license") != JSONObject.NULL){
           Long licenseId = beanObj.getJSONObject("software_license").getLong("id");
           if (ServiceDeskUtil.getInstance().isRestrictedAccess() && ! AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), licenseId)) {
               throw new SDPAPIException("sdp.common.noprivilege",4002);
          }
       }
       return isAuthorized;
   }


   @Override
   protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception
   {
      JSONObject toReturn = super.getMetaInfoFor(apiRequest);
      String parentEntity = (String)apiRequest.getTransientValue("parentEntity");
      // A null or non-"user" parent is refused with 4001, because equals is called on the literal.
      if(!("user").equals(parentEntity)){
         throw new SDPAPIException("sdp.common.url.invalid.param",4001);
      }
      if(!toReturn.isNull("fields"))
      {
          JSONObject fields=(JSONObject)toReturn.get("fields");
          Set keySet=fields.keySet();
          // Keys are copied to an array first, so entries can be removed and re-put during the
          // loop.
          Object[] keys=keySet.toArray();
          for(int ind=0;ind<keys.length;ind++)
          {
              Object keyObj=keys[ind];
              String key=keyObj.toString();
              JSONObject field=fields.optJSONObject(key);
              if(field != null && !field.isNull("href"))
              {
                  field.remove("href");
              }
              fields.remove(key);
              fields.put(key, field);
          }
          toReturn.remove("fields");
          toReturn.put("fields",fields);
      }
      return toReturn;
   }

   @Override
   protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {

       Criteria cri = super.getFilterCriteria(sq, input, navigationInfo);
       /* only software that has a license */
     if(cri!=null){
          // NOT_EQUAL with null keeps rows whose LICENSEID is set, ANDed onto any criteria from
          // the parent.
          cri = cri.and(new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"),null,QueryConstants.NOT_EQUAL));
       }
      else{
          cri = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"),null,QueryConstants.NOT_EQUAL);
      }
      return cri;
   }

   @Override
   protected JSONArray converToJSONArray(APIRequest apiRequest,SelectQuery query,ListInfo listInfo) throws Exception {
       JSONArray resultArray = super.converToJSONArray(apiRequest,query,listInfo);
       for(int i=0;i<resultArray.length();i++){
           // Each row must hold software_license.license_type.id. get throws if software_license
           // or license_type is absent, which fails the whole listing.
           JSONObject jsonObj = (JSONObject) resultArray.get(i);
           if(jsonObj!=null){
               JSONObject swLicense = (JSONObject)jsonObj.get("software_license");
               JSONObject licenseType = (JSONObject) swLicense.get("license_type");
               Long licenseTypeId = licenseType.getLong("id");
               // One SoftwareLicenseTypes lookup is made per row, so 20 rows mean 20 queries. When
               // the lookup returns null, the row is left without a name.
               DataObject licenseObj = DataAccessUtil.getInstance().get("SoftwareLicenseTypes",new Criteria(Column.getColumn("SoftwareLicenseTypes","LICENSETYPEID"),licenseTypeId,QueryConstants.EQUAL));
               if(licenseObj!=null){
                   Row licenseRow = licenseObj.getFirstRow("SoftwareLicenseTypes");
                   String licenseTypeName = (String) licenseRow.get("DISPLAYNAME");
                   // The display name is added under license_type.name, and the nested objects are
                   // written back into the row.
                   licenseType.put("name",licenseTypeName);
                   swLicense.put("license_type",licenseType);
                   jsonObj.put("software_license",swLicense);
               }
           }
           resultArray.put(i,jsonObj);
       }
       return resultArray;
   }

   @Override
   public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
       // The parent's scoping is not called here. Site criteria and joins are added only under
       // restricted access.
       if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
           ServiceDeskUtil.getInstance().addSiteCriteria(query,null,apiRequest.userId);
           // Joins SoftwareInfo.LICENSEID to the license's SoftwareLicenses row, then to its
           // Resources row under the alias SOFTWARELICENSES_RESOURCES. These are left joins, so
           // software without such rows is not dropped by the join itself.
           query.addJoin(new Join("SoftwareInfo","SoftwareLicenses",new String[]{"LICENSEID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN));
           query.addJoin(new Join("SoftwareLicenses","Resources",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},"SoftwareLicenses","SOFTWARELICENSES_RESOURCES",Join.LEFT_JOIN));
           ServiceDeskUtil.getInstance().addSiteCriteria(query,null,apiRequest.userId);
       }
   }
}
