/*
 * Handles purchase request approval links. doGet checks a link and forwards to the print view, and
 * doPost approves or rejects the request. Both methods first send anonymous users to the approval
 * login servlet when the RequiresLogin setting for ApprovalAction is true. showApprovalPage is the
 * shared check: it resolves the approval from the id and approval_id parameters, checks the KEY or
 * the logged-in approver, and stores requestId, approverId, approvalLevel and oboApprId as request
 * attributes. It returns null on success or a localized message. updateStatus reads those
 * attributes, so it must run after a successful showApprovalPage. Callers passing from=HOME get
 * JSON, and other callers get an HTML page from getResponseMessage.
 */
package com.calvodex.servicedesk.purchase.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public final class PRApprovalAction extends HttpServlet {

    private static Logger logger = Logger.getLogger(PRApprovalAction.class.getName());


    public PRApprovalAction() throws Exception {

    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) {
    	
    	// Holds the text reported on failure. It starts with the generic resource message, and in
    	// the approve and reject branches it is replaced by showApprovalPage's result, which is
    	// null when checks pass.
    	String notApproveMsg = "";
     	String from = req.getParameter("from");
    	// Normalizes from to the empty string unless it is exactly "HOME". Later from.equals calls
    	// therefore need no null check, and only HOME selects the JSON response.
    	if(from == null || !from.equals("HOME")) {
    		from = "";
    	}
    	// successMsg is never reassigned, so a successful HOME call returns a successmessage that
    	// is empty.
    	String successMsg = "";
    	try {
            // Redirects only when no user id is resolved and the RequiresLogin setting is true.
            // The full URL with its query string is saved in the session under redirectUrl so the
            // login servlet can send the user back to the same approval link.
            if (ServiceDeskUtil.getInstance().getUserId() == null && Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction"))) {
                String urlToRedirect = req.getRequestURL().append("?").append(req.getQueryString()).toString();
                req.getSession().setAttribute("redirectUrl", urlToRedirect);
                res.sendRedirect("/servlet/ApprovalAuthServlet");
                return;
            }

        } catch (Exception ex) {
            // A failure during the login check is logged at INFO and processing continues as if no
            // redirect were needed.
            logger.log(Level.INFO, "Exception occurs while redirecting non login approval url to Authenticated servlet ## {0}", ex);
        }
    	
    	PrintWriter writer = null;
    	PrintWriter prOutAsJson = null;
    	JSONObject approvalRes = new JSONObject();  
    	try {
            if(CommonAssetUtil.getInstance().isRemoteServer()) {
            RequestDispatcher rd = req.getRequestDispatcher("/jsp/AuthError.jsp");
            rd.forward(req, res);
            } 
            SDResourceBundle bnd = new SDResourceBundle(req);
    	// Loads the generic failure message first. If showApprovalPage throws instead of
    	// returning, for example on a non-numeric id, the catch block still has text to report.
    	notApproveMsg = bnd.getString("sdp.purchase.request.approve.errmsg");
		res.setCharacterEncoding("UTF-8");
		res.setContentType("text/html");
		writer = res.getWriter();
		String operation = req.getParameter("operation");
		String comments = req.getParameter("description");
		// Approval requires a comment only when this setting is true, while rejection always
		// requires one (see the reject branch).
		Boolean isMandatecomment = POUtil.getInstance().isPurchaseApprovalCommentMandatory();
		
		// showApprovalPage both validates the link and sets the request attributes that
		// updateStatus needs. Any non-null message is thrown so that the shared catch block
		// reports it.
		if("approve".equals(operation)){
			  
			  notApproveMsg = showApprovalPage(req, bnd, res);
			  
			  if ( notApproveMsg != null ) {
			  	throw new Exception(notApproveMsg); 
			  }
				
			  // The description is trimmed before the emptiness check, so a comment of only spaces
			  // counts as missing.
			  if(isMandatecomment && comments.trim().length() == 0) {
			  	
			  	throw new Exception(notApproveMsg);
			  }
			  // Approval writes status "Approved", which also selects the approved-by mail subject
			  // in updateStatus.
			  updateStatus(req, bnd, "Approved");
		}else if("reject".equals(operation)){
			
			notApproveMsg = showApprovalPage(req, bnd, res);
			
			if ( notApproveMsg != null ) {
			  	throw new Exception(notApproveMsg); 
			}
			
			// Rejection always needs a non-blank description, whatever the mandatory-comment
			// setting says.
			if ( comments.trim().length() == 0 ) {
			  	throw new Exception(notApproveMsg); 
			}
			
			// Any status other than "Approved" gets the rejected-by subject in updateStatus.
			updateStatus(req, bnd, "Rejected");
		}

		// An operation value other than approve or reject, including none, skips both branches and
		// still reaches this success output.
		if(from.equals("HOME")) {
		    res.setContentType("application/json");
			// HOME callers receive the JSON body as an attachment named response.json.
			res.setHeader("Content-disposition", "attachment; filename=response.json");
			prOutAsJson = res.getWriter();
		
			approvalRes.put("successmessage", successMsg); 
		
			prOutAsJson.print(approvalRes);
			prOutAsJson.close();
		}
		else if (writer != null) {
		    // Non-HOME callers get the localized thank-you text wrapped in the standard page
		    // markup.
		    writer.println(getResponseMessage(bnd.getString("sdp.purchase.requests.approval.nonLogin.thankingmessage")));
		    writer.close();
		}
       } 
       catch(Exception e) {
       	// Every exception from validation or the status update lands here. For example, if
       	// showApprovalPage returns the old-link message, that same string is thrown and also
       	// stored in notApproveMsg, so HOME callers receive {"failuremessage": <that message>}.
       	e.printStackTrace();
       		if(from.equals("HOME")) {
		       try {	
    		    res.setContentType("application/json");
		        res.setHeader("Content-disposition", "attachment; filename=response.json");
			   	prOutAsJson = res.getWriter();
		       	approvalRes.put("failuremessage", notApproveMsg);
		   		prOutAsJson.print(approvalRes);
		    	prOutAsJson.close();
		        }
		        catch(Exception ex) {
		         	ex.printStackTrace();
		        }

			} else if (writer != null) {
	           try {
	       	 	   // Errors while rendering the failure page are ignored, and the writer is still
	       	 	   // closed afterwards.
	       	 	   writer.println(getResponseMessage(notApproveMsg));
		        }
		        catch(Exception ex) {
		      
		        }	
				writer.close();	
		    }
		}
	}

   
    /**
     * Serves the approval link opened from a mail or a list. With operation=get it validates the
     * link and forwards to the purchase request print view.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) {
    	res.setCharacterEncoding("UTF-8");
		res.setContentType("text/html");
		PrintWriter pout = null;
		// The CSP nonce is read up front so that the inline scripts in the restricted-access page
		// can carry it.
		String sdpNonce = SecurityUtil.getInstance().getCSPNonce(req);
		try{
            // Same login redirect as in doPost: anonymous users are sent to the approval login
            // servlet when the setting requires it.
            if (ServiceDeskUtil.getInstance().getUserId() == null && Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction"))) {
                String urlToRedirect = req.getRequestURL().append("?").append(req.getQueryString()).toString();
                req.getSession().setAttribute("redirectUrl", urlToRedirect);
                res.sendRedirect("/servlet/ApprovalAuthServlet");
                return;
            }

         } catch (Exception ex) {
         	logger.log(Level.INFO,"Exception occurs while redirecting non login approval url to Authenticated servlet ## {0}", ex);
         }
         try {
			pout = res.getWriter();
			// A retired or license-expired helpdesk for the current thread's helpdesk raises an
			// exception, which turns the response into the restricted-access page below.
			if(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())){
				throw new Exception("Restricted access helpdesk exception");
			}
         }
 		 catch (Exception e) {			
	 		e.printStackTrace();
	 		// Builds the same page layout as getResponseMessage, with a fixed English message in
	 		// place of a localized one.
	 		StringBuffer buf = new StringBuffer();
	 		String msg = "You are trying to access the restricted helpdesk";
	 		try{
	 			buf.append( "<html>");
	 			buf.append( "<script type=\"text/javascript\" src=\"/scripts/IncludeSDPScripts.js?6\"></script>");
	 	    	buf.append( "<script nonce=\""+sdpNonce+"\">var fromIframe='false';includeSDPScripts('', true, '5500','en');</script>");
	 	   		buf.append( "<link rel=\"SHORTCUT ICON\" href=\"/favicon.ico?"+SDDataManager.getInstance().getBuildNumber()+"\"/>");
	 	   		buf.append( "<script nonce=\""+sdpNonce+"\">includeSDPStyle('', '/style/style.css', '5500');</script>");
	 			buf.append( "<div>");
	 			buf.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" height=\"85px\">");
	 			buf.append( "<tr><td>&nbsp;</td></tr>");
	 			buf.append( "<tr>");
	 			buf.append( "<td class=\"leftsideimage\">&nbsp;</td>");
	 			buf.append( "<td class=\"centersideimage\" align=\"center\"><span class=\"thankyou\">"+msg+"</span></td>");
	 			buf.append( "<td class=\"rightsideimage\">&nbsp;</td>");
	 			buf.append( "</tr>");
	 			buf.append( "</table>");
	 			buf.append( "</div>");
	 			buf.append( "</html>");
	 		}
	 		catch(Exception exp){
	 			logger.log(Level.INFO,"Exception occured while constructing the error message");
	 			exp.printStackTrace();
	 		}
	 		// The method returns here only when a writer was obtained. If getWriter itself failed,
	 		// pout stays null and the normal approval handling still runs.
	 		if(pout !=null){
	 			pout.println( buf.toString());
	 			pout.close();
				return;
			}
		}

    	String operation = req.getParameter("operation");
		String notApproveMsg = "";
		PrintWriter writer = null;
		PrintWriter prOutAsJson = null;
		JSONObject approvalRes = new JSONObject();	
		
		// The from parameter is normalized as in doPost, so only "HOME" selects a JSON failure
		// response.
		String from = req.getParameter("from");
    	if(from == null || !from.equals("HOME")) {
    		from = "";
    	}

		try {
		SDResourceBundle bnd = new SDResourceBundle(req);
		notApproveMsg = bnd.getString("sdp.purchase.request.approve.errmsg");
		
		writer = res.getWriter();
		// Only operation=get does any work. Other values write nothing, and the writer is left
		// open.
		if("get".equals(operation)){

			notApproveMsg = showApprovalPage(req, bnd, res);

			if ( notApproveMsg != null ) {
			  	throw new Exception(notApproveMsg); 
			}

			// On success, prprintview.jsp renders using the jsonObject, MAILIDS and approval
			// attributes that showApprovalPage stored on the request.
			RequestDispatcher rd = req.getRequestDispatcher("/purchase/prprintview.jsp");
            rd.forward(req, res); 
		}    }
		catch(Exception e) {
			e.printStackTrace();
	       	if(from.equals("HOME")) {
		       try {	
			    	res.setContentType("application/json");
			   		prOutAsJson = res.getWriter();
		   			approvalRes.put("failuremessage", notApproveMsg);
		    		prOutAsJson.print(approvalRes);
		    		prOutAsJson.close();
		        }
		        catch(Exception ex) {
		         	ex.printStackTrace();
		        }
			}
			else if (writer != null) {
		        try {
		          writer.println(getResponseMessage(notApproveMsg));
		     	 }
		        catch(Exception ex) {

		        } 		
				writer.close();
		 	}
		}
	}     

	/**
	 * Wraps a message in the standard centered page markup. The message is inserted into the HTML
	 * as given, and the CSP nonce comes from the request bound to the current thread rather than a
	 * passed-in request.
	 */
	private String getResponseMessage(String message) throws Exception {
	 	StringBuffer buffer=new StringBuffer();
		String sdpNonce = SecurityUtil.getInstance().getCSPNonce(com.adventnet.iam.security.SecurityUtil.getCurrentRequest());
		try{
        buffer.append("<html>");
		buffer.append("<script type=\"text/javascript\" src=\"/scripts/IncludeSDPScripts.js?6\"></script>");
		// The build number is appended to the script and stylesheet include calls and to the
		// favicon URL.
		buffer.append("<script nonce=\""+sdpNonce+"\">var fromIframe='false';includeSDPScripts('', true, '"+SDDataManager.getInstance().getBuildNumber()+"','en');</script>");
		buffer.append("<link rel=\"SHORTCUT ICON\" href=\"/favicon.ico?"+SDDataManager.getInstance().getBuildNumber()+"\"/>");
		buffer.append("<script nonce=\""+sdpNonce+"\">includeSDPStyle('', '/style/style.css', '"+SDDataManager.getInstance().getBuildNumber()+"');</script>");
		buffer.append("<div>");
		buffer.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" height=\"85px\">");
		buffer.append("<tr><td>&nbsp;</td></tr>");
		buffer.append("<tr>");
		buffer.append("<td class=\"leftsideimage\">&nbsp;</td>");
		buffer.append("<td class=\"centersideimage\" align=\"center\"><span class=\"thankyou\">"+message+"</span></td>");
		buffer.append("<td class=\"rightsideimage\">&nbsp;</td>");
		buffer.append("</tr>");
		buffer.append("</table>");
		buffer.append("</div>");
		buffer.append("</html>");
		}
		catch(Exception exp){
			exp.printStackTrace();
		}
		return buffer.toString();
	}

    /**
     * Applies the approve or reject decision using the request attributes that showApprovalPage
     * stored. If any of requestId, approverId or approvalLevel is missing, the action is refused
     * with the not-authorized message.
     */
    private void updateStatus(HttpServletRequest req, SDResourceBundle bnd, String status) throws Exception {
        Long requestId = (Long) req.getAttribute("requestId");
        Long approverId = (Long) req.getAttribute("approverId");
        Long approvalLevel = (Long) req.getAttribute("approvalLevel");
        Long oboApprId = (Long) req.getAttribute("oboApprId");
        if (requestId == null || approverId == null || approvalLevel == null) {
            throw new Exception(bnd.getString("api.mla.not.authorized.take.action"));
        }
        
        // Writes back the same values just read, so the attributes stay in place for anything that
        // reads the request afterwards.
        req.setAttribute("requestId", requestId);
        req.setAttribute("approverId", approverId);
        req.setAttribute("approvalLevel", approvalLevel);
        req.setAttribute("oboApprId", oboApprId);


        PurchaseApprovalForm formObj = new PurchaseApprovalForm();
        formObj.setRequestId(requestId);
        formObj.setApproverId(approverId);
        // When an on-behalf-of approver is recorded, the form's approval id is set to null
        // explicitly.
        if(oboApprId != null) {
        formObj.setApprovalId(null);
        }
        formObj.setApprovalLevel(approvalLevel);
        // The comment and the extra notification recipients come directly from the description and
        // mailIds request parameters.
        formObj.setDescription(req.getParameter("description"));
        formObj.setMailIds(req.getParameter("mailIds"));
        if ("Approved".equals(status)) {
            // The subject is formatted with the request id and the approver's user name. For
            // example, request 42 approved by user 5 gives the arguments {"42", name of user 5}.
            formObj.setSubject(bnd.getString("sdp.purchase.request.changestatus.approvedby.subject", new String[]{requestId.toString(), ServiceDeskUtil.getInstance().getUserName(approverId)}));
        } else {
            formObj.setSubject(bnd.getString("sdp.purchase.request.changestatus.rejectedby.subject", new String[]{requestId.toString(), ServiceDeskUtil.getInstance().getUserName(approverId)}));
        }
        formObj.setEnableMailNotify(true);

        // PurchaseFactory for "PurchaseRequest" performs the actual status change and the mail
        // notification configured on the form.
        new PurchaseFactory("PurchaseRequest").updatePRStatus(formObj, status);
    }

    /**
     * Validates an approval link and prepares the request attributes for the update or the view.
     * It returns null when the link is usable, otherwise a localized message. In one case it also
     * forwards to the authorization error page itself before returning.
     */
    private String showApprovalPage(HttpServletRequest req, SDResourceBundle bnd, HttpServletResponse res) throws Exception {
       
        Long requestId = null;
        Long approverId = null;
        Long approvalLevel = null;
        Long oboApproverId = null;
        String approval_id = null;

        // A missing approval_id, or the literal string "null", ends in the not-authorized message
        // at the bottom of this method.
        if ( req.getParameter("approval_id") != null && !"null".equals(req.getParameter("approval_id"))) {
            approval_id = req.getParameter("approval_id");
            String prId = req.getParameter("id");

            // A missing or non-numeric id makes Long.valueOf throw. Callers then report the
            // generic failure message, because notApproveMsg was not replaced.
            HashMap prApprovalData = getPRApprovalData(Long.valueOf(prId),Long.valueOf(approval_id));
            requestId = Long.parseLong(prId.toString());
            approverId =  Long.parseLong(prApprovalData.get("approverId").toString());
            approvalLevel =  Long.parseLong(prApprovalData.get("approvalLevel").toString());
            // getPRApprovalData stores OBO_APPROVERID through String.valueOf, so an absent value
            // arrives as the string "null", which this check filters out.
            String oboApprover =  (String)prApprovalData.get("oboApprId");
            if(oboApprover != null && !"null".equals(oboApprover)){
            	oboApproverId = Long.valueOf(oboApprover);
            }

            Long loggedUserId = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
            
            // The upper-case FROM parameter is separate from the lower-case from used by doGet and
            // doPost. When present, it is stored as the request attribute "from", which the
            // validation check further down reads.
            String from = req.getParameter("FROM");
            if(from != null && !"null".equals(from) && !"".equals(from)) {
            	req.setAttribute("from", from);
            }
            
            // Plain or nonLogin links for an approval already marked Approved or Denied get the
            // old-link message instead of acting again.
            if((from == null || "null".equals(from) || "".equals(from) || "nonLogin".equals(from)) && (prApprovalData.get("approval_status").equals("Approved") || prApprovalData.get("approval_status").equals("Denied"))){
            	return bnd.getString("sdp.purchase.request.approval.oldLinkMessage");
            }
            
            String key = req.getParameter("KEY");
            // With && binding tighter than ||, access is allowed when a KEY is present, or when
            // the logged-in user is the approver. Otherwise this method forwards to AuthError.jsp
            // and returns the not-authorized message.
            if(!(key != null && !"null".equals(key) || loggedUserId != null && loggedUserId.equals(approverId))){
                RequestDispatcher rd = req.getRequestDispatcher("/jsp/AuthError.jsp?module=AuthError");
                rd.forward(req, res);
                return bnd.getString("api.mla.not.authorized.take.action");
            }

            // These attributes are what updateStatus and the print view JSP read later.
            req.setAttribute("approval_id", approval_id);
            req.setAttribute("requestId", requestId);
            req.setAttribute("approverId", approverId);
            req.setAttribute("approvalLevel", approvalLevel);
			req.setAttribute("oboApprId", oboApproverId);
            
            // This user id comes from ServiceDeskUtil's own lookup without the request, unlike
            // loggedUserId above, and it drives the checks that follow.
            Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();

            String key1 = req.getParameter("KEY");
            Boolean isApprovalLoginEnabled = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction"));
            // Key links are cross-checked against the database. For example, id=42, approval_id=7
            // and KEY=k pass only if the row found for k has APPROVALID 7 and REQUESTID 42. They
            // must also meet the login requirement and any logged-in user must be approver 7's
            // owner.
            if (key1 != null && !"null".equals(key1)) {
                req.setAttribute("KEY", key1);
                req.setAttribute("guid", key1);

                DataObject prData = getPRDataFromKey(key1);

                if (loggedInUserId == null && isApprovalLoginEnabled) {
                    return bnd.getString("sdp.auth.approver.notloggedin");
                }

                // An unknown key yields data without these tables, so it is refused here before
                // getFirstRow is called.
                if ((approval_id == null) || !prData.containsTable("ApprovalDetails") || !prData.containsTable("PurchaseRequest")) {
                    return bnd.getString("api.mla.not.authorized.take.action");
                }

                if (!approval_id.equals(prData.getFirstRow("ApprovalDetails").get("APPROVALID").toString())) {
                    return bnd.getString("api.mla.not.authorized.take.action");
                }

                // approverId.longValue() is autoboxed back to Long, so this compares the user id
                // values.
                if (loggedInUserId != null && !loggedInUserId.equals(approverId.longValue())) {
                    return bnd.getString("sdp.auth.approver.notloggedin");
                }
                if (!requestId.equals(prData.getFirstRow("PurchaseRequest").get("REQUESTID"))) {
                    return bnd.getString("api.mla.not.authorized.take.action");
                }

            } else {
            	
            	// Without a key, a different logged-in user is refused only when login is required
            	// for approvals. Otherwise the mismatch is allowed.
            	if ( loggedInUserId != null && !loggedInUserId.equals(approverId) && isApprovalLoginEnabled) {
                    logger.log(Level.INFO, " Approver and loggedInUser are mismatched : ApproverId {0}   UserID {1}", new Object[]{approverId, loggedInUserId});
                    return bnd.getString("sdp.auth.invalid.approver.loggedin");
                }

                if ( loggedInUserId == null && isApprovalLoginEnabled ) {
                    return bnd.getString("sdp.auth.approver.notloggedin");
                }
            }

            PurchaseRequestRepository repository = new PurchaseRequestRepository();
            
            JSONObject jsonObj = repository.getPurchaseRequestDetails(requestId, true, true, true, false, "purchaserequests", null, true);

            // The current purchase request status is read from
            // purchaserequests.request_status.name in the repository's JSON.
            String statusName = jsonObj.getJSONObject("purchaserequests").getJSONObject("request_status").getString("name");

            String errorMessage = (String)repository.validatePRApproval(requestId, approvalLevel, approverId, statusName, bnd).get("errormessage");
            
            // The validation message is enforced only for calls coming from approvalsList on a
            // request that is not yet Approved or Rejected. In every other case it is ignored and
            // the page still loads.
            if ( errorMessage != null  && req.getAttribute("from").equals("approvalsList") && !statusName.equals("Approved") && !statusName.equals("Rejected") ) {
               return errorMessage;
            }
			
			jsonObj.put("isprintview",Boolean.TRUE);

			// Attachments are marked viewable when the link's approver is among all approvers
			// recorded for the purchase request.
			ArrayList approverlist = POUtil.getInstance().getAllApproversIDArrayListOfPurchaseRequest(requestId);
			Boolean canViewAttachForRequesters = approverlist.contains(approverId);
			jsonObj.put("canViewAttachForApprovers",canViewAttachForRequesters);
			req.setAttribute("jsonObject", jsonObj);

            // Stores the MAILIDS attribute, the default notification recipient list for the page.
            updateEMailIds(req, requestId, approvalLevel);
        }
        else 
		{
			return bnd.getString("api.mla.not.authorized.take.action");
        }
        return null;
    }

    /**
     * Builds a comma-separated list: the still-unapproved approvers at this level, then the owner,
     * then the technician. The owner and technician are each appended only if their address is not
     * already a substring of the list. For example, approvers [a@x, b@x], owner c@x and technician
     * a@x give "a@x,b@x,c@x".
     */
    private void updateEMailIds(HttpServletRequest req, Long requestId, Long approvalLevel) throws Exception {
        String ownerMailId = null;
        String technincianMailId = null;
        String approverNotifyto = null;

        List approverMailIds = new PurchaseRepository().getUnApprovedApproverMailIds(requestId, approvalLevel);	

        if (approverMailIds != null && approverMailIds.size() > 0) {
            for (int i = 0, size = approverMailIds.size(); i < size; i++) {
                if (approverNotifyto == null) {
                    approverNotifyto = approverMailIds.get(i).toString();
                } else {
                    approverNotifyto = approverNotifyto + "," + approverMailIds.get(i).toString();
                }
            }
        }

        ownerMailId = new PurchaseRequestRepository().getPROwnerMailID(requestId);

        if (approverNotifyto != null && ownerMailId != null && approverNotifyto.indexOf(ownerMailId) < 0) {
            approverNotifyto = approverNotifyto + "," + ownerMailId;
        } else if ( approverNotifyto == null ) {
            approverNotifyto = ownerMailId;
        }

        technincianMailId = new PurchaseRepository().getPRTechnicianMailId(requestId);

        if (approverNotifyto != null && technincianMailId != null && approverNotifyto.indexOf(technincianMailId) < 0) {
            approverNotifyto = approverNotifyto + "," + technincianMailId;
        } else if ( approverNotifyto == null ) {
            approverNotifyto = technincianMailId;
        }

        // MAILIDS is set to an empty string, never null, when no address was found.
        approverNotifyto = (approverNotifyto == null) ? "" : approverNotifyto;
        req.setAttribute("MAILIDS", approverNotifyto);
    }

    /**
     * Returns string values under the keys approverId, approvalLevel, oboApprId and
     * approval_status for the given approval id. A key is null or absent when its row is not
     * found, and approverId and approvalLevel are always put, even as null.
     */
    private HashMap getPRApprovalData(Long prId,Long approvalId) throws Exception {
        HashMap<String, String> hm = new HashMap<>();
        DataObject poData = new PurchaseRepository().getPRApprovalInfo(prId);

        Long levelInfoId = null;
        String approverId = null;
        String approvalLevel = null;
        Criteria cri = null;

        if (poData.containsTable("ApprovalDetails")) {
            // The same ApprovalDetails APPROVALID criterion is used below to select the matching
            // ApprovalStatusDefinition row.
            cri = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL);
            Row approvalRow = poData.getRow("ApprovalDetails", cri);

            if (approvalRow != null) {
                approverId = ((Long) approvalRow.get("APPROVERID")).toString();
                hm.put("oboApprId",String.valueOf(approvalRow.get("OBO_APPROVERID")));
                // approval_level_id links the approval to ApprovalLevel.id. When no approval row
                // matches it stays null, and the level lookup then matches on null.
                levelInfoId = (Long) approvalRow.get("approval_level_id");
            }

            Row statusRow = poData.getRow("ApprovalStatusDefinition", cri);
            if (statusRow != null) {
                hm.put("approval_status", (String) statusRow.get("STATUSNAME"));
            }
        }

        if (poData.containsTable("ApprovalLevel")) {
            cri = new Criteria(Column.getColumn("ApprovalLevel", "id"), levelInfoId, QueryConstants.EQUAL);
            Row levelRow = poData.getRow("ApprovalLevel", cri);

            if (levelRow != null) {
                // The level is stored as an Integer and turned into a string here, and
                // showApprovalPage parses it back into a Long.
                approvalLevel = ((Integer) levelRow.get("level")).toString();
            }
        }

        hm.put("approverId", approverId);
        hm.put("approvalLevel", approvalLevel);
        return hm;
    }

    /**
     * Left-joins PurchaseRequest to PR_ApprovalLevel (REQUESTID = EntityID), then ApprovalLevel
     * (LevelID = id), then ApprovalDetails (id = approval_level_id). It keeps only rows whose
     * APPROVAL_KEY equals the given key and selects REQUESTID and APPROVALID for the cross-checks
     * in showApprovalPage.
     */
    private DataObject getPRDataFromKey(String approvalKey) throws Exception {
        SelectQuery sql = new SelectQueryImpl(new Table("PurchaseRequest"));
        sql.addJoin(new Join("PurchaseRequest", "PR_ApprovalLevel", new String[]{"REQUESTID"}, new String[]{"EntityID"}, Join.LEFT_JOIN));
        sql.addJoin(new Join("PR_ApprovalLevel", "ApprovalLevel", new String[]{"LevelID"}, new String[]{"id"}, Join.LEFT_JOIN));
        sql.addJoin(new Join("ApprovalLevel", "ApprovalDetails", new String[]{"id"}, new String[]{"approval_level_id"}, Join.LEFT_JOIN));
        sql.addSelectColumn(new Column("PurchaseRequest", "REQUESTID"));
        sql.addSelectColumn(new Column("ApprovalDetails", "APPROVALID"));
        Criteria cri = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), approvalKey, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        return DataAccessUtil.getInstance().get(sql);
    }

}
