/*
 * Keeps fixed tables that describe an asset's details view (extra field names, the common tabs,
 * tabs for computers and mobile devices, action names with their resource-bundle keys, permission
 * names and barcode action links), all built once in the static block. getTabsForDetailsView puts
 * the common tabs first, appends the mobile or computer tabs that match the request's entity
 * hierarchy, and drops each tab that isTabExcluded rejects. Each kept tab is copied and given a
 * display name localized for the current user. processLinks hands link processing to
 * ScanDataAPIUtil and returns the links it was given if that call throws.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.servicedesk.asset.util.ScanDataAPIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetDetailApiUtil {
    /**
     * Shared instance, created by the first getInstance call and returned by every later call.
     */
    private static AssetDetailApiUtil assetDetailApiUtil = null;
    public static AssetDetailApiUtil getInstance(){
        if(assetDetailApiUtil == null){
            assetDetailApiUtil = new AssetDetailApiUtil();
        }
        return assetDetailApiUtil;
    }

    /**
     * All these tables are filled only in the static block below; the Set.copyOf ones cannot be
     * modified, and JSONObject elements inside the tab sets can still be changed by anyone holding
     * a reference.
     */
    public static final Set<String> DETAILS_VIEW_FIELDS;
    public static final Set<JSONObject> DETAILS_VIEW_TABS;
    public static final Set<JSONObject> DETAILS_VIEW_COMPUTER_TABS;
    public static final Set<JSONObject> DETAILS_VIEW_MOBILE_TABS;
    public static final HashMap<String,String> ASSET_ACTIONS_DISPLAY_KEY;
    public static final Set<String> ASSET_LIST_VIEW_ACTIONS;
    public static final Set<String> ASSET_DETAIL_VIEW_ACTIONS;
    public static final Set<String> ASSET_PERMISSIONS;
    public static final Set<String> ASSET_LIST_VIEW_BARCODE_ACTIONS;
    public static final HashMap<String,String> BARCODE_ACTION_LINKS;

    static {
        Set<String> tempSet = new HashSet<>();
        tempSet.add("manufacturer");
        tempSet.add("part_no");
        tempSet.add("purchase_order_no");
        tempSet.add("purchase_order");
        tempSet.add("logged_on_user");
        tempSet.add("domain");
        tempSet.add("agent_installed_time");
        tempSet.add("remote_office");
        tempSet.add("last_boot_time");
        tempSet.add("agent_version");
        tempSet.add("last_contact_time");
        tempSet.add("chassis_type");
        tempSet.add("total_disk_space");
        tempSet.add("region");
        // Set.copyOf returns an unmodifiable set whose iteration order is unspecified, so only
        // membership of these field names is meaningful.
        DETAILS_VIEW_FIELDS = Set.copyOf(tempSet);


        // A LinkedHashSet keeps insertion order, and getTabsForDetailsView emits tabs in this
        // order, so the first tab listed here is the first tab shown.
        Set<JSONObject> tempSet1 = new LinkedHashSet<>();
        // Each tab holds a "name" that isTabExcluded tests and a "display_key" that
        // getTabsForDetailsView resolves through the resource bundle.
        tempSet1.add(new JSONObject().put("name","assetinfo").put("display_key","sdp.inventory.ws.detail.resdetails"));
        tempSet1.add(new JSONObject().put("name","relationship").put("display_key","sdp.inventory.ws.detail.relationships"));
        tempSet1.add(new JSONObject().put("name","contracts").put("display_key","sdp.header.contracts"));
        tempSet1.add(new JSONObject().put("name","financials").put("display_key","sdp.inventory.detailAsset.Financials"));
        tempSet1.add(new JSONObject().put("name","associations").put("display_key","asset.header.associations"));
        tempSet1.add(new JSONObject().put("name","history").put("display_key","sdp.inventory.wsDetailView.tabHeader.history"));

        // The unmodifiable wrapper blocks adding or removing tabs but not edits to the JSONObjects
        // themselves, which is why callers copy a tab before changing it.
        DETAILS_VIEW_TABS = Collections.unmodifiableSet(tempSet1);

        Set<JSONObject> tempSet2 = new LinkedHashSet<>();
        // org.json turns a Collection passed to put into a JSONArray, so "fields" reaches clients
        // as an array of the section names shown on the hardware tab.
        tempSet2.add(new JSONObject().put("name","hardwares").put("display_key","sdp.inventory.wsDetailView.tabHeader.hardware").put("fields",new ArrayList<String>(){{
            add("keyboards");
            add("hard_disks");
            add("logical_drives");
            add("memory_modules");
            add("monitors");
            add("motherboards");
            add("mouse_devices");
            add("physical_drives");
            add("ports");
            add("printer_details");
            add("processors");
            add("usb_controllers");
            add("video_cards");
            add("network_adapters");
            add("sound_cards");
        }}));
        tempSet2.add(new JSONObject().put("name","softwares").put("display_key","sdp.inventory.wsDetailView.tabHeader.software"));
        tempSet2.add(new JSONObject().put("name","virtual_machines").put("display_key","sdp.inventory.wsDetailView.ws.virtualmachines"));
        tempSet2.add(new JSONObject().put("name","system").put("display_key","sdp.reports.customReport.systemuser").put("fields",new ArrayList<String>(){{
            add("user_accounts");
        }}));
        DETAILS_VIEW_COMPUTER_TABS = Collections.unmodifiableSet(tempSet2);

        Set<JSONObject> tempSet3 = new LinkedHashSet<>();
        tempSet3.add(new JSONObject().put("name","applications").put("display_key","ae.mdm.detailsPage.applications.header").put("fields",new ArrayList<String>(){{
            add("applications");
        }}));
        // This set has only one tab, so Set.copyOf losing order makes no difference here; adding
        // more mobile tabs would need an order-keeping set like the computer tabs.
        DETAILS_VIEW_MOBILE_TABS = Set.copyOf(tempSet3);

        // Maps each action name to its resource-bundle key; the list view, detail view and barcode
        // action sets use names from this map.
        ASSET_ACTIONS_DISPLAY_KEY = new HashMap<>();
        ASSET_ACTIONS_DISPLAY_KEY.put("copy","sdp.inventory.wsRtPanel.copyresource");
        ASSET_ACTIONS_DISPLAY_KEY.put("print_preview","sdp.contract.addNew.PPView");
        ASSET_ACTIONS_DISPLAY_KEY.put("configure_depreciation","sdp.asset.ws.adddepreciation");
        ASSET_ACTIONS_DISPLAY_KEY.put("modify_type","sdp.asset.ws.modifytype");
        ASSET_ACTIONS_DISPLAY_KEY.put("attach_document","sdp.inventory.swDetail.rtPanel.attachdocument");
        ASSET_ACTIONS_DISPLAY_KEY.put("modify_state","sdp.inventory.listview.modifystate");
        ASSET_ACTIONS_DISPLAY_KEY.put("attach_asset","sdp.inventory.wsRtPanel.attachAsset.title");
        ASSET_ACTIONS_DISPLAY_KEY.put("attach_component","sdp.inventory.wsRtPanel.attachcomp.title");
        ASSET_ACTIONS_DISPLAY_KEY.put("change_scan_credential","sdp.inventory.wsRtPanel.changecredential");
        ASSET_ACTIONS_DISPLAY_KEY.put("add_software","sdp.inventory.breadcrumb.addSW");
        ASSET_ACTIONS_DISPLAY_KEY.put("uninstall_agent","sdp.asset.scan.agentaction.uninstall");
        ASSET_ACTIONS_DISPLAY_KEY.put("upgrade_agent","sdp.asset.scan.agentaction.upgrade");
        ASSET_ACTIONS_DISPLAY_KEY.put("add_to_group","sdp.inventory.addtogroup.addtogroup");
        ASSET_ACTIONS_DISPLAY_KEY.put("assign_to_department","sdp.inventory.listviewWS.assigntodept");
        ASSET_ACTIONS_DISPLAY_KEY.put("reconcile","sdp.purchase.reconcile.label");
        ASSET_ACTIONS_DISPLAY_KEY.put("assign_to_site","sdp.asset.listview.assign.site");
        ASSET_ACTIONS_DISPLAY_KEY.put("scan_now","sdp.inventory.scanNowAction");
        ASSET_ACTIONS_DISPLAY_KEY.put("excluded_from_scan","sdp.inventory.workstation.scan.result.scanexcluded");
        ASSET_ACTIONS_DISPLAY_KEY.put("print_barcodes","asset.list.view.print.barcode");
        ASSET_ACTIONS_DISPLAY_KEY.put("scan_barcodes_and_add_assets","asset.list.view.scan.add.asset");
        ASSET_ACTIONS_DISPLAY_KEY.put("generate_barcodes_and_add_assets","asset.list.view.generate.barcode");
        ASSET_ACTIONS_DISPLAY_KEY.put("associate_barcodes_to_assets","asset.list.view.assoc.barcode");


        // Actions offered on the asset list view; Set.copyOf below keeps membership, not this
        // order.
        Set<String> tempSet4 = new LinkedHashSet<>();
        tempSet4.add("scan_now");
        tempSet4.add("excluded_from_scan");
        tempSet4.add("change_scan_credential");
        tempSet4.add("assign_to_department");
        tempSet4.add("modify_state");
        tempSet4.add("modify_type");
        tempSet4.add("assign_to_site");
        tempSet4.add("configure_depreciation");
        tempSet4.add("add_to_group");
        tempSet4.add("reconcile");
        tempSet4.add("print_barcodes");
        ASSET_LIST_VIEW_ACTIONS= Set.copyOf(tempSet4);

        // Actions offered on a single asset's detail view; some, such as modify_type and
        // configure_depreciation, also appear in the list view set.
        Set<String> tempSet5 = new LinkedHashSet<>();
        tempSet5.add("modify_type");
        tempSet5.add("change_scan_credential");
        tempSet5.add("add_software");
        tempSet5.add("copy");
        tempSet5.add("print_preview");
        tempSet5.add("attach_document");
        tempSet5.add("attach_asset");
        tempSet5.add("attach_component");
        tempSet5.add("configure_depreciation");
        ASSET_DETAIL_VIEW_ACTIONS = Set.copyOf(tempSet5);


        // Permission names related to assets.
        Set<String> tempSet6 = new LinkedHashSet<>();
        tempSet6.add("links_add_product_type");
        tempSet6.add("links_add_product");
        tempSet6.add("links_add_vendor");
        tempSet6.add("links_product_vendor_association");
        tempSet6.add("assign_state");
        tempSet6.add("add_cost");
        tempSet6.add("edit_cost");
        tempSet6.add("delete_cost");
        tempSet6.add("modify_state");
        ASSET_PERMISSIONS = Set.copyOf(tempSet6);


        // These three names match the keys of BARCODE_ACTION_LINKS and of
        // ASSET_ACTIONS_DISPLAY_KEY, so each barcode action has both a label key and a target
        // path.
        Set<String> tempSet7 = new LinkedHashSet<>();
        tempSet7.add("scan_barcodes_and_add_assets");
        tempSet7.add("generate_barcodes_and_add_assets");
        tempSet7.add("associate_barcodes_to_assets");

        ASSET_LIST_VIEW_BARCODE_ACTIONS = Set.copyOf(tempSet7);

        // Relative UI paths that differ only in the mode parameter, one for each barcode action.
        BARCODE_ACTION_LINKS = new HashMap<>();
        BARCODE_ACTION_LINKS.put("scan_barcodes_and_add_assets","/ui/asset_barcode/barcode_module?mode=scanVendorCodes");
        BARCODE_ACTION_LINKS.put("generate_barcodes_and_add_assets","/ui/asset_barcode/barcode_module?mode=generateAssets");
        BARCODE_ACTION_LINKS.put("associate_barcodes_to_assets","/ui/asset_barcode/barcode_module?mode=addBarcodesToAssets");


    }
    /**
     * Returns the visible tabs for the requested entity, each with a localized display_name; the
     * order is common tabs, then mobile tabs, then computer tabs.
     */
    public JSONArray getTabsForDetailsView(APIRequest apiRequest) throws Exception{
        // The bundle is built for the current user, so display names follow that user's language.
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        // Copying into a new list lets hierarchy tabs be appended without touching the shared
        // constant sets.
        ArrayList<JSONObject> tabsArray = new ArrayList<>(DETAILS_VIEW_TABS);

        // The two hierarchy checks are independent; an entity matching neither gets only the six
        // common tabs before exclusion.
        if(AssetModuleEntityUtil.getInstance().isMobileDeviceHierarchy(apiRequest.entity)){
            tabsArray.addAll(DETAILS_VIEW_MOBILE_TABS);
        }
        if(AssetModuleEntityUtil.getInstance().isComputerHierarchy(apiRequest.entity)){
            tabsArray.addAll(DETAILS_VIEW_COMPUTER_TABS);
        }
        JSONArray tabsToReturn = new JSONArray();
        for (JSONObject tabDetails : tabsArray) {
            if(!isTabExcluded(tabDetails.getString("name"),apiRequest)){
                // Round-tripping through toString makes a separate JSONObject, so adding
                // display_name never writes into the shared constant tab.
                JSONObject tabData = new JSONObject(tabDetails.toString());
                tabData.put("display_name", bnd.getString(tabData.getString("display_key")));
                tabsToReturn.put(tabData);
            }
        }
        return tabsToReturn;
    }

    /**
     * Returns true when the named tab must be hidden for this request; names that no rule
     * mentions, such as "history" or "softwares", always return false.
     */
    public boolean isTabExcluded(String name,APIRequest apiRequest) throws  Exception{
        // The request entity must be a DynamicEntity, otherwise this cast throws
        // ClassCastException.
        DynamicEntity dynamicEntity = (DynamicEntity) apiRequest.entity;
        Long moduleID = dynamicEntity.getSubModuleId();
        Long assetTypeID = AssetModuleEntityUtil.getInstance(moduleID).getAssetTypeID(moduleID);
        // isComponent is true only when both ids pass CommonUtil.isValidLong and the asset type is
        // a component, so an invalid id counts as not a component.
        boolean isComponent = CommonUtil.isValidLong(moduleID) && CommonUtil.isValidLong(assetTypeID) && AssetTypeEntityUtil.getInstance().isComponent(assetTypeID);
        // A tab is hidden if any rule matches: relationship, contracts and financials when
        // AssetUtil.isRemote is set; relationship for a component; virtual_machines outside the
        // computer hierarchy; associations in an asset build when the user lacks both ViewRequests
        // and ViewReleases; contracts when the Contracts module is off or the user lacks
        // ViewContract. For example, "contracts" with the module on but no ViewContract role
        // returns true.
        if ((AssetUtil.isRemote && (name.equals("relationship") || name.equals("contracts") || name.equals("financials"))) ||
                (name.equals("relationship") && isComponent) ||
                (name.equals("virtual_machines") && !AssetModuleEntityUtil.getInstance().isComputerHierarchy(apiRequest.entity)) ||
                (name.equals("associations") && ServiceDeskUtil.getInstance().isAssetBuild() && (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests") && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewReleases"))) ||
                (name.equals("contracts") && (!ServiceDeskUtil.getInstance().isModuleEnabled("Contracts") || !ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract")))) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Any exception from ScanDataAPIUtil is printed and swallowed, and the caller then gets back
     * the same links array it passed in, so a failure is not passed on to the caller.
     */
    public JSONArray processLinks(APIRequest apiRequest,JSONArray links){
        try{
            return ScanDataAPIUtil.getInstance().processLinks(apiRequest,links);
        }catch(Exception e){
            e.printStackTrace();
        }
        return links;
    }


}
