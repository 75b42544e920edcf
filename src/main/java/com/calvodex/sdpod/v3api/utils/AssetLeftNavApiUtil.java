/*
 * Builds the asset module navigation as nested maps and JSON for two views: a grouped tree and a
 * flat search list. loadModuleIndex fetches the user's asset modules and fills two shared instance
 * maps: modules by ID, and child IDs by parent ID. It also returns the ID of the module named
 * asset_asset, which is the root. The tree and search builders walk that root's active
 * descendants, and both reload the index first, so the maps always hold the last load. Fixed top
 * and bottom tabs from AssetConstants are filtered through isKeyExcluded and given localized
 * labels, and the groups tab is filled from the paged asset_group list API.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SortByName;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetModuleBean;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetLeftNavApiUtil {

	protected static final Logger LOGGER = Logger.getLogger(AssetLeftNavApiUtil.class.getName());
	
	/**
	 * Each instance keeps its own module index, so a fresh instance starts with empty maps until a
	 * builder loads them.
	 */
	public static AssetLeftNavApiUtil newInstance() {
		return new AssetLeftNavApiUtil();
	}
	
	/**
	 * Holds every valid module from the last load. It is replaced as a whole by loadModuleIndex
	 * and never changed in place.
	 */
	private Map<Long, AssetModuleBean> modulesByID = Collections.emptyMap();
	/**
	 * Lists child IDs in fetch order for each parent. A parent appears only if at least one
	 * fetched module names it with a valid ID.
	 */
	private Map<Long, List<Long>> childIDsByParentID = Collections.emptyMap();

	/**
	 * Builds the index into local maps and assigns the fields only after a root is found, so a
	 * failed load leaves the previous index as it was. If several modules are named asset_asset,
	 * the last one seen becomes the root.
	 */
	private Long loadModuleIndex(Long userID) throws Exception {
		Collection<AssetModuleBean> beanObjects = AssetModuleAPIUtil.getInstance().getAssetModulesForNavigation(userID);
		Map<Long, AssetModuleBean> localModulesByID = new HashMap<>();
		Map<Long, List<Long>> localChildIDsByParentID = new HashMap<>();
		Long rootModuleID = null;
		if (CommonUtil.isValidCollection(beanObjects)) {
			for (AssetModuleBean beanObject : beanObjects) {
				// Beans that fail validation, or that lack a valid ID, are left out of both maps
				// and so can never be reached by the walkers.
				if (!CommonUtil.isValidEntityBeanObject(beanObject)) {
					continue;
				}
				Long moduleID = beanObject.optID(null);
				if (!CommonUtil.isValidLong(moduleID)) {
					continue;
				}
				localModulesByID.put(moduleID, beanObject);
				if ("asset_asset".equals(beanObject.fetchName(null))) {
					rootModuleID = moduleID;
				}
				// A module without a valid parent is still indexed but is reachable only if it is
				// the root itself.
				Long parentID = beanObject.fetchParentID(null);
				if (CommonUtil.isValidLong(parentID)) {
					List<Long> childIDs = localChildIDsByParentID.get(parentID);
					if (childIDs == null) {
						childIDs = new ArrayList<>();
						localChildIDsByParentID.put(parentID, childIDs);
					}
					childIDs.add(moduleID);
				}
			}
		}
		// Without a root there is nothing to walk, so the whole navigation request fails with
		// error 4004.
		if (!CommonUtil.isValidLong(rootModuleID)) {
			throw new SDPAPIException(4004);
		}
		modulesByID = localModulesByID;
		childIDsByParentID = localChildIDsByParentID;
		return rootModuleID;
	}
		
	/**
	 * Returns true when a tab (obj null) or one of its subtabs (obj set) must be hidden for this
	 * build, license and user roles. The checks run in order and the first match wins.
	 */
	private boolean isKeyExcluded(String key, JSONObject obj) throws Exception {
		
		/* Hides groups, asset loan, barcode, replenishment and summary tabs in remote mode */
		if(AssetUtil.isRemote && (key.equals("groups") || key.equals("asset_loan") || key.equals("barcode") || key.equals("asset_replenishment") || key.equals("summary"))) {
			return true;
		}
		
		
		// Hides the whole groups tab under an MSP license or for account managers. The
		// manage-groups and new-groups subtabs also need the view and create inventory roles.
		if(key.equals("groups"))
		{
			if(ServiceDeskUtil.isMSPLicense() || ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager") || (obj!=null && obj.optString("display_key").equals("sdp.inventory.breadcrumb.managegroups") && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) || (obj!=null && obj.optString("display_key").equals("sdp.inventory.breadcrumb.newgroups") && !ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS")))
			{
			  return true;
			}
		}
		
        // In an asset build only the software subtab with that display key is hidden. When the
        // build is neither an asset build nor IT helpdesk, the whole software tab and all its
        // subtabs are hidden.
        if((key.equals("software") && ServiceDeskUtil.getInstance().isAssetBuild() && obj!=null && obj.optString("display_key").equals("sdp.inventory.breadcrumb.software")) || (key.equals("software") && !MDHSettings.getInstance().isITHelpdesk() && !ServiceDeskUtil.getInstance().isAssetBuild())) 
        { 
			return true;
		}
		
		// The booking tab appears only outside an asset build for booking admins or technicians,
		// who then lose the asset loan tab. Every other case hides booking_loan instead.
		if(!ServiceDeskUtil.getInstance().isAssetBuild() && (ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("BookingTechnician")))
		{ 
			// booking users get the booking tab instead of the asset loan tab
			if(key.equals("asset_loan"))
			{ 
				return true;
			} 
		}
		else if(key.equals("booking_loan"))
		{ 
			return true;
		}
		// The booking settings subtab additionally needs the SDAdmin role.
		if(key.equals("booking_loan") && obj != null && obj.optString("display_key").equals("booking.settings") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
		{ 
			return true; 
		}
		// Hides the software license, agreement and Office 365 views in remote mode
		if(AssetUtil.isRemote && key.equals("software") && obj != null && (obj.optString("display_key").equals("sdp.inventory.lhsViews.sl") || obj.optString("display_key").equals("sdp.inventory.lhsViews.sl")|| obj.optString("display_key").equals("sdp.software.license.agreement.linkname")|| obj.optString("display_key").equals("ae.admin.o365"))) {
			return true;
		}
		// The summary tab is shown only in IT helpdesk mode, and it is hidden in remote mode by
		// the first check.
		if(key.equals("summary") && !MDHSettings.getInstance().isITHelpdesk()) {
		  return true;
		  } 
		
		return false;
	}
	
	/**
	 * Returns null for an invalid bean; otherwise builds a node and recurses through the index for
	 * its children. The children key is set whenever the child ID list is non-empty, even if every
	 * child turns out to be inactive, in which case it holds an empty set.
	 */
	private Map getMapForTreeView(Long id, AssetModuleBean beanObject) throws Exception {
		Map assetModuleMap = null;
		if (CommonUtil.isValidEntityBeanObject(beanObject)) {
			assetModuleMap = new HashMap<>();
			assetModuleMap.put("id", beanObject.fetchAPIPluralName(null));
			assetModuleMap.put("api_name", beanObject.fetchName(null));
			assetModuleMap.put("text", beanObject.fetchDisplayPluralName(null));
			// Links to the module's list page by its API plural name, so a plural name X gives
			// /ui/asset?module=X&mode=get.
			assetModuleMap.put("href", "/ui/asset?module="+beanObject.fetchAPIPluralName(null)+"&mode=get");
			assetModuleMap.put("icon", beanObject.fetchIconURL(null));
			List<Long> childIDs = childIDsByParentID.get(id);
			if (CommonUtil.isValidCollection(childIDs)) {
				// Siblings are ordered by the SortByName comparator. A TreeSet keeps only the
				// first of any nodes that the comparator ranks equal.
				Set<Map> children = new TreeSet<>(new SortByName());
				for (Long childID : childIDs) {
					AssetModuleBean childBeanObject = modulesByID.get(childID);
					// Skips invalid beans and those flagged inactive, where a missing flag
					// defaults to false. This filter is repeated in every walker.
					if (CommonUtil.isValidEntityBeanObject(childBeanObject) && !CommonUtil.isValidBoolean(childBeanObject.fetchInactive(Boolean.FALSE))) {
						children.add(getMapForTreeView(childID, childBeanObject));
					}
				}
				assetModuleMap.put("children", children);
			}
		}
		return assetModuleMap;
	}
	
	/**
	 * Reloads the index, then wraps the root's active children in a fixed All assets node (id
	 * asset_assets, api_name asset_asset). This node is returned even when it has no children.
	 */
	public Map getAssetModuleHierarchyTree() throws Exception {
		Map assetModuleMap = null;
		SDResourceBundle sdResourceBundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		Long rootModuleID = loadModuleIndex(ServiceDeskUtil.getInstance().getUserId());
		// Outside asset builds and IT helpdesk, the root's children are split only by asset type
		// into Resources and Components. A child whose type is neither is dropped. Deeper levels
		// nest unchanged through getMapForTreeView.
		if(!ServiceDeskUtil.getInstance().isAssetBuild() && !MDHSettings.getInstance().isITHelpdesk()){			
			Set<Map> assetsSet = new TreeSet<>(new SortByName());
			Set<Map> componentsSet = new TreeSet<>(new SortByName());
			List<Long> childIDs = childIDsByParentID.get(rootModuleID);
			if (CommonUtil.isValidCollection(childIDs)) {
				for (Long childID : childIDs) {
					AssetModuleBean childBeanObject = modulesByID.get(childID);
					if (CommonUtil.isValidEntityBeanObject(childBeanObject) && !CommonUtil.isValidBoolean(childBeanObject.fetchInactive(Boolean.FALSE))) {
						Long assetTypeID = childBeanObject.fetchAssetTypeID(null);
						if(AssetTypeEntityUtil.getInstance().isAsset(assetTypeID)){
							assetsSet.add(getMapForTreeView(childID, childBeanObject));
						}
						else if(AssetTypeEntityUtil.getInstance().isComponent(assetTypeID)){
							componentsSet.add(getMapForTreeView(childID, childBeanObject));
						}

					}
				}
			}
			List allAssetsList = new ArrayList();
			// Empty groups are omitted. For example, with no component modules the root gets only
			// the Resources entry, and with neither group it gets no children key at all.
			if(CommonUtil.isValidCollection(assetsSet)) {
				Map assetsMap = new HashMap();
				assetsMap.put("text", sdResourceBundle.getString("sdp.header.resources"));
				assetsMap.put("children", assetsSet);
				allAssetsList.add(assetsMap);
			}
			if(CommonUtil.isValidCollection(componentsSet)) {
				Map componentsMap = new HashMap();
				componentsMap.put("text", sdResourceBundle.getString("sdp.inventory.listviewWS.components"));
				componentsMap.put("children", componentsSet);
				allAssetsList.add(componentsMap);
			}
			Map allAssetsMap = new HashMap();
			allAssetsMap.put("text", sdResourceBundle.getString("sdp.inventory.assets.all"));
			allAssetsMap.put("icon", "/images/asset-it-assets.svg");
			allAssetsMap.put("href", "/ui/asset?module=asset_assets&mode=get");
			allAssetsMap.put("id", "asset_assets");
			allAssetsMap.put("api_name", "asset_asset");
			if(allAssetsList.size() > 0) {
				allAssetsMap.put("children", allAssetsList);
			}
			assetModuleMap = allAssetsMap;
		}
		else{
			Set<Map> iTAssetSet = new TreeSet<>(new SortByName());
			Set<Map> nonITAssetSet = new TreeSet<>(new SortByName());
			Set<Map> iTComponentSet = new TreeSet<>(new SortByName());
			Set<Map> nonITComponentSet = new TreeSet<>(new SortByName());
			List<Long> childIDs = childIDsByParentID.get(rootModuleID);
			if (CommonUtil.isValidCollection(childIDs)) {
				for (Long childID : childIDs) {
					AssetModuleBean childBeanObject = modulesByID.get(childID);
					if (CommonUtil.isValidEntityBeanObject(childBeanObject) && !CommonUtil.isValidBoolean(childBeanObject.fetchInactive(Boolean.FALSE))) {
						Long assetCategoryID = childBeanObject.fetchAssetCategoryID(null);
						Long assetTypeID = childBeanObject.fetchAssetTypeID(null);
						if(AssetCategoryEntityUtil.getInstance().isIT(assetCategoryID)){
							if(AssetTypeEntityUtil.getInstance().isAsset(assetTypeID)) {
								iTAssetSet.add(getMapForTreeView(childID, childBeanObject));
							}
							else if(AssetTypeEntityUtil.getInstance().isComponent(assetTypeID)) {
								iTComponentSet.add(getMapForTreeView(childID, childBeanObject));
							}
						}
						else if(AssetCategoryEntityUtil.getInstance().isNONIT(assetCategoryID)){
							if(AssetTypeEntityUtil.getInstance().isAsset(assetTypeID)) {
								nonITAssetSet.add(getMapForTreeView(childID, childBeanObject));
							}
							else if(AssetTypeEntityUtil.getInstance().isComponent(assetTypeID)) {
								nonITComponentSet.add(getMapForTreeView(childID, childBeanObject));
							}
						}
					}
				}
			}
			List allAssetsList = new ArrayList();
			List assetsList = new ArrayList();
			if(CommonUtil.isValidCollection(iTAssetSet)) {
				Map iTAssetsMap = new HashMap();
				iTAssetsMap.put("text", sdResourceBundle.getString("sdp.inventory.breadcrumb.itassets"));
				iTAssetsMap.put("children", iTAssetSet);
				assetsList.add(iTAssetsMap);
			}
			if(CommonUtil.isValidCollection(nonITAssetSet)) {
				Map nonITAssetsMap = new HashMap();
				nonITAssetsMap.put("text", sdResourceBundle.getString("sdp.inventory.breadcrumb.nonitassets"));
				nonITAssetsMap.put("children", nonITAssetSet);
				assetsList.add(nonITAssetsMap);
			}
			// Resources is added only when at least one of its IT or Non-IT subgroups has entries.
			// Components is handled the same way below.
			if(CommonUtil.isValidCollection(assetsList)) {
				Map assetsMap = new HashMap();
				assetsMap.put("text", sdResourceBundle.getString("sdp.header.resources"));
				assetsMap.put("children", assetsList);
				allAssetsList.add(assetsMap);
			}
			List componentsList = new ArrayList();
			if(CommonUtil.isValidCollection(iTComponentSet)) {
				Map iTComponentsMap = new HashMap();
				iTComponentsMap.put("text", sdResourceBundle.getString("asset.left.panel.it.components"));
				iTComponentsMap.put("children", iTComponentSet);
				componentsList.add(iTComponentsMap);
			}
			if(CommonUtil.isValidCollection(nonITComponentSet)) {
				Map nonITComponentsMap = new HashMap();
				nonITComponentsMap.put("text", sdResourceBundle.getString("asset.left.panel.nonit.components"));
				nonITComponentsMap.put("children", nonITComponentSet);
				componentsList.add(nonITComponentsMap);
			}
			if(CommonUtil.isValidCollection(componentsList)) {
				Map componentsMap = new HashMap();
				componentsMap.put("text", sdResourceBundle.getString("sdp.inventory.listviewWS.components"));
				componentsMap.put("children", componentsList);
				allAssetsList.add(componentsMap);
			}
			Map allAssetsMap = new HashMap();
			allAssetsMap.put("text", sdResourceBundle.getString("sdp.inventory.assets.all"));
			allAssetsMap.put("icon", "/images/asset-it-assets.svg");
			allAssetsMap.put("href", "/ui/asset?module=asset_assets&mode=get");
			allAssetsMap.put("id", "asset_assets");
			allAssetsMap.put("api_name", "asset_asset");
			if(allAssetsList.size() > 0) {
				allAssetsMap.put("children", allAssetsList);
			}
			assetModuleMap = allAssetsMap;
		}

		return assetModuleMap;
	}
	
	 // Gets Group details from API
    private JSONArray leftNavGroups(JSONArray groups) throws Exception {
        // Pages through the asset_group list API 100 rows at a time with start_index 1, 101, 201
        // and so on. It appends one node per group to the array it is given, changes that array in
        // place and returns it.
        APIRequest apiRequest = null;
        long startIndex = 1;
        long rowCount = 100;
        do {
            apiRequest = SDPAPIUtil.invokeListAPICall("asset_group",
                    new JSONObject().put("row_count", rowCount).put("start_index", startIndex),
                    null, null, false, false);
            final JSONArray groupList = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("asset_groups");
            for (int i = 0; i < groupList.length(); i++) {
                final JSONObject obj = groupList.getJSONObject(i);
                final JSONObject gObj = new JSONObject();
                gObj.put("id", obj.get("id"));
                gObj.put("text", obj.get("name"));
                // Each group node links to the group list view by the group's id.
                gObj.put("href", "/GroupListView.do?mode=get&Group=" + obj.get("id"));
                groups.put(gObj);
            }
            
            // Moves the window forward by one page. It stops once list_info reports has_more_rows
            // as false.
            startIndex += rowCount;
        }
        while ((Boolean) apiRequest.inputData.listInfoObj.getListInfo().get("has_more_rows"));
        return groups;
    }

	
       /**
        * Assembles the navigation in a fixed order: top tabs, then the module tree, then bottom
        * tabs. Top tabs are handled inline rather than through processTopCategories so that the My
        * Assets link can carry the user's saved view.
        */
       private JSONObject getAssetLeftNavObject() throws Exception{
    	   	SDResourceBundle sdResourceBundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
    	    JSONArray data = new JSONArray();	
			ArrayList<HashMap<String, Object>> topCategories= AssetConstants.LEFT_NAV_TOP_CATEGORIES;
			JSONObject personalizeData = PersonalizationUtil.getInstance().getPersonalization("my_assets_tab");//Personalization Data
			String myAssetsTabStaticURL = "/ui/myassets?mode=get&view=";
			for(HashMap<String, Object> category: topCategories)
			{
				if(isKeyExcluded(category.get("tabName").toString(),null))
				{
					continue;
				} 
				// Values put on this JSONObject, built from the constant map, do not change the
				// shared AssetConstants entry.
				final JSONObject topCategory = new JSONObject(category);
				if("my_assets".equals(category.get("id")) && personalizeData != null && personalizeData.has("url"))
				{//appends the personalized view to the My Assets URL
					// A saved url value of v turns the link into /ui/myassets?mode=get&view=v.
					myAssetsTabStaticURL = myAssetsTabStaticURL.concat(personalizeData.optString("url"));
					topCategory.put("href", myAssetsTabStaticURL);
				}
				topCategory.put("text", sdResourceBundle.getString(topCategory.optString("display_key")));
				data.put(topCategory);
			}
	
			Map assetModuleHierarchyTreeMap = getAssetModuleHierarchyTree();
			// The tree is appended only if isValidMap accepts it.
			if(CommonUtil.isValidMap(assetModuleHierarchyTreeMap)) {
				data.put(assetModuleHierarchyTreeMap);
			}
			
			data = processBottomCategories(data, false);
			JSONObject res = new JSONObject().put("data", data);
	
			return res;
	  }
	  
	  /**
	   * Any exception while building is logged and reported as failure 4004 with no data set. The
	   * messages are attached in finally on both paths.
	   */
	  public APIResult getAssetLeftNav() throws Exception{
		  final EntityMessages em = new EntityMessages();
		  final EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(
				  "asset_left_nav", false);

		  try {
			  final JSONObject data = getAssetLeftNavObject();
			  er.setData(data);
		  } catch (final Exception exception) {
			  LOGGER.log(Level.SEVERE, "Unable to build Asset Left Navigation.",
					  exception);
			  em.addFailure(new SDPAPIException(4004));
		  } finally {
			  er.addMessages(em);
		  }
		  return new APIResult(er);
	  }
	    
	/**
	 * Builds the same fields as a tree node but without children, since the search view is flat.
	 * Returns null for an invalid bean.
	 */
	private Map getMapForSearchView(Long id, AssetModuleBean beanObject) {
		Map assetModuleMap = null;
		if (CommonUtil.isValidEntityBeanObject(beanObject)) {
			assetModuleMap = new HashMap<>();
			assetModuleMap.put("id", beanObject.fetchAPIPluralName(null));
			assetModuleMap.put("api_name", beanObject.fetchName(null));
			assetModuleMap.put("text", beanObject.fetchDisplayPluralName(null));
			assetModuleMap.put("href", "/ui/asset?module="+beanObject.fetchAPIPluralName(null)+"&mode=get");
			assetModuleMap.put("icon", beanObject.fetchIconURL(null));
		}
		return assetModuleMap;
	}
	
	/**
	 * Flattens a module and all its active descendants into result. Each one carries a path of
	 * ancestor display names that starts below the root. Children are added before their parent.
	 * The caller must pass a valid bean, because an invalid one gives a null map here.
	 */
	private void populateAssetModuleForSearchObject(Long id, AssetModuleBean beanObject, List<String> parentPath, Set result) throws Exception {
		Map assetModuleMap = getMapForSearchView(id, beanObject);
		
		List<Long> childIDs = childIDsByParentID.get(id);
		if(CommonUtil.isValidCollection(childIDs)) {
			for(Long childID : childIDs) {
				AssetModuleBean childBeanObject = modulesByID.get(childID);
				if (CommonUtil.isValidEntityBeanObject(childBeanObject) && !CommonUtil.isValidBoolean(childBeanObject.fetchInactive(Boolean.FALSE))) {
					// parentPath works as a stack: push before recursing and pop after, so
					// siblings share the same prefix. For example, B under A under the root gets
					// the path [A's display name].
					parentPath.add(beanObject.fetchDisplayName(null));
					populateAssetModuleForSearchObject(childID, childBeanObject, parentPath, result);
					parentPath.remove(parentPath.size()-1);
				}
			}
		}
		
		// A copy is stored so later pushes and pops do not alter it. Direct children of the root
		// get a null path instead of an empty list.
		assetModuleMap.put("path", CommonUtil.isValidCollection(parentPath) ? new ArrayList<>(parentPath) : null);
		result.add(assetModuleMap);
	}
	
	/**
	 * Reloads the index and returns null when no active module is found, unlike the hierarchy
	 * tree, which always returns its wrapper node.
	 */
	public JSONObject getAssetModuleSearchObject() throws Exception {
		JSONObject assetModuleObject = null;
		Set<Map> resultSet = new TreeSet<>(new SortByName());
		Long rootModuleID = loadModuleIndex(ServiceDeskUtil.getInstance().getUserId());
		List<Long> childIDs = childIDsByParentID.get(rootModuleID);
		if(CommonUtil.isValidCollection(childIDs)) {
			for(Long childID : childIDs) {
				AssetModuleBean beanObject = modulesByID.get(childID);
				if(CommonUtil.isValidEntityBeanObject(beanObject) && !CommonUtil.isValidBoolean(beanObject.fetchInactive(Boolean.FALSE))) {
					populateAssetModuleForSearchObject(childID, beanObject, new ArrayList<>(), resultSet);
				}
			}
		}
		if(CommonUtil.isValidSet(resultSet)) {
			// The sorted flat set becomes the children array of a fixed All assets node.
			JSONArray allAssetsArray = new JSONArray(resultSet);
			JSONObject allAssetsObject = new JSONObject();
			SDResourceBundle sdResourceBundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			allAssetsObject.put("id", "asset_assets");
			allAssetsObject.put("text", sdResourceBundle.getString("sdp.inventory.assets.all"));
			allAssetsObject.put("icon", "/images/asset-it-assets.svg");
			allAssetsObject.put("children", allAssetsArray);
			assetModuleObject = allAssetsObject;
		}
		return assetModuleObject;
	}
	
	/**
	 * Orders the search data as the module list, then top tabs, then bottom tabs. Top tabs here
	 * have no My Assets personalization.
	 */
	public JSONObject getAssetLeftNavSearchObject() throws Exception {
		JSONArray data = new JSONArray();
		JSONObject assetModuleSearchObject = getAssetModuleSearchObject();
		if(assetModuleSearchObject != null) {
			data.put(assetModuleSearchObject);
		}
		data = processTopCategories(data, true);
		data = processBottomCategories(data, true);
		JSONObject res = new JSONObject().put("data", data);
		return res;
	}
	
	/**
	 * Uses the same error handling as getAssetLeftNav: failures are logged and reported as 4004
	 * rather than thrown.
	 */
	public APIResult getAssetLeftNavSearch() throws Exception {
		final EntityMessages em = new EntityMessages();
		final EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("asset_left_nav_search", false);

		try {
			JSONObject data = getAssetLeftNavSearchObject();
			er.setData(data);
		}
		catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Unable to build Asset Left Navigation Search.", exception);
			em.addFailure(new SDPAPIException(4004));
		}
		finally {
			er.addMessages(em);
		}
		return new APIResult(er);
	}
	
	/**
	 * Appends each bottom tab that is not excluded to data in place and returns the same array.
	 * Each tab gets a localized label and filtered subtabs, and the groups tab also gets live
	 * groups after its static subtabs. forSearch is not read.
	 */
	public JSONArray processBottomCategories(JSONArray data , Boolean forSearch) throws Exception {
		SDResourceBundle sdResourceBundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		ArrayList<HashMap<String, Object>> bottomCategories= AssetConstants.LEFT_NAV_BOTTOM_CATEGORIES;
		for(HashMap<String, Object> tab: bottomCategories)
		{
			String tabName = tab.get("tabName").toString();
			if(isKeyExcluded(tabName,null))
			{
				continue;
			} 

			final JSONObject bottomCategory = new JSONObject(tab);
			bottomCategory.put("text", sdResourceBundle.getString(bottomCategory.optString("display_key")));
			JSONArray subTabs = bottomCategory.optJSONArray("children");
			// A tab without children gets an empty array, so processSubTabs and leftNavGroups
			// always receive a non-null array.
			subTabs = subTabs != null ? subTabs : new JSONArray();
			subTabs = processSubTabs(subTabs , tabName);
			if(tabName.equalsIgnoreCase("groups"))
			{ 
				subTabs = leftNavGroups(subTabs); 
			}
			 
			// Both calls above change and return the same array, so this put only matters when the
			// tab started without children. If every original subtab is removed, the key keeps the
			// emptied array.
			if(!subTabs.isEmpty())
			{ 
				bottomCategory.put("children", subTabs); 

			}

			// Personalization is read once per tab. It only rewrites the acknowledgement tab's
			// link, so a saved view v gives /ui/asset_acknowledgement?view=v.
			JSONObject personalizeData = PersonalizationUtil.getInstance().getPersonalization("asset_acknowledgement_view");
			if("asset_acknowledgement".equals(bottomCategory.optString("id")) && personalizeData!=null && personalizeData.has("view")) 
				{ 
				String view = personalizeData.optString("view");
				String url = "/ui/asset_acknowledgement?view=";
				url = url.concat(view);
				if (url != null && !url.isEmpty())
				{ 
					bottomCategory.put("href", url); 
				} 
			}

			data.put(bottomCategory);

		}
		return data;
	}

	/**
	 * Appends each top tab that is not excluded, with its display_key resolved to text, to data
	 * and returns the same array.
	 */
	public JSONArray processTopCategories(JSONArray data , Boolean forSearch) throws Exception {
		SDResourceBundle sdResourceBundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		ArrayList<HashMap<String, Object>> topCategories= AssetConstants.LEFT_NAV_TOP_CATEGORIES;
		for(HashMap<String, Object> category: topCategories)
		{
			if(isKeyExcluded(category.get("tabName").toString(),null))
			{
				continue;
			} 
			final JSONObject topCategory = new JSONObject(category);
			topCategory.put("text", sdResourceBundle.getString(topCategory.optString("display_key")));
			data.put(topCategory);
		}
		
		return data;
	}
	
	/**
	 * Filters and localizes a subtab array in place and recurses into nested children. The
	 * parent's tabName is kept for the exclusion rules. The same array is returned.
	 */
	public JSONArray processSubTabs(JSONArray subTabs , String tabName) throws Exception {
		SDResourceBundle sdResourceBundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		
		if(!subTabs.isEmpty())
		{
			for(int i=0;i < subTabs.length();i++)
			{
				final JSONObject subTab = (JSONObject) subTabs.opt(i);

				if(isKeyExcluded(tabName, subTab))
				{
					// Stepping back after removal revisits the slot the next item shifted into.
					// For example, removing b from [a,b,c] at i=1 lets c be checked next at index
					// 1.
					subTabs.remove(i);
					i--;
				}
				else if(subTab.has("display_key"))
				{
					subTab.put("text", sdResourceBundle.getString(subTab.optString("display_key")));
					if(subTab.has("display_value")) {
						try
						{
							subTab.put("display_value", sdResourceBundle.getString(subTab.optString("display_value")));
						}
						catch(Exception e)
						{
							// keeps the raw display value when it cannot be resolved
						}
					}
				} 
				if(subTab.has("children"))
				{ 
					// The result can be ignored because the nested array is changed in place.
					processSubTabs(subTab.optJSONArray("children"), tabName);
				}
			}
		}
		return subTabs;
	}

}
