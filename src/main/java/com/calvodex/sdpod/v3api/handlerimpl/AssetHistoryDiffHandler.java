/*
 * Filters asset history diff lists by a change category named in a context parameter. The base
 * filter criteria are computed first, and then the criterion that AssetHistoryDiffDOUtil builds
 * for the category is merged into them. Eight category names are accepted, an absent or invalid
 * parameter leaves the base criteria as they are, and any other name fails the request.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryDiffDOUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

public class AssetHistoryDiffHandler extends DefaultEntityHandler {
    public AssetHistoryDiffHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        Criteria criteria = super.getFilterCriteria(sq, input, navigationInfo);
        // The category comes from the request context through AssetAPIRequestUtil, not from the
        // list input.
        String filterByName = AssetAPIRequestUtil.getContextParam();
        if (CommonUtil.isValidString(filterByName)) {
            // Each case fetches its category criterion and merges it into the base criteria. For
            // example, "memory" merges the criterion from getCriteriaForAllMemory.
            switch (filterByName) {
                case "all": {
                    Criteria all_changes_criteria = AssetHistoryDiffDOUtil.getInstance().getCriteriaForAllComputerChanges();
                    criteria = SDPAPIUtil.mergeCriteria(criteria, all_changes_criteria);
                    break;
                }
                case "hardware": {
                    Criteria hardware_changes_criteria = AssetHistoryDiffDOUtil.getInstance().getCriteriaForAllHardware();
                    criteria = SDPAPIUtil.mergeCriteria(criteria, hardware_changes_criteria);
                    break;
                }
                case "software": {
                    Criteria software_criteria = AssetHistoryDiffDOUtil.getInstance().getCriteriaForAllSoftware();
                    criteria = SDPAPIUtil.mergeCriteria(criteria, software_criteria);
                    break;
                }

                case "processor": {
                    Criteria processor_criteria = AssetHistoryDiffDOUtil.getInstance().getCriteriaForAllProcessors();
                    criteria = SDPAPIUtil.mergeCriteria(criteria, processor_criteria);
                    break;
                }
                case "memory": {
                    Criteria memory_criteria = AssetHistoryDiffDOUtil.getInstance().getCriteriaForAllMemory();
                    criteria = SDPAPIUtil.mergeCriteria(criteria, memory_criteria);
                    break;
                }

                case "network": {
                    Criteria network_criteria = AssetHistoryDiffDOUtil.getInstance().getCriteriaForAllNetwork();
                    criteria = SDPAPIUtil.mergeCriteria(criteria, network_criteria);
                    break;
                }

                case "hard_disk": {
                    Criteria hard_disk_criteria = AssetHistoryDiffDOUtil.getInstance().getCriteriaForAllHardDisks();
                    criteria = SDPAPIUtil.mergeCriteria(criteria, hard_disk_criteria);
                    break;
                }

                case "other_hardware": {
                    Criteria other_hardware_criteria = AssetHistoryDiffDOUtil.getInstance().getCriteriaForAllOtherHardware();
                    criteria = SDPAPIUtil.mergeCriteria(criteria, other_hardware_criteria);
                    break;
                }
                // An unknown name such as "printer" throws IllegalStateException instead of being
                // ignored, so the list call fails.
                default:
                    throw new IllegalStateException("Unexpected value: " + filterByName);
            }

        }
        return criteria;
    }

}
