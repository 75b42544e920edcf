/*
 * Serves a user's associated assets through the v3 API, limited to resources of type Asset or
 * Component and to the user's ownership history. Metadata is served only when the request's parent
 * entity is "user", and field hrefs are stripped from it. List queries get an end-time filter that
 * picks current or previous ownership, plus the type filter. Scoping then adds a USERID match
 * taken from the search criteria values. A product_type link is checked against ownership history
 * in place of the parent's relationship check.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssociatedAssetsHandler extends DefaultEntityHandler
{

   protected static final Logger LOGGER = Logger.getLogger(AssociatedAssetsHandler.class.getName());

   public AssociatedAssetsHandler(Entity entity) {
       super(entity);
   }

   @Override
   protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception
   {
      JSONObject toReturn = super.getMetaInfoFor(apiRequest);
      String parentEntity = (String)apiRequest.getTransientValue("parentEntity");
      // Calling equals on the literal makes a missing (null) parentEntity fail too, so any parent
      // other than "user" gets error 4001.
      if(!("user").equals(parentEntity)){
         throw new SDPAPIException("sdp.common.url.invalid.param",4001);
      }
      if(!toReturn.isNull("fields"))
      {
          JSONObject fields=(JSONObject)toReturn.get("fields");
          Set keySet=fields.keySet();
          // Keys are copied to an array first, so the loop can remove and re-put entries without
          // iterating the live key set.
          Object[] keys=keySet.toArray();
          for(int ind=0;ind<keys.length;ind++)
          {
              Object keyObj=keys[ind];
              String key=keyObj.toString();
              JSONObject field=fields.optJSONObject(key);
              // Only field objects with a non-null href lose it. A non-object value comes back as
              // null from optJSONObject, and putting null back removes that key from fields.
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
   public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception 
   {

       SelectQuery sql = super.getSelectQueryForEntityGet(id);
       ArrayList list = new ArrayList();
       list.add("Asset");
       list.add("Component");
       // The type filter is ANDed onto whatever criteria the parent query already has, or becomes
       // the criteria when there is none.
       Criteria cri = sql.getCriteria();
       if(cri==null){
           cri = new Criteria(Column.getColumn("ResourceType", "TYPE"), list.toArray(), QueryConstants.IN);
       }
       else{
           cri = cri.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), list.toArray(), QueryConstants.IN));
       }
       sql.setCriteria(cri);
       return sql;
   }

   @Override
   protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {

       Criteria cri = super.getFilterCriteria(sq, input, navigationInfo);
       /* previously owned assets have an end time, currently owned ones have none */
       String filterName = input.getFilterName();
       // The filter fetch_previously_owned_assets keeps only closed ownership records (ENDTIME
       // set). Any other filter name, or none, keeps only open ones, so each call returns exactly
       // one of the two sets.
       if( filterName!=null && "fetch_previously_owned_assets".equals(filterName)) {
          if(cri!=null){
             cri = cri.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"),null,QueryConstants.NOT_EQUAL));
          }
          else{
             cri = new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"),null,QueryConstants.NOT_EQUAL);
          }
       }else {
          if(cri!=null){
             cri = cri.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"),null,QueryConstants.EQUAL));
          }
          else{
             cri = new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"),null,QueryConstants.EQUAL);
          }
       }
       // Lists get the same Asset/Component type restriction as the single-record query.
       ArrayList list = new ArrayList();
       list.add("Asset");
       list.add("Component");
       if(cri!=null){
          cri = cri.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), list.toArray(), QueryConstants.IN));
      }
      else{
          cri = new Criteria(Column.getColumn("ResourceType", "TYPE"), list.toArray(), QueryConstants.IN);
      }
       return cri;
   }

   @Override
   public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
      super.applyScopingRulesForSelectQuery(query, apiRequest);
      // Reads list_info.search_criteria.values from the raw input. If any level is missing, only
      // the parent's scoping applies.
      JSONObject inputData = apiRequest.inputData.getInputJSON();
      JSONArray values = null;
      JSONObject listInfo = inputData.optJSONObject("list_info");
      if(listInfo!=null)
      {
          JSONObject searchCriteria = listInfo.optJSONObject("search_criteria");
          if(searchCriteria!=null)
          {
              values = searchCriteria.optJSONArray("values");
              if(values!=null)
              {
                 Criteria cri = query.getCriteria();
                  ArrayList userIds = new ArrayList();
                  // Each value must read as a long; for example, values [5, 9] gives USERID IN (5,
                  // 9). A non-numeric entry makes getLong throw, and the request fails.
                  for(int i=0; i<values.length(); i++)
                  {
                       userIds.add(values.getLong(i));
                   }
                  if(cri!=null){
                      cri = cri.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "USERID"), userIds.toArray(), QueryConstants.IN));
                  }
                  else{
                      cri = new Criteria(Column.getColumn("ResourceOwnerHistory", "USERID"), userIds.toArray(), QueryConstants.IN);
                  }
                  query.setCriteria(cri);
             }
          }
      }
   }
   @Override
   public void validateRelationship(Entity parentEntity, Long parentEntityId,Field refField, Long[] childEntityIds, NavigationInfo navigationInfo)
            throws Exception {
       // For product_type, the link must exist in ownership history. The parent id must match
       // the owner USERID, on a resource whose component type is among the
       // child ids.
       if(refField.getName().equals("product_type")){
            // Inner joins ResourceOwnerHistory to Resources, ComponentDefinition and
            // ComponentType, so only ownership rows whose resource has a component type survive.
            SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("ResourceOwnerHistory"));
            selectQuery.addJoin(new Join("ResourceOwnerHistory", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"},Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Resources", "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"},Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ComponentDefinition", "ComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"},Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
            // There is no ENDTIME condition, so past as well as current ownership links the user
            // to the product type. With child ids [3, 4], one matching history row for either id
            // is enough.
            Criteria cri = new Criteria(Column.getColumn("ResourceOwnerHistory", "USERID"),parentEntityId, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"),childEntityIds, QueryConstants.IN));
            selectQuery.setCriteria(cri);
            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
            // An empty result has no ComponentType table, which counts as no link and is rejected
            // with 4001, naming product_type.
            if(dataObject == null || !dataObject.containsTable("ComponentType")){
                throw new SDPAPIException("No relationship between user and product type",4001,"product_type");
            }
        }
        else{
            // Every other reference field goes through the parent's relationship check.
            super.validateRelationship(parentEntity,parentEntityId,refField,childEntityIds,navigationInfo);
        }
    }
}
