/*
 * Serves a JSON array for the entity named in the entity parameter, built through CMDBApiUtil and
 * cached per entity. doGet first checks that the matching module is enabled (CMDBModule for
 * ci_type, Assets for any other value), then rejects a missing entity, then writes the array from
 * getJSTreeJSON as a JSON attachment. Failures become 403 for SDPAPIException and 500 otherwise.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSTreeServlet extends HttpServlet{
	private static Logger logger = Logger.getLogger(JSTreeServlet.class.getName());
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
				String entityName=request.getParameter("entity");
				// The module check runs before the null check, so a request with no entity
				// parameter falls into the Assets branch: it gets 403 when Assets is disabled and
				// 400 only when Assets is enabled.
				if("ci_type".equals(entityName)) {
					if(!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
						logger.log(Level.INFO, "Logged in user does not have permission to access the CMDB url");
						throw new SDPAPIException(4002);
					}
				}else {
					if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
						logger.log(Level.INFO, "Logged in user does not have permission to access the Asset url");
						throw new SDPAPIException(4002);
					}
				}
				if(entityName == null) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
		    	response.setContentType("application/json");
		    	response.setCharacterEncoding("UTF-8");
		        response.setHeader("Content-disposition", "attachment; filename=getcitypearray.json");
		        PrintWriter out = response.getWriter();
		        out.print(getJSTreeJSON(entityName));
		        out.close();
		} catch (Exception e) {
	       e.printStackTrace();
	       // Once output has been flushed the status can no longer change, so an error code is
	       // sent only while the response is still uncommitted.
	       if(!response.isCommitted()) {
	    	   response.sendError(e instanceof SDPAPIException ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	       }
		}
	}
	private JSONArray getJSTreeJSON(String entityName) throws Exception {
		List tableNames = new ArrayList();
    	tableNames.add("EntityDefinition");
    	// The cache key is the upper-cased entity plus a suffix, e.g. ci_type gives
    	// CI_TYPE_JSTREE; the add below uses the same key and table list, so the next request for
    	// that entity reads the stored array instead of rebuilding it.
    	JSONArray jsonArray =(JSONArray) CacheManager.getCacheRepository().getFromCache(entityName.toUpperCase()+"_JSTREE", tableNames, true);
    	if(jsonArray == null) {
    		JSONObject jObj=CMDBApiUtil.getInstance().getAllList(entityName);
    		jsonArray=CMDBApiUtil.getInstance().getJSTreeFormat(jObj,entityName);
    		CacheManager.getCacheRepository().addToCache(entityName.toUpperCase()+"_JSTREE", jsonArray, tableNames);
    	}
    	return jsonArray;
	
	}
		
	
}
