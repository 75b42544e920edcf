/*
 * Validates and normalises operational hour entities before they are stored. preProcess rewrites
 * the associated sites, groups and regions lists to drop repeats and entries already covered by a
 * broader association. validate runs a fixed chain of checks on week days, dates, associations and
 * linked special operational hours, and ends with three private helpers. Each check throws
 * SDPAPIException at the first breach, so the order of checks decides which error a request
 * reports. validateDayOverlap and validateExceptionHoursOfOperation share one test: a shift whose
 * end is before its start runs past midnight and must end before the next day starts.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.iam.xss.IAMEncoder;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hooks into the DefaultEntityValidator lifecycle by overriding preProcess and validate; each
 * override first runs the superclass version.
 */
public class OperationalHourValidator extends DefaultEntityValidator{

    public OperationalHourValidator(Entity entity) {
        super(entity);
    }

    /**
     * Removes repeats from the associations in place on currentBean. Sites are handled first so
     * that siteIDs can then filter groups and be reduced by regions. When any region is present,
     * the site list is rebuilt from whatever ids remain in siteIDs. Lists that are absent or empty
     * are left untouched.
     */
    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        super.preProcess(diff, currentBean);
        // Holds every kept site id. A site with id -1 is recorded as null so it can be told apart
        // and restored to -1 when sites are rebuilt from this set.
        HashSet<Long> siteIDs= new HashSet<>();
        JSONArray associatedSites = currentBean.optJSONArray("associated_sites");
        if(associatedSites!=null && associatedSites.length() > 0){
            JSONArray newSiteArray = new JSONArray();
            for(int i=0; i< associatedSites.length(); i++){
                JSONObject site = associatedSites.getJSONObject(i);
                // A site id already seen is skipped, so only the first entry for each id survives.
                if(siteIDs.contains(site.getLong("id"))){
                    continue;
                } else if(site.getLong("id") == -1L){
                    newSiteArray.put(site);
                    siteIDs.add(null);
                } else {
                    newSiteArray.put(site);
                    siteIDs.add(site.getLong("id"));
                }
            }
            currentBean.put("associated_sites",newSiteArray);
        }
        JSONArray associatedGrps = currentBean.optJSONArray("associated_groups");
        if(associatedGrps !=null && associatedGrps.length() > 0){
            JSONArray newGroupArray = new JSONArray();
            HashSet<Long> groupIds = new HashSet<>();
            for(int i=0; i< associatedGrps.length(); i++){
                JSONObject group  = associatedGrps.optJSONObject(i);
                // The group-to-site map is fetched from TechSiteMappingUtil on each pass; a group
                // with no entry keeps siteID as null.
                HashMap<Long,Long> grpVsSite = TechSiteMappingUtil.getInstance().getGroupVsSite();
                Long siteID = null;
                if(grpVsSite!=null && grpVsSite.containsKey(group.getLong("id"))) {
                    siteID = grpVsSite.get(group.getLong("id"));
                }
                // A group is dropped when its id repeats or when the site it maps to is already
                // associated directly. For example, group 5 mapped to site 12 is removed if site
                // 12 was kept above.
                if(groupIds.contains(group.getLong("id")) || siteIDs.contains(siteID)){
                    continue;
                } else{
                    newGroupArray.put(group);
                    groupIds.add(group.getLong("id"));
                }
            }
            currentBean.put("associated_groups",newGroupArray);
        }
        JSONArray associatedRegions =currentBean.optJSONArray("associated_regions");
        if(associatedRegions!=null && associatedRegions.length() > 0){
            HashSet<Long> regionIds = new HashSet<>();
            JSONArray newRegionArray = new JSONArray();
            for(int i=0;i< associatedRegions.length();i++){
                JSONObject region  = associatedRegions.optJSONObject(i);
                Long regionId = region.getLong("id");
                // Sites that belong to a region are taken out of siteIDs, so a site covered by a
                // region is not also listed on its own. This runs before the repeated-region test,
                // so a repeated region only repeats the removal.
                ArrayList<Long> regionAssoSiteIds = OperationalHourUtil.getInstance().getAssociatedSitesForRegion(regionId);
                if(regionAssoSiteIds.size() > 0 && siteIDs.size() > 0){
                    siteIDs.removeAll(regionAssoSiteIds.stream().collect(Collectors.toList()));
                }
                // Only the first occurrence of each region id is kept in newRegionArray.
                if(regionIds.contains(regionId)){
                    continue;
                }
                regionIds.add(regionId);
                newRegionArray.put(region);
            }
            currentBean.put("associated_regions",newRegionArray);
            // The site list is rebuilt as fresh site beans carrying only an id, in HashSet
            // iteration order rather than input order. Other fields of the original site objects
            // are not carried over.
            if(siteIDs.size() > 0){
                JSONArray newSitesArr = new JSONArray();
                Iterator<Long> itr = siteIDs.iterator();
                while(itr.hasNext()){
                    EntityBeanObject siteObj = EntityBeanObject.getNewBeanObject(Entity.getByName("site"));
                    Long siteValue    = itr.next();
                    // Turns the null marker back into -1, matching how the -1 site was recorded.
                    siteValue =siteValue==null?-1L:siteValue;
                    siteObj.put("id",siteValue);
                    newSitesArr.put(siteObj);
                }

                currentBean.put("associated_sites",newSitesArr);
            }else{
                // Every site was covered by a region, so the association becomes an empty array.
                currentBean.put("associated_sites",new JSONArray());
            }
        }

    }

    /**
     * Runs the superclass checks, then the operational-hour rules in a set order; true is returned
     * only when all pass. weekDayMap is built from the days array here and later read by
     * validateDayOverlap and validateExceptionRules, so those calls must stay after the days loop.
     */
    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {

        boolean valid = super.validate(diff,currentBean,apiRequest);
        if (!valid) {
            // To return error if any
            return false;
        }

        // While an instance-level backup restore is flagged in MDHThreadLocal, all
        // operational-hour checks are skipped and the bean is accepted as is.
        if (MDHThreadLocal.getAdditionalInfo("IS_INSTANCE_LEVEL_BACKUP_RESTORE_IN_PROGRESS") != null) {
            return Boolean.TRUE;
        }
        final String FIELD_START_HOURS = "start_hours";
        final String FIELD_START_MINUTES = "start_minutes";
        final String FIELD_END_HOURS = "end_hours";
        final String FIELD_END_MINUTES = "end_minutes";

        JSONArray dop = currentBean.optJSONArray("days");
        // noWorking starts true and is only cleared inside the days loop, so a missing days array
        // also leads to the no-working-days error below.
        boolean noWorking = true;
        boolean isStandard = false;
        // The standard times are taken from the first day whose hours are standard, and every
        // later standard day must match them exactly.
        Integer stnd_start_hours = null, stnd_start_minutes = null, stnd_end_hours = null, stnd_end_minutes = null;
        HashMap<String, EntityBeanObject> weekDayMap = new HashMap<>();

        if (dop != null) {
            List<String> weekdaysList = new ArrayList<>(Arrays.asList("MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY","SATURDAY","SUNDAY"));
            for (Object dayObj : dop) {
                EntityBeanObject day = (EntityBeanObject) dayObj;
                // optBoolean returns false when is_working is absent, so such a day counts as
                // non-working and must then carry no hours.
                Boolean isWorking = day.optBoolean("is_working");
                EntityBeanObject hop = (day.optJSONObject("hours") != null) ? (EntityBeanObject) day.opt("hours") : null;

                if(isWorking && hop==null){
                    throw new SDPAPIException("invalid.working.day.config", new Object[]{SDPAPIUtil.getI18NString(OperationalHourUtil.weekDaysI18NKeys.get(day.optString("week_day").toLowerCase()))} ,APICodes.CodeEnum.MANDATORY_FIELD.getCode(),"hours");
                }

                if(!isWorking && hop!=null){
                    throw new SDPAPIException("invalid.nonworking.hop", new Object[]{SDPAPIUtil.getI18NString(OperationalHourUtil.weekDaysI18NKeys.get(day.optString("week_day").toLowerCase()))} ,APICodes.CodeEnum.MANDATORY_FIELD.getCode(),"hours");
                }

                if (hop != null) {
                    isStandard = hop.has("is_standard") ? hop.optBoolean("is_standard"): true; // If not set by default standard time will be used in that case if we check for hop.opt("is_standard") used to return false.
                    int end_minutes = hop.optInt(FIELD_END_MINUTES);

                    if(isStandard && stnd_start_hours == null){
                        stnd_start_hours = hop.optInt(FIELD_START_HOURS);
                        stnd_start_minutes = hop.optInt(FIELD_START_MINUTES);
                        stnd_end_hours = hop.optInt(FIELD_END_HOURS);
                        stnd_end_minutes = end_minutes;
                    }

                    // Example: if Monday is standard 9:00-18:00 and Tuesday is standard
                    // 9:00-17:30, end_minutes differs (0 vs 30) and the request fails naming
                    // Tuesday. Non-standard days are not compared.
                    if (stnd_start_hours != null && isStandard && !(stnd_start_hours.equals(hop.optInt(FIELD_START_HOURS)) && stnd_start_minutes.equals(hop.optInt(FIELD_START_MINUTES)) && stnd_end_hours.equals(hop.optInt(FIELD_END_HOURS)) && stnd_end_minutes.equals(end_minutes))) {
                        throw new SDPAPIException("site.day.standard.time.not.equal", new Object[]{SDPAPIUtil.getI18NString(OperationalHourUtil.weekDaysI18NKeys.get(day.optString("week_day").toLowerCase()))}, 4001, "hours");
                    }

                }
                String weekDayName = day.optString("week_day");
                // Each supplied day name is struck off the list of seven and put in weekDayMap,
                // where a repeated day overwrites the earlier one.
                weekdaysList.remove(weekDayName);
                weekDayMap.put(weekDayName, day);
                if (noWorking && isWorking) {
                    noWorking = false;
                }
            }
            // Any name left over is a day that was never supplied. Because seven entries are
            // expected, a repeated day leaves another one missing and lands here. The leftover
            // names are passed as the message argument.
            if (weekdaysList.size() > 0) {
                throw new SDPAPIException("duplicate.week.days.found", new Object[]{weekdaysList}, APICodes.CodeEnum.MANDATORY_FIELD.getCode(), "week_day");
            }
        }

        if (noWorking) {
            throw new SDPAPIException("ophour.no.site.working.days.available", 4001);
        }

        // A base operational hour cannot be created through ADD.
        if (EntityOperation.ADD.equals(apiRequest.operation) && currentBean.optBoolean("is_base")){
            throw new SDPAPIException("invalid.default.oh", 4001);
        }

        // Date rules run on ADD or when either date changes. A special entry needs both dates, a
        // start no later than its end, and a span of at most 15778476000 ms (about 182.6 days). A
        // regular entry must have both dates null. A zero date value counts as missing.
        if (EntityOperation.ADD.equals(apiRequest.operation) || (diff!=null && (diff.containsKey("start_date") || diff.containsKey("end_date")))) {
            if (currentBean.optBoolean("is_special")) {
                if(currentBean.isNull("end_date") || currentBean.isNull("start_date") || (currentBean.getDateTimeValue("end_date") == 0) || (currentBean.getDateTimeValue("start_date") == 0)){
                    throw new SDPAPIException("mandatory.specialoh.dates", 4001);
                }

                Long scheduledStartDate = currentBean.getDateTimeValue("start_date");
                Long scheduledEndDate = currentBean.getDateTimeValue("end_date");

                if (scheduledStartDate > scheduledEndDate) {
                    throw new SDPAPIException("operationalhour.api.error.schdate", 4001);
                } else if (scheduledEndDate - scheduledStartDate > 15778476000L) { //6 months
                    throw new SDPAPIException("operationalhour.api.error.schdate.duration", 4001);
                }

            } else {
                // For a regular entry, setting either date alone already fails, since both must be
                // null.
                if(!(currentBean.isNull("end_date") && currentBean.isNull("start_date"))){
                    throw new SDPAPIException("regular.oh.scheduled.date.error", 4001);
                }
            }
        }

        // Counts each association list, giving 0 when the key is absent or null. The three rules
        // below use the sum: special entries must have none, regular non-base entries need at
        // least one, and base entries must have none.
        Integer grpSize =  currentBean.has("associated_groups") && !currentBean.isNull("associated_groups") ? currentBean.optJSONArray("associated_groups").length() : 0;
        Integer siteSize=  currentBean.has("associated_sites") && !currentBean.isNull("associated_sites") ? currentBean.optJSONArray("associated_sites").length() : 0;
        Integer regionSize = currentBean.has("associated_regions") && !currentBean.isNull("associated_regions") ? currentBean.optJSONArray("associated_regions").length() : 0;

        if(currentBean.optBoolean("is_special") && (grpSize+siteSize+regionSize) > 0){
            throw new SDPAPIException("operationalhour.api.error.associate.soh.sg", 4001);
        }

        if(!currentBean.optBoolean("is_special") && (currentBean.isNull("is_base") || !currentBean.optBoolean("is_base")) &&  (grpSize+siteSize+regionSize == 0)){
            throw new SDPAPIException("operationalhour.api.error.associate.oh.sg", 4001);
        }

        if(!currentBean.isNull("is_base") && currentBean.optBoolean("is_base") && (grpSize+siteSize+regionSize > 0)){
            throw new SDPAPIException("operationalhour.api.error.associate.base", 4001);
        }
        // is_recurring is accepted only on special entries.
        if(!currentBean.optBoolean("is_special") && (currentBean.optBoolean("is_recurring"))){
            throw new SDPAPIException(4001,"is_recurring");
        }

        // A special entry must be linked to at least one operational hour through
        // associated_operational_hours.
        Integer assocSize =  currentBean.has("associated_operational_hours") && !currentBean.isNull("associated_operational_hours") ? currentBean.optJSONArray("associated_operational_hours").length() : 0;
        if(currentBean.optBoolean("is_special") && assocSize < 1){
            throw new SDPAPIException("operationalhour.api.error.associate.soh.oh", 4001);
        }

        // Checked on ADD or when the special list or recurrence changes. A regular entry's special
        // operational hours are collected, each marked partial and not filled, then sorted by
        // start_date. When there are two or more, they are checked for schedule conflicts. A
        // special entry may not carry any.
        if(EntityOperation.ADD.equals(apiRequest.operation) || (diff!=null && (diff.containsKey("special_operational_hours") || diff.containsKey("is_recurring"))) ) {
            if (!currentBean.optBoolean("is_special") && currentBean.optJSONArray("special_operational_hours") != null) {
                JSONArray sohArr = currentBean.optJSONArray("special_operational_hours");
                ArrayList<EntityBeanObject> specialOHList = new ArrayList<>();
                for (int i = 0; i < sohArr.length(); ++i) {
                    EntityBeanObject eobj = (EntityBeanObject) sohArr.opt(i);
                    eobj.setPartialObject(true);
                    eobj.setNotFilled(true);
                    eobj.opt("associated_operational_hours");
                    specialOHList.add(eobj);
                }

                // With a single entry there is nothing to conflict with, so neither the is_special
                // test nor the conflict check runs.
                if (specialOHList.size() > 1) {
                    specialOHList.sort((soh1, soh2) -> {
                        return Long.compare(soh1.getDateTimeValue("start_date"), soh2.getDateTimeValue("start_date"));
                    });

                    for(int i = 0; i < specialOHList.size(); ++i) {
                        if (!specialOHList.get(i).optBoolean("is_special")) {
                            throw new SDPAPIException("operationalhour.api.error.associate.oh", 4001);
                        }
                    }

                    // Receives the list already in ascending start_date order.
                    OperationalHourUtil.getInstance().checkAndThrowErrorOnScheduleConflicts(specialOHList);
                }
            } else if (!currentBean.isNull("special_operational_hours") && currentBean.optJSONArray("special_operational_hours").length() > 0) {
                throw new SDPAPIException(4001);
            }
        }

        // For a special entry, each newly linked operational hour is loaded and checked. It must
        // not itself be special, must hold fewer than MAX_SOH_OH_ASSOCIATION special entries, and
        // its special entries plus this one must not clash in schedule. A regular entry may not
        // link operational hours at all.
        if (EntityOperation.ADD.equals(apiRequest.operation) || (diff != null && (diff.containsKey("is_recurring") || diff.containsKey("associated_operational_hours") || diff.containsKey("end_date") || diff.containsKey("start_date")))) {
            if (currentBean.optBoolean("is_special")) {
                HashSet<Long> newIds = null;
                // On ADD or a date or recurrence change, every linked id is checked because this
                // entry's schedule is new. When only the links changed, just the ids added since
                // the old value are checked; for example, old {1,2} and new {2,3} leaves {3}.
                if (EntityOperation.ADD.equals(apiRequest.operation) || diff.containsKey("is_recurring") || diff.containsKey("end_date") || diff.containsKey("start_date")) {
                    newIds = new HashSet<>((Collection) StreamSupport.stream(currentBean.optJSONArray("associated_operational_hours").spliterator(), false).map((obj) -> {
                        return ((EntityBeanObject) obj).getId();
                    }).collect(Collectors.toList()));
                } else {
                    JSONArray oldVal = (JSONArray) diff.get("associated_operational_hours").getOldValue();
                    JSONArray newVal = (JSONArray) diff.get("associated_operational_hours").getNewValue();
                    HashSet<Long> oldIds = new HashSet<>((Collection) StreamSupport.stream(oldVal.spliterator(), false).map((obj) -> {
                        return ((EntityBeanObject) obj).getId();
                    }).collect(Collectors.toList()));
                    newIds = new HashSet<>((Collection) StreamSupport.stream(newVal.spliterator(), false).map((obj) -> {
                        return ((EntityBeanObject) obj).getId();
                    }).collect(Collectors.toList()));
                    newIds.removeAll(oldIds);
                }

                Iterator<Long> idIterator = newIds.iterator();
                while (idIterator.hasNext()) {
                    Long id = idIterator.next();
                    // Loads the linked operational hour by id through
                    // EntityBeanUtil.getTempObject.
                    EntityBeanObject newOH = EntityBeanUtil.getTempObject("operational_hour", id);
                    if (newOH.optBoolean("is_special")) {
                        throw new SDPAPIException("operationalhour.api.error.associate.soh", new Object[]{IAMEncoder.encodeHTML(newOH.optString("name"))}, 4001, "special_operational_hours");
                    }

                    JSONArray sohArr = newOH.optJSONArray("special_operational_hours");
                    if (sohArr != null) {
                        // The limit test uses the count already stored on the linked entry, before
                        // this entry is added.
                        if (sohArr.length() >= OperationalHourUtil.MAX_SOH_OH_ASSOCIATION) {
                            String errorKey = "oh.soh.association.max.limit";
                            throw new SDPAPIException(errorKey, 4001, "associated_operational_hours");
                        }

                        ArrayList<EntityBeanObject> sohList = new ArrayList<>();

                        for (int i = 0; i < sohArr.length(); ++i) {
                            sohList.add((EntityBeanObject) sohArr.opt(i));
                        }

                        if (!sohList.isEmpty()) {
                            // When this entry's own dates or recurrence changed, its stored copy
                            // is removed from the linked entry's list by id, so the old schedule
                            // is not compared against the new one.
                            if (diff != null && (diff.containsKey("end_date") || diff.containsKey("start_date") || diff.containsKey("is_recurring"))) {
                                int index = -1;

                                for (int i = 0; i < sohList.size(); ++i) {
                                    if (currentBean.getId().equals(sohList.get(i).getId())) {
                                        index = i;
                                        break;
                                    }
                                }

                                if (index != -1) {
                                    sohList.remove(index);
                                }
                            }

                            // The current bean is appended with its new dates, and the list is
                            // sorted by start_date before the conflict check, as in the earlier
                            // block.
                            sohList.add(currentBean);
                            sohList.sort((soh1, soh2) -> {
                                return Long.compare(soh1.getDateTimeValue("start_date"), soh2.getDateTimeValue("start_date"));
                            });
                            OperationalHourUtil.getInstance().checkAndThrowErrorOnScheduleConflicts(sohList);
                        }
                    }
                }
            } else if (!currentBean.isNull("associated_operational_hours") && currentBean.optJSONArray("associated_operational_hours").length() > 0) {
                // Linked operational hours are rejected on a regular entry whenever the list is
                // non-empty.
                throw new SDPAPIException(4001, "associated_operational_hours");
            }
        }

        //Checking continuous days should not have overlapping operation hours
        validateDayOverlap(weekDayMap);

        //Validate Exception rule
        validateExceptionRules(currentBean, weekDayMap);

        //Validate Hour of operation
        validateHOP(currentBean,apiRequest);

        return true;
    }


    /**
     * Checks ids inside the hours of each working day. On ADD, neither the hours nor any break may
     * carry an id, and breaks with ids need hours with an id. The map from hours id to break ids
     * is then passed with the bean id to OperationalHourUtil.checkForInvalidHOPData. Hours are
     * read without a null check, relying on validate having already required hours on every
     * working day.
     */
    private void validateHOP(EntityBeanObject currentBean,APIRequest apiRequest) throws Exception{
        JSONArray daysArr = currentBean.optJSONArray("days");
        HashMap<Long,HashSet> hopvsBreak = new HashMap<>();
        for(int i = 0; i< daysArr.length(); i++){
            EntityBeanObject dayObj = (EntityBeanObject) daysArr.optJSONObject(i);
            if(dayObj.optBoolean("is_working")){
                EntityBeanObject hop = (EntityBeanObject) dayObj.optJSONObject("hours");
                HashSet<Long> breakIds = new HashSet<>();
                if(hop.has("break_hours") && hop.optJSONArray("break_hours") !=null){
                    JSONArray breakHrs =  hop.optJSONArray("break_hours");
                    if(breakHrs != null && breakHrs.length() > 0){
                        // Only breaks carrying a non-null id are gathered; new breaks without ids
                        // are ignored here.
                        breakIds = (HashSet)StreamSupport.stream(breakHrs.spliterator(),false).filter((obj)->{
                            return ((EntityBeanObject)obj).has("id") && ((EntityBeanObject)obj).getId()!=null;
                        }).map((obj)->{
                            return ((EntityBeanObject)obj).getId();
                        }).collect(Collectors.toCollection(HashSet::new));
                    }
                }

                // Example: on ADD, hours {id: 10} or a break {id: 4} fails with code 4022 on field
                // hours.
                if(( hop.getId()!=null || !breakIds.isEmpty()) && EntityOperation.ADD.equals(apiRequest.operation)){
                    throw new SDPAPIException(4022,"hours");
                }
                // Outside ADD, existing breaks (with ids) must sit under existing hours (with an
                // id).
                if(hop.getId()==null && !breakIds.isEmpty()){
                    throw new SDPAPIException(4001,"break_hours");
                }
                // Hours without an id are new and are not sent to the util check. A later day with
                // the same hours id replaces the earlier entry in the map.
                if(hop.getId() != null){
                    hopvsBreak.put(hop.getId(),breakIds);
                }
            }
        }
        OperationalHourUtil.getInstance().checkForInvalidHOPData(currentBean.getId(),hopvsBreak);
    }

    /**
     * Compares each pair of adjacent working days, with Sunday wrapping to Monday, and rejects an
     * overnight shift that runs into the next day's start. Days absent from the map or not working
     * are skipped.
     */
    private void validateDayOverlap(HashMap<String, EntityBeanObject> weekDayMap) throws Exception {
        final String FIELD_START_HOURS = "start_hours";
        final String FIELD_START_MINUTES = "start_minutes";
        final String FIELD_END_HOURS = "end_hours";
        final String FIELD_END_MINUTES = "end_minutes";

        if (!weekDayMap.isEmpty()) {
            List<String> weekOrder = Arrays.asList("MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY","SATURDAY","SUNDAY");
            for (int i = 0; i < weekOrder.size(); i++) {
                // The modulo makes SUNDAY (index 6) pair with MONDAY (index 0).
                String dayName = weekOrder.get(i), nextDayName = weekOrder.get((i + 1) % (weekOrder.size()));
                if (weekDayMap.containsKey(dayName) && weekDayMap.containsKey(nextDayName)) {
                    EntityBeanObject day = weekDayMap.get(dayName), nextDay = weekDayMap.get(nextDayName);
                    if (day.optBoolean("is_working") && nextDay.optBoolean("is_working")) {
                        EntityBeanObject dayHours = (EntityBeanObject) day.opt("hours"), nextDayHours = (EntityBeanObject) nextDay.opt("hours");
                        // optBoolean gives false for a missing is_standard here, unlike validate,
                        // which treats a missing flag as true, so hours without the flag are
                        // always compared.
                        if (!dayHours.optBoolean("is_standard") || !nextDayHours.optBoolean("is_standard")) {  // If atleast one of the days have non standard time, we should check if the timing conflicting
                            // Times are minutes since midnight, with missing fields counting as 0.
                            // Example: Friday 22:00-06:00 gives start 1320 and end 360. If
                            // Saturday starts at 05:00 (300), then 360 >= 300 and the overlap
                            // error names both days; a 07:00 start (420) passes.
                            Integer dayStart = dayHours.optInt(FIELD_START_HOURS,0)*60 + dayHours.optInt(FIELD_START_MINUTES,0),
                                    dayEnd = dayHours.optInt(FIELD_END_HOURS,0)*60 + dayHours.optInt(FIELD_END_MINUTES,0),
                                    nextDayStart = nextDayHours.optInt(FIELD_START_HOURS,0)*60 + nextDayHours.optInt(FIELD_START_MINUTES,0);
                            if (dayEnd < dayStart && dayEnd >= nextDayStart) { // If the day's end time exceeds the range of individual start time and end time, it should be checked for atleast less than the next days start time
                                throw new SDPAPIException("ophour.overlap.error", new Object[]{SDPAPIUtil.getI18NString(OperationalHourUtil.weekDaysI18NKeys.get(dayName.toLowerCase())), SDPAPIUtil.getI18NString(OperationalHourUtil.weekDaysI18NKeys.get(nextDayName.toLowerCase()))}, 4001, "hours");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Validates exception_rules against each other and against the regular week in weekDayMap.
     * Rules are indexed by the key "weekNumber:weekDay". Repeats, alternate rules (week number 7)
     * mixed with numbered weeks, alternate rules without a start date, and overnight overlaps are
     * rejected. An alternate rule's start_date may be rewritten in place.
     */
    private void validateExceptionRules(EntityBeanObject currentBean, HashMap<String, EntityBeanObject> weekDayMap) throws Exception{
        JSONArray exceptionRules = currentBean.optJSONArray("exception_rules");

        if (exceptionRules != null && exceptionRules.length() > 0) {
            // HashMap with key as weekNumber and week day, with the values having their rules
            HashMap<String, EntityBeanObject> exceptionMap = new HashMap<>();
            // Inverts OperationalHourUtil.weekDayMap so a day number gives its name for messages.
            // The lookups below pass weekDay + 1, with 7 wrapping to 1.
            Map<Integer, String> mapInversed = OperationalHourUtil.weekDayMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
            // Validating for duplications under a given week of month
            for (Object obj : exceptionRules) {
                EntityBeanObject rule = (EntityBeanObject) obj;
                Integer weekDay = rule.optInt("week_day");
                // week_number is expanded by OperationalHourUtil.uncompressData into the
                // individual week numbers the rule covers, and one map entry is made per week.
                ArrayList<Integer> weekNumbers = OperationalHourUtil.uncompressData(rule.optString("week_number"), true);
                for (Integer i : weekNumbers) {
                    // Two rules covering the same week number and weekday fail. For example, rules
                    // with weeks {1,3} and {3}, both on day 2, clash at key "3:2".
                    if (exceptionMap.containsKey(i + ":" + weekDay)) {
                        String weekDayName = (weekDay == 7 ? mapInversed.get(1) : mapInversed.get(weekDay + 1));
                        throw new SDPAPIException("ohhour.invalid.exception.rule", new Object[]{SDPAPIUtil.getI18NString(OperationalHourUtil.weekDaysI18NKeys.get(weekDayName.toLowerCase()))}, 4001, "exception_rules");
                    }
                    exceptionMap.put(i + ":" + weekDay, rule);
                }
            }

            // Validating if the user has configured a alternate rule, no other rule should be configured under a specific
            for (int i = 1; i < 8; i++) {
                // If all week days, mean alternate rules, the rule should have only one configured day, and the start date should match the day of the configured day
                if (exceptionMap.containsKey(7 + ":" + i)) {
                    // An alternate rule for weekday i excludes any rule for weeks 1 to 6 on that
                    // same weekday.
                    for (int j = 1; j < 7; j++) {
                        if (exceptionMap.containsKey(j + ":" + i)) {
                            String weekDayName = (i == 7 ? mapInversed.get(1) : mapInversed.get(i + 1));
                            // Check if other rules present
                            throw new SDPAPIException("ohhour.alternate.normal.week.error", new Object[]{SDPAPIUtil.getI18NString(OperationalHourUtil.weekDaysI18NKeys.get(weekDayName.toLowerCase()))}, 4001, "exception_rules");
                        }
                    }
                    EntityBeanObject rule = exceptionMap.get(7 + ":" + i);
                    // An alternate rule needs a positive start_date; a JSON null, missing or
                    // non-positive value fails.
                    if (JSONObject.NULL.equals(rule.opt("start_date")) || rule.getDateTimeValue("start_date") == null || rule.getDateTimeValue("start_date") <= 0) {
                        String weekDayName = (i == 7 ? mapInversed.get(1) : mapInversed.get(i + 1));
                        // start date should be mentioned for alternate rules
                        throw new SDPAPIException("alternate.exception.mandatory.startdate", new Object[]{SDPAPIUtil.getI18NString(OperationalHourUtil.weekDaysI18NKeys.get(weekDayName.toLowerCase()))}, 4001, "exception_rules");
                    } else {
                        // Reads the start date in the default time zone via Calendar and compares
                        // its weekday with i, where DayOfWeek.of(i) maps 1 to Monday through 7 to
                        // Sunday.
                        Calendar cal = Calendar.getInstance();
                        JSONObject startDate = rule.optJSONObject("start_date");
                        cal.setTimeInMillis(startDate.optLong("value"));
                        LocalDate date = LocalDate.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
                        if (DayOfWeek.of(i).compareTo(date.getDayOfWeek()) != 0) {
                            // A mismatched date moves to the Sunday on or before it, plus i days.
                            // For example, i = 1 with a Wednesday the 10th goes to Sunday the 7th
                            // plus 1, Monday the 8th; i = 7 lands on the Sunday after the date.
                            // Calendar.set keeps the time of day, and the new millis are written
                            // back into the rule's start_date object.
                            LocalDate firstDayOfWeek = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
                            firstDayOfWeek = firstDayOfWeek.plusDays(i);
                            cal.set(firstDayOfWeek.getYear(), firstDayOfWeek.getMonthValue() - 1, firstDayOfWeek.getDayOfMonth());
                            startDate.put("value", cal.getTimeInMillis());
                            rule.put("start_date", startDate);
                        }
                    }
                }
            }

            // Validating the each configured week's week days are not overlapping.

            List<String> weekOrder = Arrays.asList("MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY","SATURDAY","SUNDAY");
            // Numbered weeks 1 to 6 are checked for each weekday that has a rule.
            for (int i = 1; i < 7; i++) {
                for (int j = 1; j < 8; j++) {
                    if (exceptionMap.containsKey(i + ":" + j)) {
                        // Process the individual days
                        validateExceptionHoursOfOperation(weekDayMap, weekOrder, exceptionMap, i, j, exceptionMap.get(i + ":" + j));
                    }
                }
            }
            // An alternate rule covers every week, so it is checked as if placed in each week
            // number 1 to 7 on its weekday.
            for (int i = 1; i < 8; i++) {
                if (exceptionMap.containsKey(7 + ":" + i)) {
                    for (int j = 1; j < 8; j++) {
                        validateExceptionHoursOfOperation(weekDayMap, weekOrder, exceptionMap, j, i, exceptionMap.get(7 + ":" + i));
                    }
                }
            }

        }
    }

    /**
     * Checks one exception rule's hours on weekNumber and weekDay (1 = Monday through 7 = Sunday,
     * matching weekOrder) for an overnight overlap with the following and the previous day. A
     * neighbouring day with its own rule in the same week number is taken from exceptionMap;
     * otherwise the regular day from weekDayMap is used. Rules whose hours are JSON null or empty
     * are not checked.
     */
    private void validateExceptionHoursOfOperation(HashMap<String, EntityBeanObject> weekDayMap, List<String> weekOrder, HashMap<String, EntityBeanObject> exceptionMap, int weekNumber, int weekDay, EntityBeanObject rule) throws SDPAPIException {
        if(!JSONObject.NULL.equals(rule.opt("hours"))) {
            EntityBeanObject hop = (EntityBeanObject) rule.opt("hours");
            Map<Integer, String> mapInversed = OperationalHourUtil.weekDayMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
            final String FIELD_START_HOURS = "start_hours";
            final String FIELD_START_MINUTES = "start_minutes";
            final String FIELD_END_HOURS = "end_hours";
            final String FIELD_END_MINUTES = "end_minutes";
            if (hop != null && hop.length() > 0) {

                // The next weekday is weekDay % 7 + 1, so 3 gives 4 and 7 gives 1. The lookup
                // stays in the same week number, so a Sunday rule in week 2 is compared with the
                // Monday rule of week 2.
                if (exceptionMap.containsKey(weekNumber + ":" + (weekDay % 7 + 1))) {
                    EntityBeanObject nextDayRule = exceptionMap.get(weekNumber + ":" + (weekDay % 7 + 1));
                    EntityBeanObject nextDayHop = (EntityBeanObject) nextDayRule.opt("hours");
                    if (nextDayHop != null && nextDayHop.length() > 0) {
                        Integer dayStart = hop.optInt(FIELD_START_HOURS, 0) * 60 + hop.optInt(FIELD_START_MINUTES, 0),
                                dayEnd = hop.optInt(FIELD_END_HOURS, 0) * 60 + hop.optInt(FIELD_END_MINUTES, 0),
                                nextDayStart = nextDayHop.optInt(FIELD_START_HOURS, 0) * 60 + nextDayHop.optInt(FIELD_START_MINUTES, 0);
                        if (dayEnd < dayStart && dayEnd >= nextDayStart) { // If the day's end time exceeds the range of individual start time and end time, it should be checked for atleast less than the next days start time
                            String weekDayName = (weekDay == 7 ? mapInversed.get(1) : mapInversed.get(weekDay + 1));
                            throw new SDPAPIException("ophour.overlap.error", new Object[]{SDPAPIUtil.getI18NString("exclusion.rule"), SDPAPIUtil.getI18NString(OperationalHourUtil.weekDaysI18NKeys.get(weekDayName.toLowerCase()))}, 4001, "hours");
                        }
                    }
                } else {
                    // weekOrder is zero-based, so weekDay % 7 is the next day's index: 1 (Monday)
                    // gives TUESDAY and 7 (Sunday) gives MONDAY.
                    String nextDayName = weekOrder.get(weekDay % (weekOrder.size())); // No exception for the next day, so it is taken from the normal schedule
                    if (weekDayMap.containsKey(nextDayName)) {
                        EntityBeanObject nextDay = weekDayMap.get(nextDayName);
                        if (nextDay.optBoolean("is_working")) {
                            EntityBeanObject nextDayHours = (EntityBeanObject) nextDay.opt("hours");
                            Integer dayStart = hop.optInt(FIELD_START_HOURS, 0) * 60 + hop.optInt(FIELD_START_MINUTES, 0),
                                    dayEnd = hop.optInt(FIELD_END_HOURS, 0) * 60 + hop.optInt(FIELD_END_MINUTES, 0),
                                    nextDayStart = nextDayHours.optInt(FIELD_START_HOURS, 0) * 60 + nextDayHours.optInt(FIELD_START_MINUTES, 0);
                            if (dayEnd < dayStart && dayEnd >= nextDayStart) { // If the day's end time exceeds the range of individual start time and end time, it should be checked for atleast less than the next days start time
                                String weekDayName = (weekDay == 7 ? mapInversed.get(1) : mapInversed.get(weekDay + 1));
                                throw new SDPAPIException("ophour.overlap.error", new Object[]{SDPAPIUtil.getI18NString("exclusion.rule"), SDPAPIUtil.getI18NString(OperationalHourUtil.weekDaysI18NKeys.get(weekDayName.toLowerCase()))}, 4001, "hours");
                            }
                        }
                    }
                }


                // Past weekday's day following this (jumbling the weeks by using mod operator) also should have appropriate weekday
                if (!exceptionMap.containsKey(weekNumber + ":" + ((weekDay + 5) % 7 + 1))) {
                    // (weekDay + 5) % 7 is the zero-based index of the previous day: 1 gives 6
                    // (SUNDAY) and 3 gives 1 (TUESDAY).
                    String prevDayName = weekOrder.get((weekDay + 5) % (weekOrder.size())); // No exception for the previous day, so it is taken from the normal schedule
                    if (weekDayMap.containsKey(prevDayName)) {
                        EntityBeanObject prevDay = weekDayMap.get(prevDayName);
                        if (prevDay.optBoolean("is_working")) {
                            EntityBeanObject prevDayHours = (EntityBeanObject) prevDay.opt("hours");
                            Integer prevDayStart = prevDayHours.optInt(FIELD_START_HOURS, 0) * 60 + prevDayHours.optInt(FIELD_START_MINUTES, 0),
                                    prevDayEnd = prevDayHours.optInt(FIELD_END_HOURS, 0) * 60 + prevDayHours.optInt(FIELD_END_MINUTES, 0),
                                    dayStart = hop.optInt(FIELD_START_HOURS, 0) * 60 + hop.optInt(FIELD_START_MINUTES, 0);
                            // Here the regular previous day holds the overnight shift. For
                            // example, a regular Tuesday of 20:00-04:00 (1200, 240) against a
                            // Wednesday rule starting at 03:00 (180) fails, since 240 >= 180.
                            if (prevDayEnd < prevDayStart && prevDayEnd >= dayStart) {
                                String weekDayName = (weekDay == 7 ? mapInversed.get(1) : mapInversed.get(weekDay + 1));
                                throw new SDPAPIException("ophour.overlap.error", new Object[]{SDPAPIUtil.getI18NString("exclusion.rule"), SDPAPIUtil.getI18NString(OperationalHourUtil.weekDaysI18NKeys.get(weekDayName.toLowerCase()))}, 4001, "hours");
                            }
                        }
                    }
                }

            }
        }
    }

}
