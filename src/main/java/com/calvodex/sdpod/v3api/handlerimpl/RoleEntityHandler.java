/*
 * Builds the role list and role allowed-value queries by joining AaaRole with AaaRoleToCategory
 * and SDRoles. It filters role names by build type, license, enabled modules, site settings and
 * the caller's roles. getAllRolesCriteria holds that shared filter; list scoping and allowed-value
 * lookups differ only in whether AI agent roles are always hidden. The handler also sorts by role
 * name, shapes history queries, relabels permission diffs and supports a zia_agent_roles filter.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class RoleEntityHandler extends PartialDataHandler {

	public RoleEntityHandler(Entity entity)
			{
				super(entity);
			}
	/**
	 * Adds the two joins the filter needs to the caller's join list and combines the role filter
	 * with any incoming criteria. With a null crit the filter alone is returned. Passing true
	 * always hides AI agent roles.
	 */
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity,
			Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB,
			ArrayList<Join> joins,APIRequest apiRequest) throws Exception
	{
	
	      // The left join keeps roles that have no category row. The null ROLE_ID test in
	      // getAllRolesCriteria then keeps only those uncategorised roles.
	      joins.add(new Join("AaaRole", "AaaRoleToCategory", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.LEFT_JOIN));
		  joins.add(new Join("AaaRole", "SDRoles", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
		  
		  if(crit!=null){
	        crit = crit.and(getAllRolesCriteria(true, apiRequest.inputData.listInfoObj));
		  }
		  else{
	        crit = getAllRolesCriteria(true, apiRequest.inputData.listInfoObj);
		  }
		  
		  return crit;
		   
	}

	
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception {
		
		  query.addJoin(new Join("AaaRole", "AaaRoleToCategory", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.LEFT_JOIN));
		  query.addJoin(new Join("AaaRole", "SDRoles", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));

		  try{
			  // setCriteria replaces any criteria already on the query with the role filter.
			  query.setCriteria(getAllRolesCriteria(false, apiRequest.inputData.listInfoObj));
			  return;
		  }
		  catch(Exception e){
			  e.printStackTrace();
			  // Any failure while building the filter is reported as error 4004 with the original
			  // message.
			  throw new SDPAPIException(4004 , e.getMessage());
		  }
	}
    /**
     * Starts from the uncategorised roles of this service and ANDs one name exclusion after
     * another, reassigning criteria at each step.
     */
    protected Criteria getAllRolesCriteria(boolean isCriteriaForAllowedValues, ListInfo input) throws Exception{
		Long serviceID = ServiceDeskUtil.getInstance().getAaaServiceID();
		Criteria serviceIDCrit = new Criteria(Column.getColumn("AaaRole", "SERVICE_ID"), serviceID, QueryConstants.EQUAL);
		Criteria criteria = new Criteria(Column.getColumn("AaaRoleToCategory", "ROLE_ID"), null , QueryConstants.EQUAL);
		criteria = criteria.and(serviceIDCrit);
		Boolean isHelpDeskCreation = MDHSettings.getInstance().isHelpDeskCreationInProcess();
		Boolean isHelpDeckUpdation = MDHSettings.getInstance().isHelpDeskUpdateInProcess();
		
		// Asset, MSP and SCP setups never list SDGuest; remote asset setups also hide the
		// remote-control and report roles.
		if(ServiceDeskUtil.getInstance().isAssetBuild() || ServiceDeskUtil.isMSPOrSCP())
		{
			criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", QueryConstants.NOT_EQUAL));
			if(AssetUtil.getIsRemote()){
				criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "AERemoteControl", QueryConstants.NOT_EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDReport", QueryConstants.NOT_EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "ReportConfigAdmin", QueryConstants.NOT_EQUAL));
			}
		}
		// SDChangeManager is hidden while the change module is off, except during helpdesk
		// creation or update.
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")  && !isHelpDeskCreation && !isHelpDeckUpdation ) { //No I18N
			Criteria itilCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDChangeManager" , QueryConstants.NOT_EQUAL);
			criteria = criteria.and(itilCrit);
		}
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") || AssetUtil.getIsRemote()) {  //No I18N
			criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDCMDBAdmin" , QueryConstants.NOT_EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDCMDBManager" , QueryConstants.NOT_EQUAL));
		}
		// A site admin cannot pick SDAdmin, except during helpdesk creation or update.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && !isHelpDeskCreation && !isHelpDeckUpdation ) {  //No I18NKG
				criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDAdmin" , QueryConstants.NOT_EQUAL));
		}
		if(!ServiceDeskUtil.getInstance().isSiteEnabled() || !MDHSettings.getInstance().isITHelpdesk()) {  //No I18NKG
					criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDSiteAdmin" , QueryConstants.NOT_EQUAL));
		}
		Criteria sdAppRoleCrit=  new Criteria(new Column("AaaRole", "NAME"), "SDApprovePO", QueryConstants.NOT_LIKE);
		criteria = criteria.and(sdAppRoleCrit);

		if(MDHSettings.getInstance().isITHelpdesk()){ //No I18N
			Criteria conCri = new Criteria(Column.getColumn("AaaRole", "NAME") , "DCAdmin", QueryConstants.EQUAL);
			conCri = conCri.or(new Criteria(Column.getColumn("AaaRole", "NAME") , "MDMPAdmin", QueryConstants.EQUAL)); //No I18N
			// This OR wraps everything built so far, so DCAdmin and MDMPAdmin pass even without
			// the service and category conditions. The ANDs added after this line still apply to
			// them.
			criteria = criteria.or(conCri);
		}
	if(ServiceDeskUtil.isSCPLicense())
	{
		criteria = criteria.and(new Criteria(Column.getColumn("AaaRole","NAME") , "HelpdeskConfig", QueryConstants.NOT_EQUAL));
	}
	if(!ServiceDeskUtil.getInstance().isAssetBuild() && !ServiceDeskUtil.getInstance().isModuleEnabled("Space")) {
		Criteria spaceCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), new java.lang.String[] {"SDSpaceAdmin", "SDSpaceManager"}, QueryConstants.NOT_IN);
		criteria = criteria.and(spaceCrit);
	}
    // Allowed-value lookups always exclude AI agent roles. List queries exclude them unless
    // filter_by names the zia_agent_roles view.
    if(isCriteriaForAllowedValues || !isZiaAgentRolesView(input)) {
        criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("SDRoles", "IS_AI_AGENT_ROLE"), true, QueryConstants.NOT_EQUAL));
    }
	return criteria;
	}
    /**
     * Selects the SDRoles and AaaRoleToCategory columns and keeps roles of this service with a
     * null CATEGORY_ID. Mandatory role names are excluded, and the result is merged with the
     * existing criteria.
     */
    protected void modifyQueryForGetHistoryRecord(SelectQuery query) throws Exception
    {
		query.addJoin(new Join("AaaRole", "AaaRoleToCategory", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaRole", "SDRoles", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SDRoles", "*"));
		query.addSelectColumn(Column.getColumn("AaaRoleToCategory", "*"));

		Long serviceID = ServiceDeskUtil.getInstance().getAaaServiceID();
		Criteria cri = new Criteria(Column.getColumn("AaaRoleToCategory", "CATEGORY_ID"), null , QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("AaaRole", "SERVICE_ID"), serviceID, QueryConstants.EQUAL));

		cri = cri.and(new Criteria(Column.getColumn("AaaRole", "NAME"), ServiceDeskUtil.getInstance().getMandatoryRoles().toArray(), QueryConstants.NOT_IN));

		query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(), cri));
    }
    
    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception
    {
    	// Ascending role name is added before the parent's sort handling runs.
    	List<SortColumn> sortColList = new LinkedList<SortColumn>();
    	sortColList.add(new SortColumn(Column.getColumn("AaaRole", "NAME"), true));
    	query.addSortColumns(sortColList);
    	super.handleSortField(input, query);
    }
	@Override
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception
	{
		histDiff = super.transformHistoryDiffJson(histDiff);
		// A permissions diff with only a current value is labelled as added. One with only a
		// previous value is labelled as removed, and its value moves to current_value, so both
		// cases show the permission there. Diffs with both or neither value are left as the parent
		// produced them.
		if(isHistoryDiffBelongsToGivenField(histDiff,"permissions")){
			JSONObject fieldJsonObject = histDiff.getJSONObject("field");
			boolean prevValue = histDiff.has("previous_value") && !histDiff.isNull("previous_value");
			boolean currValue = histDiff.has("current_value") && !histDiff.isNull("current_value");
			boolean associateOperation = ((!prevValue) && currValue);
			boolean dissociateOperation = (prevValue && !currValue);
			if(associateOperation){
				fieldJsonObject.put("display_name", ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("admp.permissions.added"));
			}else if(dissociateOperation){
				fieldJsonObject.put("display_name", ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("admp.permissions.removed"));
				String prevValueStr = histDiff.getString("previous_value");
				histDiff.put("previous_value", (String)null);
				histDiff.put("current_value", prevValueStr);
			}
		}
		return histDiff;
	}
	
	/**
	 * A missing or null "field" or "name" counts as no match rather than throwing.
	 */
	private boolean isHistoryDiffBelongsToGivenField(JSONObject histDiff, String fieldName){
		boolean isHistDiffForGivenField = false;
		if(histDiff.has("field") && !histDiff.isNull("field")){
			JSONObject fieldJsonObject = histDiff.getJSONObject("field");
			if(fieldJsonObject.has("name") && !fieldJsonObject.isNull("name") && fieldJsonObject.getString("name").equals(fieldName)){
				isHistDiffForGivenField = true;
			}
		}
		return isHistDiffForGivenField;
	}
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException{
		
		Criteria criteria = super.getFilterCriteria(sq, input, navigationInfo);
		try {
			// The bridge class is loaded by name only on service desk builds. On other builds it
			// stays null and the zia filter is never added.
			AeSdpBridgeInterface sdpBridge = !ServiceDeskUtil.getInstance().isServiceDeskBuild() ? null : (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		// Narrows the list to AI agent roles only when the bridge reports the agent feature as
		// enabled.
		if("zia_agent_roles".equalsIgnoreCase(input.getFilterName()) && sdpBridge != null && sdpBridge.isZiaAgentEnabled()) {	
			criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("SDRoles", "IS_AI_AGENT_ROLE"), true, QueryConstants.EQUAL));
			}
		}
		catch (Exception e) {
			// Reflection and bridge failures are rethrown unchecked, since the signature allows
			// only SDPAPIException.
			throw new RuntimeException(e);
		}
		
		return criteria;
	}
    /**
     * Parses filter_by as JSON and compares its "name" ignoring case. Null, empty or unparseable
     * input counts as not the zia view.
     */
    private boolean isZiaAgentRolesView(ListInfo input) {
        try {
            if (input == null || input.getFilterBy() == null || input.getFilterBy().isEmpty()) {
                return false;
            }
            org.json.JSONObject filterBy = new org.json.JSONObject(input.getFilterBy());
            return "zia_agent_roles".equalsIgnoreCase(filterBy.optString("name")); // NO I18N
        }
        catch (Exception e) {
            return false;
        }
    }
    
}
