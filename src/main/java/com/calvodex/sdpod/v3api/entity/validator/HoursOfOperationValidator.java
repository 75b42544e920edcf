/*
 * Validates an hours-of-operation bean. preProcess derives start_time and end_time from the hour
 * and minute fields; validate runs the inherited checks and then throws an SDPAPIException when
 * the times are inconsistent. The time check rejects a zero-length window, then walks the
 * break_hours entries sorted by order. Each break must start after the previous end and end after
 * it starts, but one step backwards past midnight is allowed when the window itself crosses
 * midnight. Break order values must be distinct and consecutive, the smallest no higher than 1,
 * and the last break must end before the window end unless that allowance is still unused.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;

public class HoursOfOperationValidator extends DefaultEntityValidator {
	private static final Logger LOGGER = Logger.getLogger(HoursOfOperationValidator.class.getName());

	public HoursOfOperationValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		super.preProcess(diff, currentBean);
		// Missing time fields default to 0 here and in validateHOPData, so a bean with no start or
		// end reads as 0:00-0:00 and is rejected as a zero-length window.
		Integer startHrs = currentBean.optInt("start_hours", 0);
		Integer startMins = currentBean.optInt("start_minutes", 0);
		Integer endHrs = currentBean.optInt("end_hours", 0);
		Integer endMins = currentBean.optInt("end_minutes", 0);
		currentBean.put("start_time", OperationalHourUtil.getInstance().getTime(startHrs, startMins));
		currentBean.put("end_time", OperationalHourUtil.getInstance().getTime(endHrs, endMins));
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// The inherited checks run first and their result is returned, but a failed time check
		// throws whatever that result was.
		boolean isValid = super.validate(diff, currentBean, apiRequest);
		if (!validateHOPData(currentBean)) {
			throw new SDPAPIException("hours", 4001);
		}
		return isValid;
	}
	

	private boolean validateHOPData(EntityBeanObject entityJSON) throws Exception {
		Integer startHrs = entityJSON.optInt("start_hours", 0);
		Integer startMins = entityJSON.optInt("start_minutes", 0);
		Integer endHrs = entityJSON.optInt("end_hours", 0);
		Integer endMins = entityJSON.optInt("end_minutes", 0);
		// Equal start and end, e.g. 9:00-9:00, is treated as an empty window.
		if (startHrs.equals(endHrs) && startMins.equals(endMins)) {
			return false;
		}
		JSONArray breakHrsArray = entityJSON.optJSONArray("break_hours");
		if (breakHrsArray != null && breakHrsArray.length() > 0) {
			ArrayList<EntityBeanObject> breakHrsBean = new ArrayList();
			for (int i = 0; i < breakHrsArray.length(); i++) {
				// The cast requires each array element to already be an EntityBeanObject; any
				// other JSON type fails with ClassCastException.
				breakHrsBean.add((EntityBeanObject) breakHrsArray.opt(i));
			}
			// Breaks are compared in order-value sequence, not array position, so the chain below
			// checks neighbours by order.
			breakHrsBean.sort((first, second) -> Integer.compare(first.optInt("order"), second.optInt("order")));
			// A single backwards-in-time allowance exists only for windows that cross midnight.
			// Whichever check below first sees time going backwards uses it up, and any later
			// backwards step fails.
			Boolean isOverflow = false;
			if (startHrs > endHrs || (startHrs.equals(endHrs) && startMins > endMins)) { // Handling overflow cases. Ex: HOP times: 10:00 PM - 6:00 AM.
				isOverflow = true;
			}
			// The first break is compared with the window start, so it must begin strictly after
			// it: with a 9:00 start, a break at 9:00 fails.
			Integer prev_end_hours = startHrs;
			Integer prev_end_minutes = startMins;
			List<Integer> orderIds = new ArrayList();
			for (EntityBeanObject breakObj : breakHrsBean) {
				Integer break_start_hours = breakObj.optInt("break_start_hours");
				Integer break_start_minutes = breakObj.optInt("break_start_minutes");
				Integer break_end_hours = breakObj.optInt("break_end_hours");
				Integer break_end_minutes = breakObj.optInt("break_end_minutes");
				orderIds.add(breakObj.optInt("order"));
				if (break_start_hours.equals(break_end_hours) && break_start_minutes.equals(break_end_minutes)) { // Checking break start and end times are equal
					return false;
				}
				if (break_start_hours < prev_end_hours || (break_start_hours.equals(prev_end_hours) && break_start_minutes <= prev_end_minutes)) { // Checking previous break end time and current break start time and current break start time itself
					// Example: window 22:00-6:00 with a break at 1:00-1:30. The break starts
					// before 22:00, so the allowance is used here, and a later break starting
					// before 1:30 then fails.
					if (Boolean.TRUE.equals(isOverflow)) {
						isOverflow = false;
					}
					else {
						return false;
					}
				}
				if (break_start_hours > break_end_hours || (break_start_hours.equals(break_end_hours) && break_start_minutes > break_end_minutes)) { // If Condition for both overflow and non-overflow of break times.
					// Example: window 22:00-6:00 with a single break at 23:30-0:30. The start
					// check passed because 23:30 is after 22:00, and the break's own wrap uses the
					// allowance here.
					if (Boolean.TRUE.equals(isOverflow)) {
						isOverflow = false;
					}
					else {
						return false;
					}
				}
				// The current break's end becomes the lower bound for the next break's start.
				prev_end_hours = break_end_hours;
				prev_end_minutes = break_end_minutes;
			}
			List<Integer> uniqueOrderIds = orderIds.stream().distinct().collect(Collectors.toList());
			// Compares the distinct count with the raw array length, so two breaks that both have
			// order 1 fail.
			if (uniqueOrderIds.size() != breakHrsArray.length()) {
				LOGGER.log(Level.SEVERE, "Duplicate entries available in order Ids of break array");
				return false;
			}
			Collections.sort(uniqueOrderIds);
			// The smallest order must be at most 1, so 0,1,2 and 1,2 pass but 2,3 fails.
			if (uniqueOrderIds.get(0) > 1) {
				LOGGER.log(Level.SEVERE, "Order Id of first break is invalid");
				return false;
			}
			// Each sorted value must be exactly one more than the one before it, so 1,2,4 fails.
			boolean isSequential = IntStream.range(1, uniqueOrderIds.size()).allMatch(i -> (uniqueOrderIds.get(i) == uniqueOrderIds.get(i - 1) + 1));
			if (!isSequential) {
				LOGGER.log(Level.SEVERE, "Order Ids are not sequential");
				return false;
			}
			
			// Checking last break end hours and minutes as above for loop doesn't consider last break end time
			EntityBeanObject lastBreak = breakHrsBean.get(breakHrsBean.size() - 1);
			// After sorting, the last entry is the break with the highest order.
			Integer break_end_hours = lastBreak.optInt("break_end_hours");
			Integer break_end_minutes = lastBreak.optInt("break_end_minutes");
			// The last break must end strictly before the window end, so a break ending at 17:00
			// fails for a window ending at 17:00. If the allowance is unused, the check is
			// skipped: in window 22:00-6:00, a break at 23:00-23:30 ends after 6:00 yet passes.
			if (break_end_hours > endHrs || break_end_hours.equals(endHrs) && break_end_minutes >= endMins) { // Checking last break end time and HOP end time
				if (!Boolean.TRUE.equals(isOverflow)) {
					return false;
				}
			}	
		}
		return true;
	}
}
