/*
 * Implements the canvas lifecycle callbacks that the canvas framework invokes around creating,
 * updating, reading and deleting a canvas. Every hook here leaves its input as it was. The void
 * hooks do nothing. The hooks that return data hand back either what they were given or null.
 */
package com.calvodex.servicedesk.canvas;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.canvas.handler.CanvasHandler;
import com.zoho.canvas.pojo.CanvasDetails;
import com.zoho.canvas.pojo.CanvasParameters;

import org.json.JSONArray;
import org.json.JSONObject;

public class CanvasHandlerImpl extends CanvasHandler{
	
	@Override
	public void preCanvasCreate(CanvasDetails canvasDetails) throws Exception {
		
	}

	@Override
	public void postCanvasCreate(CanvasDetails canvasDetails) {

	}

	@Override
	public void processCanvasComponentJson(JSONObject componentJson, CanvasDetails canvasDetails,
			DataObject canvasDO) throws Exception {

	}

	/**
	 * Returns the given sub data object unchanged, so the framework proceeds with exactly the rows
	 * it built for the component.
	 */
	@Override
	public DataObject getSubDataObject(DataObject canvasDO, DataObject subDO, CanvasDetails canvasDetails,
			JSONObject componentJson, String action) throws Exception {
		return subDO;
	}

	/**
	 * Returns null for any canvas, so no config relation id is supplied from here.
	 */
	@Override
	public Long getCanvasConfigRelationId(CanvasDetails attributesJSON) throws Exception {
		return null;
	}

	@Override
	public void postCanvasConfigInsertion(CanvasDetails attributesJSON, Row CanvasConfigRelationRow) throws Exception {

	}

	@Override
	public JSONObject processCanvasViewJson(CanvasDetails canvasDetails) throws Exception {
		return null;
	}

	@Override
	public Long getZuidByUserId(Long userID) throws Exception {
		return null;
	}

	@Override
	public void preCanvasUpdate(CanvasDetails canvasDetails) throws Exception {

	}

	@Override
	public void postCanvasUpdate(CanvasDetails canvasDetails) throws Exception {

	}

	@Override
	public void preCanvasGet(Long canvasId) throws Exception {

	}

	@Override
	public void postCanvasGet(CanvasParameters canvasParams, CanvasDetails canvasDetails, JSONObject linksObj,
			DataObject canvasDO, String zuid) throws Exception {
		
	}

	/**
	 * Returns the incoming criteria untouched, so the framework's canvas get query is neither
	 * narrowed nor widened.
	 */
	@Override
	public Criteria processCanvasGetCriteria(SelectQuery sQuery, Criteria crit, CanvasParameters canvasParams) throws Exception {
		return crit;
	}

	@Override
	public void postCanvasGet(JSONArray layout, DataObject canvasDO, CanvasParameters canvasParams) throws Exception {
		
	}

	@Override
	public void preCanvasDelete(Long canvasId) throws Exception {

	}

	@Override
	public void postCanvasDelete(Long clientId) throws Exception {
		
	}
	
}
