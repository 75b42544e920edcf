/*
 * Routes a CMDB API request to a handler chosen by the first URL token (ci, citype,
 * cirelationships, citypeattributes or software). It first checks a global switch that can turn
 * the whole API off. It then checks the caller's roles and the shape of the URL tokens, and calls
 * the matching CI, CI type, relationship, attribute or software executor. The executor's XML
 * string goes through convertToDocument; a null result is passed back as null. SDPAPIException
 * errors keep their own codes, and any other exception is logged and wrapped with code 3001.
 */
package com.calvodex.servicedesk.api.cmdb;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.api.cmdb.ci.CIExecutor;
import com.calvodex.servicedesk.api.cmdb.ci.CIRelationshipExecutor;
import com.calvodex.servicedesk.api.cmdb.citype.CITypeAttributeExecutor;
import com.calvodex.servicedesk.api.cmdb.citype.CITypeExecutor;
import com.calvodex.servicedesk.api.cmdb.software.SoftwareExecutor;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIModuleExecutor;
import com.calvodex.servicedesk.sdpapi.util.APIResourceBundle;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

public class CMDBDispatcher extends SDPAPIModuleExecutor {

	private static Logger logger = Logger.getLogger(CMDBDispatcher.class.getName());
	/**
	 * Bundle for localized permission and unsupported-operation messages; it stays null if
	 * building it in the constructor throws, because that exception is only printed.
	 */
	private APIResourceBundle bnd = null;

