// Stands in for the platform's canvas (layout designer): one canvas to create or update, its design and props.
package com.zoho.canvas.pojo;

import org.json.JSONObject;

public class CanvasDetails {

    private Long canvasId;
    private String name;
    private JSONObject canvasJson;
    private JSONObject canvasProps;

    public Long getCanvasId() {
        return canvasId;
    }

    public void setCanvasId(Long canvasId) {
        this.canvasId = canvasId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The design: a tree of nodes (type, id, ui.value.position, children). */
    public JSONObject getCanvasJson() {
        return canvasJson;
    }

    public void setCanvasJson(JSONObject canvasJson) {
        this.canvasJson = canvasJson;
    }

    public JSONObject getCanvasProps() {
        return canvasProps;
    }

    public void setCanvasProps(JSONObject canvasProps) {
        this.canvasProps = canvasProps;
    }
}
