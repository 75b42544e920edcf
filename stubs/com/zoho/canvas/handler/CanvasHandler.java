// Stands in for the platform's canvas (layout designer): the product's hooks around each canvas operation.
package com.zoho.canvas.handler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.canvas.pojo.CanvasDetails;
import com.zoho.canvas.pojo.CanvasParameters;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CanvasHandler {

    public abstract void preCanvasCreate(CanvasDetails canvasDetails) throws Exception;

    public abstract void postCanvasCreate(CanvasDetails canvasDetails);

    public abstract void processCanvasComponentJson(JSONObject componentJson, CanvasDetails canvasDetails, DataObject canvasDO) throws Exception;

    public abstract DataObject getSubDataObject(DataObject canvasDO, DataObject subDO, CanvasDetails canvasDetails, JSONObject componentJson, String action) throws Exception;

    public abstract Long getCanvasConfigRelationId(CanvasDetails canvasDetails) throws Exception;

    public abstract void postCanvasConfigInsertion(CanvasDetails canvasDetails, Row canvasConfigRelationRow) throws Exception;

    public abstract JSONObject processCanvasViewJson(CanvasDetails canvasDetails) throws Exception;

    public abstract Long getZuidByUserId(Long userID) throws Exception;

    public abstract void preCanvasUpdate(CanvasDetails canvasDetails) throws Exception;

    public abstract void postCanvasUpdate(CanvasDetails canvasDetails) throws Exception;

    public abstract void preCanvasGet(Long canvasId) throws Exception;

    public abstract void postCanvasGet(CanvasParameters canvasParams, CanvasDetails canvasDetails, JSONObject linksObj, DataObject canvasDO, String zuid) throws Exception;

    public abstract Criteria processCanvasGetCriteria(SelectQuery sQuery, Criteria crit, CanvasParameters canvasParams) throws Exception;

    public abstract void postCanvasGet(JSONArray layout, DataObject canvasDO, CanvasParameters canvasParams) throws Exception;

    public abstract void preCanvasDelete(Long canvasId) throws Exception;

    public abstract void postCanvasDelete(Long canvasId) throws Exception;
}
