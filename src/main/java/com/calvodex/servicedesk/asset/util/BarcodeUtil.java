/*
 * Creates assets from barcodes, or gives existing assets barcodes, and records each run as barcode
 * history. The manual and sequential add flows build a list of barcode strings and call
 * barcodeAssetValidationForAddOperation to remove values already used as a resource name or
 * barcode. They then send the rest in chunks of 100 to the bulk add API through
 * barcodeAPIProcessing. The two association flows fetch assets that have no barcode through
 * getAssetsToAssoBarcodes and send bulk updates through barcodeAPIUpdateProcessing. Each flow
 * fills one BarcodeHistory row, plus one BarcodeHistoryMapping row per successful barcode, in a
 * shared DataObject that is saved with a single add at the end. Sequential flows then save the
 * next sequence start for the product type, and the other methods read history, check limits and
 * site access, and build label previews.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.crm.customization.views.util.CustomizedViewParser;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.AssetConstant;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state apart from the logger and the shared instance, so one instance serves
 * every caller.
 */
public class BarcodeUtil 
{
	private static Logger logger = Logger.getLogger(BarcodeUtil.class.getName());
	   
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static BarcodeUtil util = null;
	 
	/**
	 * Synchronized so that two threads making the first call at the same time cannot each create
	 * their own instance.
	 */
	public static synchronized BarcodeUtil getInstance() throws Exception
	{
		if(util == null)
		{
			util = new BarcodeUtil();
		}
		return util;
	}
    
	/**
	 * Expects productType, barcodes (comma separated), comments, isVendorBarcode, isServiceTag,
	 * product and location in data, and optionally site. It returns counts, failed barcodes, the
	 * limit, the created asset data and, once history is saved, historyId. When barcodes is empty,
	 * it returns an empty object and writes nothing.
	 */
	public JSONObject addAssetsByManulBarcodes(JSONObject data) throws Exception
	{	
		Long productType = data.getLong("productType");

		// The default site is used unless the request has a site key with a non-null value, which
		// must parse as a long.
		Long siteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
		if(data.has("site") && data.get("site") != null)
		{
			String site = data.get("site").toString();
			siteId = Long.parseLong(site);
		}

		String barcodes = data.getString("barcodes");
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		JSONObject addedDetails = new JSONObject();

		SDResourceBundle bnd = new SDResourceBundle(userId);

		String apiName       = ProductTypeEntityUtil.getInstance().getApiName(productType);

		if(barcodes!=null && !"".equals(barcodes)){

			// The split does not trim, and String.split drops trailing empty strings: "A1,,A2"
			// gives three entries (one empty), while "A1,A2," gives two.
			ArrayList<String> assetNames         = new ArrayList<String>(Arrays.asList(barcodes.split(",")));
			Integer           barcodesCount      = assetNames.size();
			Integer           failureCount       = 0;
			Integer           successCount       = 0;
			JSONArray         failureBarcodes    = new JSONArray();
			JSONArray assetData = new JSONArray();
			Boolean isCountExceeded = false;
			// The limit comes from global config and is 0 when it is not set, so any non-empty
			// list then takes the count-exceeded branch.
			int allowedBarcodesCount = getAllowedCountForBarcodes();
			Boolean isUserAllowedForSite = isUserAllowedForSite(userId, siteId);

			// A user without access to the target site gets every entry reported as failed with
			// the permission message, and no asset or history is written.
			if(isUserAllowedForSite != true){
				failureCount = barcodesCount;
				for(int i = 0; i < barcodesCount; i++){
					String barcode = assetNames.get(i);
					JSONObject failureBarcode = new JSONObject();
					failureBarcode.put("barcode",barcode);
					failureBarcode.put("reason", bnd.getString("user.permission.barcode.addasset"));
					failureBarcodes.put(failureBarcode);	
				}
			}else if(allowedBarcodesCount < barcodesCount){
				failureCount = barcodesCount;	
				isCountExceeded = true;	
			}else{
				// One DataObject collects the history row and every mapping row added by the batch
				// calls, so they are all saved by the single add further down.
				DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
				Row historyRow = new Row("BarcodeHistory");
				historyRow.set("GENERATEDTIME", new Long(System.currentTimeMillis()));
				historyRow.set("GENERATEDBY", userId);
				if(!"".equals(data.get("comments").toString())){
					historyRow.set("COMMENTS", data.get("comments").toString());
				}
				historyRow.set("BARCODETYPEID", getBarcodeTypeId("code128"));
				historyRow.set("GENERATEDTYPE", getBarcodeGeneratedTypeId("Manual"));
				historyRow.set("COMPONENTTYPENAME", AssetUtil.getInstance().getComponentTypeByName(productType));
				historyRow.set("ISADDED", true);
				historyRow.set("SITE", siteId);

				historyRow.set("ISVENDORBARCODE",data.getBoolean("isVendorBarcode"));
				historyRow.set("ISPRINTLATER",  data.getBoolean("isVendorBarcode"));

				JSONArray inputDataJSONArray = new JSONArray();

				// This method is to check if barcodes to be added are already available in database
				// If already available failure barcodes will have those barcodes with error message
				barcodeAssetValidationForAddOperation(assetNames,failureBarcodes,false,null,null,null);

				// Each non-empty entry becomes one add payload, and the batch is flushed at each
				// 100th index. For 250 entries, flushes happen at i=99 and i=199, and the
				// remaining 50 go through the call after the loop. Empty entries still use an
				// index, so a batch can hold fewer than 100 payloads.
				for(int i=0 ; i< assetNames.size(); i++) {

					// A new payload is built for every entry because name, barcode and service tag
					// are then written into it.
					JSONObject inputData = getInputDataForBarcodeADDOperation(data);

					String barcode = assetNames.get(i);

					if(!"".equals(barcode)){

						// For product types in the computer hierarchy, the barcode is also stored
						// as the service tag when the request asks for it.
						if(AssetModuleEntityUtil.getInstance().isComputerHierarchy(productType) && data.getBoolean("isServiceTag")){
							JSONObject presence = new JSONObject();
							inputData.put("service_tag",barcode);
						}
						inputData.put("name", barcode);
						inputData.put("barcode",barcode);
						inputData.put("history_description", "Added Via Barcode Operation");
						inputDataJSONArray.put(inputData);
					}
					if((i+1)%100 == 0)
					{
						barcodeAPIProcessing(apiName, inputDataJSONArray, userId, bnd, failureCount, successCount, failureBarcodes, historyDO, historyRow, assetData);
						inputDataJSONArray = new JSONArray();
					}
				}

				if(!inputDataJSONArray.isEmpty()){
					barcodeAPIProcessing(apiName, inputDataJSONArray, userId, bnd, failureCount, successCount, failureBarcodes, historyDO, historyRow, assetData);
				}

				// failureBarcodes holds both validation rejects and API failures, so success is
				// the remainder. For example, 10 entries with 2 already in use and 1 rejected by
				// the API give failureCount 3 and successCount 7.
				failureCount = failureBarcodes.length();
				successCount = barcodesCount- failureCount;

				historyRow.set("SUCCESSCOUNT", successCount);
				historyRow.set("FAILURECOUNT", failureCount);
				historyDO.addRow(historyRow);

				// HISTORYID is read back from the DataObject returned by add, not from the row
				// built here.
				DataObject addedHistoryDO = ResourcesUtil.getInstance().add(historyDO);
				if(addedHistoryDO.containsTable("BarcodeHistory"))
				{
					Row addedRow = addedHistoryDO.getFirstRow("BarcodeHistory");
					addedDetails.put("historyId",(Long)addedRow.get("HISTORYID"));
				}
			}
		
			addedDetails.put("failureCount",failureCount);
			addedDetails.put("successCount",successCount);
			addedDetails.put("failureBarcodes",failureBarcodes);
			addedDetails.put("isCountExceeded",isCountExceeded);
			addedDetails.put("allowedBarcodesCount",allowedBarcodesCount);
			addedDetails.put("assetData",assetData);
		}
		return addedDetails;
	}

