/*
 * Reacts to timer changes after they are saved. Deactivating a timer removes its TimerSchedule
 * rows, and deleting a timer deletes the non-reusable workflow actions attached to its stages. The
 * before-event only logs operation info.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.bean.TimerBean;
import com.calvodex.sdpod.v3api.bean.TimerStageBean;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;

import org.json.JSONArray;

public class TimerListener implements EntityListener {
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(TimerListener.class.getSimpleName());

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		WF_LOGGER.logOperationInfo();
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EventType eventType = event.getType();
		// Schedules are deleted only when is_active changes from true to false; other updates
		// leave them untouched.
		if (eventType == EventType.UPDATE) {
			TimerBean oldBean = (TimerBean) event.old_ro_beanobj;
			TimerBean newBean = (TimerBean) event.new_beanobj;
			if (oldBean.getBoolean("is_active") && !newBean.getBoolean("is_active")) {
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("TimerSchedule", "TIMER_ID"), newBean.getId(), QueryConstants.EQUAL));
			}
		}
		if(EventType.DELETE.equals(eventType)) {
			TimerBean oldBean = (TimerBean) event.old_ro_beanobj;
			// Stages come from the pre-delete bean. Every non-reusable action id across all stages
			// is collected and deleted in one call, which runs even when the list is empty;
			// reusable actions are left in place.
			Object stages = oldBean.get("stages");
			ArrayList<Long> nonReusableActions = new ArrayList<>(); 
			if(stages != null ) {
				((JSONArray)stages).forEach((temp) -> {
					TimerStageBean stageBean = (TimerStageBean)temp;
					stageBean.getActions().forEach((tempAction) -> {
						WFActionBean actionBean = (WFActionBean)tempAction;
						if(!actionBean.getIsReusabe()) {
							nonReusableActions.add(actionBean.getId());
						}
					});
				});
				WorkFlowRuleUtil.deleteWFActions(nonReusableActions);
			}
		}
	}

}
