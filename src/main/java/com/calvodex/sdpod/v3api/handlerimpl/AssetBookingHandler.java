/*
 * Serves the asset booking entity of the v3 API by specializing the generic entity handler. List
 * queries are narrowed by status filters and by per-user or site scoping, and the action links of
 * a single booking are adjusted. Two convenience operations run here instead of in the parent: a
 * reschedule update and a summary of loanable assets. Authorization adds booking rules on top of
 * the inherited check, comparing the caller with the booking's user and the technician's site
 * access. History hooks relabel operations, shape field diffs for bookings and booking items, and
 * fill each history row with the booking id. Several hooks read the request from APIContext, so it
 * must be set for the thread while they run.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBookingBean;
import com.calvodex.sdpod.v3api.bean.BookedAssetBean;
import com.calvodex.sdpod.v3api.bean.BookingItemBean;
import com.calvodex.sdpod.v3api.bean.BookingSettingsBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleAPIUtil;
import com.calvodex.sdpod.v3api.utils.CommonAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.QueryUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetBookingHandler extends DefaultEntityHandler {

  /**
   * Filter names checked in getFilterCriteria: ALL must match exactly, while PENDING is compared
   * ignoring case.
   */
  public static final String ALL = "all";
  public static final String PENDING = "pending";

  /**
   * Registers DESCRIPTION as the history column for the description field, so changes to it are
   * tracked in booking history.
   */
  public AssetBookingHandler(Entity entity) {
    super(entity);
    historyColumns.put("description", "DESCRIPTION");
  }

  /**
   * Builds criteria from the filter_by name in the list input. With no filter_by or no name it
   * returns null and adds no filter here. An unknown name is rejected rather than ignored.
   */
  @Override
  protected Criteria getFilterCriteria(
      SelectQuery sq,
      ListInfo input,
      NavigationInfo navigationInfo) throws SDPAPIException {
    Criteria c = null;
    JSONObject listInfoObj = input.getListInfo();
    if (!listInfoObj.isNull("filter_by")) {
      if(!listInfoObj.optJSONObject("filter_by").isNull("name")) {
        JSONObject filterBy = listInfoObj.optJSONObject("filter_by");
        String filterName = filterBy.optString("name");
        // The match is case-sensitive, so a name such as "All" skips this branch and, matching
        // none of the other names, ends in the 4001 error.
        if (filterName.equals(ALL)) {
          c = QueryUtil.getCriteria("AssetBookingStatus", "NAME", null, 1);
        } else if (filterName.equalsIgnoreCase(PENDING)) {
          // Pending bookings are defined by excluding the Canceled and Loaned internal statuses.
          c = QueryUtil.getCriteria(
              "AssetBookingStatus",
              "INTERNAL_NAME",
              new String[] {"Canceled", "Loaned"},
              9);
        } else if ("my_booked_assets".equalsIgnoreCase(filterName)) {
          // Excludes canceled bookings and then narrows to the user on the current thread, so the
          // filter shows only that user's live bookings.
          c =
              QueryUtil.getCriteria(
                  "AssetBookingStatus",
                  "INTERNAL_NAME",
                  new String[] {"Canceled"},
                  9);
          Criteria filterCriteria =
              new Criteria(
                  Column.getColumn("AssetBooking", "USERID"),
                  MDHThreadLocal.getUserId(),
                  QueryConstants.EQUAL);
          c = SDPAPIUtil.mergeCriteria(c, filterCriteria);
        } else {
          // 4001 names filter_by as the offending field.
          throw new SDPAPIException(4001, "filter_by");
        }
      }
    }
    return c;
  }

  @Override
  protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
    SelectQuery query = super.getSelectQueryWithoutSelectColumns();
    // The join to AssetBookingStatus is needed because the filter criteria read that table's NAME
    // and INTERNAL_NAME columns; without it those criteria would point at a table absent from the
    // query.
    query.addJoin(
        QueryUtil.getJoin(
            "AssetBooking",
            "AssetBookingStatus",
            "STATUSID",
            "STATUSID",
            1));
    return query;
  }

  /**
   * For a single booking (eid set) it copies the inherited links, drops reschedule when the
   * booking can't be rescheduled, relabels it otherwise, and appends an email_user link for
   * technicians. For list views (eid null) the inherited links are returned unchanged.
   */
  @Override
  protected JSONArray getLinks(
      Long eid,
      APIRequest apiRequest,
      EntityBeanObject eob,
      boolean forListView,
      List<String> includeList)
      throws Exception {
    JSONArray newLinks = new JSONArray();
    boolean isRetiredHelpdesk =
        MDHSettings.getInstance().isRetiredHelpdesk(MDHThreadLocal.getHelpdesk());
    JSONArray links = super.getLinks(eid, apiRequest, eob, forListView, includeList);
    if (eid != null) {
      // Computed once per call and unboxed for each reschedule link found.
      Boolean isRescheduleAllowed = AssetBookingUtil.getInstance().canRescheduleBooking(eob);
      int len = links.length();
      for (int i = 0; i < len; i++) {
        JSONObject link = links.optJSONObject(i);
        if ("reschedule".equals(link.optString("name"))) {
          // Reschedule link is shown only when the booking can be rescheduled
          if (!isRescheduleAllowed) {
            continue;
          }
          // Replaces the label key the inherited link carried.
          link.put("key", "booking.reschedule");
        }
        newLinks.put(link);
      }
      // The email_user link is offered only to technicians, and never in a retired helpdesk.
      if (!isRetiredHelpdesk
          && ServiceDeskUtil.getInstance().getUserType().equals("Technician")) {
        newLinks.put(
            new JSONObject()
                .put("method", "get")
                .put("name", "email_user")
                .put("key", "sdp.asset.loan.emailusers"));
      }
    } else {
      newLinks = links;
    }
    return newLinks;
  }

  /**
   * Handles the reschedule UPDATE and the get_asset_summary GET itself and passes every other
   * request to the parent. For reschedule, checks run in a fixed order: asset build, booking
   * enabled, ownership for requesters, presence of both times, parsing of display values, then the
   * range rules from the booking settings, before the change is written in a transaction.
   */
  @Override
  public APIResult handleOperation(APIRequest apiRequest) throws Exception {
    String operationName = apiRequest.convenienceOperationName;
    EntityOperation operation = apiRequest.operation;
    BookingSettingsBean settings = AssetBookingUtil.getInstance().getBookingSettings();
    if (operation == EntityOperation.UPDATE && "reschedule".equals(operationName)) {
      if (ServiceDeskUtil.getInstance().isAssetBuild()) {
        throw new SDPAPIException(4002);
      }
      if (!settings.isBookingEnabled()) {
        throw new SDPAPIException("booking.operations.restrict", 4007, "reschedule");
      }
      // Requesters and users without a booking role may reschedule only their own booking; for
      // example, user 42 rescheduling a booking made by user 17 gets 4002.
      if (AssetBookingUtil.isRequesterOrNonBookingRole()) {
        AssetBookingBean bookingBean =
            (AssetBookingBean)
                SDPAPIUtil.getJSONObjectForEntity(
                    "asset_booking",
                    apiRequest.entityId,
                    EntityOperation.GET,
                    null,
                    null,
                    false,
                    null);
        if (bookingBean == null) {
          throw new SDPAPIException(4001, "id");
        }
        JSONObject bookingUser = bookingBean.getBookingUser();
        // optLong gives 0 when the user object has no id, so such a booking is treated as owned by
        // user 0, not as having no owner.
        Long bookedBy = (bookingUser != null) ? Long.valueOf(bookingUser.optLong("id")) : null;
        if (bookedBy == null || !apiRequest.userId.equals(bookedBy)) {
          throw new SDPAPIException(4002);
        }
      }
      JSONObject inputJSON = apiRequest.inputData.getInputJSON();
      JSONObject startTimeJSON = inputJSON.optJSONObject("start_time");
      JSONObject endTimeJSON = inputJSON.optJSONObject("end_time");
      if(startTimeJSON==null){
        throw new SDPAPIException("booking.reschedule.date.failure", 4001, "start_time");
      }
      if(endTimeJSON==null){
        throw new SDPAPIException("booking.reschedule.date.failure", 4001, "end_time");
      }
      // optLong yields 0 when value is absent; the blocks below then replace it with the parsed
      // display_value.
      long startTime = startTimeJSON.optLong("value");
      long endTime = endTimeJSON.optLong("value");
      // Display values are parsed with the requesting user's date format and written back into
      // inputJSON, so rescheduleBooking later sees a numeric value.
      String dateFormat = ResourcesUtil.getInstance().getUserDateFormat(apiRequest.userId);
      if (!startTimeJSON.has("value")) {
        String display_value = startTimeJSON.optString("display_value");
        if (display_value != null) {
          startTime = DateTime.dateInLong(display_value, dateFormat);
          startTimeJSON.put("value", startTime);
        }
      }
      if (!endTimeJSON.has("value")) {
        String display_value = endTimeJSON.optString("display_value");
        if (display_value != null) {
          endTime = DateTime.dateInLong(display_value, dateFormat);
          endTimeJSON.put("value", endTime);
        }
      }

      // The zone does not change the epoch millisecond, so now is simply the current instant.
      String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(apiRequest.userId);
      TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
      ZonedDateTime zdt = ZonedDateTime.now(stm.toZoneId());
      long now = zdt.toInstant().toEpochMilli();
      // These limits are compared directly with millisecond differences below, while the error
      // messages report the matching day counts from the settings.
      long booking_period = settings.getBookingAllowedHours();
      long min_time = settings.getPreBookingMinHours();
      long max_time = settings.getPreBookingMaxHours();

      // Rejects an end before the start first; equal times pass this check.
      if(startTime > endTime){
        throw new SDPAPIException("sdp.contract.addNew.jsDateDiffErr", 4001, "end_time");
      }
      // Example: with a booking period of 86,400,000, start 1,000 and end 90,000,000 give
      // 89,999,000, which exceeds it and fails on end_time.
      if ((endTime - startTime) > booking_period) {
        throw new SDPAPIException(
            "booking.booking_period.exceed", Long.valueOf(settings.getBookingAllowedDays()), 4001, "end_time");
      } else if (startTime > now) {
        long difftime = startTime - now;
        // Example: with a minimum of 3,600,000 and a start 1,800,000 after now, difftime is below
        // the minimum and the request fails on start_time.
        if (difftime < min_time) {
          throw new SDPAPIException(
              "booking.starttime.min.less", Long.valueOf(settings.getPreBookingMinDays()), 4001, "start_time");
        } else if (difftime > max_time) {
          throw new SDPAPIException(
              "booking.starttime.max.exceed", Long.valueOf(settings.getPreBookingMaxDays()), 4001, "start_time");
        } else {
          // The messages from rescheduleBooking are attached to the response only after the
          // transaction commits.
          EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
          try {
            apiRequest.beginTxn();
            EntityMessages em =
                AssetBookingUtil.getInstance().rescheduleBooking(apiRequest.entityId, inputJSON);
            apiRequest.commitTxn();
            er.addMessages(em);
          } catch (Exception e) {
            // An SDPAPIException is rethrown as it is so its code reaches the caller; any other
            // failure becomes 4004. endTxn in finally runs on both paths.
            LOGGER.log(Level.SEVERE, "Exception while invoking booking operation - reschedule: {0} ", apiRequest.entity);
            if(e instanceof SDPAPIException) {
              throw e;
            }
            throw new SDPAPIException(4004);
          } finally {
            apiRequest.endTxn();
          }
          // The audit entry is written only after a successful reschedule.
          AssetModuleAPIUtil.getInstance()
              .addUserAuditLogEntryForAPIConvenienceOperation(apiRequest);
          return new APIResult(er);
        }
      } else {
        // A start time that is not after now is reported with the minimum lead-time message.
        throw new SDPAPIException(
            "booking.starttime.min.less", Long.valueOf(settings.getPreBookingMinDays()), 4001, "start_time");
      }
    } else if (operation == EntityOperation.GET && "get_asset_summary".equals(operationName)) {
      // Lists loanable assets grouped by module, up to 100 rows, limited to the caller's site. The
      // same build and booking-enabled checks as reschedule apply first.
      if (ServiceDeskUtil.getInstance().isAssetBuild()) {
        throw new SDPAPIException(4002);
      }
      if (!settings.isBookingEnabled()) {
        throw new SDPAPIException("booking.operations.restrict", 4007, "get_asset_summary");
      }
      Long siteId = ServiceDeskUtil.getInstance().getUserSite(apiRequest.userId);
      // A site id of -1 from getUserSite is treated as no site.
      if (siteId == -1L) {
        siteId = null;
      }
      JSONObject searchJSON =
          new JSONObject()
              .put("field", "is_loanable")
              .put("value", true)
              .put("condition", "=");
      JSONArray children = new JSONArray();
      // A caller with no site gets a condition on the site field itself; a caller with a site gets
      // a condition on site.id.
      if (siteId == null) {
        children.put(
            new JSONObject()
                .put("field", "site")
                .put("value", siteId)
                .put("condition", "=")
                .put("logical_operator", "and"));
      } else {
        children.put(
            new JSONObject()
                .put("field", "site.id")
                .put("value", siteId)
                .put("condition", "=")
                .put("logical_operator", "and"));
      }
      searchJSON.put("children", children);
      JSONObject list_info = new JSONObject();
      list_info.put("group_by", new JSONArray().put("module"));
      list_info.put("row_count", 100);
      list_info.put("search_criteria", searchJSON);
      // The listing call is made as the system user from MDHUsers, not as the caller.
      APIResult result =
          SDPAPIUtil.invokeListAPICall(
                  "asset_asset",
                  list_info,
                  null,
                  MDHUsers.getInstance().getSystemUser(),
                  true,
                  false)
              .result;
      AssetModuleAPIUtil.getInstance()
          .addUserAuditLogEntryForAPIConvenienceOperation(
              apiRequest, "Get Asset Summary", true);
      return result;

    }
    // Any other operation, including reschedule or summary under another operation type, goes to
    // the parent.
    return super.handleOperation(apiRequest);
  }

  /**
   * For requests from a client, adds operation_display_value to each history row, mapping known
   * operation names to message keys and keeping any other name as it is. Example:
   * booking_item_delete becomes booking.item.update, and an unmapped operation name is copied
   * unchanged. Other requests get the history without the added field.
   */
  @Override
  protected JSONArray getHistoryJSON(
      DataObject dob,
      String historyTable,
      String hisdiff,
      DataObject historyDiffDO,
      Long entityId,
      List<Field> partialFields)
      throws Exception {
    JSONArray history =
        super.getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);
    if (APIContext.getAPIRequest() != null && APIContext.getAPIRequest().requestPolicy.fromClient) {
      HashMap operationValues = new HashMap();
      operationValues.put("booking_item_add", "booking.item.add");
      operationValues.put("booking_item_edit", "booking.item.update");
      operationValues.put("booking_item_delete", "booking.item.update");
      operationValues.put("booked_asset_add", "booked.asset.update");
      operationValues.put("booked_asset_edit", "booked.asset.update");
      operationValues.put("add", "sdp.requests.history.created");
      operationValues.put("edit", "sdp.requests.history.updated");
      // Rescheduled, Canceled and Ready For Pickup are the relabeled names produced by
      // getOperationNameForHistory.
      operationValues.put("Rescheduled", "booking.rescheduled");
      operationValues.put("Canceled", "sdp.purchase.status.canceled");
      operationValues.put("Ready For Pickup", "booking.readyforpickup");

      for (Object row : history) {
        JSONObject historyRow = (JSONObject) row;
        String operation = historyRow.optString("operation"); // No I18N
        if (operationValues.containsKey(operation)) {
          operation = (String) operationValues.get(operation);
        }
        historyRow.put("operation_display_value", operation);
      }
    }
    return history;
  }

  /**
   * A COMMENTS transient value set on the request takes precedence over the bean's comments. The
   * method expects APIContext to hold a request.
   */
  @Override
  protected String getHistoryDescription(String operation, EntityBeanObject entityJson) {
    String comments = entityJson.optString("comments");
    if (APIContext.getAPIRequest().getTransientValue("COMMENTS") != null) {
      comments = (String) APIContext.getAPIRequest().getTransientValue("COMMENTS");
    }
    return comments;
  }

  /**
   * When a booking is being added, allowed status values are limited to the Open internal status;
   * for other operations and other referred entities the parent's criteria stand.
   */
  @Override
  protected Criteria modifyCriteriaForReferEntityAllowedValues(
      Criteria baseCrit,
      Entity referEnt,
      Long id,
      Field referringField,
      Object referEntData,
      Object currentValueInDB,
      ArrayList<Join> joins,
      APIRequest apiRequest)
      throws Exception {
    Criteria cri =
        super.modifyCriteriaForReferEntityAllowedValues(
            baseCrit,
            referEnt,
            id,
            referringField,
            referEntData,
            currentValueInDB,
            joins,
            apiRequest);
    if (referEnt.getName().equals("asset_booking_status")) {
      EntityOperation operation = apiRequest.operation;
      if (operation == EntityOperation.ADD) {
        cri =
            cri.and(
                Column.getColumn("AssetBookingStatus", "INTERNAL_NAME"),
                "Open",
                0);
      }
    }
    return cri;
  }

  /**
   * The booking id comes from the first of these sources that yields one: the asset_booking entry
   * of entityIDMap (converted to a String, so 55 becomes "55"), the AssetBooking table, then the
   * BookingItem table. If none has it, the row is written with a null BOOKINGID.
   */
  @Override
  protected void fillHistoryRow(
      Row r,
      String operation,
      Long userId,
      String desc,
      DataObject dob,
      EntityBeanObject partialChildObj,
      Map<String, Long> entityIDMap,
      JSONObject additionalInfo)
      throws Exception {
    Object bookingId = null;
    if (entityIDMap != null) {
      bookingId =
          (entityIDMap.get("asset_booking") != null)
              ? String.valueOf(entityIDMap.get("asset_booking"))
              : null;
    }
    if (bookingId == null && dob.containsTable("AssetBooking")) {
      bookingId = dob.getFirstValue("AssetBooking", "BOOKINGID");
    }
    if (bookingId == null && dob.containsTable("BookingItem")) {
      bookingId = dob.getFirstValue("BookingItem", "BOOKINGID");
    }
    r.set("OPERATION", operation);
    r.set("OPERATIONOWNERID", userId);
    r.set("OPERATIONTIME", Long.valueOf(getOperTimeForHistory()));
    r.set("BOOKINGID", bookingId);
    r.set("DESCRIPTION", desc);
  }

  /**
   * Returns the value as given instead of resolving a display name for the referred entity.
   */
  protected Object getNameForReferEntity(Object value,Field field)
      throws Exception
  {
    return value;
  }

  /**
   * The system user is not scoped at all. Requesters, users without a booking role, and
   * my-booked-assets requests are limited to bookings whose USERID is the caller, merged into the
   * existing criteria. Other users under restricted access get site criteria instead.
   */
  @Override
  public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest)
      throws Exception {
    if (ServiceDeskUtil.getInstance().isSystemUserInAPI()) return;
    Criteria cri = query.getCriteria();
    // Passing null meta info makes the decision rest on the request's own input.
    boolean fromMyBookedAssets = fromMyBookedAssets(apiRequest, null);
    if (AssetBookingUtil.isRequesterOrNonBookingRole() || fromMyBookedAssets) {
      Criteria scopeCri =
          new Criteria(
              Column.getColumn("AssetBooking", "USERID"),
              apiRequest.userId,
              QueryConstants.EQUAL);
      cri = SDPAPIUtil.mergeCriteria(cri, scopeCri);
      query.setCriteria(cri);
    } else if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
      ServiceDeskUtil.getInstance()
          .addSiteCriteria(query, null, apiRequest.userId, "AssetBooking");
    }
  }

  /**
   * Decides whether a request is about the caller's own bookings, checked in order. A missing
   * request or input counts as yes, and an explicit my_booked_assets meta value counts as yes.
   * Without list info, the answer is yes unless the user holds BookingTechnician or BookingAdmin.
   * A list under a parent asset_booking counts as yes. Otherwise the filter name decides. Example:
   * a booking technician fetching one booking gets false.
   */
  public boolean fromMyBookedAssets(APIRequest apiRequest, String metaInfoForOperation)
      throws Exception {
    if (apiRequest == null || apiRequest.inputData == null) {
      return true;
    }
    if ("my_booked_assets".equals(metaInfoForOperation)) {
      return true;
    }
    boolean isBookingTechOrAdmin =
        ServiceDeskUtil.getInstance().isUserContainsRole("BookingTechnician")
            || ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin");
    if (apiRequest.inputData.getListInfo() == null) {
      return !isBookingTechOrAdmin;
    }
    if (apiRequest.navigationInfo != null
        && apiRequest.navigationInfo.getParentEntity() != null
        && "asset_booking".equals(apiRequest.navigationInfo.getParentEntity().getName())) {
      return true;
    }
    return "my_booked_assets".equals(CommonAPIRequestUtil.getFilterByName(apiRequest));
  }

  /**
   * Skipped authorization allows everything. Otherwise the parent's result is the starting point:
   * when it denies, false is returned without further checks, and the booking rules below can only
   * turn an allowed request into a denied one, except for uploads.
   */
  @Override
  public boolean isAuthorized(
      AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
      throws Exception {
    if (apiRequest.requestPolicy.skipAuthorization) {
      return true;
    }
    Long userId = apiRequest.userId;
    boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
    EntityOperation oper = info.originalEntityOperation;
    if (isAuthorized) {
      if (ServiceDeskUtil.getInstance().isAssetBuild()) {
        isAuthorized = false;
      }
      // Uploads are decided solely by the booking roles and return at once, so none of the later
      // checks apply to them.
      if ("upload".equals(info.operationName)) {
        if (apiRequest.isUserInRole("BookingTechnician")
            || apiRequest.isUserInRole("BookingAdmin")) {
          return true;
        } else {
          return false;
        }
      } else if (eob != null
          && (oper == EntityOperation.GET
              || (oper == EntityOperation.UPDATE && !apiRequest.isSubRequest()))) {
        AssetBookingBean bean = (AssetBookingBean) eob;
        Long siteId = bean.getSiteID();
        JSONObject bookingUser = bean.getBookingUser();
        Long bookedBy = (bookingUser != null) ? Long.valueOf(bookingUser.optLong("id")) : null;
        // When the bean lacks the booking user but has an id, the full booking is loaded; a
        // failure is only logged at INFO, and the checks continue with the values already known.
        if (bookedBy == null && bean.getId() != null) {
          try {
            AssetBookingBean fullBean =
                (AssetBookingBean)
                    SDPAPIUtil.getJSONObjectForEntity(
                        "asset_booking",
                        bean.getId(),
                        EntityOperation.GET,
                        null,
                        null,
                        true,
                        null);
            if (fullBean != null) {
              JSONObject fullBookingUser = fullBean.getBookingUser();
              bookedBy = (fullBookingUser != null) ? Long.valueOf(fullBookingUser.optLong("id")) : null;
              siteId = fullBean.getSiteID();
            }
          } catch (Exception e) {
            LOGGER.log(
                Level.INFO,
                "Unable to fetch booking details for authorization check: {0}",
                bean.getId());
          }
        }
        if (AssetBookingUtil.isRequesterOrNonBookingRole()) {
          if (bookedBy == null || !userId.equals(bookedBy)) {
            isAuthorized = false;
          }
        } else if (ServiceDeskUtil.getInstance().isUserContainsRole("BookingTechnician")
            && ServiceDeskUtil.getInstance().isRestrictedAccess()
            && !TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId)) {
          if (bookedBy == null || !userId.equals(bookedBy)) {
            isAuthorized = false;
          }
        }
      } else {
        String convOperationName = apiRequest.convenienceOperationName;
        // Adding a booking and the asset summary both require booking to be enabled in the
        // settings.
        if (oper == EntityOperation.ADD
            || (oper == EntityOperation.GET && "get_asset_summary".equals(convOperationName))) {
          BookingSettingsBean settings = AssetBookingUtil.getInstance().getBookingSettings();
          if (!settings.isBookingEnabled()) {
            isAuthorized = false;
          }
        }
      }

      String contextParam =
          (apiRequest.inputData != null) ? apiRequest.inputData.getContextParam() : null;
      // A context param takes precedence over the filter name as the meta value passed to
      // fromMyBookedAssets.
      String metaInfoForOperation =
          (contextParam != null) ? contextParam : CommonAPIRequestUtil.getFilterByName(apiRequest);
      // Because && binds tighter than ||, this is true for a GET by a requester or by a user
      // without ViewInventoryWS, or for any my_booked_assets request. In both cases
      // fromMyBookedAssets must also allow the request.
      if (("Requester".equals(ServiceDeskUtil.getInstance().getUserType())
                  || !ServiceDeskUtil.getInstance()
                      .isUserContainsRole("ViewInventoryWS"))
              && oper == EntityOperation.GET
          || "my_booked_assets".equals(metaInfoForOperation)) {
        // Example: a requester's GET without list info is then kept only if fromMyBookedAssets
        // returns true, which it does for users lacking both booking roles.
        isAuthorized = isAuthorized && fromMyBookedAssets(apiRequest, metaInfoForOperation);
      }
    }
    return isAuthorized;
  }

  /**
   * Only edits of asset_booking are relabeled: a reschedule transient value gives Rescheduled;
   * otherwise a tracked status change to Canceled or Ready For Pickup gives that status name.
   * Every other operation name is returned unchanged, and getHistoryJSON later maps these names to
   * message keys.
   */
  @Override
  protected String getOperationNameForHistory(
      Entity entityObj, String operation, Map<String, Long> entityIDMap) {
    if (operation.equals("edit") && "asset_booking".equals(entityObj.getName())) {
      String internal_operation =
          (String) APIContext.getAPIRequest().getTransientValue("booking_operation");
      if ("reschedule".equals(internal_operation)) {
        operation = "Rescheduled";
      } else {
        AssetBookingBean currBean = (AssetBookingBean) APIContext.getAPIRequest().inputData.getCurrentBeanObject();
        List tracked_keys = currBean.getTrackedJSONKeys();
        // Only a status key tracked on the current bean counts, so an edit that leaves the status
        // alone stays "edit".
        if (tracked_keys.contains("status")) {
          String status = currBean.getInternalStatusName();
          if ("Canceled".equals(status)) {
            operation = "Canceled";
          }
          if ("Ready For Pickup".equals(status)) {
            operation = "Ready For Pickup";
          }
        }
      }
    }
    return operation;
  }

  /**
   * On ADD, creation values are appended with a null old value so history records the initial
   * booking fields; PURPOSEID is added only when the purpose has an id. On UPDATE, COMMENTS is
   * removed unless it is the only difference. Example: [COMMENTS, ENDTIME] becomes [ENDTIME],
   * while [COMMENTS] alone stays as it is.
   */
  @Override
  protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
    List<FieldDiff> historyDiffValues = super.getDiff(olddo, newdo);
    EntityOperation operation = APIContext.getAPIRequest().operation;
    EntityBeanObject newBean = APIContext.getAPIRequest().inputData.getCurrentBeanObject();
    if (operation == EntityOperation.ADD) {
      AssetBookingBean bookingbean = (AssetBookingBean) newBean;
      historyDiffValues.add(new FieldDiff("USERID", null, bookingbean.getUserID()));
      historyDiffValues.add(new FieldDiff("DEPTID", null, bookingbean.getDeptID()));
      historyDiffValues.add(new FieldDiff("SITEID", null, bookingbean.getSiteID()));
      historyDiffValues.add(
          new FieldDiff("STARTTIME", null, bookingbean.getStartTime()));
      historyDiffValues.add(new FieldDiff("ENDTIME", null, bookingbean.getEndTime()));
      historyDiffValues.add(
          new FieldDiff("CREATEDON", null, bookingbean.getCreatedTime()));
      historyDiffValues.add(new FieldDiff("DISPLAYID", null, bookingbean.getDisplayId()));
      JSONObject purpose = bookingbean.optJSONObject("purpose");
      if (purpose != null && purpose.has("id")) {
        historyDiffValues.add(
            new FieldDiff(
                "PURPOSEID",
                null,
                Long.valueOf(purpose.optLong("id"))));
      }
    }
    if (operation.equals(EntityOperation.UPDATE)) {
      if (!historyDiffValues.isEmpty()
          && !(historyDiffValues.size() == 1
              && historyDiffValues.get(0).getFieldOrColName().equals("COMMENTS"))) {
        List<FieldDiff> historyDiffValuesChild = new ArrayList<>();
        for (FieldDiff fieldDiff : historyDiffValues) {
          String fieldOrColName = fieldDiff.getFieldOrColName();
          if (!fieldOrColName.equals("COMMENTS")) {
            // LASTUPDATEDBY is dropped only when the skip_cancel_booking_validation thread value
            // is exactly "true"; every other field except COMMENTS is kept.
            if (MDHThreadLocal.getAdditionalInfo("skip_cancel_booking_validation") == null
                || !"true".equals(MDHThreadLocal.getAdditionalInfo("skip_cancel_booking_validation"))
                || !fieldOrColName.equals("LASTUPDATEDBY")) {
              historyDiffValuesChild.add(fieldDiff);
            }
          }
        }
        historyDiffValues = historyDiffValuesChild;
      }
    }
    return historyDiffValues;
  }

  @Override
  protected List<FieldDiff> getHistoryDiffValuesForChildOperation(
      Entity entityObj, EntityBeanObject partialObj, DataObject childDO)
      throws JSONException, Exception {
    // Criteria is kept out of the generic diff
    if ("booking_item".equals(entityObj.getName())) {
      // The removal changes the caller's partial object as well, not just the diff input.
      partialObj.remove("criteria");
    }
    List<FieldDiff> historyDiffValues =
        super.getHistoryDiffValuesForChildOperation(entityObj, partialObj, childDO);
    // For booking item adds, appends the product type name, the criteria JSON and its text form,
    // the count, the loaned count, and one ASSETID entry per booked asset holding the asset name.
    if ("booking_item".equals(entityObj.getName())) {
      EntityOperation operation = APIContext.getAPIRequest().operation;
      EntityBeanObject newBean = APIContext.getAPIRequest().inputData.getCurrentBeanObject();
      if (operation == EntityOperation.ADD) {
        BookingItemBean bookedItem = (BookingItemBean) newBean;
        String productTypeName = "";
        Long productTypeId = bookedItem.getProductTypeId();
        if (productTypeId != null) {
          productTypeName = AssetUtil.getInstance().getComponentTypeByName(productTypeId);
          historyDiffValues.add(
              new FieldDiff("product_type_display_value", null, productTypeName));
        }
        if (productTypeId != null && bookedItem.getCriteria() != null) {
          JSONObject criJSON =
              AssetBookingUtil.getInstance().getCriteriaWithName(productTypeId, bookedItem.getCriteria());
          String criteria =
              AssetBookingUtil.getInstance().convertCriteriaToString(productTypeId, bookedItem.getCriteria());
          // Criteria are recorded only when their text form is not "-".
          if (!"-".equals(criteria)) { // No I18N
            historyDiffValues.add(new FieldDiff("CRITERIA", null, criJSON));
            historyDiffValues.add(
                new FieldDiff("criteria_display_value", null, criteria));
          }
        }
        historyDiffValues.add(new FieldDiff("COUNT", null, Integer.valueOf(bookedItem.getCount())));
        historyDiffValues.add(
            new FieldDiff("LOANEDCOUNT", null, Integer.valueOf(bookedItem.getLoanedCount())));
        JSONArray booked_assets = bookedItem.getAssets();
        int len = booked_assets.length();
        for (int i = 0, bookedKLen = len; i < bookedKLen; i++) {
          BookedAssetBean bookedAsset = (BookedAssetBean) booked_assets.optJSONObject(i);
          String assetName = "";
          Long assetId = bookedAsset.getAssetId();
          // An asset without an id still adds an ASSETID entry, with an empty name.
          if (assetId != null) {
            assetName = AssetUtil.getInstance().getAssetName(assetId);
          }
          historyDiffValues.add(new FieldDiff("ASSETID", null, assetName));
        }
      }
    }
    return historyDiffValues;
  }

  @Override
  protected void addHistoryForChildUpdate(
      Long id,
      Entity childEntity,
      String operationName,
      String desc,
      List<FieldDiff> differingValues,
      DataObject newdo,
      Map<String, Long> entityIDMap,
      JSONObject additionalInfo)
      throws Exception {
    // Operations whose names start with booked_asset get no child history; all others go to the
    // parent.
    if (operationName.startsWith("booked_asset")) {
      return;
    }
    super.addHistoryForChildUpdate(
        id,
        childEntity,
        operationName,
        desc,
        differingValues,
        newdo,
        entityIDMap,
        additionalInfo);
  }

  @Override
  protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
    JSONObject metaObj = super.getMetaInfoFor(apiRequest);
    // Marks the product_type field as searchable in the metadata; this expects the fields object
    // and its product_type entry to be present.
    metaObj.optJSONObject("fields").optJSONObject("product_type").put("searchable", true);
    return metaObj;
  }
}
