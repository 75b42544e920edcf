/*
 * Serves the CMDB relationship map: the request handler checks the module, the user's roles and
 * per-CI permissions, then either forwards to the map view, writes CI relationship or saved-view
 * data as JSON, or exports a map drawn in the browser as PNG or PDF. Export data moves from a
 * Base64 SVG parameter through parsing, validateSVG's whitelist walk, modifyDataURL (which copies
 * CI type icons into a per-export directory and points image elements at them), insertion of a
 * header group, serialization and Batik PNG transcoding. A PDF export places that PNG on a single
 * page. convertToPng is synchronized, so exports through one instance run one at a time, and its
 * finally block removes the per-export directory. The whitelist sets, pattern arrays and limits
 * are static constants shared by the validation methods.
 */
package com.calvodex.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBXmlUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.servicedesk.cmdb.util.BusinessViewUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Keeps no per-request state in fields; results travel through request attributes, the response
 * body or the returned forward.
 */
public final class RelationshipMapD3Action {

    /**
     * Used only by the catch in execute, which logs the failed operation name before rethrowing.
     */
    private Logger logger = Logger.getLogger(RelationshipMapD3Action.class.getName());

    /**
     * The "operation" parameter picks the branch: null or "showRelD3" prepares the map page,
     * "getData" and "getRelatedCIData" write JSON and return null, and "export" streams a file.
     * Any other value skips every branch and ends at the "d3view" forward. The access checks
     * before the try block run for every operation.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String operation = request.getParameter("operation");
        String forward = "d3view";
        SDResourceBundle bnd = new SDResourceBundle(request);
        Long userId = (Long) request.getSession().getAttribute("userID");
        // The CMDB module must be enabled and the user must hold ViewCI or ViewAssociatedCI;
        // otherwise the else branch at the end returns AuthError.
        if (ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") && (ServiceDeskUtil.getInstance().isUserContainsRole("ViewCI", userId) || ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedCI", userId))) {
            /*To check whether technician is allowed to view the CI*/
            String ciidStr = request.getParameter("ciId");
            // A ciId that is given but not active leads to AuthError. A non-numeric ciId throws
            // from new Long here, outside the try block, so the catch below does not log it.
            if ((ciidStr != null) && !"".equals(ciidStr) && !CMDBApiUtil.getInstance().isActiveCI(new Long(ciidStr))) {
                return mapping.findForward("AuthError");
            }
            // A user with ViewAssociatedCI but without ViewCI is checked by calling the CMDB get
            // API for this CI as the current user; a failed call leads to AuthError.
            if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedCI") && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewCI") && ciidStr != null && !"".equals(ciidStr)) {
                Entity.getByName("cmdb");
                APIRequest apiRequest
                        = SDPAPIUtil.invokeGetAPI("cmdb", Long.parseLong(ciidStr),
                        null, ServiceDeskUtil.getInstance().getUserId(), false,
                        false, false, null);
                if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
                    return mapping.findForward("AuthError");
                }
            }
            // Under restricted access the CI's own user decides the rule. If that user is a portal
            // technician, sharing a site with the current user is enough, and isUserAllowedForCI
            // is the fallback. If there is no such user, or it is not a portal technician, only
            // isUserAllowedForCI decides.
            if (ciidStr != null && !"".equals(ciidStr) && ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                Object uID = CMDBUtil.getInstance().getUserId(new Long(ciidStr));
                Boolean isUserAllowedToView = false;
                if (uID != null) {
                    if (MDHUsers.getInstance().isPortalTechnician(new Long(uID.toString()))) {
                        isUserAllowedToView = TechSiteMappingUtil.getInstance().isCommonSiteExistWithTechnicians(new Long(uID.toString()), ServiceDeskUtil.getInstance().getUserId());
                        if (!isUserAllowedToView) {
                            isUserAllowedToView = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(ciidStr));
                        }
                    } else {
                        isUserAllowedToView = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(ciidStr));
                    }
                } else {
                    isUserAllowedToView = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(ciidStr));
                }
                if (!isUserAllowedToView) {
                    return mapping.findForward("AuthError");
                }
            }
            /*To check whether technician is allowed to view the CI Ends*/
            request.setAttribute("tabName", bnd.getString("sdp.header.cmdb"));
            // Default for the page; the load branch sets it to true when no ciId is given.
            request.setAttribute("isNewView",false);
            // "showRelD3" is treated the same as a missing operation, so it loads the map page.
            if(operation != null && "showRelD3".equals(operation)) {
                operation = null;
            }
            try {
                 /*  LOAD RELATIONSHIP MAP */
                if (operation == null) {
                    forward = "d3view";
                    Long ciId = null;
                    Long viewId=null;
                    String ciIdStr = request.getParameter("ciId");
                    if (ciIdStr != null && !ciIdStr.equals("")) {
                        ciId = Long.parseLong(ciIdStr);
                        request.setAttribute("ciId",ciId);
                        // viewId is read only when a ciId is present; without a ciId the page
                        // opens as a new view and any viewId is ignored.
                        if(request.getParameter("viewId") != null && !request.getParameter("viewId").equals("")) {
                            viewId = Long.parseLong(request.getParameter("viewId"));
                        }
                        if(viewId != null) {
                            // A view the user may not see switches the forward to AuthError. The
                            // editable flag below is set in both cases.
                            if(BusinessViewUtil.getInstance().isAllowed(userId,viewId)) {
                                request.setAttribute("viewId",viewId);
                            } else {
                                forward = "AuthError";
                            }
                            if(BusinessViewUtil.getInstance().isEditable(userId,viewId)) {
                                request.setAttribute("editable","true");
                            } else {
                                request.setAttribute("editable","false");
                            }
                        }
                    } else {
                        request.setAttribute("isNewView", true);
                    }

                }
                 /*  GET CI RELATIONSHIP DETAILS  */
                else {
                    // With a viewId the saved view is loaded. If the user is not allowed, viewData
                    // stays null, nothing is written, and the branch still returns null.
                    if (operation.equals("getData")) {
                        JSONObject viewData=null;
                        if(request.getParameter("viewId") != null && !request.getParameter("viewId").equals("")) {
                            Long viewId = Long.parseLong(request.getParameter("viewId"));
                            if(BusinessViewUtil.getInstance().isAllowed(userId,viewId)) {
                                viewData = BusinessViewUtil.getInstance().loadView(viewId);
                            } else {
                                forward="AuthError";
                            }

                        } else {
                            // A missing ciId throws here. The catch below then logs it and
                            // passes it on.
                            Long ciId = Long.parseLong(request.getParameter("ciId"));
                            // Comma-separated CI ids already on the map, passed on to getData
                            // unchanged.
                            String alreadyConnectedCIS = request.getParameter("mappedCIIDS");
                            viewData = getData(ciId, alreadyConnectedCIS, false, userId);
                        }
                        // Fetched in both sub-branches but sent only when viewData is not null.
                        JSONArray listOfViews = BusinessViewUtil.getInstance().getUserPermittedViews(userId, null);
                        if(viewData!= null) {
                            // Response shape is {"viewData": {...}, "listOfViews": [...]}, written
                            // straight to the response writer.
                            JSONObject data = new JSONObject();
                            data.put("viewData", viewData);
                            data.put("listOfViews",listOfViews);
                            response.setCharacterEncoding("UTF-8");
                            response.setContentType("application/json");
                            response.setHeader("Content-disposition", "attachment; filename=CIData.json");
                            response.getWriter().write(data.toString());
                        }
                        return null;
                    }
                    /*  GET RELATED CI RELATIONSHIP DETAILS  */
                    else if (operation.equals("getRelatedCIData")) {
                        // Like getData, but onlyRelatedCIs is true, so the base CI is not
                        // appended. A missing ciId throws inside the try, so it is logged and
                        // rethrown.
                        Long ciId = Long.parseLong(request.getParameter("ciId"));
                        String alreadyConnectedCIS = request.getParameter("mappedCIIDS");
                        JSONObject data = getData(ciId, alreadyConnectedCIS, true,userId);
                        if (data != null) {
                            response.setCharacterEncoding("UTF-8");
                            response.setContentType("application/json");
                            response.setHeader("Content-disposition", "attachment; filename=RelatedCIData.json");
                            response.getWriter().write(data.toString());
                        }
                        return null;
                    }
                        /*  Export feature */
                    else if (operation.equals("export")) {

                        Long ciId = Long.parseLong(request.getParameter("ciId"));
                        Calendar cal = Calendar.getInstance();
                        // The same formatted time string goes into the image header and into the
                        // download file name.
                        String date = ServiceDeskUtil.getTimeAsString(userId, cal.getTimeInMillis(), "-");
                        String exportedBy = ServiceDeskUtil.getInstance().getUserName(userId);

                        // managedBy stays "-" when the owner details have no "name" key.
                        JSONObject ownerDetails = BusinessViewUtil.getInstance().getOwnerDetails(ciId);
                        String managedBy = "-";
                        if (ownerDetails.has("name")) {
                            managedBy = ownerDetails.getString("name");
                        }
                        // Base64-encoded SVG markup; convertToPng decodes and checks it.
                        String datauri  = request.getParameter("datauri");
                        // The width and height are in the map's own units and later set the output
                        // size. A missing parameter throws here.
                        Float imageWidth = Float.parseFloat(request.getParameter("imageWidth"));
                       Float imageHeight = Float.parseFloat(request.getParameter("imageHeight"));
                        // Any exportType other than "pdf", in any letter case, gives a PNG. A
                        // missing exportType throws on toLowerCase.
                        String fileType = request.getParameter("exportType").toLowerCase().equals("pdf") ? "pdf" : "png";
                        String fileName = request.getParameter("exportFileName");
                        // An empty or missing name falls back to "Business View", which also
                        // becomes the header title.
                        fileName = (fileName == null || fileName.equals("")) ? "Business View" : fileName;
                        JSONObject headerData = new JSONObject();
                        headerData.put("date",date);
                        headerData.put("exportedBy",exportedBy);
                        headerData.put("managedBy",managedBy);
                        headerData.put("title", fileName);
                        byte[] imageBytes=null;
                        if (fileType.equals("png")) {
                            ByteArrayOutputStream image = convertToPng(datauri,imageWidth,headerData,request,imageHeight);
                            imageBytes = image.toByteArray();
                            response.setHeader("Content-type", "image/png");

                        } else {
                            // The PDF is built from the PNG. Its size arguments repeat the
                            // transcoder's clamps: imageWidth 1200 and imageHeight 800 give 2400
                            // by 1600, while 3000 by 2000 give 5120 by 2880.
                            ByteArrayOutputStream image = convertToPng(datauri,imageWidth, headerData,request,imageHeight);
                            ByteArrayOutputStream pdf = convertToPdf(image.toByteArray(),
                                    Math.min(imageWidth * 2, 5120), Math.min(imageHeight * 2, 2880));
                            imageBytes = pdf.toByteArray();
                            response.setHeader("Content-type", "application/pdf");
                        }
                        // Length is taken from the final byte array, so it matches whichever
                        // format was produced.
                        response.setContentLength(imageBytes.length);
                        // Only the header name has traversal characters removed; the date and
                        // extension are appended, giving, for example, Business View_<date>.pdf.
                        response.setHeader("Content-disposition", "attachment; filename=\"" + SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName) + "_"+date+"." + fileType + "\"");
                        response.setHeader("Pragma", "public");
                        response.setHeader("Cache-Control", "max-age=0");
                        OutputStream outi = response.getOutputStream();
                        outi.write(imageBytes);
                        // The body is written and closed here; the method still goes on to return
                        // a forward below.
                        outi.close();
                        // Records the export with the request path, the file name, the byte count,
                        // the user and the client IP.
                        SDPAPIUtil.logFileIO(com.adventnet.iam.security.SecurityUtil.getRequestPath(request),fileName+"_"+date+"."+fileType,new Long(imageBytes.length),null,ServiceDeskUtil.getInstance().getUserId(),"Export CI Relationship",SDPAPIUtil.getClientIP(request),false);
                    }
                }
                // The load branch, the export branch and any unrecognised operation all end here
                // with the current forward value.
                return mapping.findForward(forward);
            } catch (Exception e) {
                // Logs the operation name with the exception, then rethrows the same exception
                // object.
                logger.log(Level.SEVERE, "BusinessView operation failed : " + operation, e);
                throw e;
            }
        } else {
            return mapping.findForward("AuthError");
        }
    }

    /**
     * Builds relationship JSON for ciId via CMDBXmlUtil, passing the already-mapped ids as a
     * Vector. When onlyRelatedCIs is false, it also fetches the base CI, marks whether it has
     * children, stores its name as "baseCIName" and appends it to "nodes". The result object must
     * hold a "nodes" array, or getJSONArray throws.
     */
    private JSONObject getData(Long ciId, String alreadyConnectedCIS, Boolean onlyRelatedCIs,Long userId) throws Exception {
        // Stays empty when the parameter is null or empty; otherwise it is split on commas by
        // StringUtil.makeVector.
        Vector alreadyMappedCIs = new Vector();
        if (alreadyConnectedCIS != null && !alreadyConnectedCIS.equals("")) {
            StringUtil strUtil = new StringUtil();
            alreadyMappedCIs = strUtil.makeVector(alreadyConnectedCIS, ",");
        }
        JSONObject data = CMDBXmlUtil.getInstance().getCIRelationshipDetailsAsJSON(ciId, alreadyMappedCIs,userId);
        if (!onlyRelatedCIs) {
            JSONObject baseCI = CMDBXmlUtil.getInstance().getCIDetails(ciId);
            // Counted before the base CI is appended, so only related CIs count. For example, 3
            // related nodes set hasChildren and expanded to true, and "nodes" then holds 4
            // entries. With none, expanded is left unset.
            if (data.getJSONArray("nodes").length()>0) {
                baseCI.put("hasChildren", true);
                baseCI.put("expanded", true);
            } else {
                baseCI.put("hasChildren", false);
            }
            data.put("baseCIName",baseCI.get("name"));
            data.getJSONArray("nodes").put(baseCI);

        }
        return data;
    }


    /**
     * Decodes and parses the SVG, validates it, swaps CI type icons in as local files, prepends a
     * header band, serializes the DOM and transcodes it to PNG. The icons must exist on disk while
     * Batik reads them, so the per-export directory is deleted only in the finally block. Any
     * failure is printed and rethrown as a plain Exception carrying only the message.
     */
    public synchronized ByteArrayOutputStream convertToPng(String svg, Float imageWidth,JSONObject headerData,HttpServletRequest request,Float imageHeight) throws TranscoderException, IOException, Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        ByteArrayOutputStream resultByteStream = new ByteArrayOutputStream();
        String path = null;
        try {
            // Invalid Base64 throws IllegalArgumentException, which the catch below turns into a
            // plain Exception.
            byte[] image = Base64.getDecoder().decode(svg);
            ByteArrayInputStream imageStream =  new ByteArrayInputStream(image);
            DocumentBuilder docBuilder = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder();
            Document doc = docBuilder.parse(imageStream);
            // Validate the parsed SVG DOM before any processing.
            // Rejects: processing instructions, event handler attributes, dangerous URI schemes,
            //          path traversal patterns, and malformed data-citype-id values.
            validateSVG(doc);
            // A fresh UUID gives each export its own directory name, so icon copies from different
            // exports do not mix.
            String randomName = UUID.randomUUID().toString();
            randomName = "businessview_export_" + randomName;
            String path1 = ServiceDeskUtil.getInstance().getServerHomeDir()+"custom"+File.separator+"customimages";
            path = path1+File.separator+randomName;

            // Runs after validateSVG, so only numeric data-citype-id values reach it, and before
            // the header is added. It also creates the directory at path.
            modifyDataURL(doc,randomName,path);
            Element root = doc.getDocumentElement();

            // The header elements are created in the SVG namespace, the same vocabulary as the
            // parsed root.
            String svgNS = "http://www.w3.org/2000/svg";
            Element header = doc.createElementNS(svgNS,"g");

            // A grey band 60 units high across the full width; the text lines at y 20 and 40 sit
            // inside it.
            Element titleBg = doc.createElementNS(svgNS, "rect");
            titleBg.setAttribute("width", imageWidth.toString());
            titleBg.setAttribute("height", "60");
            titleBg.setAttribute("fill", "#eaeaea");

            Element titleNode = doc.createElementNS(svgNS,"text");
            titleNode.setAttribute("x","10");
            titleNode.setAttribute("y","20");
            // Values go in as text nodes, so the serializer escapes markup characters in titles
            // and names.
            String titleString = bnd.getString("ae.cmdb.businessview.header")+ ": "+headerData.getString("title") ;
            org.w3c.dom.Text titleText = doc.createTextNode(titleString);
            titleNode.appendChild(titleText);

            Element timeNode = doc.createElementNS(svgNS,"text");
            timeNode.setAttribute("x","10");
            timeNode.setAttribute("y","40");
            String timeString = bnd.getString("ae.cmdb.businessview.createdat")+ ": "+headerData.getString("date");
            org.w3c.dom.Text timeText = doc.createTextNode(timeString);
            timeNode.appendChild(timeText);

            Element managedByNode = doc.createElementNS(svgNS,"text");
            // Right-hand lines end 20 units before the right edge: imageWidth 1200 gives x
            // "1180.0", and text-anchor "end" aligns the text there.
            managedByNode.setAttribute("x",new Float(imageWidth-20).toString());
            managedByNode.setAttribute("y","20");
            managedByNode.setAttribute("text-anchor","end");
            String managedByString = bnd.getString("ae.cmdb.itServ.manageBy") +": "+headerData.getString("managedBy");
            Text managedBytext = doc.createTextNode(managedByString);
            managedByNode.appendChild(managedBytext);

            Element exportedByNode = doc.createElementNS(svgNS,"text");
            exportedByNode.setAttribute("x",new Float(imageWidth-20).toString());
            exportedByNode.setAttribute("y","40");
            exportedByNode.setAttribute("text-anchor","end");
            String exportedByString = bnd.getString("ae.cmdb.businessview.exportedby") + ": "+ headerData.getString("exportedBy");
            Text exportedByText = doc.createTextNode(exportedByString);
            exportedByNode.appendChild(exportedByText);

            header.appendChild(titleBg);
            header.appendChild(titleNode);
            header.appendChild(timeNode);
            header.appendChild(managedByNode);
            header.appendChild(exportedByNode);
            Node firstChild = root.getFirstChild();
            // Inserting before the first child draws the header first, beneath later map elements.
            // When the root has no children, firstChild is null and insertBefore appends.
            root.insertBefore(header, firstChild);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Serializes the edited DOM to bytes because the transcoder reads the SVG from a
            // stream.
            Source xmlSource = new DOMSource(doc);
            Result outputTarget = new StreamResult(outputStream);
            TransformerFactory tf = TransformerFactory.newInstance();
            // Disable external DTD and stylesheet access
            tf.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
            tf.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            Transformer transformer = tf.newTransformer();
            transformer.transform(xmlSource, outputTarget);
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            InputStream processedInputStream =  new ByteArrayInputStream(outputStream.toByteArray());
            TranscoderInput transcoderInput =  new TranscoderInput(processedInputStream);
            TranscoderOutput transcoderOutput =  new TranscoderOutput(resultByteStream);
            PNGTranscoder pngTranscoder = new PNGTranscoder();
            // Styles the map with the stylesheet resource named here during transcoding.
            pngTranscoder.addTranscodingHint(ImageTranscoder.KEY_ALTERNATE_STYLESHEET,"/svgrelationshipmap.css");
            // Transparent areas come out white instead of see-through.
            pngTranscoder.addTranscodingHint(ImageTranscoder.KEY_BACKGROUND_COLOR,Color.white);
            // The output is twice the given size, each side capped on its own: 3000 by 1000
            // becomes 5120 by 2000, so the aspect ratio can change once a cap applies.
            pngTranscoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH,  Math.min(imageWidth * 2, 5120));
            pngTranscoder.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, Math.min(imageHeight * 2, 2880));
            pngTranscoder.transcode(transcoderInput,transcoderOutput);
            resultByteStream.flush();
        }catch (Exception e){
            // The original exception type and cause are dropped; only its message is carried on.
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }
        finally {
            // path is null only when a failure happened before the directory name was built. Only
            // direct children are deleted, which matches modifyDataURL writing files straight into
            // the directory.
            if(path!=null){
                File file = new File(path);
                if (file.exists()) {
                    for(File subFile : file.listFiles()) {
                        subFile.delete();
                    }
                    file.delete();
                }
            }
        }
        return  resultByteStream;
    }
    /**
     * Element whitelist: only SVG elements required by the D3 force-layout relationship map are allowed.
     * Dangerous elements (<script>, <foreignObject>, <use>, <set>, etc.) are rejected.
     */
    private static final Set<String> ALLOWED_SVG_ELEMENTS = new HashSet<>(
        Arrays.asList("svg", "g", "defs", "marker", "path", "rect", "image",
                      "text", "textPath", "polygon"));

    /**
     * Attribute whitelist: only attributes required by the D3 force-layout map are allowed.
     * Any attribute not in this set is rejected.
     */
    private static final Set<String> ALLOWED_SVG_ATTRIBUTES = new HashSet<>(
        Arrays.asList("id", "class", "x", "y", "dx", "dy", "width", "height",
                      "viewBox", "transform", "fill", "stroke", "stroke-width",
                      "d", "points", "rx", "ry", "marker-start", "marker-end",
                      "markerWidth", "markerHeight", "markerUnits", "orient",
                      "refX", "refY", "text-anchor", "font-size",
                      "startOffset", "xmlns", "xmlns:xlink", "version",
                      "style", "noti-count", "data-citype-id",
                      "xlink:href", "href"));

    /** Attributes that should never carry URLs (except local refs like href/url(#id)). */
    private static final Set<String> URL_ATTRIBUTES = new HashSet<>(
        Arrays.asList("href", "src", "filter", "clip-path", "mask", "cursor",
                      "marker-start", "marker-mid", "marker-end"));

    /** Dangerous URI schemes to check in attribute values. */
    private static final String[] DANGEROUS_SCHEMES = {
        "http:", "https:", "file:", "ftp:", "jar:", "data:", "blob:", "javascript:", "filesystem:"};

    /** Path traversal substrings to check in attribute values. */
    private static final String[] PATH_TRAVERSAL_PATTERNS = {"../", "..\\"};

    /** Dangerous patterns inside style attribute values. */
    private static final String[] DANGEROUS_STYLE_PATTERNS = {"url(", "expression(", "javascript:", "@import"};

    /** Maximum nesting depth for SVG elements. */
    private static final int MAX_SVG_DEPTH = 50;

    /** Maximum total number of nodes in the SVG document. */
    private static final int MAX_SVG_NODES = 5000;

    /**
     * Validates a parsed SVG DOM.
     * Throws if any disallowed element, attribute, or URI is found.
     * Checked: processing instructions, dangerous elements, event handlers, URI schemes,
     *          path traversal, style content, and data-citype-id format.
     */
    private void validateSVG(Document doc) throws Exception {
        // Check 1: Reject top-level processing instructions
        NodeList allNodes = doc.getChildNodes();
        // Only the document's direct children are scanned here, such as a stylesheet instruction
        // before the root. The XML declaration is not a DOM node, so it passes. Nested
        // instructions are caught in validateNode.
        for (int i = 0; i < allNodes.getLength(); i++) {
            Node n = allNodes.item(i);
            if (n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
                throw new Exception("SVG validation failed: processing instructions are not allowed.");
            }
        }

        // Checks 2-8: Walk all element nodes — elements, event handlers, URIs, path traversal,
        //             style content, data-citype-id, depth/node limits
        validateNode(doc.getDocumentElement(), 0, new int[]{0});
    }

    /**
     * Recursively validates each element node and its attributes against the whitelist
     * and pattern rules defined above.
     */
    private void validateNode(Node node, int depth, int[] nodeCount) throws Exception {
        // Null only when the document has no root element.
        if (node == null) {
            return;
        }
        // The root is at depth 0, so depths 0 through 50 pass, 51 levels in all, and an element at
        // depth 51 throws.
        if (depth > MAX_SVG_DEPTH) {
            throw new Exception("SVG validation failed: nesting depth exceeds limit.");
        }
        // The single-element array is shared by every recursive call so the count accumulates.
        // Only element nodes are counted, and the 5001st throws.
        nodeCount[0]++;
        if (nodeCount[0] > MAX_SVG_NODES) {
            throw new Exception("SVG validation failed: total node count exceeds limit.");
        }

        if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element el = (Element) node;
            // Use localName (namespace-stripped) so <svg:image> cannot bypass the whitelist
            String localName = el.getLocalName();
            // getLocalName is null for nodes built without namespace awareness, so the qualified
            // name is used and its prefix stripped, e.g. "svg:image" becomes "image".
            if (localName == null) {
                localName = el.getNodeName();
            }
            // Strip any namespace prefix for comparison against whitelist
            if (localName.contains(":")) {
                localName = localName.substring(localName.indexOf(':') + 1);
            }
            if (!ALLOWED_SVG_ELEMENTS.contains(localName)) {
                throw new Exception("SVG validation failed: element <" + localName + "> is not allowed.");
            }

            // Remembered for the rule below that forbids href on image elements.
            boolean isImageElement = "image".equals(localName);
            NamedNodeMap attrs = el.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Node attr = attrs.item(i);
                String attrName = attr.getNodeName();
                String attrValue = attr.getNodeValue();
                // Strip namespace prefix for the event-handler check
                String localAttrName = attrName.contains(":") ? attrName.substring(attrName.indexOf(':') + 1) : attrName;

                // Check 2: Reject all event handler attributes (on* prefix)
                if (localAttrName.toLowerCase().startsWith("on")) {
                    throw new Exception("SVG validation failed: event handler attribute '" + attrName + "' is not allowed.");
                }

                // Check 3: Reject attributes not in the allowed whitelist
                if (!ALLOWED_SVG_ATTRIBUTES.contains(attrName)
                        && !attrName.startsWith("xmlns")) {
                    throw new Exception("SVG validation failed: attribute '" + attrName + "' is not allowed.");
                }

                // Check 4: Reject path traversal in all attribute values
                for (String pattern : PATH_TRAVERSAL_PATTERNS) {
                    // Applies to every attribute value, ids and text positions included; for
                    // example, "a/../b" fails.
                    if (attrValue.contains(pattern)) {
                        throw new Exception("SVG validation failed: path traversal detected in attribute '" + attrName + "'.");
                    }
                }

                // Check 5: Validate style attribute for dangerous expressions (including @import)
                if ("style".equals(attrName)) {
                    // Lowercased first, so "fill:URL(#a)" is rejected as well. A style value may
                    // not use url() even for a local fragment.
                    String lowerValue = attrValue.toLowerCase();
                    for (String pattern : DANGEROUS_STYLE_PATTERNS) {
                        if (lowerValue.contains(pattern)) {
                            throw new Exception("SVG validation failed: dangerous style content in attribute 'style'.");
                        }
                    }
                }

                // xlink:href (and bare href) are not allowed on <image>
                if (("xlink:href".equals(attrName) || "href".equals(attrName)) && isImageElement) {
                    // Image sources are resolved from data-citype-id instead
                    throw new Exception("SVG validation failed: '" + attrName + "' is not allowed on <image>. Use data-citype-id instead.");
                }

                // Check 6: href attributes must be local fragment refs (#id / url(#id))
                if ("xlink:href".equals(attrName) || "href".equals(attrName)) {
                    // On other elements, such as textPath, a value like "#path1" passes and
                    // anything else throws.
                    validateFragmentOnlyUrl(attrName, attrValue);

                // Check 7: data-citype-id must be a numeric value
                } else if ("data-citype-id".equals(attrName)) {
                    // This check trims the value, and modifyDataURL matches the trimmed string too.
                    if (attrValue == null || attrValue.trim().isEmpty()
                            || !attrValue.trim().matches("\\d+")) {
                        // For example, " 12 " passes as "12", while "12a" or an empty value
                        // throws.
                        throw new Exception("SVG validation failed: data-citype-id must be a non-empty numeric value.");
                    }

                } else {
                    // Of these names only marker-start and marker-end get this far; the rest are
                    // not whitelisted and already failed Check 3.
                    if (URL_ATTRIBUTES.contains(attrName)) {
                        validateFragmentOnlyUrl(attrName, attrValue);
                    }
                    // Check 8: fill/stroke with url() must reference local fragments only
                    if ("fill".equals(attrName) || "stroke".equals(attrName)) {
                        // "url(#grad)" passes, "url(other.svg#a)" throws, and plain colours such
                        // as "#ccc" or "red" only go through the scheme check.
                        String trimmed = attrValue.trim().toLowerCase();
                        if (trimmed.startsWith("url(")) {
                            validateFragmentOnlyUrl(attrName, attrValue);
                        } else {
                            // Non-url() fill/stroke: just reject dangerous schemes
                            rejectDangerousSchemes(attrName, attrValue);
                        }
                    }
                }
            }
        }
        // Recurse into child elements and reject nested processing instructions
        NodeList children = node.getChildNodes();
        // Element children are checked one level deeper and processing instructions are rejected.
        // Text, comment and CDATA nodes are left alone.
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                validateNode(child, depth + 1, nodeCount);
            } else if (child.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
                throw new Exception("SVG validation failed: processing instructions are not allowed.");
            }
        }
    }

    /** Accepts only local fragment references such as "#id" or "url(#id)". */
    private void validateFragmentOnlyUrl(String attrName, String attrValue) throws Exception {
        // Returns only for "#..." or for "url(#...)" ending in ")", where the url prefix is
        // matched in any case. Everything else throws: a listed scheme gets its own message from
        // rejectDangerousSchemes, and otherwise the generic message below is used, e.g. for
        // "icon.svg#a".
        String trimmed = attrValue.trim();
        if (trimmed.startsWith("#")) {
            return;
        }
        if (trimmed.toLowerCase().startsWith("url(#") && trimmed.endsWith(")")) {
            return;
        }
        rejectDangerousSchemes(attrName, attrValue);
        throw new Exception("SVG validation failed: attribute '" + attrName + "' must be a local fragment reference (e.g. '#id' or 'url(#id)').");
    }

    /** Rejects any URI scheme that is dangerous then returns normally if none match. */
    private void rejectDangerousSchemes(String attrName, String attrValue) throws Exception {
        // Matches only at the start of the trimmed, lowercased value, so " HTTPS:..." is rejected.
        String lower = attrValue.trim().toLowerCase();
        for (String scheme : DANGEROUS_SCHEMES) {
            if (lower.startsWith(scheme)) {
                throw new Exception("SVG validation failed: dangerous scheme '" + scheme
                        + "' detected in attribute '" + attrName + "'.");
            }
        }
    }

    /**
     * For each image element with a data-citype-id, looks up the CI type's icon, copies its file
     * into the export directory and points xlink:href at that copy. Image elements without the
     * attribute are left as they are.
     */
    private void modifyDataURL(Document doc, String randomName,String path) throws Exception {
        File file = new File(path);
        if(!file.exists()){
            file.mkdirs();
        }
        NodeList nodeList = doc.getElementsByTagName("image");
        Element element = null;
        for (int i = 0; i < nodeList.getLength(); i++) {
            element = (Element)nodeList.item(i);
            String citypeIdStr = element.getAttribute("data-citype-id");
            // Skipped images keep no source, since validation forbids href on image elements.
            if (citypeIdStr == null || citypeIdStr.trim().isEmpty()) {
                continue;
            }
            // The trimmed value is matched here, as in validation.
            if (!citypeIdStr.trim().matches("\\d+")) {
                throw new Exception("SVG validation failed: data-citype-id must be a numeric value.");
            }
            Long citypeID = Long.valueOf(citypeIdStr.trim());
            // The module's icon is a media id that getFilepathForMediaId resolves. A missing
            // module or icon throws.
            SDModule citypeDetails = SDModuleUtil.getModuleDetails(citypeID);
            if (citypeDetails == null || citypeDetails.getIcon() == null) {
                throw new Exception("SVG validation failed: data-citype-id must be a numeric value.");
            }
            // Null when no media row matches; the substring below then throws, and convertToPng
            // reports it as a failure.
            String filepath = getFilepathForMediaId(citypeDetails.getIcon());
            // The extension comes from the last dot in the whole path: CI type 7 with an icon at
            // .../icon.png gives "Image_7.png".
            String fileName = "Image_"+citypeID+filepath.substring(filepath.lastIndexOf("."));
            fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
            File fl = new File(path+File.separator+fileName);
            // Several images of the same CI type share one copy. The existence check matters
            // because Files.copy without a replace option throws when the target exists.
            if(!fl.exists()){
                Path src = Paths.get(filepath);
                Path dest = Paths.get(path + File.separator + fileName);
                Files.copy(src, dest);
            }
            // An absolute file URL that the transcoder resolves while rendering, so the file must
            // stay in place until transcoding ends.
            String imagePath = "file:///"+ServiceDeskUtil.getInstance().getServerHomeDir()+File.separator+"custom"+File.separator+"customimages"+ File.separator+randomName+ File.separator+fileName;
            element.setAttribute("xlink:href",imagePath);
        }

    }


    /**
     * Looks up the MediaDetails row with this MEDIAID and MODULE "ci_type", left-joined to
     * FileInfo on FILEID. It takes the first FileInfo row's PATH and turns it into an absolute
     * path, or returns null when nothing matches.
     */
    private String getFilepathForMediaId(Long mediaId) throws Exception{
        String path = null;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MediaDetails"));
        selectQuery.addJoin(new Join("MediaDetails","FileInfo", new String[]{"FILEID"},new String[]{"FILEID"},Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("MediaDetails","MEDIAID"));
        selectQuery.addSelectColumn(Column.getColumn("FileInfo","FILEID"));
        selectQuery.addSelectColumn(Column.getColumn("FileInfo","PATH"));
        Criteria criteria = new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), mediaId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("MediaDetails", "MODULE"), "ci_type", QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("FileInfo");
            path = row.getString("PATH");
            path = InlineImageUtil.getAbsolutePath(path);
        }
        return path;
    }

    /**
     * Makes a single page 40 points wider and taller than the given size. The PNG is scaled to fit
     * within the given width and height and tagged at 300 dpi. The given size is 2400 by 1600 for
     * a 1200 by 800 map, so the page is 2440 by 1640.
     */
    private ByteArrayOutputStream convertToPdf(byte[] image,Float imageWidth, Float imageHeight) throws Exception {
        ByteArrayOutputStream pdfStream = new ByteArrayOutputStream();
        com.lowagie.text.Document document = new com.lowagie.text.Document();
        Rectangle size = new Rectangle(imageWidth+40,imageHeight+40);
        document.setPageSize(size);
        // The writer is attached before open so the page content goes into pdfStream.
        PdfWriter.getInstance(document, pdfStream);
        com.lowagie.text.Image pdfImage = com.lowagie.text.Image.getInstance(image);
        pdfImage.scaleToFit(imageWidth, imageHeight);
        pdfImage.setDpi(300, 300);
        document.open();
        document.add(pdfImage);
        // The PDF bytes are complete in pdfStream only after close.
        document.close();
        return pdfStream;
    }
}
