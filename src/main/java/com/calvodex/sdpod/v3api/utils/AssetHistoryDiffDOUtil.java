/*
 * Builds query criteria that select asset history diff rows belonging to computer-hierarchy
 * entities, optionally narrowed to the changed columns of one category. getCriteriaForModule
 * supplies the entity filter on AssetHistoryGroup ENTITY_ID, and each category method merges it
 * with an IN filter on AssetHistoryDiff COLUMNNAME through SDPAPIUtil.mergeCriteria. One lazily
 * created instance is shared through getInstance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class AssetHistoryDiffDOUtil extends CommonDOUtil {

    /**
     * Created on the first getInstance call and returned unchanged on later calls.
     */
    private static AssetHistoryDiffDOUtil assetHistoryDiffDO = null;

    public static AssetHistoryDiffDOUtil getInstance() {
        if (assetHistoryDiffDO == null) {
            assetHistoryDiffDO = new AssetHistoryDiffDOUtil();
        }
        return assetHistoryDiffDO;
    }

    public Criteria getCriteriaForAllHardware() {
        Criteria computer_criteria = getCriteriaForModule();
        // These 14 column names are the 8 from getCriteriaForAllOtherHardware plus hard_disks,
        // logical_drives, memory_modules, physical_drives, processors and network_adapters, so the
        // category lists overlap rather than partition.
        List<String> hardware_fields = new ArrayList<>(Arrays.asList("keyboards", "hard_disks", "logical_drives", "memory_modules", "monitors", "mouse_devices", "physical_drives", "ports", "printer_details", "processors", "usb_controllers", "video_cards", "network_adapters", "sound_cards"));
        Criteria criteria = new Criteria(Column.getColumn("AssetHistoryDiff", "COLUMNNAME"), hardware_fields.toArray(), QueryConstants.IN);
        // The entity filter comes first and may be null when no valid computer IDs exist; the
        // result then depends on how mergeCriteria treats a null operand.
        return SDPAPIUtil.mergeCriteria(computer_criteria, criteria);
    }

    public Criteria getCriteriaForAllSoftware() {
        Criteria computer_criteria = getCriteriaForModule();
        List<String> software_fields = new ArrayList<>(Arrays.asList("softwares"));
        Criteria criteria = new Criteria(Column.getColumn("AssetHistoryDiff", "COLUMNNAME"), software_fields.toArray(), QueryConstants.IN);
        return SDPAPIUtil.mergeCriteria(computer_criteria, criteria);
    }

    public Criteria getCriteriaForAllProcessors() {
        Criteria computer_criteria = getCriteriaForModule();
        List<String> processor_fields = new ArrayList<>(Arrays.asList("processors"));
        Criteria criteria = new Criteria(Column.getColumn("AssetHistoryDiff", "COLUMNNAME"), processor_fields.toArray(), QueryConstants.IN);
        return SDPAPIUtil.mergeCriteria(computer_criteria, criteria);
    }

    public Criteria getCriteriaForAllMemory() {
        Criteria computer_criteria = getCriteriaForModule();
        // Three of these five columns also appear in the hardware list; physical_memory and
        // virtual_memory appear in no other list here.
        List<String> memory_fields = new ArrayList<>(Arrays.asList("physical_memory", "virtual_memory", "logical_drives", "physical_drives", "memory_modules"));
        Criteria criteria = new Criteria(Column.getColumn("AssetHistoryDiff", "COLUMNNAME"), memory_fields.toArray(), QueryConstants.IN);
        return SDPAPIUtil.mergeCriteria(computer_criteria, criteria);
    }

    public Criteria getCriteriaForAllNetwork() {
        Criteria computer_criteria = getCriteriaForModule();
        // network_adapters is also in the hardware list, while network_dns belongs only to this
        // category.
        List<String> network_fields = new ArrayList<>(Arrays.asList("network_adapters", "network_dns"));
        Criteria criteria = new Criteria(Column.getColumn("AssetHistoryDiff", "COLUMNNAME"), network_fields.toArray(), QueryConstants.IN);
        return SDPAPIUtil.mergeCriteria(computer_criteria, criteria);
    }

    public Criteria getCriteriaForAllHardDisks() {
        Criteria computer_criteria = getCriteriaForModule();
        List<String> network_fields = new ArrayList<>(Arrays.asList("hard_disks"));
        Criteria criteria = new Criteria(Column.getColumn("AssetHistoryDiff", "COLUMNNAME"), network_fields.toArray(), QueryConstants.IN);
        return SDPAPIUtil.mergeCriteria(computer_criteria, criteria);
    }

    public Criteria getCriteriaForAllOtherHardware() {
        Criteria computer_criteria = getCriteriaForModule();
        List<String> other_hardware_fields = new ArrayList<>(Arrays.asList("keyboards", "monitors", "mouse_devices", "ports", "printer_details", "usb_controllers", "video_cards", "sound_cards"));
        Criteria criteria = new Criteria(Column.getColumn("AssetHistoryDiff", "COLUMNNAME"), other_hardware_fields.toArray(), QueryConstants.IN);
        return SDPAPIUtil.mergeCriteria(computer_criteria, criteria);
    }

    public Criteria getCriteriaForAllComputerChanges() {
        // Adds no COLUMNNAME restriction, so every changed column of the computer entities
        // matches.
        return getCriteriaForModule();
    }

    public Criteria getCriteriaForModule() {
        Criteria criteria = null;
        // The IDs come from the module entity utility keyed by asset_computer and decide which
        // entities any criteria here can match.
        Collection<Long> computer_ids = AssetModuleEntityUtil.getInstance("asset_computer").getComputerHierarchyIDs();
        // If the collection fails the validity check, no criteria is built and null is returned
        // instead of an IN filter with no values.
        if (CommonUtil.isValidCollection(computer_ids)) {
            criteria = new Criteria(Column.getColumn("AssetHistoryGroup", "ENTITY_ID"), computer_ids.toArray(), QueryConstants.IN);
        }
        return criteria;
    }
}
