/*
 * Dispatches CMDB business-view requests on the "operation" request parameter, after checking that
 * the session user holds the ViewCI role and that the CMDB module is enabled. Each branch either
 * chooses a forward name for a page (list view, dashboard, edit, reorder popup, more info) or
 * writes a JSON or plain-text body to the response and returns null. Branches that read a view by
 * id first pass a per-view permission check. Saves and edits also limit public visibility to
 * SDAdmin users and fill in a default site list. Account-level user preferences remember the last
 * chosen layout and whether the intro pop-up was skipped.
 */
package com.calvodex.servicedesk.cmdb.action;

import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.servicedesk.cmdb.util.BusinessViewUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.zoho.authentication.AuthenticationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessViewAction
{
	/**
	 * Only the reorder failure path writes to this logger.
	 */
	private Logger logger = Logger.getLogger(BusinessViewAction.class.getName());

	/**
	 * Returns null once a response body has been written; otherwise resolves a forward name
	 * through the mapping, or AuthError when the user lacks the ViewCI role or the CMDB module is
	 * off.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		SDResourceBundle bnd = new SDResourceBundle(request);
		request.setAttribute("tabName", bnd.getString("sdp.header.cmdb"));
		String forward = null;
		String operation = request.getParameter("operation");

		// Two aliases are rewritten before dispatch. The post variant of reorder shares the
		// reorderViews branch, and openBusinessView counts as no operation, so it falls into the
		// default-layout logic.
		if (operation != null && "reorderViewsPost".equals(operation))
		{
			operation = "reorderViews";
		}
		else if (operation != null && "openBusinessView".equals(operation))
		{
			operation = null;
		}

		// The session user id drives every role, ownership and permission check below.
		Long userId = (Long) request.getSession().getAttribute("userID");

		if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewCI", userId) && ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule"))
		{
			long accountId = AuthenticationUtil.getAccountID();
			String userPreference = ServiceDeskUtil.getInstance().getUserPreference(accountId, "businessView");
			Boolean isNewState = BusinessViewUtil.getInstance().isNewState(userId);
			String businessViewPopUpPreference = ServiceDeskUtil.getInstance().getUserPreference(accountId, "skipBusinessViewPopUp");

			// In the new state, no operation, listView and dashboard all forward to listView
			// without saving a preference. For example, operation=dashboard with isNewState true
			// still yields listView. newState stays true until a skipBusinessViewPopUp preference
			// exists.
			if (isNewState && (operation == null || (operation != null && (operation.equals("listView") || operation.equals("dashboard")))))
			{
				forward = "listView";// new state
				if (businessViewPopUpPreference == null)
				{
					request.setAttribute("newState", true);// new state
				}
				else
				{
					request.setAttribute("newState", false);// new state
				}
			}
			else if (operation == null)
			{
				// The stored businessView preference, written by the listView and dashboard
				// branches, is used directly as the forward name.
				if (userPreference != null)
				{
					forward = userPreference;
				}
				else
				{
					forward = "listView";
				}
			}
			else if (operation.equals("skipTour"))
			{
				// Once this preference exists, later new-state entries set newState to false.
				ServiceDeskUtil.getInstance().setUserPreference(accountId, "skipBusinessViewPopUp", "true");
			}
			else if (operation.equals("listView"))
			{
				// Persisting the choice makes later requests without an operation open the same
				// layout.
				ServiceDeskUtil.getInstance().setUserPreference(accountId, "businessView", "listView");
				forward = "listView";
			}
			else if (operation.equals("dashboard"))
			{
				ServiceDeskUtil.getInstance().setUserPreference(accountId, "businessView", "dashboard");
				forward = "dashboard";
			}
			else if (operation.equals("getListOfViews"))
			{
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition", "attachment; filename=getListOfViews.json");
				// The body is the list of views this user may see, passed null as the second
				// argument.
				response.getWriter().write(BusinessViewUtil.getInstance().getUserPermittedViews(userId, null).toString());
				return null;
			}
			else if (operation.equals("getWidgets"))
			{
				JSONArray cards = BusinessViewUtil.getInstance().getCards(userId);
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition", "attachment; filename=getWidgets.json");
				response.getWriter().write(cards.toString());
				return null;
			}
			else if (operation.equals("save"))
			{
				forward = "save";
			}
			else if (operation.equals("edit"))
			{
				// Long.parseLong throws NumberFormatException when viewId is missing or not
				// numeric. The attributes are set before the permission check, so they are present
				// on the AuthError page too.
				Long viewId = Long.parseLong(request.getParameter("viewId"));
				request.setAttribute("viewId", viewId);
				request.setAttribute("edit", true);
				// isAllowed function checks for authorization of operation
				if (BusinessViewUtil.getInstance().isAllowed(userId, viewId))
				{
					forward = "edit";
				}
				else
				{
					forward = "AuthError";
				}
			}
			else if (operation.equals("getViewDetails"))
			{
				Long viewId = Long.parseLong(request.getParameter("viewId"));

				// isAllowed function checks for authorization of operation
				if (BusinessViewUtil.getInstance().isAllowed(userId, viewId))
				{
					JSONObject data = BusinessViewUtil.getInstance().getViewDetails(viewId);
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					response.setHeader("Content-disposition", "attachment; filename=getViewDetails.json");
					response.getWriter().write(data.toString());
					return null;
				}
				else
				{
					forward = "AuthError";
				}
			}
			else if (operation.equals("editViewDetails"))
			{
				Long viewId = Long.parseLong(request.getParameter("viewId"));
				String viewName = request.getParameter("viewName");
				String description = request.getParameter("description");
				String visibility = request.getParameter("visibility");
				Boolean isEditable = true;
				String sites[] = null;

				// A missing visibility defaults to private, and a non-admin asking for public is
				// quietly downgraded to private.
				if (visibility == null)
				{
					visibility = "private";
				}

				if (visibility.equals("public") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId))
				{
					visibility = "private";
				}

				// Only the owner of the view may change its name, description, visibility or
				// sites.
				if (BusinessViewUtil.getInstance().isOwner(userId, viewId))
				{

					if (visibility != null && visibility.equals("public"))
					{
						if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId))
						{
							visibility = "private";
						}
						else
						{
							// The editable flag is true only when the checkbox parameter equals
							// "on", and private views keep the initial true. Sites are split on
							// commas, so "3,7" gives {"3","7"}; a missing or empty value falls
							// back to the single default site id.
							isEditable = "on".equals(request.getParameter("editable"));
							if (request.getParameter("sites") != null && !request.getParameter("sites").equals(""))
							{
								sites = request.getParameter("sites").split(",");
							}
							if (sites == null || sites.length == 0)
							{
								Long baseSiteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
								sites = new String[] { baseSiteId.toString() };
							}
						}
					}
					// The name must be non-null, not the literal string "null", and not blank. A
					// valid name gets "success" as plain text; anything else gets "viewnameempty".
					if ((viewName != null) && (!viewName.equals("null") ? true : false) && !viewName.trim().equals(""))
					{
						BusinessViewUtil.getInstance().updateView(viewId, viewName, description, visibility, isEditable, sites, userId);
						response.setContentType("application/text");
						response.setCharacterEncoding("UTF-8");
						response.getWriter().write("success");

					}
					else
					{
						response.setContentType("application/text");
						response.setCharacterEncoding("UTF-8");
						response.getWriter().write("viewnameempty");
					}
					return null;
				}
				else
				{
					forward = "AuthError";
				}
			}
			else if (operation.equals("saveView"))
			{
				boolean duplicate = false;
				String viewName = request.getParameter("viewName");

				// viewData is parsed before any access check, so malformed JSON raises a
				// JSONException from org.json.
				JSONObject viewData = new JSONObject(request.getParameter("viewData"));
				String description = request.getParameter("description");
				String visibility = request.getParameter("visibility");
				Long baseCiid = Long.parseLong(request.getParameter("baseCiid"));
				Boolean isEditable = true;
				String sites[] = null;
				// A view can only be built around an active base CI; an inactive one leads to
				// AuthError below.
				Boolean isActiveCI = CMDBApiUtil.getInstance().isActiveCI(baseCiid);

				/*
				 * Start of check for access
				 */
				if (baseCiid != null && ServiceDeskUtil.getInstance().isRestrictedAccess() && (!CMDBUtil.getInstance().isUserAllowedForCI(userId, baseCiid)))
				{
					// When restricted access is on, a user who is not permitted on the base CI is
					// refused before anything is saved.
					forward = "AuthError";
				}
				else
				{

					/*
					 * End of check for access
					 */
					if (isActiveCI)
					{
						if (visibility == null)
						{
							visibility = "private";
						}
						// The visibility, editable and site rules here are the same as in
						// editViewDetails: public requires SDAdmin, and an empty site list becomes
						// the default site.
						if (visibility.equals("public"))
						{
							if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId))
							{
								visibility = "private";
							}
							else
							{
								isEditable = "on".equals(request.getParameter("editable"));
								if (request.getParameter("sites") != null && !request.getParameter("sites").equals(""))
								{
									sites = request.getParameter("sites").split(",");
								}
								if (sites == null || sites.length == 0)
								{
									Long baseSiteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
									sites = new String[] { baseSiteId.toString() };
								}
							}
						}
						if (viewName != null && !viewName.equals("null") && !viewName.trim().equals(""))
						{
							// saveView returns the new view id. The reply bundles that id, the
							// name and a fresh permitted-view list, so the client can rebuild its
							// view menu from one response.
							Long viewId = BusinessViewUtil.getInstance().saveView(viewName, viewData, baseCiid, description, visibility, isEditable, sites, userId);
							request.setAttribute("operation_success_simple", "Saved successfully");

							JSONObject result = new JSONObject();
							result.put("viewId", viewId);
							result.put("viewName", viewName);
							result.put("listOfViews", BusinessViewUtil.getInstance().getUserPermittedViews(userId, null));
							response.setContentType("application/json");
							response.setCharacterEncoding("UTF-8");
							response.setHeader("Content-disposition", "attachment; filename=saveView.json");
							response.getWriter().write(result.toString());
						}
						else
						{
							response.setContentType("application/text");
							response.setCharacterEncoding("UTF-8");
							response.getWriter().write("viewnameempty");
						}
						return null;
					}
					else
					{
						forward = "AuthError";
					}
				}
			}

			else if (operation.equals("updateView"))
			{
				Long viewId = Long.parseLong(request.getParameter("viewId"));
				Long baseCI = Long.parseLong(request.getParameter("baseCiid"));

				// Updating the map rechecks access to the base CI under restricted access before
				// touching the view.
				if (ServiceDeskUtil.getInstance().isRestrictedAccess() && (!CMDBUtil.getInstance().isUserAllowedForCI(userId, baseCI)))
				{
					forward = "AuthError";
				}
				else
				{

					// The map data is replaced only when the view is editable by this user or the
					// SDAdmin role check passes.
					if (BusinessViewUtil.getInstance().isEditable(userId, viewId) || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
					{
						JSONObject viewData = new JSONObject(request.getParameter("viewData"));
						BusinessViewUtil.getInstance().updateMapData(viewId, viewData, baseCI, userId);
					}
				}
			}
			else if (operation.equals("deleteView"))
			{
				// views is a JSON array of ids; "[12,15]" becomes Long[]{12,15}. getLong throws if
				// an element is not a number. deleteViews receives the user id alongside the ids.
				String views = request.getParameter("views");
				JSONArray viewsArr = new JSONArray(views);
				Long viewIds[] = new Long[viewsArr.length()];
				for (int i = 0; i < viewsArr.length(); i++)
				{
					viewIds[i] = viewsArr.getLong(i);
				}

				BusinessViewUtil.getInstance().deleteViews(viewIds, userId);
				return null;
			}
			else if (operation.equals("reorderViews"))
			{
				String views = request.getParameter("reorderedList");
				// A missing, empty or literal "null" list means the popup itself is wanted.
				// Otherwise the list is applied and "SUCCESS" or "FAILED" is written as plain
				// text.
				if (views == null || views.equals("") || views.equals("null"))
				{
					forward = "showReorderPopup";
				}
				else
				{
					response.setContentType("application/text");
					response.setCharacterEncoding("UTF-8");
					try
					{
						JSONArray viewsArr = new JSONArray(views);
						BusinessViewUtil.getInstance().reorderViews(userId, viewsArr);
						response.getWriter().write("SUCCESS");
					}
					catch (Exception e)
					{
						// Any parse or reorder exception is caught here, so the client always gets
						// a text reply. Only the user id is logged, not the exception.
						logger.log(Level.INFO, "Reorder business views failed for user {0}", new Object[] { userId });
						response.getWriter().write("FAILED");
					}
					return null;
				}
			}
			else if (operation.equals("showMoreInfo"))
			{
				// Encoding and content type are set before forwarding so the HTML fragment renders
				// as UTF-8.
				response.setCharacterEncoding("UTF-8");
				response.setContentType("text/html");
				forward = "showMoreInfo";
			}
			else if (operation.equals("getCIDistribution"))
			{
				Long viewId = Long.parseLong(request.getParameter("viewId"));
				// isAllowed function checks for authorization of operation
				if (BusinessViewUtil.getInstance().isAllowed(userId, viewId))
				{
					JSONObject data = BusinessViewUtil.getInstance().getCIDistribution(viewId);
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					response.setHeader("Content-disposition", "attachment; filename=getCIDistribution.json");
					response.getWriter().write(data.toString());
					return null;
				}
				else
				{
					forward = "AuthError";
				}
			}
		}
		else
		{
			// A user without ViewCI, or a disabled CMDB module, is refused before any operation is
			// considered.
			return mapping.findForward("AuthError");
		}
		// Branches that did not return early resolve their chosen name here, including AuthError.
		return mapping.findForward(forward);
	}

}
