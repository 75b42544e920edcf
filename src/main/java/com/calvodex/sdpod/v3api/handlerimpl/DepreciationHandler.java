/*
 * Serves depreciation entries for assets through the v3 API and reshapes rows on the way out. For
 * plain listings and single records, each row's numeric month becomes an object with an id and a
 * display value, and an is_current_month flag is added. When the list filter is named
 * annual_depreciation, three methods act. isAuthorized first demands a resource ID and the full
 * set of fields. converToJSONArray fetches every row for that resource and folds them into one row
 * per year. getTotalCount counts distinct years, so the paging totals match the folded rows. The
 * metainfo operation retypes remaining_life and month to match these reshaped values.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DepreciationApiUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DepreciationHandler extends DefaultEntityHandler
{
    protected static final Logger LOGGER = Logger.getLogger(DepreciationHandler.class.getName());
	  
	public DepreciationHandler(Entity entity) {
		super(entity);
		
	}

	
	@Override
	public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
		// Resources and ResourceDepreciationValue are joined on RESOURCEID; every other pair of
		// tables falls back to the default lookup.
		if("Resources".equals(parentTable) && "ResourceDepreciationValue".equals(childTable)){
			return "RESOURCEID";
		}
		
		return super.getParentColumnName(identifierField, parentTable, childTable);
	}
	
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	{
		EntityOperation operation       =  apiRequest.operation;
		String operationName            =  apiRequest.convenienceOperationName;
		
		// The default handler runs first for every operation, and only the metainfo output is
		// edited afterwards.
		APIResult apiResult             = super.handleOperation(apiRequest);
		if("metainfo".equals(operationName))
		{
			JSONObject resultJSON       = apiResult.er.getResultJSON(EntityOperation.GET);
			JSONObject metaInfoObj      = resultJSON.getJSONObject("metainfo");
			JSONObject fieldsObj        = metaInfoObj.optJSONObject("fields");
	
			// Both field types are rewritten because convertToJSON and the annual listing emit
			// month as an object and remaining_life as a duration string. The block runs when
			// either key holds a non-null value, and then it reads both.
			if(fieldsObj!=null && (!fieldsObj.isNull("remaining_life") ||  !fieldsObj.isNull("month")))
			{
				JSONObject remLifeObject= fieldsObj.getJSONObject("remaining_life");
				remLifeObject.put("type", "string");
				fieldsObj.put("remaining_life", remLifeObject);
				
				JSONObject monthObject  = fieldsObj.getJSONObject("month");
				monthObject.put("type", "JSONObject");
				fieldsObj.put("month", monthObject);
				
				metaInfoObj.put("fields", fieldsObj);
				
				// The response data is replaced by the edited metainfo object, which is set after
				// the null-array call.
				apiResult.er.setData((JSONObject[])null);
				apiResult.er.setData(metaInfoObj);
			}
		}
		return apiResult;
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)	throws Exception
	{
		// The base role check decides the return value; the checks below can only add a 4001 error
		// for annual_depreciation requests.
		boolean isValid = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if (apiRequest.inputData != null)
		{
			ListInfo listInfo = apiRequest.inputData.getListInfo();
			if (listInfo != null)
			{
				if (listInfo.getFilterBy() != null)
				{
					JSONObject filterBy = new JSONObject(listInfo.getFilterBy());
					
					JSONObject listInfoJSON = listInfo.getListInfo();
					JSONObject searchCriteriaObj	=	listInfoJSON.optJSONObject("search_criteria");
					// conditionCheck ends true for any condition other than eq or is, including a
					// missing one, because optString then returns an empty string.
					boolean conditionCheck = false;
					
					if(searchCriteriaObj!=null)
					{
						String condition	=	searchCriteriaObj.optString("condition");
						
						if(!"eq".equals(condition) && !"is".equals(condition))
						{
							conditionCheck =  true;
						}
						
					}
							
					if("annual_depreciation".equals(filterBy.optString("name")))
					{
						// Without a parent from navigation, the resource must come from
						// search_criteria on asset.id with eq or is, because converToJSONArray
						// reads the first entry of its values as the resource ID.
						if(apiRequest.navigationInfo==null)
						{
							
							if( searchCriteriaObj==null || !"asset.id".equals(searchCriteriaObj.get("field")) || conditionCheck)
							{
								throw new SDPAPIException(4001, "The resource ID is mandatory for calculating the annual depreciation");
							}
						}
						
						List requiredFields  = listInfo.getRequiredFields();
						// If the client names fields_required, it must include all five fields
						// that the annual fold reads or writes; one missing field, such as
						// book_value, fails the request.
						if(listInfoJSON.has("fields_required"))
						{
							String[] mandatoryFields  = {"year",
									"remaining_life",
									"book_value",
									"depreciation_value",
									"total_depreciation"
									};
							
							for(int index=0;index<mandatoryFields.length;index++)
							{
								if(!requiredFields.contains(mandatoryFields[index]))
								{
									throw new SDPAPIException(4001, "fields_required");
								}
							}
						}
					}				
				}
			}
		}
		return isValid;
	}

	@Override
	public EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
		
		if(bean!=null)
		{
			JSONObject monthObject    = new JSONObject();
			Integer  month            = bean.getInt("month");
			Integer  year             = bean.getInt("year");
			
			// month is removed and re-added as an object with id and display_value; a null month
			// gives an empty display value.
			bean.remove("month");
			
			String monthStr="";
			if(month!=null)
			{	monthStr=AssetApiUtil.getMonth(month);
			}
			monthObject.put("id", month);
			monthObject.put("display_value", monthStr);
			bean.put("month", monthObject);
			
			//To find out current month
			Calendar cal  = Calendar.getInstance();
			// is_current_month is true only when both the stored month and year equal the Calendar
			// MONTH and YEAR fields at the time of the call.
			if(month.equals(cal.get(Calendar.MONTH)) && year.equals(cal.get(Calendar.YEAR)))
			{
				bean.put("is_current_month", true);
			}
			else 
			{
				bean.put("is_current_month", false);
			}
			
		}
		return bean;
	}


	
	
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception{
		
		JSONArray resultArray  = new JSONArray();
		boolean isAnnualDep=false;
		// The annual path is picked only when a filter named annual_depreciation is present; any
		// other filter, or none, takes the per-row path.
		if (listInfo != null)
		{
			if (listInfo.getFilterBy() != null)
			{
				JSONObject filterBy = new JSONObject(listInfo.getFilterBy());
				
				if("annual_depreciation".equals(filterBy.optString("name")))
				{
					isAnnualDep=true;
				}
			}
		}
		
		if(!isAnnualDep)
		{
		
			resultArray       = super.converToJSONArray(apiRequest, query, listInfo);
			
			// Each row gets the same month object and is_current_month flag that convertToJSON
			// gives a single record, and it is written back at the same index.
			for(int i=0;i<resultArray.length();i++)
			{
				JSONObject depreciationObj = (JSONObject)resultArray.get(i);
				
				if(depreciationObj!=null)
				{
					JSONObject monthObject = new JSONObject();
					Integer  month         = depreciationObj.getInt("month");
					Integer  year          = depreciationObj.getInt("year");
					
					
					depreciationObj.remove("month");
					
					String monthStr="";
					if(month!=null)
					{	monthStr=AssetApiUtil.getMonth(month);
					}
					monthObject.put("id", month);
					monthObject.put("display_value", monthStr);
					depreciationObj.put("month", monthObject);
					
					
					Calendar cal  = Calendar.getInstance();
					if(month.equals(cal.get(Calendar.MONTH)) && year.equals(cal.get(Calendar.YEAR)))
					{
						depreciationObj.put("is_current_month", true);
					}
					else {
						depreciationObj.put("is_current_month", false);
					}
	
					
					resultArray.put(i,depreciationObj );
				}
				
					
			}
		
		}
		else if(isAnnualDep)
		{
			Long   resId          = null;
			// The resource ID comes from the parent in the navigation path, or else from the first
			// value of search_criteria, which isAuthorized has required to target asset.id.
			if(apiRequest.navigationInfo!=null)
			{
				resId        = apiRequest.navigationInfo.getParentId();
			}
			else 
			{
				JSONObject listInfoObj 	 = listInfo.getListInfo();			
				if(listInfoObj.has("search_criteria"))
				{
					JSONObject searchCriteriaObj	=	listInfoObj.getJSONObject("search_criteria");
					JSONArray  valuesArray        = searchCriteriaObj.getJSONArray("values");
					resId		=	valuesArray.getLong(0);
				}
			}
			
			
	    	DataObject dObject = DataAccessUtil.getInstance().get("ResourceDepreciationValue",
	    		      new Criteria(Column.getColumn("ResourceDepreciationValue","RESOURCEID"), resId, QueryConstants.EQUAL));
	    	
	    	// Counting this resource's rows and setting the range from 1 to that count makes the
	    	// base conversion return them all in one page. The fold below must see every month of
	    	// every year before paging by year.
	    	int rowCount       = dObject.size("ResourceDepreciationValue");
	    	
	    	Range  range = new Range(1, rowCount);  
		        
				// A sort the client gave is kept and no sort column is added; otherwise rows are
				// sorted ascending by DEPRECIATIONVALUEID, which fixes the order in which years
				// are first met.
				if(query.getSortColumns()!=null && !query.getSortColumns().isEmpty()){
					DataAccessUtil.setRangeWithSort(query, range, new SortColumn[0]);
				}else{
					SortColumn sc = new SortColumn(com.adventnet.ds.query.Column.getColumn("ResourceDepreciationValue", "DEPRECIATIONVALUEID"), true);
					DataAccessUtil.setRangeWithSort(query, range, new SortColumn[]{sc});
				}
		    
			resultArray            = super.converToJSONArray(apiRequest,query , listInfo);
			
			JSONArray annualArray  =  new JSONArray();
			// These per-year accumulators are keyed by year. years holds each year once, in the
			// order it is first met, and that order sets both the output order and the paging.
			HashMap <Integer ,Long> ids=new HashMap();
			HashMap <Integer ,Integer> lifeLeft=new HashMap();
			HashMap <Integer ,Double> bookValue=new HashMap();
			HashMap <Integer ,Double> depValue=new HashMap();
			HashMap <Integer ,Double>  total_depreciation= new HashMap();
			ArrayList<Integer> years=new ArrayList<Integer>();
			for(int i=0;i<resultArray.length();i++)
			{
				JSONObject depreciationObj = (JSONObject)resultArray.get(i);
				
				if(depreciationObj!=null)
				{
				   
					Integer  year          = depreciationObj.getInt("year");
					// These values arrive from the base conversion as strings and are parsed here.
					Long id          	   = new Long((String)depreciationObj.get("id"));
					Integer life    	   = depreciationObj.getInt("remaining_life");
					Double bVal    		   = new Double((String)depreciationObj.get("book_value"));
					Double  depVal        = new Double((String)depreciationObj.get("depreciation_value"));
					Double  totDep        = new Double((String)depreciationObj.get("total_depreciation"));
									
					boolean firstEntry=false;
					if(!years.contains(year))
					{
						years.add(year);
						ids.put(year, id);
						lifeLeft.put(year,life);
						bookValue.put(year,bVal);
						depValue.put(year,depVal);
						total_depreciation.put(year,totDep);
						firstEntry=true;
					}
					
					// The fold rule per year: the largest id, the smallest remaining life, the
					// smallest book value and the largest total depreciation win, while
					// depreciation values add up. Example: two 2021 rows with depreciation 100.0
					// and 150.0 and book values 900.0 and 750.0 give 250.0 and 750.0.
					if(ids.get(year)<id)
					{
						ids.put(year, id);
					}
					if(lifeLeft.get(year)>life)
					{
						lifeLeft.put(year, life);
					}
					if(bookValue.get(year)>bVal)
					{
						bookValue.put(year, bVal);
					}
					if(!firstEntry)
					{
						depVal=depVal+ depValue.get(year);
						depValue.put(year, depVal);
					}
					if(total_depreciation.get(year)<totDep)
					{
						total_depreciation.put(year, totDep);
					}
					
				}
			}
			
			// startIndex is 1-based, and the end is clamped to the number of years. Start 11 and
			// row count 10 give indexes 10..20 for 25 years (one row more, which tells the list of
			// more rows), and 10..14 for 15 years.
			int startIndex   = apiRequest.inputData.listInfoObj.getStartIndex();
			int rowcount     = apiRequest.inputData.listInfoObj.getRowCount();
			int size         = ((startIndex+rowcount)>years.size())?years.size():(startIndex+rowcount);
			
			for(int i=startIndex-1;i<size;i++)
			{
				JSONObject depObject   = new JSONObject();
				Integer currentYear    = years.get(i);
				
				if(currentYear!=null)
				{
					Double value    = 0.0;
					String strvalue ="";
					depObject.put("id", ids.get(currentYear));
					depObject.put("year", currentYear);
					
					int remLife=lifeLeft.get(currentYear);
					// Remaining life is stored as an integer and turned into a duration string for
					// the logged-in user, which is why metainfo types it as a string.
					String remainingLife=new DepreciationApiUtil().convertIntToDuration(APIContext.getLoggedInUserId(),remLife);
					depObject.put("remaining_life",remainingLife);
					
					value= bookValue.get(currentYear);
					// Amounts are returned as strings from getDouble2DecStr, matching the string
					// form the rows arrived in.
					strvalue = ServiceDeskUtil.getDouble2DecStr(value);
					depObject.put("book_value",strvalue);
					
					value= depValue.get(currentYear);
					strvalue = ServiceDeskUtil.getDouble2DecStr(value);
					depObject.put("depreciation_value",strvalue);
					
					value= total_depreciation.get(currentYear);
					strvalue = ServiceDeskUtil.getDouble2DecStr(value);
					depObject.put("total_depreciation",strvalue);
					
					//To find out current Year
					Calendar cal  = Calendar.getInstance();
					// In annual rows, is_current_month keeps its name but marks only the current
					// year.
					if(currentYear.equals(cal.get(Calendar.YEAR)))
					{
						depObject.put("is_current_month", true);
					}
					else {
						depObject.put("is_current_month", false);
					}
					
					annualArray.put(depObject);
				}
			}
			return annualArray;
		}
		return resultArray;
	}
	
   @Override
    protected long getTotalCount(SelectQuery sq) throws SDPAPIException
    {
	   // The request is taken from APIContext because this override receives only the query.
	   APIRequest apiRequest  =  APIContext.getAPIRequest();
	   ListInfo listInfo=apiRequest.inputData.getListInfo();
	   if (listInfo != null)
	   {
	    if (listInfo.getFilterBy() != null)
		{
	    	JSONObject filterBy = new JSONObject(listInfo.getFilterBy());
	    	// For the annual filter the count must be the number of distinct years, not rows. So
	    	// the select list is emptied, sorting is dropped and COUNT(DISTINCT YEAR) is selected,
	    	// and the range is cleared so the count covers all rows.
	    	if(filterBy.get("name").equals("annual_depreciation"))
	    	{
	    	  List<com.adventnet.ds.query.Column> cols = sq.getSelectColumns() ;
	    	  for(Column column : cols)
			   {
				   sq.removeSelectColumn(column);
			   }
			   List<SortColumn> sortColumns = sq.getSortColumns();
			   if(sortColumns != null)
			   {
				  for (SortColumn sortColumn : sortColumns) 
				  {
					sq.removeSortColumn(sortColumn);
				  }
			   }
			   Column column = com.adventnet.ds.query.Column.getColumn("ResourceDepreciationValue", "YEAR");
			   column = column.distinct();
			   column = column.count();
			   sq.addSelectColumn(column);
			   sq.setRange(null);
			   try {
					return DButilities.getInstance().executeAndGetCountFromDB(sq, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			 }
	      } 
	   }
       return super.getTotalCount(sq);
    }
   
}
