/*
 * Gives the canvas framework its persistence handle by returning the shared notifying persistence
 * bean for general use.
 */
package com.calvodex.servicedesk.canvas;

import com.adventnet.persistence.Persistence;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.zoho.canvas.handler.PersistenceHandler;

public class CanvasPersistenceHandlerImpl extends PersistenceHandler {

	@Override
	public Persistence getPersistenceHandle() throws Exception {
		return SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION;
	}

	/**
	 * Returns null whatever canvas id is passed, so no per-canvas handle is provided.
	 */
	@Override
	public Persistence getPersistenceHandle(Long canvasId) throws Exception {
		return null;
	}
}
