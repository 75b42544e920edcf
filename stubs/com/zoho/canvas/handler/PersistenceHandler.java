// Stands in for the platform's canvas (layout designer): the product says which persistence handle stores canvases.
package com.zoho.canvas.handler;

import com.adventnet.persistence.Persistence;

public abstract class PersistenceHandler {

    public abstract Persistence getPersistenceHandle() throws Exception;

    /** The handle for one canvas; null means the general handle. */
    public abstract Persistence getPersistenceHandle(Long canvasId) throws Exception;
}