	/**
	 * Expects prefix, sufix, from, count, productType, comments, product, location and
	 * isServiceTag, and optionally site. Barcodes are prefix, zero-padded number and sufix. With
	 * prefix "LAP-", from "007", count 3 and an empty sufix, it builds LAP-007, LAP-008 and
	 * LAP-009. After a successful add, it stores the next start through addBarcodeSequence.
	 */
	public JSONObject addAssetsBySequentialBarcodes(JSONObject data) throws Exception
	{	      

		Long productType = data.getLong("productType");
		Long siteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
		if(data.has("site") && data.get("site") != null)
		{
			String site = data.get("site").toString();
			siteId = Long.parseLong(site);
		}
		String prefix    = data.getString("prefix");
		String sufix     = data.getString("sufix"); 
		// from is read both as a number and as a string. The string length keeps the zero-padding
		// width, which the Long value loses.
		Long from        = data.getLong("from"); 
		String fromStr   = data.getString("from");
		int fromActualLen = fromStr.length();
		Long count       = data.getLong("count"); 
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		JSONObject addedDetails = new JSONObject();

		JSONArray failureBarcodesDuringAddOperation = new JSONArray();

		SDResourceBundle bnd = new SDResourceBundle(userId);
		String apiName = ProductTypeEntityUtil.getInstance().getApiName(productType);

		// The range end is inclusive: from 5 with count 3 gives to 7.
		Long to          = from + count - 1;


		if(from != null){
			Integer failureCount    = 0;
			Integer successCount    = 0;
			String  startingSeq     = "";
			String  endingSeq       = "";
			JSONArray failureBarcodes       = new JSONArray();
			Boolean isCountExceeded = false;
			int allowedBarcodesCount = getAllowedCountForBarcodes();
			JSONArray assetData = new JSONArray();


			Boolean isUserAllowedForSite = isUserAllowedForSite(userId, siteId);

			if(isUserAllowedForSite != true){
				failureCount = count.intValue();
				// The permission branch still generates each barcode in the range so that every
				// one can be reported with the permission message.
				for(; from <= to; from++){
					int fromNewLen = from.toString().length();
					String prefixInt = "";
					if(fromActualLen > fromNewLen )
					{
						for( int i = fromNewLen ; i < fromActualLen ; i++)
							prefixInt = prefixInt + "0";
					}

					String barcode =  prefix + prefixInt + from.toString() + sufix;

					JSONObject failureBarcode = new JSONObject();
					failureBarcode.put("barcode",barcode);
					failureBarcode.put("reason", bnd.getString("user.permission.barcode.addasset"));
					failureBarcodes.put(failureBarcode);	
				}
			}else if(allowedBarcodesCount < count){
				failureCount = count.intValue();	
				isCountExceeded = true;	
			}else{
				DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
				Row historyRow = new Row("BarcodeHistory");
				historyRow.set("GENERATEDTIME", new Long(System.currentTimeMillis()));
				historyRow.set("GENERATEDBY", userId);
				if(!"".equals(data.get("comments").toString())){
					historyRow.set("COMMENTS", data.get("comments").toString());
				}
				historyRow.set("BARCODETYPEID", getBarcodeTypeId("code128"));
				historyRow.set("GENERATEDTYPE", getBarcodeGeneratedTypeId("Sequential"));
				historyRow.set("COMPONENTTYPENAME", AssetUtil.getInstance().getComponentTypeByName(productType));
				historyRow.set("ISADDED", true);
				historyRow.set("SITE", siteId);

				JSONArray inputDataJSONArray = new JSONArray();

				ArrayList<String> assetNames = new ArrayList<String>(count.intValue());
				// Padding is only added while the number is shorter than the original from string.
				// From "99" with count 2 gives 99, then 100 with no padding.
				for(; from <= to; from++){
					int fromNewLen = from.toString().length();
					String prefixInt = "";
					if(fromActualLen > fromNewLen )
					{
						for( int i = fromNewLen ; i < fromActualLen ; i++)
							prefixInt = prefixInt + "0";
					}
					assetNames.add(prefix + prefixInt + from.toString() + sufix);
				}



				// startingSeq is taken before validation and endingSeq after it. Validation
				// removes used values and appends replacement numbers from to+1, so the history
				// range covers the replacements. For example, B1 to B3 with B1 in use becomes B2,
				// B3, B4, recorded as "B1 - B4".
				startingSeq = assetNames.get(0);
				// This method is to check if barcodes to be added are already available in database
				// If already available failure barcodes will have those barcodes with error message
				barcodeAssetValidationForAddOperation(assetNames,failureBarcodes,false,prefix,sufix,(to+1));
				endingSeq = assetNames.get(assetNames.size()-1);

			
				for(int i=0 ; i< assetNames.size(); i++) {

					JSONObject inputData = getInputDataForBarcodeADDOperation(data);

					String barcode = assetNames.get(i);

					if(!"".equals(barcode)){

						if(AssetModuleEntityUtil.getInstance().isComputerHierarchy(productType) && data.getBoolean("isServiceTag")){
							JSONObject presence = new JSONObject();
							inputData.put("service_tag",barcode);
						}
						inputData.put("name", barcode);
						inputData.put("barcode",barcode);
						inputData.put("history_description", "Added Via Barcode Operation");
						inputDataJSONArray.put(inputData);
					}
					if((i+1)%100 == 0)
					{
						// API failures go into their own array so that validation rejects, which
						// were replaced by new numbers, are not subtracted from the success count.
						barcodeAPIProcessing(apiName, inputDataJSONArray, userId, bnd, failureCount, successCount, failureBarcodesDuringAddOperation, historyDO, historyRow, assetData);
						inputDataJSONArray = new JSONArray();
					}
				}

				if(!inputDataJSONArray.isEmpty()){
					barcodeAPIProcessing(apiName, inputDataJSONArray, userId, bnd, failureCount, successCount, failureBarcodesDuringAddOperation, historyDO, historyRow, assetData);
				}

				// The failure count includes both kinds of failure, but success is taken from the
				// requested count minus API failures only, because each validation reject was
				// replaced. For count 5, 2 values in use and 1 API failure: failure 3, success 4.
				failureCount = failureBarcodesDuringAddOperation.length() + failureBarcodes.length();
				successCount = count.intValue() - failureBarcodesDuringAddOperation.length();

				historyRow.set("SEQUENCE", startingSeq + " - " + endingSeq);
				historyRow.set("SUCCESSCOUNT",successCount);
				historyRow.set("FAILURECOUNT",failureCount);
				historyDO.addRow(historyRow);

				// to is moved forward by one per replacement appended during validation, and to+1
				// is stored as the next start. From 1 with count 5 gives to 5; with 2 replacements
				// (6 and 7) it becomes 7, so the next start is 8.
				to = to + failureBarcodes.length();
				// data is changed here because addBarcodeSequence reads productType, to, prefix
				// and sufix from the same object.
				data.put("to",to + 1);
				DataObject addedHistoryDO = ResourcesUtil.getInstance().add(historyDO);
				if(addedHistoryDO.containsTable("BarcodeHistory"))
				{
					Row addedRow = addedHistoryDO.getFirstRow("BarcodeHistory");
					addedDetails.put("historyId",(Long)addedRow.get("HISTORYID"));
				}

				// The stored sequence only moves forward on this branch; rejected requests leave
				// it unchanged.
				addBarcodeSequence(data);
			}
			
		// API failures are added to the reported list only after the counts above have been worked
		// out from the two separate arrays.
		for (int i = 0; i < failureBarcodesDuringAddOperation.length(); i++) 
		{
			failureBarcodes.put(failureBarcodesDuringAddOperation.get(i));
		}
			
			addedDetails.put("failureCount",failureCount);
			addedDetails.put("successCount",successCount);
			addedDetails.put("startingSeq",startingSeq);
			addedDetails.put("endingSeq",endingSeq);
			addedDetails.put("failureBarcodes",failureBarcodes);
			addedDetails.put("isCountExceeded",isCountExceeded);
			addedDetails.put("allowedBarcodesCount",allowedBarcodesCount);
			addedDetails.put("assetData",assetData);
		}
		return addedDetails;
	}

