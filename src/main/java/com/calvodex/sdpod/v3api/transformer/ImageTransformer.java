/*
 * Marks which entry in an entity's image arrays is the primary image, as a step after the default
 * JSON transformation. On add or update it reads request-scoped "primaryImages" pairs of field
 * name and image id, flags the matching entries and then clears the pairs. Otherwise it queries
 * each image field's table for the row flagged PRIMARY for this entity and flags the entry with
 * that id. Flagging sets "primary" to true on the first JSON object whose "id" matches.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class ImageTransformer extends DefaultEntityTransformer
{

	public ImageTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON,ListInfo listInfo,Map additionalInfo,NavigationInfo navInfo) throws Exception{
		
	   // The default transformation runs first, and the primary flags are added to its result.
	   super.transformEntityJSON(entityJSON,listInfo,additionalInfo,navInfo);

	   APIRequest apiRequest = APIContext.getAPIRequest();
	   String primaryImage = (String) apiRequest.getTransientValue("primaryImages");

	   if((apiRequest.operation == EntityOperation.UPDATE|| apiRequest.operation == EntityOperation.ADD) && primaryImage != null && !primaryImage.isEmpty()){
		   // entries look like "<field>:<image id>", separated by '|'
		   String arr[]= primaryImage.split("\\|");
		   for(String str :arr){ 
		   // Text before the first ':' is the field name and text after it is the id, so
		   // "photos:42" gives field "photos" and id 42; an entry without ':' makes substring
		   // throw StringIndexOutOfBoundsException.
		   String fieldvalue = str.substring(0,str.indexOf(":")); //NO I18N
		   Long id = Long.parseLong(str.substring(str.indexOf(":")+1)); //NO I18N
		   JSONArray obj = ((JSONArray)entityJSON.get(fieldvalue));
		   if(obj != null && !obj.isEmpty() && id != null){
			   for(Object jsonObj : obj){
				   // The Long is unboxed against the primitive from getLong, so the ids are
				   // compared by value.
				   if(((org.json.JSONObject)jsonObj).getLong("id") == id){ //NO I18N
					   ((org.json.JSONObject)jsonObj).put("primary",true); //NO I18N
					   break;
				   }
			   }
		   }
		   }
		   // Once the pairs are cleared, a later call in the same request finds the value null and
		   // takes the database branch.
		   apiRequest.setTransientValue("primaryImages", null);

	   }



	   else{

			List<Field> imageFields = InlineImageUtil.getInstance().getImageFields(apiRequest.entity);
			for (Field field : imageFields) {
				// The ternary binds loosest. A non-partial collection field other than "images" is
				// skipped when it is null or empty. Every other field is skipped only when it is
				// absent.
				if (!field.getName().equals("images") && field.isCollection() && !entityJSON.isPartialObject() ? (entityJSON.isNull(field) || ((JSONArray) entityJSON.get(field)).isEmpty()) : !entityJSON.has(field)) { // No I19N
					continue;
				}

				SelectQuery sq = new SelectQueryImpl(new Table(field.getTableName()));
				sq.addSelectColumn(Column.getColumn(field.getTableName(), "*")); // NO I18N
				Criteria criteria = new Criteria(Column.getColumn(field.getTableName(), "PRIMARY"), true, QueryConstants.EQUAL); // No I18N
				// Restricts the query to rows flagged PRIMARY that belong to this entity's id.
				criteria = criteria.and(new Criteria(Column.getColumn(field.getTableName(), entity.getIdentifierField().getColumnName()), entityJSON.getId(), QueryConstants.EQUAL));

				sq.setCriteria(criteria);
				DataObject dobj = DataAccessUtil.getInstance().get(sq);

				if (dobj != null && !dobj.isEmpty()) {
					// Only the first matching row is used, and the field's column in it holds the
					// primary image id.
					Row primaryRow = dobj.getFirstRow(field.getTableName());
					Long primaryId = primaryRow.getLong(field.getColumnName());
					JSONArray obj = ((JSONArray) entityJSON.get(field));
					if (obj != null && !obj.isEmpty() && primaryId != null) {
						for (Object jsonObj : obj) {
							if (((org.json.JSONObject) jsonObj).getLong("id") == primaryId) { // NO I18N
								((org.json.JSONObject) jsonObj).put("primary", true); // No I18N
								break;
							}
						}
					}
				}
			}
				
		}
	}	 
		
}
