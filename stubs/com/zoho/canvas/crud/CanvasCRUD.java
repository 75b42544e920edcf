// Stands in for the platform's canvas (layout designer): stores each canvas (its design and props as JSON) in the
// table Canvas (CANVAS_ID generated, NAME, CANVAS_JSON, CANVAS_PROPS) through the product's persistence handle,
// calling the product's CanvasHandler hooks around each operation. The product's hook classes are named by the
// settings sdp.canvas.handler and sdp.canvas.persistencehandler.
package com.zoho.canvas.crud;

import java.util.Iterator;

import com.adventnet.crm.customization.views.util.CustomizedViewParser;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.canvas.handler.CanvasHandler;
import com.zoho.canvas.handler.PersistenceHandler;
import com.zoho.canvas.pojo.CanvasDetails;
import com.zoho.canvas.pojo.CanvasParameters;

import org.json.JSONArray;
import org.json.JSONObject;

public class CanvasCRUD {

    private static CanvasCRUD instance;

    private final CanvasHandler handler;
    private final PersistenceHandler persistenceHandler;

    private CanvasCRUD(CanvasHandler handler, PersistenceHandler persistenceHandler) {
        this.handler = handler;
        this.persistenceHandler = persistenceHandler;
    }

    public static synchronized CanvasCRUD getInstance() throws Exception {
        if (instance == null) {
            instance = new CanvasCRUD(
                    (CanvasHandler) Class.forName(System.getProperty("sdp.canvas.handler", "com.calvodex.servicedesk.canvas.CanvasHandlerImpl")).getDeclaredConstructor().newInstance(),
                    (PersistenceHandler) Class.forName(System.getProperty("sdp.canvas.persistencehandler", "com.calvodex.servicedesk.canvas.CanvasPersistenceHandlerImpl")).getDeclaredConstructor().newInstance());
        }
        return instance;
    }

    /** Stores a new canvas; the details come back with its CANVAS_ID. An overlapping design is refused. */
    public CanvasDetails createCanvas(CanvasDetails details) throws Exception {
        handler.preCanvasCreate(details);
        checkOverlap(details.getCanvasJson());
        Row row = new Row("Canvas");
        row.set("NAME", details.getName());
        row.set("CANVAS_JSON", json(details.getCanvasJson()));
        row.set("CANVAS_PROPS", json(details.getCanvasProps()));
        WritableDataObject canvasDO = new WritableDataObject();
        canvasDO.addRow(row);
        handle(null).add(canvasDO);
        details.setCanvasId(((Number) canvasDO.getFirstValue("Canvas", "CANVAS_ID")).longValue());
        JSONArray children = details.getCanvasJson() == null ? null : details.getCanvasJson().optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            handler.processCanvasComponentJson(children.getJSONObject(i), details, canvasDO);
        }
        handler.postCanvasCreate(details);
        return details;
    }

    /** Replaces the design (and the name and props when given) of the canvas. */
    public void updateCanvas(CanvasDetails details) throws Exception {
        handler.preCanvasUpdate(details);
        checkOverlap(details.getCanvasJson());
        DataObject canvasDO = read(details.getCanvasId(), null);
        Row row = canvasDO.getRow("Canvas");
        if (details.getName() != null) {
            row.set("NAME", details.getName());
        }
        row.set("CANVAS_JSON", json(details.getCanvasJson()));
        if (details.getCanvasProps() != null) {
            row.set("CANVAS_PROPS", json(details.getCanvasProps()));
        }
        ((WritableDataObject) canvasDO).updateRow(row);
        handle(details.getCanvasId()).update(canvasDO);
        handler.postCanvasUpdate(details);
    }

    public void deletedCanvas(Long canvasId) throws Exception {
        handler.preCanvasDelete(canvasId);
        handle(canvasId).delete(new Criteria(Column.getColumn("Canvas", "CANVAS_ID"), canvasId, QueryConstants.EQUAL));
        handler.postCanvasDelete(canvasId);
    }

    /**
     * The design of the first canvas asked for, with its name; without its children unless includeChild,
     * and parsed (positions completed, overlap flagged) when parsed is set.
     */
    public JSONObject getCanvasView(CanvasParameters params) throws Exception {
        Long canvasId = params.getCanvasIds().get(0);
        handler.preCanvasGet(canvasId);
        DataObject canvasDO = read(canvasId, params);
        Row row = canvasDO.getRow("Canvas");
        CanvasDetails details = new CanvasDetails();
        details.setCanvasId(canvasId);
        details.setName((String) row.get("NAME"));
        details.setCanvasJson(row.get("CANVAS_JSON") == null ? new JSONObject() : new JSONObject(row.get("CANVAS_JSON").toString()));
        details.setCanvasProps(row.get("CANVAS_PROPS") == null ? null : new JSONObject(row.get("CANVAS_PROPS").toString()));
        JSONObject view = handler.processCanvasViewJson(details);
        if (view == null) {
            view = details.getCanvasJson();
        }
        if (!view.has("name") && details.getName() != null) {
            view.put("name", details.getName());
        }
        if (!view.has("config_props") && details.getCanvasProps() != null) {
            view.put("config_props", details.getCanvasProps());
        }
        if (!params.isIncludeChild()) {
            view.remove("children");
        }
        if (params.isParsed()) {
            view = new CustomizedViewParser().getCanvasJson(view, true);
        }
        handler.postCanvasGet(view.optJSONArray("children") != null ? view.optJSONArray("children") : new JSONArray(), canvasDO, params);
        return view;
    }

    private DataObject read(Long canvasId, CanvasParameters params) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Canvas"));
        sq.addSelectColumn(Column.getColumn("Canvas", "*"));
        Criteria criteria = new Criteria(Column.getColumn("Canvas", "CANVAS_ID"), canvasId, QueryConstants.EQUAL);
        if (params != null) {
            criteria = handler.processCanvasGetCriteria(sq, criteria, params);
        }
        sq.setCriteria(criteria);
        DataObject canvasDO = handle(canvasId).get(sq);
        if (canvasDO.isEmpty()) {
            throw new Exception("No canvas " + canvasId);
        }
        return canvasDO;
    }

    private Persistence handle(Long canvasId) throws Exception {
        Persistence persistence = canvasId == null ? null : persistenceHandler.getPersistenceHandle(canvasId);
        return persistence != null ? persistence : persistenceHandler.getPersistenceHandle();
    }

    private static void checkOverlap(JSONObject design) throws Exception {
        if (design != null && new CustomizedViewParser().getCanvasJson(design, true).optBoolean("zcanvas_overlap")) {
            throw new Exception(new JSONObject().put("zcanvas_overlap", "true").toString());
        }
    }

    private static String json(JSONObject value) {
        return value == null ? null : value.toString();
    }
}
