/*
 * Handles POST calls from the DC server through one "operation" parameter, and acts only when the
 * current user holds the SDAdmin role. A ticket check writes the validated credential properties
 * back to the caller. A service-status post updates the stored DC state and answers with a small
 * JSON status object. A log upload copies the first multipart file into the logs folder and
 * records it in the UEM metadata. Every JSON reply is built by createResponseObject, and most
 * failures are logged rather than reported to the caller.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class DCIntegrationServlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(DCIntegrationServlet.class.getName());

	/**
	 * A missing operation, a user without SDAdmin, or an unknown operation all end with nothing
	 * written to the response body.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		String operation = request.getParameter("operation");
		logger.log(Level.INFO, "operation :: {0}", operation);

		if (operation == null) {
			return;
		}

		try {
			// Exceptions from the role check, and any that escape the inner handlers, land in the
			// outer catch, which only logs them.
			if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				if (operation.equals("validateticket")) {
					// Failures in ticket validation are logged and swallowed, so the client gets
					// whatever output, if any, was written before the error.
					try {
						handleValidateTicket(request,response);
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Failed to authenticate Desktop Central for remote");
						e.printStackTrace();
					}
				} else if (operation.equals("post_service_status")) {
					String statusCode = request.getParameter("status_code");
					String message = request.getParameter("message");
					// The writer is opened in try-with-resources, so it is closed after whichever
					// reply branch runs.
					try (PrintWriter out = response.getWriter();) {
						response.setContentType("application/json");
						response.setCharacterEncoding("UTF-8");
						response.setHeader("Content-disposition", "attachment; filename=post_service_status.json");
						// Both the code and the message must match. "200" with "started" marks the
						// product running and registers the shutdown hook, "100" with "failed"
						// sets the DC status back to downloaded, and any other pair, such as "200"
						// with "failed", gets code 4001.
						if ("200".equals(statusCode) && "started".equals(message)) {
							logger.log(Level.INFO, "DC server is running!!");

							DCBundlingUtil.getInstance().markUEMProductAsRunning("Endpoint Central");
							SecurityUtil.logRemoteCommand("Scan : DCIntegrationServlet - Adding ShutdownHook", "");
							DCBundlingUtil.getInstance().registerShutDown();

							out.print(createResponseObject("2000", "success", null).toString());
						} 
						else if ("100".equals(statusCode) && "failed".equals(message)) {
							DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_DOWNLOADED);
							out.print(createResponseObject("2000", "success", null).toString());
						}
						else {
							out.print(createResponseObject("4001", "failure", "Unexpected input recieved").toString());
						}
					}
					catch(Exception e) {
						logger.log(Level.INFO, "Exception while setting dc running status :: {0}",e.getMessage());
					}
				} 
				else if (operation.equals("uploadLogs")) {
					response.setHeader("Content-disposition", "attachment; filename=uploadlogs.json");
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					PrintWriter out = response.getWriter();
					try {
						// Only the first uploaded item is used; an absent or empty list throws,
						// and the catch below replies with code 4000.
						ArrayList<UploadedFileItem> fileList =(ArrayList<UploadedFileItem>)request.getAttribute("MULTIPART_FORM_REQUEST");
						UploadedFileItem uploadedFileItem=fileList.get(0);
						String productName = request.getParameter("productName");
						
						String fileName = DCAPIChannel.getInstance().getDCLogsFileName();
						String fileDir = SDDataManager.getInstance().getRootDir() + File.separator + "logs" + File.separator + "UEM logs";

						// The name is checked against the folder first, and the existing log files
						// are cleared after that; createDirectories runs after both and does
						// nothing if the folder already exists.
						fileName = AttachmentUtil.getInstance().checkAndUpdateFileName(fileDir, fileName);

						// overwrite existing files
						DCAPIChannel.getInstance().clearDCLogsFile(fileDir);
						

						Path targetDir = Paths.get(fileDir);
						
						Files.createDirectories(targetDir);
						
			            Path filePath = targetDir.resolve(fileName);

			            try (OutputStream outputStream = new FileOutputStream(filePath.toFile());
			                    InputStream stream = new FileInputStream(uploadedFileItem.getUploadedFile())) {
			                // Copies in 4096-byte chunks until read returns -1; a 10000-byte
			                // upload takes reads of 4096, 4096 and 1808 bytes.
			                byte[] buffer = new byte[4096];
			                int bytesRead;
			                while ((bytesRead = stream.read(buffer)) != -1) {
			                    outputStream.write(buffer, 0, bytesRead);
			                }
			                // The metadata is written only after the copy finishes, recording the
			                // file name, the time it was written and that it is no longer
			                // streaming.
			                UEMMetaDataUtil.setOngoingLogsDownloadDetails("fileName", fileName);
		                	UEMMetaDataUtil.setOngoingLogsDownloadDetails("fileWrittenTime", System.currentTimeMillis());
		                	UEMMetaDataUtil.setOngoingLogsDownloadDetails("isFileStreaming", false);
			                logger.log(Level.INFO,"EC Logs zip file saved successfully at: " + filePath);
			            } catch (IOException e) {
	                		logger.log(Level.INFO,"Failed to save the ZIP file");
			                // Rethrown so the enclosing catch replies with code 4000 instead of
			                // success.
			                throw e;
			            }
						logger.log(Level.INFO, productName + " logs imported successfully");
						// The product name comes straight from the request, so it is HTML-encoded
						// before being echoed in the remarks.
						out.print(createResponseObject("2000", "success", IAMEncoder.encodeHTML(productName) + " logs imported successfully").toString());
						out.close();
					} catch (Exception e) {
						out.print(createResponseObject("4000", "failed", "Failed to import logs").toString());
						out.close();
						e.printStackTrace();
					}

				}
			}

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception during DCIntegrationServlet -- please use proper roles to check these actions.. ");
		}

	}

	/**
	 * Passes the ticket parameter to the authentication utility and writes the returned Properties
	 * to the raw output stream in properties-file format, headed by the comment given to store; no
	 * content type is set here.
	 */
	private void handleValidateTicket(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String ticket = req.getParameter("ticket");
		 Properties credential=SDPAuthenticationUtil.getInstance().validateTicket(ticket);
    	 ServletOutputStream out = res.getOutputStream();
    	 credential.store(out, "Ticket validation result");  
	}

	/**
	 * Builds the common reply shape and leaves remarks out when it is null, so
	 * createResponseObject("2000", "success", null) gives only status_code and message.
	 */
	private JSONObject createResponseObject(String responseCode, String message, String remarks) {
		JSONObject response = new JSONObject();
		response.put("status_code", responseCode);
		response.put("message", message);
		if (remarks != null) {
			response.put("remarks", remarks);
		}
		return response;
	}

}
