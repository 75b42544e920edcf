package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.logging.Logger;

/**
 * Bean whose values live under the JSON keys id, history_group, history_id, name, sub_history_id,
 * asset_history_diff_id and asset_activity_id. Each fetchX(alt) method returns alt when its key is
 * absent.
 */
public class AssetSubBean extends EntityBeanObject {
    private static final Logger LOGGER = Logger.getLogger(AssetSubBean.class.getName());

    public AssetSubBean(){
        super();
    }

    /**
     * Fetches Long ID value
     * @param alt ID long value
     * @return ID
     */
    public Long fetchID(Long alt){
        // The key check comes first, so alt is returned unchanged when the key is absent. It is
        // also the default passed to optLongObject when the key is present.
        Long id = alt;
        if (hasID()){
            id = optLongObject("id", alt);
        }
        return id;
    }

    /**
     * Fetches Long ID directly
     * @return ID
     */
    public Long getID(){
        return optLongObject("id");
    }

    /**
     * Returns if instance has id
     * @return if instance has id
     */
    public Boolean hasID(){
        return has("id");
    }

    /**
     * Sets given param to instance id
     * @param id Long ID
     */
    public void setID(Long id){
        // An ID that fails isValidLong is dropped without notice, and any earlier "id" stays as it
        // was. The other validated setters behave the same way.
        if (CommonUtil.isValidLong(id)) {
            put("id", id);
        }
    }

    /**
     * Fetches value of history_group or Alt
     * @param alt AssetHistoryGroupBean JSON
     * @return history_group or Alt
     */
    public AssetHistoryGroupBean fetchHistoryGroup(AssetHistoryGroupBean alt){
        if (hasHistoryGroup()){
            // The stored history_group must be an AssetHistoryGroupBean here, or the cast throws
            // ClassCastException. setHistoryGroup accepts any EntityBeanObject.
            return (AssetHistoryGroupBean) optJSONObject("history_group", alt);
        }
        return alt;
    }

    /**
     * Returns entity bean representing history group
     * @return entity bean object of history group
     */
    public EntityBeanObject getHistoryGroup(){
        return (EntityBeanObject) optJSONObject("history_group");
    }

    /**
     * Returns if instance have history_group
     * @return if instance have history_group
     */
    public Boolean hasHistoryGroup(){
        return has("history_group");
    }

    /**
     * Sets given param to history_group
     * @param historyGroup history group bean
     */
    public void setHistoryGroup(EntityBeanObject historyGroup){
        if (CommonUtil.isValidEntityBeanObject(historyGroup)) {
            put("history_group", historyGroup);
        }
    }

    /**
     * Fetches Long of history_id
     * @param alt Long Value
     * @return history id
     */
    public Long fetchHistoryID(Long alt){
        Long historyID = alt;
        if (hasHistoryID()){
            historyID = optLongObject("history_id", alt);
        }
        return historyID;
    }

    /**
     * Returns if instance has history_id
     * @return if instance has history_id
     */
    public Boolean hasHistoryID(){
        return has("history_id");
    }

    /**
     * Sets given param to instance history_id
     * @param historyID Long Value history_id
     */
    public void setHistoryID(Long historyID) {
        if (CommonUtil.isValidLong(historyID)) {
            put("history_id", historyID);
        }
    }

    /**
     * Fetches String of name
     * @param alt String value
     * @return name or param if doesn't have name
     */
    public String fetchName(String alt){
        String name = alt;
        if (hasName()){
            name = optString("name", alt);
        }
        return name;
    }

    /**
     * Fetches name directly from instance
     * @return name
     */
    public String getName(){
        return optString("name");
    }

    /**
     * Returns if instance has name
     * @return if instance has name
     */
    public Boolean hasName(){
        return has("name");
    }

    /**
     * Sets given param to instance name
     * @param name String name
     */
    public void setName(String name){
        if (CommonUtil.isValidString(name)) {
            put("name", name);
        }
    }

    /**
     * Fetches long subHistory ID
     * @param alt Alternate value
     * @return sub history id or alt
     */
    public Long fetchSubHistoryID(Long alt){
        Long subHistoryID = alt;
        if (hasSubHistoryID()){
            subHistoryID = optLongObject("sub_history_id", alt);
        }
        return subHistoryID;
    }

    /**
     * Returns if instance has sub_history_id
     * @return if instance has sub_history_id
     */
    public Boolean hasSubHistoryID(){
        return has("sub_history_id");
    }

    /**
     * Sets given param to subHistoryID
     * @param subHistoryID subHistoryID
     */
    public void setSubHistoryID(Object subHistoryID){
        // This accepts any Object that passes CommonUtil.isValid, not only a Long as the other ID
        // setters do. fetchSubHistoryID still reads the value back through optLongObject.
        if (CommonUtil.isValid(subHistoryID)) {
            put("sub_history_id", subHistoryID);
        }
    }

    /**
     * Fetches long assetHistoryDiffID
     * @param alt Alternate value
     * @return assetHistoryDiffID or alt
     */
    public Long fetchAssetHistoryDiffID(Long alt){
        Long assetHistoryDiffID = alt;
        if (hasAssetHistoryDiffID()){
            assetHistoryDiffID = optLongObject("asset_history_diff_id", alt);
        }
        return assetHistoryDiffID;
    }

    /**
     * Returns if instance has a asset_history_diff_id
     * @return if instance has a asset_history_diff_id
     */
    public Boolean hasAssetHistoryDiffID(){
        return has("asset_history_diff_id");
    }

    /**
     * Sets assetHistoryDiffID to given param
     * @param assetHistoryDiffID assetHistoryDiffID
     */
    public void setAssetHistoryDiffID(Long assetHistoryDiffID){
        if (CommonUtil.isValidLong(assetHistoryDiffID)) {
            put("asset_history_diff_id", assetHistoryDiffID);
        }
    }

    /**
     * returns Asset_activity_id
     */
    public Long getAssetActivityID(){
        return optLongObject("asset_activity_id");
    }

    /**
     * Checks whether the bean has the Asset_activity_id
     * @return boolean value
     */
    public Boolean hasAssetActivityID(){
        return has("asset_activity_id");
    }

    /**
     * Sets Asset_activity_id
     * @param assetActivityID Asset_activity_id
     */
    public void setAssetActivityID(Long assetActivityID){
        // Unlike the other setters, there is no validity check here: the value, including null, is
        // passed to put as given.
        put("asset_activity_id", assetActivityID);
    }
}