	/**
	 * Builds the base add payload shared by every barcode. It sets the "In Store" state id, the
	 * product id and the site id (the default unless data has a site). location is left out when
	 * it is an empty string. The state id is looked up again on every call.
	 */
	private JSONObject getInputDataForBarcodeADDOperation(JSONObject data) throws Exception
	{
		JSONObject inputData = new JSONObject();
		Long resourceStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");

		Long product = data.getLong("product");
		String location = data.get("location").toString();
		if(!"".equals(location))
		{
			inputData.put("location", location);
		}

		JSONObject stateJSON = new JSONObject();
		stateJSON.put("id", resourceStateId);
		inputData.put("state",stateJSON);

		JSONObject productJSON = new JSONObject();
		productJSON.put("id",product);
		inputData.put("product",productJSON);

		JSONObject siteJSON = new JSONObject();
		Long siteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
		if(data.has("site") && data.get("site") != null)
		{
			String site = data.get("site").toString();
			siteId = Long.parseLong(site);
		}
		siteJSON.put("id",siteId);
		inputData.put("site",siteJSON);

		return inputData;
	}	

	/**
	 * Sends one bulk add with authorization skipped and FROM_BARCODE set in the transaction map,
	 * and adds returned asset data to assetData. It then pairs each response_status entry with the
	 * payload at the same index. Successes add a mapping row to historyDO; failures add an entry
	 * to failureBarcodes, using the first API message as the reason or the license-limit text when
	 * there is none.
	 */
	private void barcodeAPIProcessing(String entity, JSONArray inputDataJSONArray,Long userId, SDResourceBundle bnd,Integer failureCount,Integer successCount,JSONArray failureBarcodes,DataObject historyDO,Row historyRow, JSONArray assetData) throws Exception
	{
		String reqPath = null;
		Boolean skipAuthorization = true;
	    Boolean skipBasicValidation = false;
	    Boolean fromClient = false;
		Boolean trackKeys = true;
		Boolean isImport = false;
		Boolean validationNeeded = false;
	    JSONArray addResponse = new JSONArray();
	    HashMap<String, Boolean> transObj = new HashMap<>();
	      transObj.put("FROM_BARCODE", true);
	    try
		{
			APIRequest apiRequest = SDPAPIUtil.invokeBulkAddAPI(entity, reqPath, inputDataJSONArray, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transObj, isImport, validationNeeded);
			// response_status is expected to list one status per payload, in the same order as
			// inputDataJSONArray.
			addResponse = apiRequest.er.getResultJSON(EntityOperation.ADD).getJSONArray("response_status");
			if(apiRequest.er.getData() != null)
			{
				JSONObject[] result = null;
				Object data = apiRequest.er.getData();
				// A single AllAssetBean is treated as a JSONObject and wrapped in a one-element
				// array; any other data is cast to a JSONObject array.
				if(data instanceof AllAssetBean)
				{
					result  = new JSONObject[]{(JSONObject)data};
				}
				else
				{
					result = (JSONObject[]) data;
				}
				assetData.putAll(result);
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Failed while adding barcodes", e);
			throw e;
		}

	    // Pairing is by index only, so a response of a different length cannot be matched and the
	    // whole operation fails.
	    if(addResponse.length() == inputDataJSONArray.length())
	    {
	      for (int j = 0; j < addResponse.length(); j++) 
	      {
	        JSONObject response = addResponse.getJSONObject(j);
	        JSONObject inputData1 = (JSONObject)inputDataJSONArray.get(j);
	        if((response.has("status")) && (response.getString("status").equals("success"))) 
	        {
	          successCount = Integer.valueOf(successCount.intValue() + 1);
	          String barcode = "";
	          // The barcode key is preferred, with name as the fallback; the add payloads in this
	          // class set both.
	          if(inputData1.has("barcode"))
	          {
	        	 barcode = (String) inputData1.get("barcode");
	          }
	          else
	          {
	             barcode = (String) inputData1.get("name");
	          }
	          Row historyMappingRow = new Row("BarcodeHistoryMapping");
	          // The mapping row takes its HISTORYID from the history row held in the same
	          // DataObject, and both are saved together by the caller.
	          historyMappingRow.set("HISTORYID",historyRow.get("HISTORYID"));
	          historyMappingRow.set("BARCODE",barcode);
	          historyDO.addRow(historyMappingRow);
	        }
	        else if(response.has("messages") && response.optJSONArray("messages").length() > 0 && response.optJSONArray("messages").optJSONObject(0).has("message"))
	        {
	        	
	        	JSONObject failureBarcode = new JSONObject();
				failureBarcode.put("barcode",inputData1.get("name"));
				failureBarcode.put("reason", response.optJSONArray("messages").optJSONObject(0).optString("message"));
				failureBarcodes.put(failureBarcode);
		    }
	        else
	        {
			
			// When a failure has no message, the reason falls back to the license-limit text from
			// the resource bundle.
			JSONObject failureBarcode = new JSONObject();
			failureBarcode.put("barcode",inputData1.get("name"));
			failureBarcode.put("reason",bnd.getString("ae.barcode.reason.license.maxed"));
			failureBarcodes.put(failureBarcode);
			}	
	      }
	    }
	    else
	    {
	      logger.log(Level.SEVERE, "Failed while adding barcodes");
	      throw new Exception("Failed while adding barcodes");
	    }
	  }
	  
	  /**
	   * Works like barcodeAPIProcessing but sends a bulk update of existing assets, and failure
	   * entries carry both the asset name and the attempted barcode. Exceptions from the API call
	   * are only printed. The response then stays empty, so for a non-empty batch the length check
	   * below throws a generic exception.
	   */
	  private void barcodeAPIUpdateProcessing(String entity, JSONArray inputDataJSONArray,Long userId, SDResourceBundle bnd,Integer successCount,JSONArray failureBarcodes,DataObject historyDO,Row historyRow, JSONArray assetRespData) throws Exception
	  {
	    String reqPath = null;
	    Boolean skipAuthorization = true;
	    Boolean skipBasicValidation = false;
	    Boolean fromClient = false;
	    Boolean trackKeys = true;
		Boolean isImport = false;
		Boolean validationNeeded = false;
	    JSONArray updateResponse = new JSONArray();
	      
	    HashMap<String, Boolean> transObj = new HashMap<>();
	      transObj.put("FROM_BARCODE", true);
	      
	    try
		{
			APIRequest apiRequest = SDPAPIUtil.invokeBulkUpdateAPI(entity, reqPath, inputDataJSONArray, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transObj, isImport, validationNeeded);
			updateResponse = apiRequest.er.getResultJSON(EntityOperation.UPDATE).getJSONArray("response_status");
			if(apiRequest.er.getData() != null)
			{
				// Update data can come back as one JSONObject or as a collection, which is added
				// element by element.
				if(apiRequest.er.getData() instanceof JSONObject)
				{
					assetRespData.put(apiRequest.er.getData());
				}
				else
				{
					assetRespData.putAll(apiRequest.er.getData());
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	    if(updateResponse.length() == inputDataJSONArray.length())
	    {
	      for (int j = 0; j < updateResponse.length(); j++) 
	      {
	        JSONObject response = updateResponse.getJSONObject(j);
	        JSONObject inputData1 = (JSONObject)inputDataJSONArray.get(j);
	        if((response.has("status")) && (response.getString("status").equals("success"))) 
	        {
	          successCount = Integer.valueOf(successCount.intValue() + 1);
	          String barcode = "";
	          if(inputData1.has("barcode"))
	          {
	        	 barcode = (String) inputData1.get("barcode");
	          }
	          else
	          {
	             barcode = (String) inputData1.get("name");
	          }
	          Row historyMappingRow = new Row("BarcodeHistoryMapping");
	          historyMappingRow.set("HISTORYID",historyRow.get("HISTORYID"));
	          historyMappingRow.set("BARCODE",barcode);
	          historyDO.addRow(historyMappingRow);
	        }
	        else if(response.has("messages") && !response.optJSONArray("messages").isEmpty() && response.optJSONArray("messages").optJSONObject(0).has("message"))
	        {
	        	
	        	JSONObject failureBarcode = new JSONObject();
				failureBarcode.put("asset",inputData1.get("name"));
				failureBarcode.put("barcode",inputData1.get("barcode"));
				failureBarcode.put("reason", response.optJSONArray("messages").optJSONObject(0).optString("message"));
				failureBarcodes.put(failureBarcode);
		    }
	        else
	        {
			
			JSONObject failureBarcode = new JSONObject();
			failureBarcode.put("asset",inputData1.get("name"));
			failureBarcode.put("barcode",inputData1.get("barcode"));
			failureBarcode.put("reason",bnd.getString("ae.barcode.reason.license.maxed"));
			failureBarcodes.put(failureBarcode);
			}	
	      }
	    }
	    else
	    {
	      logger.log(Level.SEVERE, "Failed while updating the assets with barcodes");
	      throw new Exception("Failed while updating the assets with barcodes");
	    }
	  }
	  
	/**
	 * Repeats until a pass finds no conflict. Each pass queries Resources for entries matching the
	 * list by BARCODE and, unless forMappingBarcodes is set, also by RESOURCENAME. Every match is
	 * recorded in failureBarcodes and removed from assetNames, which the caller reads afterwards.
	 * When prefix or suffix is given, one replacement number is appended per conflict, starting at
	 * to, and the next pass checks the replacements as well.
	 */
	private void barcodeAssetValidationForAddOperation(ArrayList assetNames,JSONArray failureBarcodes, Boolean forMappingBarcodes,String prefix, String suffix, Long to) throws Exception
	{
		// Starts at -1 only so that the loop body runs at least once.
		Integer failureCount = -1;
		int seqLen = 0;
		// seqLen is the width of the number part of the first entry. Prefix "A" and first entry
		// "A007" give seqLen 3, so replacement 10 becomes "A010".
		if((prefix != null || suffix != null) && !assetNames.isEmpty()){
			seqLen = ((String) assetNames.get(0)).length() - String.valueOf(prefix).length() - String.valueOf(suffix).length();
		}
		while(failureCount != 0){
			/* If assets are already available in RESOURCES table, record an error message for those assets
			*/
			failureCount = 0;
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));
			sql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
			sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			sql.addSelectColumn(Column.getColumn("Resources","BARCODE"));

			// The IN list is rebuilt from the current assetNames on each pass, so values removed
			// earlier are not matched again.
			Criteria c = new Criteria(Column.getColumn("Resources", "BARCODE"), assetNames.toArray(), QueryConstants.IN);
			if(!forMappingBarcodes){
				c = c.or(new Criteria(Column.getColumn("Resources", "RESOURCENAME"), assetNames.toArray(), QueryConstants.IN));
			}
			sql.setCriteria(c);

			DataObject barcodeObject = DataAccessUtil.getInstance().get(sql);

			if(barcodeObject.containsTable("Resources"))
			{
				// Name conflicts are handled first, and each one is removed from the list. A
				// resource named A1 with barcode A2, checked against [A1, A2], therefore gives two
				// failures: A1 by name, then A2 by barcode.
				if(!forMappingBarcodes){
					Iterator rows = barcodeObject.getRows("Resources");
					while(rows.hasNext())
					{
						Row row = (Row)rows.next();
						String assetName = (String) row.get("RESOURCENAME");
						if(assetNames.contains(assetName))
						{
							failureCount++;
							JSONObject failureBarcode = new JSONObject();
							failureBarcode.put("asset",assetName);
							failureBarcode.put("barcode",assetName);
							failureBarcode.put("reason", "Asset name already exists");
							failureBarcodes.put(failureBarcode);
							// assetNames is a raw list and assetName is a String, so this calls
							// remove(Object) and removes the first equal entry, not an entry by
							// index.
							assetNames.remove(assetName);
						}
					}
				}

				Iterator barcoderows = barcodeObject.getRows("Resources");
				while(barcoderows.hasNext())
				{
					Row row = (Row)barcoderows.next();
					String barcode = (String) row.get("BARCODE");
					if(assetNames.contains(barcode))
					{
						failureCount++;
						JSONObject failureBarcode = new JSONObject();
						failureBarcode.put("asset",row.getString("RESOURCENAME"));
						failureBarcode.put("barcode",barcode);
						failureBarcode.put("reason", "Asset with such barcode already exists");
						failureBarcodes.put(failureBarcode);
						assetNames.remove(barcode);
					}
				}
			}

			// Only sequential callers pass a prefix and suffix. With manual input both are null,
			// so conflicts are just dropped and the next pass finds nothing and ends the loop.
			if(prefix != null || suffix != null){
				for(int i=0; i<failureCount; ++i){
					String toStr = to.toString();
					// Replacement numbers are left-padded with zeros to the width of the original
					// numbers.
					while(toStr.length() < seqLen){
						toStr = "0" + toStr;
					}
					assetNames.add(prefix + toStr + suffix);
					++to;
				}
			}
		}

	}

	/**
	 * Generates the same padded sequence as the sequential add flow, but assigns the barcodes to
	 * existing assets of the product type that have no barcode. Validation checks only the BARCODE
	 * column. The i-th asset gets the i-th barcode until either list runs out, and updates are
	 * sent in batches of 100. History is saved and the sequence start stored even when no asset
	 * was updated.
	 */
	public JSONObject associateBarcodesBySequential(JSONObject data) throws Exception
	{   
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		
		Long productType = data.getLong("productType");
		
		// A missing site key makes get throw, while a blank value means no site filter.
		String siteString = data.get("site").toString();
		Long site = null;
		if(!siteString.trim().isEmpty())
		{
			site = Long.valueOf(siteString);
		}
		
		String prefix    = data.getString("prefix");
		String sufix     = data.getString("sufix"); 
		Long from        = data.getLong("from"); 
		String fromStr   = data.getString("from");
		int fromLen = fromStr.length();
		Integer count = data.getInt("count");
		Long to = from + count - 1;
		// Assets are fetched before any barcode is generated, so the number of assets limits how
		// many barcodes are used.
		JSONArray assetData = getAssetsToAssoBarcodes(productType,site,null);
		Integer failureCount = 0;
		Integer successCount = 0;
		String  startingSeq  = "";
		String  endingSeq    = "";
		Integer totalCount   = 0;
		String apiName       = ProductTypeEntityUtil.getInstance().getApiName(productType);

		JSONObject addedDetails = new JSONObject();
		JSONArray failureBarcodes = new JSONArray();

		DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
		Row historyRow = new Row("BarcodeHistory");
		historyRow.set("GENERATEDTIME", new Long(System.currentTimeMillis()));
		historyRow.set("GENERATEDBY", ServiceDeskUtil.getInstance().getUserId());
		if(!"".equals(data.get("comments").toString()))
		{
			historyRow.set("COMMENTS", data.get("comments").toString());
		}
		historyRow.set("BARCODETYPEID", getBarcodeTypeId("code128"));
		historyRow.set("GENERATEDTYPE", getBarcodeGeneratedTypeId("Sequential"));
		historyRow.set("COMPONENTTYPENAME", AssetUtil.getInstance().getComponentTypeByName(productType));

		ArrayList barcodes = new ArrayList();
		for(; from <= to; from++)
		{
			String prefixInt = "";
			int currFromLen = from.toString().length();
			if( currFromLen < fromLen )
			{
				for( int i = currFromLen ; i < fromLen ; i++)
					prefixInt = prefixInt + "0";
			}
			barcodes.add(prefix + prefixInt + from.toString() + sufix);
		}
		startingSeq = (String) barcodes.get(0);
		// This method is to check if barcodes to be added are already available in database
		// If already available failure barcodes will have those barcodes with error message
		barcodeAssetValidationForAddOperation(barcodes,failureBarcodes,true,prefix,sufix,(to+1));
		endingSeq = (String) barcodes.get(barcodes.size()-1);

		// Counted before the updates run, so the failures added by the update calls can be told
		// apart from validation rejects.
		Integer failureCountDuringValidation = failureBarcodes.length();

		JSONArray inputDataJSONArray = new JSONArray();
		JSONArray assetRespData = new JSONArray();
		if(!assetData.isEmpty())
		{
			// totalCount moves in step with i, so it indexes the same barcode. Three assets with
			// count 5 give three updates; the last two barcodes are unused.
			for(int i = 0; i < assetData.length() && i < barcodes.size(); i++)
			{
				JSONObject assetObj = assetData.getJSONObject(i);
				String barcode      = (String) barcodes.get(totalCount);
				JSONObject inputData      = new JSONObject();
				inputData.put("id", assetObj.getLong("id"));
				inputData.put("name", assetObj.getString("name"));
				inputData.put("barcode",barcode);
				inputData.put("history_description", "Updated Via Barcode Operations");
				inputDataJSONArray.put(inputData);
				if((totalCount+1)%100 == 0 )
				{
					barcodeAPIUpdateProcessing(apiName, inputDataJSONArray, userId, bnd, successCount, failureBarcodes, historyDO, historyRow, assetRespData);
					inputDataJSONArray = new JSONArray();
				}
				totalCount++;
			}
			if(!inputDataJSONArray.isEmpty())
			{
				barcodeAPIUpdateProcessing(apiName, inputDataJSONArray, userId, bnd, successCount, failureBarcodes, historyDO, historyRow, assetRespData);
			}
		}
		// Success is the update attempts minus the update failures. With totalCount 3, 1
		// validation reject and 1 update failure, failureCount is 2 and success is 3-(2-1)=2.
		failureCount = failureBarcodes.length();
		data.remove("to");
		// After the generation loop, from is one past the original range end: from 10 with count 5
		// stores 15 as the next start.
		data.put("to", from);
		addedDetails.put("failureCount",failureCount);
		addedDetails.put("successCount",totalCount - (failureCount - failureCountDuringValidation));
		addedDetails.put("startingSeq",startingSeq);
		addedDetails.put("endingSeq",endingSeq);
		addedDetails.put("failureBarcodes",failureBarcodes);
		addedDetails.put("assetData",assetRespData);
		historyRow.set("FAILURECOUNT",failureCount);
		historyRow.set("SUCCESSCOUNT",totalCount - (failureCount - failureCountDuringValidation));
		historyRow.set("SITE",site);
		historyRow.set("SEQUENCE",startingSeq + " - " + endingSeq);
		historyDO.addRow(historyRow);
		DataObject addedHistoryDO = ResourcesUtil.getInstance().add(historyDO);
		if(addedHistoryDO.containsTable("BarcodeHistory"))
		{
			Row addedRow = addedHistoryDO.getFirstRow("BarcodeHistory");
			addedDetails.put("historyId",(Long)addedRow.get("HISTORYID"));
		}
		addBarcodeSequence(data);
		return addedDetails;
	}

	/**
	 * Copies each asset's value in the chosen field into its barcode. Only assets with no barcode
	 * and a non-null value in that field are fetched. Updates go out in batches of 100, and
	 * history records the mapping field. An unknown field, or a field whose display type is in the
	 * unsupported set, makes it throw.
	 */
	public JSONObject assoBarcodesByMappingFields(JSONObject data) throws Exception
	{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		Long productType = data.getLong("productType");
		String apiName = ProductTypeEntityUtil.getInstance().getApiName(productType);
		JSONArray inputDataJSONArray = new JSONArray();

		String siteString = data.get("site").toString();
		Long site = null;
		// An empty site or "-1" means the asset search is not limited to a site.
		if(!"".equals(siteString) && !"-1".equals(siteString))
		{
			site = Long.valueOf(siteString);
		}
		
		Field mappingField = EntityFields.getFieldByName(Entity.getByName(apiName), data.getString("mappingField"));
		if(mappingField != null && !AssetConstant.UNSUPPORTED_FIELD_TYPES_FOR_BARCODE_FIELD_MAPPING.contains(mappingField.getDisplayType()))
		{
			JSONArray assetData = getAssetsToAssoBarcodes(productType,site,mappingField);
			// The label for dynamic fields is used as stored; for other fields the display key is
			// looked up in the resource bundle.
			String mappingFieldDisplay = mappingField.isDynamicField() ? mappingField.getDisplayKey() :  bnd.getString(mappingField.getDisplayKey());
			Integer failureCount    = 0;
			Integer successCount    = 0;
			Integer totalCount   = 0;
			JSONObject addedDetails = new JSONObject();
			JSONArray failureBarcodes = new JSONArray();
			JSONArray assetRespData = new JSONArray();

			DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
			Row historyRow = new Row("BarcodeHistory");
			historyRow.set("GENERATEDTIME", new Long(System.currentTimeMillis()));
			historyRow.set("GENERATEDBY", ServiceDeskUtil.getInstance().getUserId());
			if(!"".equals(data.get("comments").toString()))
			{
				historyRow.set("COMMENTS", data.get("comments").toString());
			}
			historyRow.set("BARCODETYPEID", getBarcodeTypeId("code128"));
			historyRow.set("GENERATEDTYPE", getBarcodeGeneratedTypeId("Mapping Field"));
			historyRow.set("COMPONENTTYPENAME", AssetUtil.getInstance().getComponentTypeByName(productType));
			historyRow.set("MAPPINGFIELD", mappingField.getDisplayKey());
			historyRow.set("SITE",site);

			if(!assetData.isEmpty())
			{
				for(int i = 0; i < assetData.length(); i++)
				{
					JSONObject assetObj = assetData.getJSONObject(i);
					String barcode      = null;
	
					// Values of dynamic fields are read from the udf_fields object. assetObj is
					// set back to the whole asset further down so that id and name can be read.
					if(mappingField.isDynamicField()){
						assetObj = assetObj.getJSONObject("udf_fields");
					}
					// Pick list and radio values are objects, and the barcode is their primary
					// field. That is the referenced entity's primary field name when the field has
					// a reference entity, and "name" otherwise.
					if("Pick List".equals(mappingField.getDisplayType()) || "Radio".equals(mappingField.getDisplayType()))
					{
						String primaryField = "name";
						if(mappingField.getRefEntity() != null)
						{
							primaryField = ((DefaultEntityHandler)mappingField.getRefEntity().getHandlerInstance()).getPrimaryField(mappingField.getRefEntity()).getName();
						}
						barcode = assetObj.getJSONObject(mappingField.getName()).getString(primaryField);
					}
					
					else if("Date".equals(mappingField.getDisplayType()) || "Date/Time".equals(mappingField.getDisplayType()))
					{
							// Date fields use their display_value string, so the barcode is the
							// formatted date text.
							barcode = assetObj.getJSONObject(mappingField.getName()).getString("display_value");
					}
					else
					{
					barcode = assetObj.getString(mappingField.getName());
					}
					assetObj = assetData.getJSONObject(i);
					JSONObject inputData      = new JSONObject();
					inputData.put("id", assetObj.getLong("id"));
					inputData.put("name",assetObj.getString("name"));
					inputData.put("barcode",barcode);
					inputData.put("history_description", "Updated Via Barcode Operations");
					inputDataJSONArray.put(inputData);
					totalCount++;
					// totalCount is incremented first, so the batch is flushed after every 100th
					// asset. For 250 assets, flushes happen at 100 and 200, and the final 50 are
					// sent after the loop.
					if(totalCount%100 == 0 )
					{
						barcodeAPIUpdateProcessing(apiName, inputDataJSONArray, userId, bnd, successCount, failureBarcodes, historyDO, historyRow, assetRespData);
						inputDataJSONArray = new JSONArray();
					}
				}
				// When totalCount is an exact multiple of 100, the last batch was already sent in
				// the loop, so no empty batch is sent.
				if(totalCount%100 != 0)
				{
					barcodeAPIUpdateProcessing(apiName, inputDataJSONArray, userId, bnd, successCount, failureBarcodes, historyDO, historyRow, assetRespData);
				}
				failureCount = failureBarcodes.length();
				addedDetails.put("failureCount",failureCount);
				addedDetails.put("successCount",totalCount - failureCount);
				addedDetails.put("failureBarcodes",failureBarcodes);
				addedDetails.put("mappedField",mappingField.getName()); 
				addedDetails.put("mappedFieldDisplay",mappingFieldDisplay);
				addedDetails.put("assetData",assetRespData);
				historyRow.set("FAILURECOUNT",failureCount);
				historyRow.set("SITE", site);
				historyRow.set("SUCCESSCOUNT",totalCount - failureCount);
				historyDO.addRow(historyRow);
				DataObject addedHistoryDO = ResourcesUtil.getInstance().add(historyDO);
				if(addedHistoryDO.containsTable("BarcodeHistory"))
				{
					Row addedRow = addedHistoryDO.getFirstRow("BarcodeHistory");
					addedDetails.put("historyId",(Long)addedRow.get("HISTORYID"));
				}
			}
			// When no asset qualifies, this returns an empty object and no history row is saved.
			return addedDetails;
		}
		else
		{
			throw new Exception("Invalid mapping field selected for barcode association.");
		}
	}

	/**
	 * Pages through the list API 100 rows at a time, sorted by id, and asks for id, name and the
	 * mapping field when one is given. Assets must match the site and product type and have a null
	 * barcode. With a mapping field they must also have a non-null value in it, and dynamic fields
	 * are named under the udf_fields prefix.
	 */
	public JSONArray getAssetsToAssoBarcodes(Long productType,Long site,Field mappingField) throws Exception{
		String apiName      = ProductTypeEntityUtil.getInstance().getApiName(productType);
		JSONArray assetData = new JSONArray();
		JSONObject input_data = new JSONObject();
		JSONObject list_info = new JSONObject();
		JSONArray search_criteria = new JSONArray();

		// A site of -1 is searched as no site
		if(site != null && site == -1)
		{
			site = null;
		}
		search_criteria.put(new JSONObject().put("field","site")
									.put("condition","is")
									.put("value",site)
									.put("logical_operator","AND")
									);

		search_criteria.put(new JSONObject().put("field", "module")
					.put("condition", "is")
					.put("value", productType)
					.put("logical_operator","AND")
					);
		search_criteria.put(new JSONObject().put("field", "barcode")
					.put("condition", "is")
					.put("value", JSONObject.NULL)
					.put("logical_operator","AND")
					);
		list_info.put("row_count",100);
		list_info.put("sort_field", "id");

		JSONArray arr = new JSONArray();
		arr.put("id");
		arr.put("name");
		if(mappingField != null)
		{
			String fieldName = mappingField.getName();
			if(mappingField.isDynamicField()){
				fieldName = "udf_fields."+ mappingField.getName();
			}
			arr.put(fieldName);
			search_criteria.put(new JSONObject().put("field", fieldName)
					.put("condition", "is not")
					.put("value", JSONObject.NULL)
					.put("logical_operator","AND")
					);
		}

		list_info.put("search_criteria",search_criteria);
		list_info.put("fields_required", arr);
		input_data.put("list_info", list_info);

		// start_index is 1-based and moves forward by the page size: 1, 101, 201 and so on, until
		// the response reports has_more_rows as false.
		long start_index = 1;
		list_info.put("start_index", start_index);
		boolean hasMoreRows = true;
			
		while(hasMoreRows)
		{
			APIRequest api = SDPAPIUtil.invokeGetAPI(apiName, null, input_data, null, ServiceDeskUtil.getInstance().getUserId(), false, true, false, null);
			JSONObject resObj = api.result.er.getResultJSON(EntityOperation.GET);
			// Records are read from the response under the product type's plural API name and
			// added to the running result.
			assetData.putAll(resObj.optJSONArray(ProductTypeEntityUtil.getInstance().getApiPluralName(productType)));
			hasMoreRows = resObj.getJSONObject("list_info").getBoolean("has_more_rows");
			list_info.put("row_count",100);
			start_index += 100;
			list_info.put("start_index",start_index);
		}
		return assetData;

	}
	
	/**
	 * Returns seqAvailable false when the product type has no stored sequence. Otherwise it adds
	 * from, prefix and sufix, using the same key spelling that the sequential flows read from
	 * their input.
	 */
	public JSONObject getBarcodeSequence(Long productTypeId) throws Exception
	{
		JSONObject sequence = new JSONObject();
		sequence.put("seqAvailable",false);

		DataObject sequenceDO = DataAccessUtil.getInstance().get("BarcodeSequences", new Criteria(Column.getColumn("BarcodeSequences", "COMPONENTTYPEID"),productTypeId,QueryConstants.EQUAL));
		if(sequenceDO.containsTable("BarcodeSequences")){

			sequence.remove("seqAvailable");
			sequence.put("seqAvailable",true);
			Row sequenceRow = sequenceDO.getRow("BarcodeSequences");
			sequence.put("from",sequenceRow.get("NEXTSEQUENCESTART"));
			sequence.put("prefix",sequenceRow.get("PREFIX"));
			sequence.put("sufix",sequenceRow.get("SUFFIX"));
		}

		return sequence;

	}

	/**
	 * Inserts or updates the single BarcodeSequences row for the product type. NEXTSEQUENCESTART
	 * comes from data's to, with prefix and sufix, so callers must put to into data first.
	 */
	public void addBarcodeSequence(JSONObject data)throws Exception
	{
		Long productTypeId = data.getLong("productType");
		DataObject sequenceDO = DataAccessUtil.getInstance().get("BarcodeSequences", new Criteria(Column.getColumn("BarcodeSequences", "COMPONENTTYPEID"),productTypeId,QueryConstants.EQUAL));

		if(sequenceDO.containsTable("BarcodeSequences"))
		{
			Row sequenceRow = sequenceDO.getRow("BarcodeSequences");
			sequenceRow.set("NEXTSEQUENCESTART",data.getLong("to"));
			sequenceRow.set("PREFIX",data.getString("prefix"));
			sequenceRow.set("SUFFIX",data.getString("sufix"));
			sequenceDO.updateRow(sequenceRow);
			ResourcesUtil.getInstance().update(sequenceDO);
		}

		else
		{
			Row sequenceRow = new Row("BarcodeSequences");
			sequenceRow.set("COMPONENTTYPEID",productTypeId);
			sequenceRow.set("NEXTSEQUENCESTART",data.getLong("to"));
			sequenceRow.set("PREFIX",data.getString("prefix"));
			sequenceRow.set("SUFFIX",data.getString("sufix"));
			sequenceDO.addRow(sequenceRow);
			ResourcesUtil.getInstance().add(sequenceDO);
		}

	}

	/**
	 * Returns null when no BarcodeTypes row has that name; the caller then stores the null in the
	 * history row.
	 */
	public Long getBarcodeTypeId(String barcodeType) throws Exception
	{
		Long barcodeTypeId = null;
		DataObject typeDO = DataAccessUtil.getInstance().get("BarcodeTypes",new Criteria(Column.getColumn("BarcodeTypes","BARCODETYPE"),barcodeType,QueryConstants.EQUAL));
		if(typeDO.containsTable("BarcodeTypes"))
		{
			barcodeTypeId = (Long)typeDO.getFirstValue("BarcodeTypes", "BARCODETYPEID");
		}
		return barcodeTypeId;
	}

	/**
	 * Returns null when no BarcodeGenerationTypes row matches the given type name.
	 */
	public Long getBarcodeGeneratedTypeId(String generatedType) throws Exception
	{
		Long typeId = null;
		DataObject typeDO = DataAccessUtil.getInstance().get("BarcodeGenerationTypes",new Criteria(Column.getColumn("BarcodeGenerationTypes","TYPE"),generatedType,QueryConstants.EQUAL));
		if(typeDO.containsTable("BarcodeGenerationTypes"))
		{
			typeId = (Long)typeDO.getFirstValue("BarcodeGenerationTypes", "GENERATIONTYPEID");
		}
		return typeId;
	}

	/**
	 * Does nothing when no history row has the given id.
	 */
	public void setPrintLater(Long historyId) throws Exception
	{
		DataObject historyDO = DataAccessUtil.getInstance().get("BarcodeHistory",new Criteria(Column.getColumn("BarcodeHistory","HISTORYID"),historyId,QueryConstants.EQUAL));

		if(historyDO.containsTable("BarcodeHistory"))
		{
			Row historyRow = historyDO.getFirstRow("BarcodeHistory");
			historyRow.set("ISPRINTLATER",true);
			historyDO.updateRow(historyRow);
			ResourcesUtil.getInstance().update(historyDO);

		}

	}

	/**
	 * Collects every barcode mapped to the history id, then looks up assets with those barcodes
	 * through the asset_asset list API. Barcodes are sent in IN groups of 100. For 230 barcodes,
	 * queries run at i=99 and i=199, and the last 30 at i=229. For exactly 200, the list is
	 * already empty at the end, so no extra query runs.
	 */
	public JSONArray getAssetDataUsingBarcodeMappingHistory(Long historyId,JSONArray requiredFields)throws Exception
	{
		JSONArray barcodes = new JSONArray();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("BarcodeHistoryMapping"));
		sq.addSelectColumn(Column.getColumn("BarcodeHistoryMapping","*"));
		Criteria cr = new Criteria(Column.getColumn("BarcodeHistoryMapping","HISTORYID"),historyId,QueryConstants.EQUAL);
		sq.setCriteria(cr);

		DataObject historyMappingDO = DataAccessUtil.getInstance().get(sq);
		if(historyMappingDO.containsTable("BarcodeHistoryMapping"))
		{
			Iterator mappingRows = historyMappingDO.getRows("BarcodeHistoryMapping");
			while( mappingRows.hasNext()) 
			{
				Row mappingRow = (Row) mappingRows.next();
				barcodes.put(mappingRow.getString("BARCODE"));
			}
		}

		JSONObject input_data = new JSONObject();
		input_data.put("fields_required", requiredFields);
		input_data.put("order_by","id");
		ArrayList<String> barcodesToSearch = new ArrayList<String>();
		JSONArray assetData = new JSONArray();

		for(int i = 0; i< barcodes.length(); i++)
		{
			barcodesToSearch.add(barcodes.getString(i));
			if((i+1)%100 == 0)
			{
				input_data.put("row_count", 100);
				input_data.put("search_criteria",new JSONObject().put("field", "barcode")
						.put("condition", "IN")
						.put("values", barcodesToSearch.toArray()));

				APIRequest api = SDPAPIUtil.invokeGetAPI("asset_asset", null, new JSONObject().put("list_info", input_data), null, ServiceDeskUtil.getInstance().getUserId(), true, true, false, null);
				assetData.putAll(api.result.er.getData());
				barcodesToSearch.clear();
			}
			
			// This catches the final partial group; it only runs on the last index and only when
			// barcodes are still waiting.
			if( (i == barcodes.length() -1) && !barcodesToSearch.isEmpty())
			{
				input_data.put("row_count", 100);
				input_data.put("search_criteria",new JSONObject().put("field", "barcode")
						.put("condition", "in")
						.put("values", barcodesToSearch.toArray()));

				APIRequest api = SDPAPIUtil.invokeGetAPI("asset_asset", null, new JSONObject().put("list_info", input_data), null, ServiceDeskUtil.getInstance().getUserId(), true, true, false, null);
				assetData.putAll(api.result.er.getData());
			}
		}
		return assetData;
	}

	/**
	 * Builds history entries joined with the creator, generation type, barcode type and site. Rows
	 * with SUCCESSCOUNT 0 are excluded. Filters are added for print-later, site, restricted
	 * technician sites and a search text, and results are sorted newest first. Normal listing
	 * returns a page of 20 from startIndex, while print-later listing returns every match.
	 */
	public JSONObject getBarcodeHistory(JSONObject criterias) throws Exception
	{
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		JSONArray barcodeHistory = new JSONArray();

		SelectQuery sq           = new SelectQueryImpl(Table.getTable("BarcodeHistory"));
		String[] generatedBy     = {"GENERATEDBY"};
		String[] aaaUserId       = {"USER_ID"};
		Join userJoin = new Join("BarcodeHistory","AaaUser",generatedBy,aaaUserId,Join.LEFT_JOIN);
		sq.addJoin(userJoin);

		String[] generatedType = {"GENERATEDTYPE"};
		String[] generatedTypeId = {"GENERATIONTYPEID"};
		Join genTypeJoin = new Join("BarcodeHistory","BarcodeGenerationTypes",generatedType,generatedTypeId,Join.LEFT_JOIN);
		sq.addJoin(genTypeJoin);

		String barcodeTypeId[] = {"BARCODETYPEID"};
		Join barcodeTypeJoin = new Join("BarcodeHistory","BarcodeTypes",barcodeTypeId,barcodeTypeId,Join.LEFT_JOIN);
		sq.addJoin(barcodeTypeJoin);
			
		String site[] = {"SITE"};
		String org_id[] = {"ORG_ID"};
		Join siteJoin = new Join("BarcodeHistory","SDOrganization",site,org_id,Join.LEFT_JOIN);
		sq.addJoin(siteJoin);

		Criteria cr = new Criteria(Column.getColumn("BarcodeHistory","SUCCESSCOUNT"),0L,QueryConstants.NOT_EQUAL);
		Boolean isPrintLater = criterias.getBoolean("isPrintLater");
		// Print-later listing returns only rows still flagged ISPRINTLATER.
		if(isPrintLater){
			cr = cr.and(new Criteria(Column.getColumn("BarcodeHistory","ISPRINTLATER"),true,QueryConstants.EQUAL));
		}
		Long siteId = null;
		if(criterias.has("site"))
		{
			String siteString = criterias.get("site").toString();
			if(siteString != null && !siteString.isEmpty()){
				siteId = Long.valueOf(siteString);
			}
		}
		
		if(siteId != null){
			if(cr == null){
				cr = new Criteria(Column.getColumn("BarcodeHistory", "SITE"),siteId,QueryConstants.EQUAL);
			}else{
				cr = cr.and(new Criteria(Column.getColumn("BarcodeHistory", "SITE"),siteId,QueryConstants.EQUAL));
			}
		}
		
		// For users with restricted access, the site restriction criteria for BarcodeHistory.SITE
		// are merged into the filter.
		if(ServiceDeskUtil.getInstance().isRestrictedAccess())
                {
                    cr = SDPAPIUtil.mergeCriteria(cr, TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(ServiceDeskUtil.getInstance().getUserId(), "BarcodeHistory", "SITE"), true);
                }

		// The search text "-1" is treated as no search. Otherwise it is wrapped in wildcards and
		// matched against the barcodes mapped to a history, the creator's first name and the
		// component type name.
		String searchText = criterias.get("searchText").toString();
		if(!"".equals(searchText) && searchText != null && !"-1".equals(searchText)){
			searchText = "*" + searchText + "*";
			
			SelectQueryImpl barcodeMappingSq = new SelectQueryImpl(Table.getTable("BarcodeHistoryMapping"));
			barcodeMappingSq.addSelectColumn(Column.getColumn("BarcodeHistoryMapping", "HISTORYID"));
			barcodeMappingSq.setCriteria(new Criteria(Column.getColumn("BarcodeHistoryMapping", "BARCODE"), searchText, 
							QueryConstants.LIKE, false));
			// The mapping subquery is used as a derived column so that history rows are found by
			// the barcodes they contain.
			Column dc = new DerivedColumn("HISTORYID", barcodeMappingSq);
			
			Criteria searchCriteria = new Criteria(Column.getColumn("BarcodeHistory", "HISTORYID"), dc, QueryConstants.IN);
			
			searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),searchText,QueryConstants.LIKE,false));
			searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("BarcodeHistory","COMPONENTTYPENAME"),searchText,QueryConstants.LIKE,false));

			if(cr == null){
				cr = searchCriteria;
			}else{
				cr = cr.and(searchCriteria);
			}
		}

		sq.addSelectColumn(Column.getColumn("BarcodeHistory","*"));
		sq.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		sq.addSelectColumn(Column.getColumn("BarcodeTypes","*"));
		sq.addSelectColumn(Column.getColumn("BarcodeGenerationTypes","*"));
		sq.addSelectColumn(Column.getColumn("AaaUser","*"));
		sq.addSortColumn(new SortColumn(Column.getColumn("BarcodeHistory","GENERATEDTIME"), false));
		
		// Paging is skipped for print-later listing.
		if(!isPrintLater){
			Range range = new Range(criterias.getInt("startIndex"), 20);
			DataAccessUtil.setRangeWithSort(sq, range);
		}
		if(cr != null)
		{
			sq.setCriteria(cr);
		}
		DataObject historyDO = DataAccessUtil.getInstance().get(sq);

		if(historyDO.containsTable("BarcodeHistory")){
			Iterator historyRows = historyDO.getRows("BarcodeHistory");
			while(historyRows.hasNext())
			{
				JSONObject historyObj = new JSONObject();

				Row historyRow = (Row)historyRows.next();
				historyObj.put("productType", (String) historyRow.get("COMPONENTTYPENAME"));
				historyObj.put("createdTime",ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), (Long)historyRow.get("GENERATEDTIME"),"N/A"));
				
				Date createdDate = new Date((Long)historyRow.get("GENERATEDTIME"));
				// Four or more M letters give the full month name, so this yields values such as
				// the month name followed by the year. The hour format is 24-hour.
				SimpleDateFormat dateFormat = new SimpleDateFormat("MMMMMMMMMMM yyyy");
                SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");
                historyObj.put("createdMonth", dateFormat.format(createdDate));
                historyObj.put("createdHour", hourFormat.format(createdDate));
                
				// The creator's first name is taken from the AaaUser rows already joined into the
				// same DataObject, matched by user id.
				historyObj.put("createdBy",(String) historyDO.getValue("AaaUser","FIRST_NAME",new Criteria(Column.getColumn("AaaUser","USER_ID"),(Long)historyRow.get("GENERATEDBY"),QueryConstants.EQUAL)));
				
				historyObj.put("successcount", (Long)historyRow.get("SUCCESSCOUNT"));
				// The details text defaults to manual and is overridden in order by vendor, by
				// sequence and then by mapping field, so the last matching case wins.
				String details = bnd.getString("ae.barcode.history.manual");
				if(historyRow.getBoolean("ISVENDORBARCODE"))
				{
					details = bnd.getString("barcode.qrcode.added.vendor.code");
				}
				if(historyRow.getBoolean("ISADDED"))
				{
					historyObj.put("isAssetAdd",true);
				}
				else
				{
					historyObj.put("isAssetAdd",false);
				}
				if(historyRow.getString("SEQUENCE") != null)
				{
					details = bnd.getString("ae.barcode.history.sequential") + " (" + (String)historyRow.get("SEQUENCE") +  ")";
				}
				if(historyRow.getString("MAPPINGFIELD") != null)
				{
					details = bnd.getString("ae.barcode.history.mapping")+ " (" + getDisplayName(historyRow.getString("MAPPINGFIELD"), bnd) +  ")";
				}
				historyObj.put("details",details);
				historyObj.put("historyId", historyRow.get("HISTORYID"));
				String comments = historyRow.get("COMMENTS") != null ? historyRow.getString("COMMENTS") : "-";
				historyObj.put("comments",comments);
		    
				barcodeHistory.put(historyObj);
			}
		}
		JSONObject barcodeHistoryObj = new JSONObject();
		barcodeHistoryObj.put("isPrintLater",isPrintLater);
		barcodeHistoryObj.put("barcodeHistory",barcodeHistory);
		return barcodeHistoryObj;
	}

	/**
	 * Falls back to the raw field key when the bundle lookup throws, logging the failure at INFO
	 * level.
	 */
	public String getDisplayName(String field, SDResourceBundle bnd)
	{
		String displayName = field;
		try{
			displayName = bnd.getString(field);
		}catch(Exception e)
		{
			logger.log(Level.INFO,"Exception in getting display name for field {0} : {1}",new Object[]{field,e});
		}
		return displayName;
	}

	/**
	 * Clears ISPRINTLATER for one history row. historyId must parse as a long, or Long.valueOf
	 * throws.
	 */
	public String updateBarcodeHistory(String historyId) throws Exception
	{
		UpdateQuery uquery = new UpdateQueryImpl("BarcodeHistory");
		uquery.setCriteria( new Criteria(new Column("BarcodeHistory","HISTORYID"),Long.valueOf(historyId),QueryConstants.EQUAL));
		uquery.setUpdateColumn("ISPRINTLATER",false);
		ResourcesUtil.getInstance().update(uquery);
		return "Success";
	}

	/**
	 * Returns true when a resource already has this exact barcode, meaning the value is taken.
	 */
	public Boolean isBarcodeAvail(String barcode) throws Exception
	{
		Boolean isAvail = false;
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
		sq.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
		sq.addSelectColumn(Column.getColumn("Resources","BARCODE"));
		Criteria cr = new Criteria(Column.getColumn("Resources","BARCODE"),barcode,QueryConstants.EQUAL,Boolean.FALSE);
		sq.setCriteria(cr);

		DataObject barcodeDO = DataAccessUtil.getInstance().get(sq);

		if(barcodeDO.containsTable("Resources")){
			isAvail = true;
		}	
		return isAvail;
	}
	/**
	 * The config value is parsed from a string. A non-numeric value makes Integer.valueOf throw,
	 * and a missing value gives 0.
	 */
	public int getAllowedCountForBarcodes() throws Exception
	{
		Integer allowedCount = 0;
		Object value = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("barcodes", "countLimit");
	    if(value != null)
	    {
			allowedCount = Integer.valueOf((String) value);
	    }
	    return allowedCount;
	}
	/**
	 * Users without restricted access are allowed for every site; restricted users are allowed
	 * only when the site check passes.
	 */
	public boolean isUserAllowedForSite(Long userId, Long siteId) throws Exception {
            Boolean isUserAllowed =  true;
            
            if(ServiceDeskUtil.getInstance().isRestrictedAccess())
            {
                isUserAllowed = false;
                if(TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId))
                {
                    isUserAllowed = true;
                }
            }
            return isUserAllowed;
    } 
    
	/**
	 * Replaces design and fields in ebo with a label layout sized from width and height in inches.
	 * A 2 x 1 inch label gives a 192 x 96 canvas, a barcode area of 186 x 61 (96 - 10 - 10 - 15)
	 * at y 10, and a 12-pixel text line at y 71.
	 */
	public void constructPreviewJSONForBarcode(JSONObject ebo) throws Exception
	{
		int paddingTopForBarcode = 10;
		int paddingBottomForBarcode = 10;
		int paddingLeftForBarcode = 3;
		int paddingRightForBarcode = 3;
		
		double labelPropWidth = ebo.getDouble("width");
		double labelPropHeight = ebo.getDouble("height");
		
		// Label width/height are converted from inches to pixels at 96 pixels per inch.
		double canvasWidth = (labelPropWidth * 96); 
		double canvasHeight = (labelPropHeight* 96);
		
		double barcodeWidth = canvasWidth-(paddingLeftForBarcode)-(paddingRightForBarcode);
		// Top and bottom padding scale with the label height in inches, and 15 more pixels are
		// subtracted.
		double barcodeHeight = (canvasHeight-(paddingTopForBarcode*labelPropHeight)-(paddingBottomForBarcode*labelPropHeight))-15;
		float barcodeTextHeight = 12;
		
		double barcodeStartY = paddingTopForBarcode+barcodeHeight;
		
		// The template holds a root view the size of the canvas, a Barcode-themed component and a
		// centered "barcode" text field under it. config_props bind both QRCode and Barcode to the
		// ${barcode} placeholder.
		String templateString = "{\"ui\":{\"value\":{\"style\":{},\"position\":{\"start_x\":0,\"start_y\":0,\"end_x\":0,\"width\":"+canvasWidth+",\"height\":"+canvasHeight+",\"depth\":1}}},\"children\":[{\"type\":\"component\",\"ui\":{\"value\":{\"style\":{\"default\":{\"padding_left\":\"5px\",\"padding_bottom\":\"5px\",\"padding_right\":\"5px\",\"padding_top\":\"5px\"}},\"class\":\"zcanvas-non-removable\",\"position\":{\"start_x\":"+paddingLeftForBarcode+",\"start_y\":"+paddingTopForBarcode+",\"end_x\":230,\"width\":"+barcodeWidth+",\"height\":"+barcodeHeight+",\"depth\":1},\"theme_class\":\"default\"}},\"theme\":\"Barcode\",\"children\":[]},{\"id\":\"barcode\",\"datatype\":\"text\",\"type\":\"field\",\"ui\":{\"value\":{\"style\":{\"default\":{}},\"position\":{\"start_x\":"+paddingLeftForBarcode+",\"start_y\":"+barcodeStartY+",\"end_x\":214,\"width\":"+barcodeWidth+",\"height\":"+barcodeTextHeight+",\"depth\":1},\"fixed\": true,\"class\":\"zcanvas-field\"},\"field\":{\"style\":{\"default\":{\"text-align\":\"center\",\"font_size\":\"10px\"}},\"class\":\"\"}},\"children\":[]}],\"type\":\"view\",\"config_props\":{\"QRCode\":\"${barcode}\",\"Barcode\":\"${barcode}\"}}";
		JSONObject canvasJSON = new JSONObject(templateString);
		canvasJSON.put("name", ebo.getString("name"));
		ebo.put("design",canvasJSON);
		ebo.put("fields",new JSONArray().put("barcode"));
	}

	public void getParsedCanvasJSON(JSONObject ebo) throws Exception
	{
		// The stored design is replaced by the parser's output; optJSONObject gives null when ebo
		// has no design object.
		ebo.put("design",new CustomizedViewParser().getCanvasJson(ebo.optJSONObject("design"),true));
	}
}
