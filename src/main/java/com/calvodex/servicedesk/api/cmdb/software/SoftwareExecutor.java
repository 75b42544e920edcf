/*
 * Handles an API request that adds software records: it reads the records from the input XML
 * document, inserts one SoftwareList row per record through addSoftware, and rewrites that same
 * document into the response. add tracks each record's outcome in two insertion-ordered maps.
 * success maps the generated SOFTWAREID to the name, and failed maps the submitted name to its
 * error message. It then removes the request's records element, sets the status from the mix of
 * outcomes, and appends a Details/records summary under the operation element. Field values are
 * looked up under labels from the resource bundle that the constructor builds for the technician's
 * locale. addSoftware also writes the trimmed name back into the record, so add can report
 * failures under it.
 */
package com.calvodex.servicedesk.api.cmdb.software;

import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.APIResourceBundle;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIXMLUtil;
import com.calvodex.servicedesk.sdpapi.util.XmlRecordDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SoftwareExecutor {
    
    private static Logger logger = Logger.getLogger(SoftwareExecutor.class.getName());
    
	/**
	 * Used both to choose the locale and to check the CreateInventoryWS role for each record.
	 */
	private Long technicianId = -1l;
	private Locale locale = null;
	private APIResourceBundle bnd = null;
	private String emptyValue = "(empty)";
    
	/**
	 * If the locale lookup or the bundle creation throws, the exception is only printed and locale
	 * and bnd stay null.
	 */
	public SoftwareExecutor(Long technicianId) {
    	this.technicianId = technicianId;
    	try {
			locale = ResourcesUtil.getInstance().getLocale(technicianId);
			bnd = new APIResourceBundle(locale);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    /**
     * Returns the whole rewritten document as a string. An SDPAPIException passes through
     * unchanged, and any other exception becomes an SDPAPIException with code 3001.
     */
    public String add(Document inputXML) throws SDPAPIException {
        try {
        	ArrayList<XmlRecordDetails> records = SDPAPIXMLUtil.getInstance().getAddRecords(inputXML,bnd);
            // LinkedHashMap keeps the response in input order. Two failed records with the same
            // name share one key, so only the last error is kept and the failed count drops.
            HashMap success = new LinkedHashMap();
            HashMap failed = new LinkedHashMap();
            DataObject dObj = null;

            String name = bnd.getString("sdp.common.name").trim();
            for(XmlRecordDetails record:records) {
                try {
                	// The role check sits inside the per-record try, so a technician without the
                	// role gets every record listed as failed (code 3015) instead of the whole
                	// request aborting.
                	if(!ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS", technicianId)){
                		throw new SDPAPIException(bnd.getString("sdp.api.add.software.without.addinventory.permissions"),3015);	
                	}
                    dObj = addSoftware(record);
                    // A record with no main columns makes addSoftware return null, so that record
                    // lands in neither map and is counted only in total.
                    if(dObj != null && dObj.containsTable("SoftwareList")){
                    	success.put(dObj.getFirstRow("SoftwareList").get("SOFTWAREID"),dObj.getFirstRow("SoftwareList").get("SOFTWARENAME"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // The failure is keyed by the name field if it is present, otherwise by the
                    // software-header field. The key can be null, and the failed loop handles
                    // that.
                    if(record.getRecords().get(name) != null) {
                        failed.put(record.getRecords().get(name), ex.getMessage());
                    } else {
                        failed.put(record.getRecords().get(bnd.getString("sdp.header.software")), ex.getMessage());
                    }
                }
            }
            // Assumes the first records element is a direct child of the first API element;
            // removeChild requires that.
            Element apitag = (Element)inputXML.getElementsByTagName("API").item(0);
            apitag.removeChild((Element)inputXML.getElementsByTagName("records").item(0));

            SDPAPIXMLUtil.getInstance().updateTagInformation(inputXML, 
            		SDPAPIXMLUtil.getInstance().getAPISettings().getFirstRow("APISettings").get("APIVERSION").toString(), "add");

            // Example: 3 records with 2 added and 1 failed gives code 3002 (partially added). With
            // no successes, including an empty record list, the else branch reports 3016.
            if (failed.size() == 0 && success.size() > 0) {
                SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, bnd.getString("ae.cmdb.addRelForWs.success"), locale, technicianId);
            } else if (success.size() > 0 && failed.size() > 0) {
                SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, bnd.getString("sdp.admin.api.add.failed"), locale, technicianId, "3002", bnd.getString("sdp.admin.api.partiallyadded"));
            } else {
            	SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, "Unable to add the Software(s), please refer the error message.", locale, technicianId, "3016", bnd.getString("sdp.common.failed"));
            }

            Element detailsTag = inputXML.createElement("Details");
            // Details is placed under API here, but the appendChild to operation at the end moves
            // this same node, so it ends up only under operation.
            apitag.appendChild(detailsTag);

            Element recordsTag = inputXML.createElement("records");
            recordsTag.setAttribute("failed",""+failed.size());
            recordsTag.setAttribute("success",""+success.size());
            // total can exceed success plus failed when failure names collide or a record is
            // skipped.
            recordsTag.setAttribute("total",""+records.size());

            if(success.size() > 0) {
                Element successTag = inputXML.createElement("success");
                Element ciElement = null;
                Object swId = null;

                for(Iterator it = success.keySet().iterator();it.hasNext();) {
                     swId = it.next();
                     ciElement = inputXML.createElement("software");
                     ciElement.setAttribute("id", swId.toString());
                     ciElement.appendChild(inputXML.createTextNode(success.get(swId).toString()));
                     successTag.appendChild(ciElement);
                }
                recordsTag.appendChild(successTag);
            }

            if(failed.size() > 0) {
                Element failedTag = inputXML.createElement("failed");
                Element ciElement = null;
                Element ciNameEle = null;
                Element ciError = null;
                Object ciNameValue = null;

                for(Iterator it=failed.keySet().iterator();it.hasNext(); ) {
                    ciNameValue = it.next();
                    ciElement = inputXML.createElement("software");
                    ciNameEle = inputXML.createElement("name");

                    // HashMap allows a null key, so a failure with no name is written with the
                    // mandatory-not-found text.
                    if(ciNameValue == null) {
                        ciNameEle.appendChild(inputXML.createTextNode(bnd.getString("sdp.api.validation.mandatory.notfound")));
                    } else {
                        ciNameEle.appendChild(inputXML.createTextNode(ciNameValue.toString()));
                    }
                    ciElement.appendChild(ciNameEle);

                    ciError = inputXML.createElement("error");
                    // The error text falls back to the mandatory-not-found message when the name
                    // or the stored message is null.
                    if(ciNameValue != null && failed.get(ciNameValue) != null) {
                        ciError.appendChild(inputXML.createTextNode(failed.get(ciNameValue).toString()));
                    } else {
                        ciError.appendChild(inputXML.createTextNode(bnd.getString("sdp.api.validation.mandatory.notfound")));
                    }
                    ciElement.appendChild(ciError);
                    failedTag.appendChild(ciElement);
                }
                recordsTag.appendChild(failedTag);
            }

            detailsTag.appendChild(recordsTag);

            Element operationTag = (Element)inputXML.getElementsByTagName("operation").item(0);
            operationTag.appendChild(detailsTag);
        } catch (SDPAPIException sdpex) {
            throw sdpex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new SDPAPIException(ex.getMessage(),3001);
        }
        return SDPAPIXMLUtil.getInstance().getDocumentAsString(inputXML);
    }
    
    /**
     * Validates one record, resolves the manufacturer, type and category IDs, and inserts one
     * SoftwareList row. It returns the persisted DataObject, or null when the record has no main
     * columns.
     */
    private DataObject addSoftware(XmlRecordDetails record) throws SDPAPIException{
    	String softwareName = null;
    	Long softwareId = null;
    	DataObject dObject = null;
    	try {
    		HashMap<String,String> mainColumns=record.getRecords();
    		record.getSubRecords();
    		
    		String swVersion = "";
    		String manufacturer = null;
    		String description = "";
    		String swType = null;
    		String swCategory = null;
    		
    		if(mainColumns.size() > 0){
    			
    			// A missing or blank name throws a plain Exception, which the catch below turns
    			// into code 3001 using the unable-to-add template.
    			if ( mainColumns.get(bnd.getString("sdp.common.name")) == null || mainColumns.get(bnd.getString("sdp.common.name")).toString().trim().equals("") ) {
                    throw new Exception("Software Name cannot be empty");
                }
    			if(mainColumns.get(bnd.getString("sdp.common.name")).trim() != null) {
            		softwareName = mainColumns.get(bnd.getString("sdp.common.name")).trim();
                }
    			
    			// An existing software with the same name is rejected with 3021. The name is
    			// HTML-encoded before it goes into the message.
    			Long swId = new SoftwareUtil().getSoftwareId(softwareName);
                if(swId != null) {
                	Object[] param = new Object[]{bnd.getString("sdp.header.software"),IAMEncoder.encodeHTML(softwareName)};
                	throw new SDPAPIException(bnd.getString("sdp.admin.api.resource.already.exists",param),3021);
                }
                
                if(mainColumns.get(bnd.getString("sdp.api.softwareci.version")) != null) {
                	swVersion = mainColumns.get(bnd.getString("sdp.api.softwareci.version")).trim();
                }
                if(mainColumns.get(bnd.getString("ae.cmdb.source.manufact")) != null) {
                	manufacturer = mainColumns.get(bnd.getString("ae.cmdb.source.manufact")).trim();
                }
                if(mainColumns.get(bnd.getString("sdp.common.desc")) != null) {
                	description = mainColumns.get(bnd.getString("sdp.common.desc")).trim();
                }
                if(mainColumns.get(bnd.getString("sdp.inventory.newSW.swType")) != null) {
                	swType = mainColumns.get(bnd.getString("sdp.inventory.newSW.swType")).trim();
                }
                if(mainColumns.get(bnd.getString("sdp.inventory.detailWS.SWcategory")) != null) {
                	swCategory = mainColumns.get(bnd.getString("sdp.inventory.detailWS.SWcategory")).trim();
                }
                
                Long manufacturerID = null;
                // A blank or missing manufacturer falls back to the ID looked up for "Others".
                if ( manufacturer != null && !"".equals(manufacturer) ) {
                	manufacturerID = new SoftwareUtil().getSoftwareManufacturerId(manufacturer);
                } else {
                	manufacturerID = new SoftwareUtil().getSoftwareManufacturerId("Others");
                }
                 
                Long swTypeID = null;
                // A supplied type must resolve to an ID or the record fails with 3021. A blank
                // type uses "UnIdentified".
                if ( swType != null && !"".equals(swType) ) {
                	swTypeID = new SoftwareRepository().getSoftwareTypeId(swType);
                	if(swTypeID == null){
    					throw new SDPAPIException(bnd.getString("sdp.api.add.software.invalid.type"),3021);	
    				}
                } else {
                	swTypeID = new SoftwareRepository().getSoftwareTypeId("UnIdentified");
                	
                }
                
                Long categoryId = null;
                // Works the same way as the type: an unknown category fails with 3021, and a blank
                // one uses "Others".
                if ( swCategory != null && !"".equals(swCategory) ) {
                	categoryId = new SoftwareUtil().getSWCategoryId(swCategory);
                	if(categoryId == null){
                		throw new SDPAPIException(bnd.getString("sdp.api.add.software.invalid.category"),3021);
                	}
                } else {
                	categoryId = new SoftwareUtil().getSWCategoryId("Others");
                }
                
                dObject =  ResourcesUtil.getInstance().constructDataObject();
                
    			Row row = new Row("SoftwareList");
                row.set("SOFTWARENAME",softwareName);
                // PRODUCTVERSION is set only for a non-empty version, while DESCRIPTION is always
                // set and is "" when absent.
                if(!swVersion.equals("")){
                	row.set("PRODUCTVERSION",swVersion);
                }
                row.set("SOFTWARETYPEID",swTypeID);
                row.set("SWMANUFACTURERID",manufacturerID);
                row.set("DESCRIPTION",description);
                row.set("SOFTWARECATEGORYID",categoryId);
                
                dObject.addRow(row);
                // The generated SOFTWAREID is read back from the DataObject returned by add, not
                // from the row built above.
                dObject = ResourcesUtil.getInstance().add(dObject);
                if(dObject.containsTable("SoftwareList")) {
                	softwareId = (Long)dObject.getFirstRow("SoftwareList").get("SOFTWAREID");
                }
    		}
    		return dObject;
    	} catch (SDPAPIException sdex){
    		throw sdex;
    	}catch(Exception ex){
    		ex.printStackTrace();
    		throw new SDPAPIException(bnd.getString("sdp.admin.api.unabletoadd.error.message",new Object[]{ex.getMessage()}),3001);
    	} finally {
    		if(softwareName !=  null) {
    			record.getRecords().put(bnd.getString("sdp.common.name").trim(), softwareName);
    		}
    	}
    }
}
