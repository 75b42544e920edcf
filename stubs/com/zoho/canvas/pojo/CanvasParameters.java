// Stands in for the platform's canvas (layout designer): what a read of canvas views asks for.
package com.zoho.canvas.pojo;

import java.util.ArrayList;
import java.util.List;

public class CanvasParameters {

    private List<Long> canvasIds = new ArrayList<>();
    private boolean includeChild;
    private boolean parsed;
    private String currentLocale;

    public List<Long> getCanvasIds() {
        return canvasIds;
    }

    public void setCanvasIds(List<Long> canvasIds) {
        this.canvasIds = canvasIds;
    }

    public boolean isIncludeChild() {
        return includeChild;
    }

    public void setIncludeChild(boolean includeChild) {
        this.includeChild = includeChild;
    }

    public boolean isParsed() {
        return parsed;
    }

    public void setParsed(boolean parsed) {
        this.parsed = parsed;
    }

    public void setCurrentLocale(String currentLocale) {
        this.currentLocale = currentLocale;
    }
}
