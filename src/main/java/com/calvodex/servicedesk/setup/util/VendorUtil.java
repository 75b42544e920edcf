/*
 * Reads and checks vendor records, either through the v3 API wrapper SDPAPIUtil or directly from
 * the VendorDefinition table and related tables via DataAccessUtil. Lookups by id go through
 * getVendorDetails, and the name, mail id, deleted-flag and single-vendor map methods unwrap its
 * "vendor" JSON object. Delete checks look for purchase orders, purchase requests, maintenance
 * contracts, assets and licenses that reference a vendor. deleteCriteriaModuleCheck also removes
 * product and service vendor links before building its list. Import helpers find a vendor id by
 * name or add a vendor in the base currency, and getInstance caches one shared instance.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class VendorUtil
{
    // Cached shared instance, created once and assigned only inside the synchronized getInstance.
    private static VendorUtil util = null;
    public static synchronized VendorUtil getInstance() throws Exception
    {
        if (util == null)
        {
            ServiceDeskUtil.getInstance();
            // A class registered under "Vendor_Util" takes the place of this one; a plain
            // VendorUtil is built only when that lookup returns null.
            util = (VendorUtil) ServiceDeskUtil.getUtilClassInstance("Vendor_Util", null);
            if (util == null)
            {
                util = new VendorUtil();
            }
        }
        return util;
    }
    // fieldsRequired is not passed to the API, so the whole vendor is fetched on behalf of the
    // current thread's user id; callers read the "vendor" and "response_status" objects from the
    // returned JSON.
    public JSONObject getVendorDetails(Long id ,String[] fieldsRequired) throws Exception 
	{
		APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("vendor", id, null, MDHThreadLocal.getUserId(), false, false, false, null);
		JSONObject resultObject = apiRequest.result.getResultJSON(EntityOperation.GET);
		return resultObject;
	}
    // With an id, returns that vendor's fields; with null, returns the VENDORID to NAME pairs of
    // every non-deleted vendor row; LinkedHashMap keeps the insertion order.
    public HashMap getActiveVendors(Long id) throws Exception  
    {
        HashMap hash = new LinkedHashMap();
        if (id != null)
        {           
           JSONObject vendorJson= getVendorDetails(id,null);
           JSONObject vendorDetail=vendorJson.getJSONObject("vendor");
           Iterator<String> keys = vendorDetail.keys();
           while( keys.hasNext() ){
               String fields = keys.next();
               // The custom-field block is skipped, and JSONObject.NULL equals null, so JSON null
               // values are dropped; a kept key is upper-cased, e.g. "email_id" becomes
               // "EMAIL_ID".
               if(!fields.equals("vendor_udf_fields") && !vendorDetail.get(fields).equals(null)){
               hash.put(fields.toUpperCase() , vendorDetail.get(fields));
           }
           }
        }
        else
        {
            Criteria cri = new Criteria(Column.getColumn("VendorDefinition", "ISDELETED"), false, QueryConstants.EQUAL);
            DataObject dob = new DataAccessUtil().get("VendorDefinition", cri);
            Iterator it = dob.getRows("VendorDefinition");
            while (it.hasNext())
            {
                Row rows = (Row) it.next();
                hash.put(rows.get("VENDORID"), rows.get("NAME"));
            }
        }
        return hash;
    }
    // Unlike getActiveVendors(null) there is no ISDELETED filter, so deleted vendors are included
    // as well.
    public HashMap getAllVendors() throws Exception 
    {
        HashMap hash = new LinkedHashMap();
        SelectQuery sql = new SelectQueryImpl(new Table("VendorDefinition"));
        sql.addSelectColumn(Column.getColumn("VendorDefinition", "VENDORID"));
        sql.addSelectColumn(Column.getColumn("VendorDefinition", "NAME"));
        DataObject dob = new DataAccessUtil().get(sql);
        Iterator it = dob.getRows("VendorDefinition");
        while (it.hasNext())
        {
            Row rows = (Row) it.next();
            hash.put(rows.get("VENDORID"), rows.get("NAME"));
        }
        return hash;
    }
    
    /**
     * Get vendor name for the specified id.
     * Return "" for invalid id.
     * 
     * @param vendorId
     * @return
     * @throws Exception 
     */
    public String getVendorName(Long vendorId) throws Exception {
		// Any failure, including a response without a "vendor" object for an unknown id, is caught
		// and turned into "".
		try {
			JSONObject vendorJson = getVendorDetails(vendorId, new String[] { "name" });
			return (String) vendorJson.getJSONObject("vendor").get("name");
		}
		catch(Exception ex) {
			return "";
		}
    }
    
    // Each id is parsed with Long.valueOf, so a non-numeric id throws NumberFormatException;
    // vendors whose lookup yields "" are left out, so the result can be shorter than the input.
    public ArrayList<String> getVendorNames(ArrayList<String> vendorIds) throws Exception {
		ArrayList<String> vendorNames = new ArrayList<String>();

		for (String id : vendorIds) {
			String vendorName = getVendorName(Long.valueOf(id));
			if(vendorName != "") {
				vendorNames.add(getVendorName(Long.valueOf(id)));
			}
		}

		return vendorNames;
    }
    
    // Unlike getVendorName there is no catch here, so an unknown id makes the JSON lookup throw to
    // the caller.
    public String getVendorMailId(Long id) throws Exception
    {
		JSONObject vendorJson = getVendorDetails(id, new String[] { "email_id" });
		return (String) vendorJson.getJSONObject("vendor").get("email_id");
    }
    
    // Returns true when any purchase order, purchase request or maintenance contract points to one
    // of the given vendor ids with a status outside the matching exclusion list; purchase requests
    // are filtered with the purchase order status list.
    public boolean deleteCriteriaCheck(Long[] vendorId, ArrayList<Long> contractStatusids, ArrayList<Long> poStatusids) throws Exception
    {
        Criteria checkPurchaseOrderCriteria = new Criteria(new Column("PurchaseOrder", "VENDORID"),vendorId,QueryConstants.IN)
																		.and(new Criteria(new Column("PurchaseOrder","STATUSID"),poStatusids.toArray(),QueryConstants.NOT_IN));
        Criteria checkContractCriteria = new Criteria(new Column("MaintenanceContract", "MAINTENANCEVENDOR"),vendorId,QueryConstants.IN)
																		.and(new Column("MaintenanceContract","STATUSID"),contractStatusids.toArray(),QueryConstants.NOT_IN);
		Criteria checkPurchaseRequestCriteria = new Criteria(new Column("PurchaseRequest","VENDORID"),vendorId,QueryConstants.IN)
																		.and(new Criteria(new Column("PurchaseRequest", "STATUSID"), poStatusids.toArray(), QueryConstants.NOT_IN));
        DataObject poDO = DataAccessUtil.getInstance().get("PurchaseOrder", checkPurchaseOrderCriteria);
        DataObject contractDO = DataAccessUtil.getInstance().get("MaintenanceContract", checkContractCriteria);
		DataObject prDO = DataAccessUtil.getInstance().get("PurchaseRequest",checkPurchaseRequestCriteria);
		
		// containsTable is false when a query matched no rows. Example: vendor 5 has one purchase
		// order whose status is in poStatusids and nothing else, so all three checks are empty and
		// the method returns false.
		if((!poDO.containsTable("PurchaseOrder")) && (!prDO.containsTable("PurchaseRequest")) && (!contractDO.containsTable("MaintenanceContract")))
		{
            return false;
        }
        else 
        {
            return true;
        }
    }

    // Returns the labels of the modules that still reference the vendor, joined by ", ", or ""
    // when none do; the product and service vendor links are deleted on the way, not reported.
    public String deleteCriteriaModuleCheck(Long id) throws Exception
    {
		String modules = "";
        // Module labels come from a resource bundle built for the current user id.
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        Criteria productVendorAssodel=new Criteria(Column.getColumn("ComponentVendor", "VENDORID"),id, QueryConstants.EQUAL);
        DataObject productDO = DataAccessUtil.getInstance().get("ComponentVendor", productVendorAssodel);
        Criteria serviceVendorAssodel=new Criteria(Column.getColumn("ServiceVendor", "VENDORID"),id, QueryConstants.EQUAL);
        DataObject serviceDO = DataAccessUtil.getInstance().get("ServiceVendor", serviceVendorAssodel);
        if(productDO.containsTable("ComponentVendor") || serviceDO.containsTable("ServiceVendor"))
        {
            // Both link deletes run when either table has rows for the vendor; a delete whose
            // criteria match nothing simply finds no rows.
            DataAccessUtil.getInstance().delete(productVendorAssodel);
            DataAccessUtil.getInstance().delete(serviceVendorAssodel);
        }
        Criteria assetVendor = new Criteria(Column.getColumn("Resources","VENDORID"),id, QueryConstants.EQUAL);
        DataObject assetDO = DataAccessUtil.getInstance().get("Resources", assetVendor);
        if(assetDO.containsTable("Resources"))
        {
            modules = modules+" "+bnd.getString("sdp.header.inventory")+",";
        }
        Criteria licenseVendor = new Criteria(Column.getColumn("LicenseAgreement","VENDORID"),id, QueryConstants.EQUAL);
        DataObject licenseDO = DataAccessUtil.getInstance().get("LicenseAgreement", licenseVendor);
        if(licenseDO.containsTable("LicenseAgreement"))
        {
            modules = modules+" "+bnd.getString("sdp.software.license.listview.licenses.filter")+",";//No I18N
        }
        Criteria checkPurchaseOrderCriteria = new Criteria(new Column("PurchaseOrder", "VENDORID"),id,QueryConstants.EQUAL);
		DataObject purchaseOrderData = DataAccessUtil.getInstance().get("PurchaseOrder",checkPurchaseOrderCriteria);
		if(purchaseOrderData.containsTable("PurchaseOrder"))
		{
            modules = modules+" "+bnd.getString("sdp.purchase.addNew.item.home")+",";
		}
		Criteria checkPurchaseRequestCriteria = new Criteria(new Column("PurchaseRequest", "VENDORID"),id,QueryConstants.EQUAL);
		DataObject purchaseRequestData = DataAccessUtil.getInstance().get("PurchaseRequest",checkPurchaseRequestCriteria);
		if(purchaseRequestData.containsTable("PurchaseRequest"))
		{
            modules = modules+" "+bnd.getString("common.purchase.request")+",";
		}
		Criteria checkContractCriteria = new Criteria(new Column("MaintenanceContract", "MAINTENANCEVENDOR"),id,QueryConstants.EQUAL);
		DataObject contractVendorData = DataAccessUtil.getInstance().get("MaintenanceContract",checkContractCriteria);
		if(contractVendorData.containsTable("MaintenanceContract"))
		{
            modules = modules+" "+bnd.getString("sdp.header.newcontract")+",";
		}
        if(!modules.equals(""))
        {
            // Each module was appended as " label,", so dropping the first and last characters
            // turns " A, B," into "A, B".
            modules = modules.substring(1,modules.length()-1);//To remove the space and trailing character
        }
        return modules;
    }

    // A "failed" response status is raised as an exception wrapping SDPAPIException with code 4001
    // and the first response message; otherwise the vendor's "deleted" flag is returned.
    public boolean isDeletedVendor(Long id)throws Exception
    {
		JSONObject vendorJson = getVendorDetails(id, null);
		if (vendorJson.getJSONObject("response_status").get("status").equals("failed"))
		{
			JSONObject message = (JSONObject) vendorJson.getJSONObject("response_status").getJSONArray("messages").get(0);
			throw new Exception(new SDPAPIException((String) message.get("message"), 4001));
		}
		else
		{
			if (vendorJson.getJSONObject("vendor").getBoolean("deleted"))
			{
				return true;
			}
			return false;
		}
	}
	
	// Searches the vendor allowed values under the entity's path plus "/vendor" for an exact name
	// match and returns the first match's id.
	public Long getVendorId(String entityName,String vendorName) throws Exception
	{
		Entity entity = Entity.getByName(entityName);
		JSONObject searchObj = new JSONObject();
			searchObj.put("field","name");
			searchObj.put("condition","is");
			searchObj.put("value",vendorName);
		JSONObject searchCriteria = new JSONObject();
			searchCriteria.put("search_criteria",searchObj);
		String reqPath = entity.getPath()+"/vendor";
		Long vendorID = null;
		try {
			APIRequest req = SDPAPIUtil.invokeConvenienceOperation("vendor",null,reqPath,EntityOperation.GET,new JSONObject().put("list_info",searchCriteria),null,"allowed_values",null,false,false,false,true, null, false);
			// optJSONArray gives null when no "vendor" array comes back, and the failing call that
			// follows is caught below, so no match, like any other failure, returns null after
			// printing the stack trace.
			vendorID = req.result.er.getResultJSON(EntityOperation.GET).optJSONArray("vendor").getJSONObject(0).getLong("id");
		}
		catch( Exception e) {
			e.printStackTrace();
		}
		return vendorID;
	}
	
	// Creates a vendor with only a name and the base currency id, returning the new id; API or
	// parsing failures go to the caller.
	public Long addVendorFromModuleImport(String vendorName)throws Exception
	{
		Long vendorId = null;
		JSONObject vendorJSON = new JSONObject();
		vendorJSON.put("name",vendorName);
        JSONObject currencyJSON = new JSONObject();
        currencyJSON.put("id",new CurrencyUtil().getBaseCurrencyID());
		vendorJSON.put("currency",currencyJSON);
		APIRequest apiReq = SDPAPIUtil.invokeAddAPI("vendor",null,vendorJSON, MDHThreadLocal.getUserId(),false,false,true,false,null,false, true);
		JSONObject responseObj = apiReq.er.getResultJSON(EntityOperation.ADD);
		vendorId = responseObj.getJSONObject("vendor").getLong("id");
		return vendorId;
	}
	public Boolean isDeletedVendor(String name)throws Exception
    {

        // The name is matched only among rows with ISDELETED true, so an active vendor with the
        // same name does not count.
        Criteria cri = new Criteria(Column.getColumn("VendorDefinition", "ISDELETED"), true, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("VendorDefinition", "NAME"), new String[]{name}, QueryConstants.IN));
        DataObject dob = new DataAccessUtil().get("VendorDefinition", cri);
        // True when at least one deleted row carries this name, false when none does.
        if(dob.containsTable("VendorDefinition")){
            return true;
        }else{
        return false;
        }
		
	}
}
