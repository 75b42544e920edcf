/*
 * Prepares a timer stage's rule associations before add or update, and removes its own actions
 * after delete. For both the during-rules list and the after-rules list, an incoming association
 * whose rule id was already associated in the old bean is given that existing association id. When
 * the client supplied the list, each association's stage_rule_order is set from its position.
 * After a delete, the stage's non-reusable workflow actions are deleted.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TimerStageBean;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONArray;

public class TimerStageListener implements EntityListener {
	private static Logger logger = Logger.getLogger(TimerStageListener.class.getName());

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {

		EventType eventType = event.getType();
		Entity entity = event.request.entity;

		TimerStageBean oldBean = (TimerStageBean) event.old_ro_beanobj;
		TimerStageBean newBean = (TimerStageBean) event.new_beanobj;

		if (eventType == EventType.ADD || eventType == EventType.UPDATE) {
			JSONArray duringRules = newBean.getDuringRules();
			// On ADD the old bean is null, so the map is empty and no association id is reused.
			HashMap<Long, Long> ruleIdMap = getRuleIdMap(oldBean != null ? oldBean.getDuringRules() : null);
			if (duringRules != null) {
				for (int i = 0; i < duringRules.length(); i++) {
					EntityBeanObject associationEntityBean = (EntityBeanObject) duringRules.getJSONObject(i);
					if (associationEntityBean.has("rule") && associationEntityBean.getJSONObject("rule") != null) {
						Long ruleId = associationEntityBean.getJSONObject("rule").getLong("id");
						// Reusing the stored id makes the incoming association carry the id
						// already held for that rule.
						if (ruleIdMap.containsKey(ruleId)) {
							associationEntityBean.put("id", ruleIdMap.get(ruleId));
						}
					}
					if (newBean.isUserGivenField("during_rules")) {
						// The order is 1-based by array position, so the third association gets 3.
						// Lists the client did not send keep whatever order they already have.
						associationEntityBean.put("stage_rule_order", i + 1);
					}
				}
			}

			JSONArray afterRules = newBean.getAfterRules();
			ruleIdMap = getRuleIdMap(oldBean != null ? oldBean.getAfterRules() : null);
			if (afterRules != null) {
				for (int i = 0; i < afterRules.length(); i++) {
					EntityBeanObject associationEntityBean = (EntityBeanObject) afterRules.getJSONObject(i);
					if (associationEntityBean.has("rule") && associationEntityBean.getJSONObject("rule") != null) {
						Long ruleId = associationEntityBean.getJSONObject("rule").getLong("id");
						if (ruleIdMap.containsKey(ruleId)) {
							associationEntityBean.put("id", ruleIdMap.get(ruleId));
						}
					}
					if (newBean.isUserGivenField("after_rules")) {
						associationEntityBean.put("stage_rule_order", i + 1);
					}
				}
			}
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		if (EventType.DELETE.equals(event.getType())) {
			TimerStageBean oldBean = (TimerStageBean) event.old_ro_beanobj;
			ArrayList<Long> nonReusableActionIds = new ArrayList<>();  
			JSONArray actionsArray = oldBean.getActions();
			// A null or empty action list skips the delete call entirely.
			if(actionsArray != null && !actionsArray.isEmpty()) {
	        	actionsArray.forEach((action) -> {
	        		WFActionBean actionBean = (WFActionBean)action;
	        		if(!actionBean.getIsReusabe()) {
	        			nonReusableActionIds.add(actionBean.getId());
	        		}
	        	});
	        	WorkFlowRuleUtil.deleteWFActions(nonReusableActionIds);
	        }
		}

	}

	/**
	 * Builds a map from rule id to association id. The array is converted to plain maps, each
	 * nested rule object is reduced to its id, and entries lacking either id are skipped.
	 */
	private HashMap<Long, Long> getRuleIdMap(JSONArray rules) throws Exception {
		ArrayList ruleList = (rules != null && rules.length() > 0) ? (ArrayList) rules.toList() : new ArrayList();
		HashMap<Long, Long> ruleMap = new HashMap<>();
		ruleList.stream().forEach((ruleAssociation) -> {
			HashMap ruleAssociationMap = (HashMap) ruleAssociation;
			// computeIfPresent replaces "rule" with its id, or removes the key when the id is
			// absent. For example, {"id":12,"rule":{"id":40}} becomes {"id":12,"rule":40}, giving
			// the entry 40 -> 12.
			ruleAssociationMap.computeIfPresent("rule", (key, val) -> {
				return (val != null && (val instanceof HashMap) && ((HashMap) val).containsKey("id") && ((HashMap) val).get("id") != null)
						? ((HashMap) val).get("id")
						: null;
			});
			if (ruleAssociationMap.containsKey("rule") && ruleAssociationMap.get("rule") != null && ruleAssociationMap.containsKey("id") && ruleAssociationMap.get("id") != null) {
				Long ruleId = Long.valueOf(ruleAssociationMap.get("rule").toString());
				ruleMap.put(ruleId, ruleAssociationMap.containsKey("id") ? Long.valueOf(ruleAssociationMap.get("id").toString()) : null);
			}
		});
		return ruleMap;
	}

}
