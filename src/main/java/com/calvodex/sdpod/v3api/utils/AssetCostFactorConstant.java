/*
 * String keys for the asset cost factor JSON payloads, and the cost factor names that
 * AssetCostFactorDOUtil looks up by description.
 */
package com.calvodex.sdpod.v3api.utils;

public class AssetCostFactorConstant
{
    public static final String ASSET_COST_FACTOR = "asset_cost_factor";
    public static final String ASSET_COST_FACTORS = "asset_cost_factors";

    public static final String PURCHASE_COST = "Purchase Cost";
    public static final String SERVICE_COST = "Service Cost";
    public static final String DISPOSAL_COST = "Disposal Cost";
    public static final String MOVE_OR_CHANGE_COST = "Move/Change Cost";
    public static final String OTHERS = "Others";

    public static final String ID = "id";
    public static final String NAME = "name";
}
