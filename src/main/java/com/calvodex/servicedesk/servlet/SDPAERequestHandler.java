/*
 * Handles POST calls that sync this server with a DC server. Only action=syncServerInfo does any
 * work; any other or missing action returns without writing a response. The sync updates DC server
 * info from the request and, only if that succeeds, runs the follow-up setup through
 * DCBundlingUtil and DCCommonUtil, then pushes this server's config URL and API key to DC.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.IOException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SDPAERequestHandler extends HttpServlet {

	private static Logger logger = Logger.getLogger(SDPAERequestHandler.class.getName());

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		String action = req.getParameter("action");
		if ("syncServerInfo".equals(action)) {
			syncPluginServerInfoToDC(req, res);
		}
	}

	/*
	 * Updates the DC server info and, on success, syncs this server's
	 * configuration to DC.
	 */
	private void syncPluginServerInfoToDC(HttpServletRequest req, HttpServletResponse res) {
		// The helpdesk and user IDs are read from the thread locals before any other call so they
		// can be set back later; that happens after a successful sync and in the catch block, but
		// not on the failed-connection branch.
		Long helpdeskID = MDHThreadLocal.getHelpdesk();
		Long userId = MDHThreadLocal.getUserId();
		try {
			logger.log(Level.INFO, "enter syncPluginServerInfoToDC");
			boolean isSuccess = DCBundlingUtil.getInstance().updateDCServerInfo(req, res);
			if (isSuccess) {
				DCBundlingUtil.getInstance().setTechnicianIDforECSilentInstallation();
				DCBundlingUtil.getInstance().markUEMProductAsRunning("Endpoint Central");
				DCAPIChannel.isAdminSynched = false;
				DCCommonUtil.getInstance().checkDCBuildCompatability();
				SecurityUtil.logRemoteCommand("Scan : DCIntegrationServlet - Adding ShutdownHook","");
				DCBundlingUtil.getInstance().registerShutDown();
				DCBundlingUtil.getInstance().addOrUpdateDCPluginOption("true");

				StringBuffer url = DCBundlingUtil.getInstance().getServerConfigURL();
				String apiKey = DCBundlingUtil.getInstance().getSDPAPIKeyforEC();
				int dcBuild = UEMMetaDataUtil.getBuildNumber();
            
				// For DC builds at or above this number the key is sent Base64-encoded rather than
				// as plain text; getBytes uses the platform default charset.
				if(dcBuild >= 114254001) {
                	apiKey = Base64.getEncoder().encodeToString(apiKey.getBytes());
                	logger.log(Level.INFO,"DC API Key was encrypted");
                }
				
				// The StringBuffer from getServerConfigURL is changed in place, so this flag is
				// part of the URL passed to updateSDPServerConfigToDC.
				url.append("&isPlugInMode=true");
				logger.log(Level.WARNING,"syncPluginServerInfoToDC()  url : " + url.toString());
				DCBundlingUtil.getInstance().updateSDPServerConfigToDC(url, apiKey);

				ServiceDeskUtil.getInstance().populateErrorLog("Inventory",
						"successfully executed syncserverinfo:", "");
				logger.log(Level.INFO, "syn server info successful");
				MDHThreadLocal.setHelpdeskId(helpdeskID);
				MDHThreadLocal.setUserId(userId);
			} else {
				ServiceDeskUtil.getInstance().populateErrorLog("Inventory",
						"Error in executing syncserverinfo: Connection failed", "");
				logger.log(Level.INFO, "Conenction to DC using failed in syn server info");
			}
		} catch (Exception e) {
			// The exception is logged and not rethrown, so the client gets no error status from
			// this method.
			logger.log(Level.SEVERE, "Exception in syncPluginServerInfoToDC", e);
			MDHThreadLocal.setHelpdeskId(helpdeskID);
			MDHThreadLocal.setUserId(userId);
		}
		logger.log(Level.INFO, "exit syncPluginServerInfoToDC");
	}
}
