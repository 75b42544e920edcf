/*
 * Serves the inventory barcode screens. execute() dispatches on the method request parameter to
 * one handler, and any unknown or missing value forwards to AuthError. Most handlers check an
 * inventory role and the HTTP method. They then either write a text or JSON body themselves and
 * return null so no view is rendered, or forward to a named view. Barcode creation, association,
 * sequence and history work is delegated to the BarcodeUtil singleton; this class parses
 * parameters and picks the branch.
 */
package com.calvodex.servicedesk.asset.action;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.AssetConstant;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.servicedesk.asset.util.BarcodeUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class BarcodeScanAction {

    private Logger logger = Logger.getLogger(BarcodeScanAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Matching is exact and case-sensitive. printCodesFromHistory goes to loadAssetData, which
        // takes its arguments in a different order from the other handlers.
        String method = request.getParameter("method");
        if ( "createLoadBarcode".equals(method) ) {
            return createLoadBarcode(mapping, form, request, response);

        } else if ( "createVendorBarcode".equals(method) ) {
            return createVendorBarcode(mapping, form, request, response);
            
        } else if ( "createOwnBarcode".equals(method) ) {
            return createOwnBarcode(mapping, form, request, response);
            
        } else if ( "createExistingAssets".equals(method) ) {
            return createExistingAssets(mapping, form, request, response);
            
        } else if("loadHistoryPrint".equals(method)){
            return loadHistoryPrint(mapping, form, request, response);
            
        } else if("updateHistoryPrint".equals(method)){
            return updateHistoryPrint(mapping, form, request, response);
            
        } else if ( "printCodesFromHistory".equals(method) ) {
            return loadAssetData(request, response, mapping);
        }
        return mapping.findForward("AuthError");

    }

    /**
     * Answers two AJAX queries. With no mode it returns the allowed barcode count, and with
     * productTypeChange it returns the product type bean plus an isWorkstation flag. Any other
     * mode writes nothing and returns null.
     */
    public ActionForward createLoadBarcode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        request.setAttribute("tabName", bnd.getString("sdp.header.inventory"));
        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        PrintWriter pout = response.getWriter();
        String mode = request.getParameter("mode");
        if ( mode == null ) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("allowedBarcodesCount", BarcodeUtil.getInstance().getAllowedCountForBarcodes());
            pout.print(jsonObj.toString());
            pout.close();

        } else if ( "productTypeChange".equals(mode) ) {
            Long productTypeId = null;
            String productTypeString = request.getParameter("productType");
            // An empty or "-1" productType means none is selected. No product_type key is then
            // sent, and isComputerHierarchy is still called with null. A non-numeric value makes
            // Long.valueOf throw NumberFormatException out of the action.
            if ( productTypeString != null && !"".equals(productTypeString) && !"-1".equals(productTypeString) ) {
                productTypeId = Long.valueOf(productTypeString);
            }
            Boolean isWorkstation = false;
            // True only when the IT helpdesk setting is on and the product type is in the computer
            // hierarchy. A computer type without that setting still yields false.
            if ( (MDHSettings.getInstance().isITHelpdesk() == true) && (AssetModuleEntityUtil.getInstance().isComputerHierarchy(productTypeId)) ) {
                isWorkstation = true;
            }
            JSONObject productTypeChange = new JSONObject();
            if(productTypeId != null){
                AssetModuleEntityUtil.getInstance(productTypeId).getBeanObject(productTypeId);
                productTypeChange.put("product_type", AssetModuleEntityUtil.getInstance(productTypeId).getBeanObject(productTypeId));
            }
            productTypeChange.put("isWorkstation", isWorkstation);
            pout.print(productTypeChange.toString());
            pout.close();
        }
        return null;
    }

    /**
     * Needs CreateInventoryWS and POST, otherwise AuthError. With a data parameter it parses it as
     * JSON, adds assets through the manual-barcode path and writes the result. Without one it
     * forwards to the vendorBarcode view.
     */
    public ActionForward createVendorBarcode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        if ( ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS") ) {
            if ( request.getMethod().equals("POST") ) {
                request.setAttribute("leftPanelView", "Barcode Generation");
                SDResourceBundle bnd = new SDResourceBundle(request);
                request.setAttribute("tabName", bnd.getString("sdp.header.inventory"));
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter pout = response.getWriter();
                logger.log(Level.INFO, " Action is adding assets through vendor barcode");
                if ( request.getParameter("data") != null ) {
                    JSONObject addeddata = BarcodeUtil.getInstance().addAssetsByManulBarcodes(new JSONObject(request.getParameter("data")));
                    pout.print(addeddata);
                    pout.close();
                    return null;
                } else {
                    return mapping.findForward("vendorBarcode");
                }
            }
        }
        return mapping.findForward("AuthError");
    }

    /**
     * Needs CreateInventoryWS and POST, and the mode parameter picks the action. getSequence and
     * setPrintLater need numeric productType and historyId parameters; a missing or non-numeric
     * one throws NumberFormatException out of the action. Any unlisted mode forwards to the
     * ownBarcode view.
     */
    public ActionForward createOwnBarcode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        if ( ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS") ) {
            if ( request.getMethod().equals("POST") ) {
                SDResourceBundle bnd = new SDResourceBundle(request);
                request.setAttribute("tabName", bnd.getString("sdp.header.inventory"));
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter pout = response.getWriter();
                String mode = request.getParameter("mode");
                if ( "getSequence".equals(mode) ) {
                    pout.print(BarcodeUtil.getInstance().getBarcodeSequence(Long.valueOf(request.getParameter("productType"))));
                    pout.close();
                    return null;
                } else if ( "setPrintLater".equals(mode) ) {
                    BarcodeUtil.getInstance().setPrintLater(Long.valueOf(request.getParameter("historyId")));
                    pout.print("success");
                    pout.close();
                    return null;
                } else if ( "generateBarcodes".equals(mode) ) {
                    if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS")){
                     return mapping.findForward("AuthError");
                    }
                    JSONObject data = new JSONObject(request.getParameter("data"));
                    // getBoolean throws JSONException if isSequence is absent or not a boolean.
                    // false takes the manual-barcode path and true the sequential one.
                    Boolean isSequence = data.getBoolean("isSequence");
                    JSONObject addeddata = new JSONObject();
                    if ( isSequence == false ) {
                        addeddata = BarcodeUtil.getInstance().addAssetsByManulBarcodes(data);
                    } else {
                        addeddata = BarcodeUtil.getInstance().addAssetsBySequentialBarcodes(data);
                    }
                    pout.print(addeddata);
                    pout.close();
                    return null;
                }
                else {
                    if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS")){
                     return mapping.findForward("AuthError");
                    }
                    request.setAttribute("leftPanelView", "Barcode Generation");
                    return mapping.findForward("ownBarcode");
                }
            }
        }
        return mapping.findForward("AuthError");

    }

    /**
     * Needs ModifyInventoryWS rather than CreateInventoryWS, and POST. With generateBarcodes,
     * isSequence picks association by mapping fields or sequential association. Any other mode
     * forwards to the existingAssets view.
     */
    public ActionForward createExistingAssets(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        if ( ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS") ) {
            if ( request.getMethod().equals("POST") ) {
                SDResourceBundle bnd = new SDResourceBundle(request);
                request.setAttribute("tabName", bnd.getString("sdp.header.inventory"));
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter pout = response.getWriter();
                String mode = request.getParameter("mode");
                if ( "generateBarcodes".equals(mode) ) {
                    JSONObject data = new JSONObject(request.getParameter("data"));
                    Boolean isSequence = data.getBoolean("isSequence");
                    JSONObject addeddata = new JSONObject();
                    if ( isSequence == false ) {
                        addeddata = BarcodeUtil.getInstance().assoBarcodesByMappingFields(data);
                    } else {
                        addeddata = BarcodeUtil.getInstance().associateBarcodesBySequential(data);
                    }
                    pout.print(addeddata);
                    pout.close();
                    return null;
                } else {
                    return mapping.findForward("existingAssets");
                }

            }
        }
        return mapping.findForward("AuthError");

    }

    /**
     * Needs ViewInventoryWS and POST. Only mode loadHistory produces output; every other mode
     * falls through to AuthError even for a permitted user.
     */
    public ActionForward loadHistoryPrint(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        if ( ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewInventoryWS") ) {
            if ( request.getMethod().equals("POST") ) {
                new SDResourceBundle(request);
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter pout = response.getWriter();
                String mode = request.getParameter("mode");

                logger.log(Level.INFO, " Action is Barcode label generation");
                if ( "loadHistory".equals(mode) ) {
                    JSONObject data = new JSONObject(request.getParameter("data"));
                    // The logged-in user ID is added to the data JSON before BarcodeUtil reads the
                    // history, so the caller cannot pass it in the request.
                    data.put("loggedUser", ServiceDeskUtil.getInstance().getLoggedInUserID(request));
                    pout.print(BarcodeUtil.getInstance().getBarcodeHistory(data));
                    pout.close();
                    return null;
                }
            }
        }
        return mapping.findForward("AuthError");

    }

    /**
     * Needs ViewInventoryWS and POST. updateHistory hands the raw data string to BarcodeUtil
     * unparsed and writes its result. Any other mode forwards to the print view after the tab and
     * panel attributes are set.
     */
    public ActionForward updateHistoryPrint(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        if ( ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewInventoryWS") ) {
            if ( request.getMethod().equals("POST") ) {
                SDResourceBundle bnd = new SDResourceBundle(request);
                request.setAttribute("tabName", bnd.getString("sdp.header.inventory"));
                request.setAttribute("leftPanelView", "Barcode Print");
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter pout = response.getWriter();
                String mode = request.getParameter("mode");
                logger.log(Level.INFO, " Action is Barcode label generation");
                if ( "updateHistory".equals(mode) ) {
                    pout.print(BarcodeUtil.getInstance().updateBarcodeHistory(request.getParameter("data")));
                    pout.close();
                    return null;
                } else {
                    return mapping.findForward("print");
                }
            }
        }
        return mapping.findForward("AuthError");

    }

        /**
         * The only handler that requires GET. It returns the assets recorded for one barcode
         * history entry as a downloadable barcodes.json file with assetData and historyId keys. A
         * missing or non-numeric historyId throws NumberFormatException.
         */
        public ActionForward loadAssetData(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) throws Exception{
        if ( ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewInventoryWS") ) {
            if ( request.getMethod().equals("GET") ){
                Long historyId = Long.parseLong(request.getParameter("historyId"));
                JSONArray fields_required = new JSONArray();
                // The requested fields are the barcode-mapping fields from AssetConstant followed
                // by barcode and udf_fields. The file therefore carries each asset's barcode and
                // user-defined fields along with the mapped ones.
                fields_required.putAll(AssetConstant.ASSET_MAPPING_FIELDS_FOR_BARCODE_GEN)
                        .put("barcode")
                        .put("udf_fields");
                JSONArray assetData = BarcodeUtil.getInstance().getAssetDataUsingBarcodeMappingHistory(historyId, fields_required);
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                // The attachment disposition makes browsers save the JSON as barcodes.json instead
                // of displaying it.
                response.setHeader("Content-disposition", "attachment; filename=barcodes.json");
                PrintWriter pout = response.getWriter();
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("assetData",assetData);
                jsonObj.put("historyId",historyId);
                pout.print(jsonObj);
                pout.close();
                return null;
            }
        }
        return mapping.findForward("AuthError");
    }

}
