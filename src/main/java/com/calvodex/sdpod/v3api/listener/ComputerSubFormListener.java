/*
 * Handles bulk completion of add, update and delete events under every policy type by delegating
 * to AssetSubFormListener.
 */
package com.calvodex.sdpod.v3api.listener;

import java.util.logging.Logger;

public class ComputerSubFormListener extends AssetSubFormListener {
    
    private static final Logger LOGGER = Logger.getLogger(ComputerSubFormListener.class.getName());

    @Override
	@ListenerEvents({
        @ListenerEvent(eventType = EventType.DELETE, policyType = PolicyType.ALL),
        @ListenerEvent(eventType = EventType.UPDATE, policyType = PolicyType.ALL),
        @ListenerEvent(eventType = EventType.ADD, policyType = PolicyType.ALL) })
    public void bulkCompletionEvent(EntityEvent event) throws Exception {
        // The override exists only to attach these event annotations; its behaviour is the
        // parent's.
        super.bulkCompletionEvent(event);
    }

}