	/**
	 * The superclass sets operationName and technicianID first, so getLocale can look up that
	 * technician's locale.
	 */
	public CMDBDispatcher(String operationName, Long technicianID) {
		super(operationName, technicianID);

		try {
			bnd = new APIResourceBundle(getLocale());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * The input is cast to a DOM Document; if the cast fails, the stack trace is printed and
	 * inputXML stays null, so the request is routed to the branches meant for requests with no
	 * body.
	 */
	public Object performOperation(Object inputData, ArrayList<String> urlTokenList, String format) throws SDPAPIException {
		Document inputXML = null;
		try {
			inputXML = (Document) inputData;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {

			// Reject the request when the old CI API is disabled
			String allowOldAPI = GlobalConfigUtil.getInstance().getGlobalConfigValue("ALLOW_CI_ATTRIBUTES_IN_USER_API", "ALLOW_CI_FIELDS_IN_ENTITY");
			// Only the exact value "false" blocks the request with code 4007; a missing value or
			// any other value lets it through.
			if (allowOldAPI != null && "false".equals(allowOldAPI)) {
				throw new SDPAPIException(SDPAPIUtil.getI18NString("api.common.invalid_url"), 4007);
			}

			//Algorithm
			//Check for permission based on module
			//check url token length.

			String moduleName = urlTokenList.get(0);		//1st token is always the module name.
			String xmlData = null;

			// Each operation name needs its own role: add needs CreateCI, update needs ModifyCI,
			// delete needs DeleteCI, and read needs ViewCI.
			if ("ci".equals(moduleName)) {
				//permission check
				if (operationName.equals("add") && !ServiceDeskUtil.getInstance().isUserContainsRole("CreateCI")) {
					throw new SDPAPIException(bnd.getString("sdp.cmdb.api.nopermission.foroperation"), 3006);
				}
				if (operationName.equals("update") && !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyCI")) {
					throw new SDPAPIException(bnd.getString("sdp.cmdb.api.nopermission.foroperation"), 3006);
				}
				if (operationName.equals("delete") && !ServiceDeskUtil.getInstance().isUserContainsRole("DeleteCI")) {
					throw new SDPAPIException(bnd.getString("sdp.cmdb.api.nopermission.foroperation"), 3006);
				}
				if (operationName.equals("read") && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewCI")) {
					// A read without ViewCI falls back to a config value naming the allowed user
					// types; for example "Technician,Requester" admits both, while a missing or
					// empty value denies everyone. The check is a substring match, not an exact
					// one.
					String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("EnableCMDBAPIForTechORReqLogin", "CMDBFeatures");
					if (value == null || "".equals(value)) {
						throw new SDPAPIException(bnd.getString("sdp.cmdb.api.nopermission.foroperation"), 3006);
					} else {
						if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
							if (!value.contains("Requester")) {
								throw new SDPAPIException(bnd.getString("sdp.cmdb.api.nopermission.foroperation"), 3006);
							}
						} else {
							if (!value.contains("Technician")) {
								throw new SDPAPIException(bnd.getString("sdp.cmdb.api.nopermission.foroperation"), 3006);
							}
						}
					}
				}

				//url token length check
				if (inputXML != null && isURLTokenCountValid(urlTokenList, 1)) {
					if (operationName.equals("read")) {
						xmlData = new CIExecutor(technicianID).read(inputXML, null);
					} else if (operationName.equals("add")) {
						xmlData = new CIExecutor(technicianID).add(inputXML);
					} else if (operationName.equals("update")) {
						xmlData = new CIExecutor(technicianID).update(inputXML);
					}
					else if (operationName.equals("delete")) {
                        xmlData = new CIExecutor(technicianID).deleteCI(inputXML);
                    }
					else {
						Object[] param = new Object[]{operationName};
						throw new SDPAPIException(bnd.getString("sdp.api.operation.not.supported"), 3006);
					}
				} else if (inputXML == null && operationName.equals("read")) {
					if (urlTokenList.contains("count")) {
						xmlData = new CIExecutor(technicianID).getCount();
					} else {
						xmlData = new CIExecutor(technicianID).read(inputXML, "readAll");
					}
				}
				else if(urlTokenList.contains("delete")){
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("DeleteCI")) {
                        throw new SDPAPIException(bnd.getString("sdp.cmdb.api.nopermission.foroperation"), 3006);
                    }
                    if (urlTokenList.size() != 3) {
                        throw new SDPAPIException(3010);
                    }
                    String ciID = urlTokenList.get(1);
                    xmlData = new CIExecutor(technicianID).deleteCI(ciID);
                }

			} else if ("citype".equals(moduleName)) {


				//permission check
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("ConfigureCMDB")) {
					throw new SDPAPIException(bnd.getString("sdp.cmdb.api.nopermission.foroperation"), 3006);
				}

				//url token length check
				if (inputXML != null && isURLTokenCountValid(urlTokenList, 1)) {
					if (operationName.equals("add")) {
						if (!ServiceDeskUtil.getInstance().isUserContainsRole("ConfigureCMDB")) {
							throw new SDPAPIException(bnd.getString("sdp.cmdb.api.nopermission.foroperation"), 3006);
						}
						xmlData = new CITypeExecutor(technicianID).add(inputXML);
					}
				} else if (urlTokenList.contains("list")) {
					if (!"list".equals(urlTokenList.get(1))) {
						throw new SDPAPIException(3010);
					}
					if (urlTokenList.size() > 3) {
						throw new SDPAPIException(3010);
					}
					int pageNumber = 1;
					try {
						pageNumber = new Integer(urlTokenList.get(2)).intValue();
					} catch (Exception ex) {
					}
					xmlData = new CITypeExecutor(technicianID).read(pageNumber);
				} else if (urlTokenList.contains("count")) {
					if (urlTokenList.size() != 2 || !urlTokenList.contains("count")) {
						throw new SDPAPIException(3010);
					}
					xmlData = new CITypeExecutor(technicianID).getCount();
				} else if (urlTokenList.contains("cicount")) {
					if (urlTokenList.size() != 3) {
						throw new SDPAPIException(3010);
					}
					xmlData = new CITypeExecutor(technicianID).getCICount(urlTokenList.get(1));
				} else if(urlTokenList.contains("delete")){
					if (!ServiceDeskUtil.getInstance().isUserContainsRole("ConfigureCMDB")) {
						throw new SDPAPIException(bnd.getString("sdp.cmdb.api.nopermission.foroperation"), 3006);
					}
					if(urlTokenList.size() != 3){
						throw new SDPAPIException(3010);
					}
					xmlData = new CITypeExecutor(technicianID).deleteCIType(urlTokenList.get(1));
				} else {
					if (urlTokenList.size() != 2) {
						throw new SDPAPIException(3010);
					}
					xmlData = new CITypeExecutor(technicianID).getCITypeDetails(urlTokenList.get(1));
				}
			} else if ("cirelationships".equals(moduleName)) {
				CIRelationshipExecutor relExec = new CIRelationshipExecutor(technicianID);
				//With input data, add or delete the relationship.
				//Without input data, read the relationships of the given CI, optionally filtered by relationship type.
				String relationshipType = null;

				// Writes with a body need ModifyCI. An update returns null, so the caller gets a
				// null result.
				if (inputXML != null && isURLTokenCountValid(urlTokenList, 1)) {

					if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyCI")) {
						throw new SDPAPIException(bnd.getString("sdp.cmdb.api.nopermission.foroperation"), 3006);
					}

					if (operationName.equals("add")) {
						xmlData = relExec.add(inputXML);
					} else if (operationName.equals("delete")) {
						xmlData = relExec.deleteRelationship(inputXML);
					} else if (operationName.equals("update")) {
						xmlData = null;
					} else {
						Object[] param = new Object[]{operationName};
						throw new SDPAPIException(bnd.getString("sdp.api.operation.not.supported"), 3006);
					}

				} else {
					// Reads need ViewCI and take [cirelationships, ciId] or [cirelationships,
					// ciId, type]. With only two tokens the type is null, so the read is not
					// filtered by type.
					if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewCI")) {
						throw new SDPAPIException(bnd.getString("sdp.cmdb.api.nopermission.foroperation"), 3006);
					}
					if (urlTokenList.size() > 3 || urlTokenList.size() < 2) {
						throw new SDPAPIException(3010);
					} else if (urlTokenList.size() <= 3) {
						if (urlTokenList.size() == 3) {
							relationshipType = urlTokenList.get(2);
						}
						xmlData = relExec.read(urlTokenList.get(1), relationshipType);
					}
				}

			} else if ("citypeattributes".equals(moduleName)) {
				// CI type attributes accept only an add with a body; the token check comes before
				// the operation and role checks.
				if (inputXML == null || !isURLTokenCountValid(urlTokenList, 1)) {
					throw new SDPAPIException(3010);
				}
				if (!operationName.equals("add")) {
					Object[] param = new Object[]{operationName};
					throw new SDPAPIException(bnd.getString("sdp.api.operation.not.supported"), 3006);
				}
				//permission check
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("ConfigureCMDB")) {
					throw new SDPAPIException(bnd.getString("sdp.cmdb.api.nopermission.foroperation"), 3006);
				}
				CITypeAttributeExecutor attribExec = new CITypeAttributeExecutor(technicianID);
				xmlData = attribExec.add(inputXML);

			} else if ("software".equals(moduleName)) {
				// Software accepts only an add with a body.
				if (inputXML == null || !isURLTokenCountValid(urlTokenList, 1)) {
					throw new SDPAPIException(3010);
				}
				if (!operationName.equals("add")) {
					Object[] param = new Object[]{operationName};
					throw new SDPAPIException(bnd.getString("sdp.api.operation.not.supported"), 3006);
				}
				SoftwareExecutor softExec = new SoftwareExecutor(technicianID);
				xmlData = softExec.add(inputXML);

			} else {
				// Unknown modules are rejected with code 3010, and the message includes the token
				// for diagnosis.
				throw new SDPAPIException("module name is not supported. [ " + moduleName + " ]", 3010);
			}

			if (xmlData == null) {
				return null;
			}

			return convertToDocument(xmlData);

		} catch (SDPAPIException sdpex) {
			throw sdpex;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error when performing " + operationName, e);
			throw new SDPAPIException("Error when performing this operation - " + e.getMessage(), 3001);
		}

	}

	/**
	 * Turns the user's locale string into a Locale by splitting on "_". For example, "fr_FR"
	 * becomes Locale("fr", "FR"), and a null string defaults to en_US.
	 */
	private Locale getLocale() throws Exception {
		String localeStr = ResourcesUtil.getInstance().getUserLocale(technicianID);
		if (localeStr == null) {
			localeStr = "en_US";
		}
		String[] tmp = localeStr.split("_");
		return new Locale(tmp[0], tmp[1]);
	}
}
