/*
 * Runs ModuleListener's after-event handling for all non-delete events. For deletes it runs only
 * when the old bean passes isValidEntityBeanObject and its fetchIsDefault(null) value fails
 * isValidBoolean.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.ConsumableModuleBean;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.logging.Logger;

public class ConsumableModuleListener extends ModuleListener {

	private static final Logger LOGGER = Logger.getLogger(ConsumableModuleListener.class.getName());

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EventType type = event.getType();
		if (EventType.DELETE.equals(type)) {
			// Deletes carry only the old read-only bean, so the checks read from it rather than
			// from new_beanobj.
			ConsumableModuleBean productTypeBeanObject = (ConsumableModuleBean) event.old_ro_beanobj;
			if (CommonUtil.isValidEntityBeanObject(productTypeBeanObject)
					&& !CommonUtil.isValidBoolean(productTypeBeanObject.fetchIsDefault(null))) {
				super.afterDBEvent(event);
			}
		} else {
			super.afterDBEvent(event);
		}
	}
}
