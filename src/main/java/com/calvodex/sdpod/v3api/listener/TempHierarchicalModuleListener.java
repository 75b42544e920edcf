/*
 * Keeps a hierarchical module's field mappings and child modules consistent when the module is
 * updated or deleted. On update it checks the saved layout against the module's user-defined field
 * mappings. It also removes the parent layout's fields from the child modules' mappings and
 * default-layout sections. All of this is queued on the request through addToPreDBOperations. On
 * delete, the before-event stores the child set on the request as the transient value
 * childModules, and the after-event reads it back and deletes each child through the delete API,
 * so setChildModules must run before deleteChildModules.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TempHierarchicalModuleListener implements EntityListener {

  private static final Logger LOGGER = Logger.getLogger(TempHierarchicalModuleListener.class.getName());

  /**
   * On update the removed-field check runs first, so if anything in it throws,
   * removeFieldsFromChild never runs.
   */
  @Override
  public void beforeDBEvent(EntityEvent event) throws Exception {
    EventType eventType = event.getType();
    if (EventType.UPDATE.equals(eventType)) {
      disassociateFieldRemovedFromLayout(event.request, event.new_beanobj);
      removeFieldsFromChild(event.new_beanobj, event.request);
    } else if(EventType.DELETE.equals(eventType))
    {
      setChildModules(event);
    }

  }

  /**
   * Looks up the children in the before-event and stores them under the transient key
   * childModules, where deleteChildModules reads them.
   */
  protected void setChildModules(EntityEvent event)
  {
    EntityBeanObject entityJson = event.old_ro_beanobj;
    SDModule moduleDetails = SDModuleUtil.getModuleDetails(entityJson.getId());
    Set<SDModule> childModules = moduleDetails.getChildEntities();
    event.request.setTransientValue("childModules", childModules);
  }



  @Override
  public void afterDBEvent(EntityEvent event) throws Exception {
    EventType eventType = event.getType();
    if(EventType.DELETE.equals(eventType))
    {
      deleteChildModules(event);
    }
  }

  /**
   * Returns without action when no child set was stored. Each child is deleted through the delete
   * API for the request's entity, as the current user; the first failure logs that child's name
   * and throws SDPAPIException 4004 with the parent's name, and children deleted earlier in the
   * loop stay deleted.
   */
  private void deleteChildModules(EntityEvent event) throws Exception {
    Set<SDModule> childModules =  (Set<SDModule>) event.request.getTransientValue("childModules");
    if(childModules==null)
    {
      return;
    }

    Long userId = ServiceDeskUtil.getInstance().getUserId();
    EntityBeanObject ebo = event.old_ro_beanobj;
    for(SDModule childModule: childModules)
    {
      APIRequest deleteRequest = SDPAPIUtil.invokeDeleteAPI(event.request.entity.getName(),childModule.getId(),null,userId,false,false,false,null);
      if(!SDPAPIUtil.isAPICallSuccessfull(deleteRequest))
      {
        LOGGER.log(Level.SEVERE,"Error in deleting child module {0}",childModule.getName());
        throw new SDPAPIException(4004,ebo.getString("name"));
      }
    }
  }

  /**
   * Finds user-defined fields mapped to this module, other than mappings whose IS_REMOVABLE is
   * false, whose API name is absent from the layout, and queues a criteria on their FIELD_ID.
   * Example: with x and y mapped and only x in the layout, y's alias id lands in removedFields and
   * in the queued criteria.
   */
  private void disassociateFieldRemovedFromLayout(APIRequest request, EntityBeanObject entityJSON) throws Exception {

    // Only the first entry of layouts is read, so a field listed only in a later layout counts as
    // removed here.
    Layout layout = Layout.parse(entityJSON.getJSONArray("layouts").getJSONObject(0));
    List<String> fieldNames = layout.getFieldNames();
    SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
    // The left join links each alias to its mapping row by alias id, so the ENTITY_ID and
    // IS_REMOVABLE criteria below can filter on the mapping.
    Join join = new Join("ColumnAliases","EntityFieldMapping",new String[]{"COLUMNALIASESID"},new String[]{"FIELD_ID"},Join.LEFT_JOIN);
    query.addJoin(join);
    query.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
    query.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
    query.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));
    query.addSelectColumn(Column.getColumn("EntityFieldMapping", "ENTITY_ID"));


    Criteria crit = new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"),entityJSON.getId(), QueryConstants.EQUAL);
    crit=crit.and(new Criteria(Column.getColumn("EntityFieldMapping", "IS_REMOVABLE"),false,QueryConstants.NOT_EQUAL));
    crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), fieldNames.toArray(), QueryConstants.NOT_IN));
    crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"),true, QueryConstants.EQUAL));
    query.setCriteria(crit);
    DataObject dobj = DataAccessUtil.getInstance().get(query);
    Map<Long,String> removedFields = new HashMap<>();
    // When nothing matches, the table is absent and removedFields stays empty, so nothing is
    // queued.
    if (dobj.containsTable("ColumnAliases")) {
      Iterator<Row> rows = dobj.getRows("ColumnAliases");
      while (rows.hasNext()) {
        Row row = rows.next();
        removedFields.put(row.getLong("COLUMNALIASESID"),row.getString("API_NAME"));
      }
    }
    if(!removedFields.isEmpty()) {
      SDModule currentModule = SDModuleUtil.getModuleDetails(entityJSON.getId());
      // Every removed name goes through the usage check before the criteria is queued, so anything
      // it throws leaves no delete queued.
      for(String fieldName: removedFields.values())
      {
        AdditionalFieldUtil.checkFieldUsageInFeature(currentModule,fieldName);
      }
      Criteria deleteCriteria = new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), removedFields.keySet().toArray(), QueryConstants.IN);
      request.addToPreDBOperations(deleteCriteria);
    }
  }

  /**
   * Collects every field of every layout in the bean, by id when the id is non-null and non-zero
   * and by name otherwise. It then queues a delete of those fields' mappings from the child
   * modules, and an update or delete of each child section that held them.
   */
  public void removeFieldsFromChild(EntityBeanObject entityBeanObject, APIRequest request) throws Exception {
    Long currentTypeId = entityBeanObject.getId();
    List<Long> childModules = SDModuleUtil.getChildModules(currentTypeId);

    JSONArray layoutArray = entityBeanObject.optJSONArray("layouts");
    Set<Long> fieldIds = new HashSet<>();
    Set<String> fieldNames = new HashSet<>();
    Criteria deleteCriteria = null;
    for(int i=0;i<layoutArray.length();i++){
      Layout.parse(layoutArray.getJSONObject(i)).getFields().stream().forEach(layoutField -> {
        if(layoutField.getId()!=null && layoutField.getId()!=0){
          fieldIds.add(layoutField.getId());
        }
        else
        {
          fieldNames.add(layoutField.getName());
        }

      });
    }

    // Nothing is queued when the module has no children or its layouts hold no fields.
    if (childModules.isEmpty() || (fieldIds.isEmpty() && fieldNames.isEmpty())) {
      return;
    }

    // Builds (FIELD_ID in ids OR API_NAME in names), then ANDs the child entity ids and the
    // removable rule.
    deleteCriteria = fieldIds.isEmpty() ? null : new Criteria(new Column("EntityFieldMapping", "FIELD_ID"), fieldIds.toArray(), QueryConstants.IN);
    if (!fieldNames.isEmpty()) {
      Criteria nameCriteria = new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), fieldNames.toArray(), QueryConstants.IN);
      deleteCriteria = deleteCriteria == null ? nameCriteria : deleteCriteria.or(nameCriteria);
    }
    deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), childModules.toArray(), QueryConstants.IN));
    deleteCriteria=deleteCriteria.and(new Criteria(Column.getColumn("EntityFieldMapping", "IS_REMOVABLE"),false,QueryConstants.NOT_EQUAL));
    DeleteQuery deleteQuery = new DeleteQueryImpl("EntityFieldMapping");
    // The left join to ColumnAliases lets the API_NAME criterion match fields known only by name.
    deleteQuery.addJoin(new Join("EntityFieldMapping", "ColumnAliases",
        new String[] {"FIELD_ID"}, new String[] {"COLUMNALIASESID"}, Join.LEFT_JOIN));

    deleteQuery.setCriteria(deleteCriteria);
    request.addToPreDBOperations(deleteQuery);

    HashMap<Long,JSONArray> changedSections = new HashMap<>();
    JSONArray modifiedFieldArray = null;
    boolean canUpdate=false;
    // Children with no default layout are skipped, and subform sections are never changed.
    for (Long childId : childModules) {
      JSONObject layoutObj = SDModuleUtil.getDefaultLayout(request.entity, childId);
      if (layoutObj == null) {
        continue;
      }
      JSONArray sections = layoutObj.optJSONArray("sections");
      for (Object section : sections) {
        JSONObject sectionObj = (JSONObject) section;
        if (sectionObj.has("is_subform") && sectionObj.getBoolean("is_subform")) {
          continue;
        }
        // Each section starts with a fresh array and flag; matching fields are dropped and the
        // rest kept in order. Example: fields [A id 5, B id 7] with fieldIds {5} leave [B], stored
        // under the section id.
        modifiedFieldArray = new JSONArray();
        canUpdate=false;
        JSONArray fields = sectionObj.optJSONArray("fields");
        for (Object field : fields) {
          JSONObject fieldObj = (JSONObject) field;

          if (fieldObj.optLong("id") != 0 && fieldIds.contains(fieldObj.getLong("id"))) {
            canUpdate=true;
          } else if (fieldObj.optString("name") != null && fieldNames.contains(fieldObj.getString("name"))) {
            canUpdate = true;
          } else {
            modifiedFieldArray.put(fieldObj);
          }

        }
        if(canUpdate) {
          changedSections.put(sectionObj.optLong("id"),modifiedFieldArray);
        }
      }
    }

    UpdateQuery updateQuery=null;
    DeleteQuery deleteSectionQuery=null;
    for(Map.Entry e: changedSections.entrySet())
    {
     updateQuery = new UpdateQueryImpl("SectionConfig");
     JSONArray section = (JSONArray) e.getValue();
     // a section left without fields is removed instead of updated
     if(section.isEmpty())
     {
       deleteSectionQuery=new DeleteQueryImpl("SectionConfig");
       deleteCriteria=new Criteria(new Column("SectionConfig","SECTION_ID"),e.getKey(),QueryConstants.EQUAL);
       deleteSectionQuery.setCriteria(deleteCriteria);
       request.addToPreDBOperations(deleteSectionQuery);
       continue;
     }

     // The remaining fields are written back as JSON text to FIELDATTRIBUTES of the row with this
     // SECTION_ID.
     updateQuery.setUpdateColumn("FIELDATTRIBUTES",section.toString());
     updateQuery.setCriteria(new Criteria(new Column("SectionConfig","SECTION_ID"),e.getKey(),QueryConstants.EQUAL));
     request.addToPreDBOperations(updateQuery);
    }


  }


}
