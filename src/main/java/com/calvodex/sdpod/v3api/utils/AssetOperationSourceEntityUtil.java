/*
 * Resolves operation source IDs and names through the AssetOperationSourceEntityDBUtil singleton,
 * and classifies an APIRequest into an operation source name to find its ID. getId tests the
 * request against a fixed order of sources and falls back to OTHERS; fromScan and
 * fetchAssetOperationSourceBean both build on getId. The ID and name lookups return null when no
 * delegate is available.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.AssetOperationSourceBean;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetOperationSourceEntityUtil implements AssetOperationSourceEntity {

    private static final Logger LOGGER = Logger.getLogger(AssetOperationSourceEntityUtil.class.getName());
    private static AssetOperationSourceEntityUtil util = null;

    /**
     * Synchronized so that concurrent first calls share one instance; a construction failure is
     * logged and null is returned.
     */
    public static synchronized AssetOperationSourceEntityUtil getInstance() {
        if (util == null) {
            try {
                if (util == null) {
                    util = new AssetOperationSourceEntityUtil();
                }
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", exp);
            }
        }
        return util;
    }

    /**
     * Fetches the database utility's singleton on every call, which may be null.
     */
    public AssetOperationSourceEntity getEntityUtil() {
        AssetOperationSourceEntity entityUtil = null;
        entityUtil = AssetOperationSourceEntityDBUtil.getInstance();
        return entityUtil;
    }

	/*
	 * This method will return the Operation Source ID for given Operation Source Name
	 * @param operationSourceName operationSourceName
	 * @return operationSourceID
	 */
    @Override
    public Long getID(String operationSourceName) {
        AssetOperationSourceEntity entityUtil = getEntityUtil();
        return (entityUtil == null) ? null : entityUtil.getID(operationSourceName);
    }

	/*
	 * This method will return the operation Source name for given Operation Source ID
	 * @param operationSourceId operationSourceID
	 * @return operationSourceName
	 */
    @Override
    public String getName(Long operationSourceId) {
        AssetOperationSourceEntity entityUtil = getEntityUtil();
        return (entityUtil == null) ? null : entityUtil.getName(operationSourceId);
    }


	/**
	 * The first matching test wins: the FROM_SCAN transient flag, then integration, then the
	 * policy-based checks. A request that is both a scan and an import resolves to SCAN. A null
	 * request returns null without the OTHERS fallback.
	 */
	public Long getId(APIRequest apiRequest){
		Long operationSourceID = null;
		if(apiRequest != null){
			if (CommonAPIRequestUtil.hasTransientKeyInRequestHierarchy("FROM_SCAN", Boolean.TRUE, apiRequest)) {
				operationSourceID = this.getID("SCAN");
			} else if (AssetAPIRequestUtil.isRequestFromIntegration(apiRequest)) {
				operationSourceID = this.getID("INTEGRATION");
			} else if (apiRequest.requestPolicy != null) {
				// The import flag is tested before the client type, so a CSV import sent from the
				// web client counts as CSV.
				if (apiRequest.requestPolicy.isImport) {
					operationSourceID = this.getID("CSV");
				} else if (apiRequest.isFromWebClient()) {
					operationSourceID = this.getID("CLIENT");
				} else if (apiRequest.isFromMobileClient()) {
					operationSourceID = this.getID("MOBILE CLIENT");
				} else if (apiRequest.isInternalCall()) {
					operationSourceID = this.getID("INTERNAL API");
				} else if (apiRequest.isExternalCall()) {
					operationSourceID = this.getID("EXTERNAL API");
				}
			}
			// Catches both the case where no test matched and the case where the matched name did
			// not resolve to a valid ID.
			if (!CommonUtil.isValidLong(operationSourceID)) {
				operationSourceID = this.getID("OTHERS");
			}
		}
		return operationSourceID;
	}

	public Boolean fromScan(APIRequest apiRequest) {
        // Compares by resolved name rather than ID, and the result is never null because
        // String.equals returns a primitive.
        return "SCAN".equals(this.getName(this.getId(apiRequest)));
	}

	public AssetOperationSourceBean fetchAssetOperationSourceBean(APIRequest apiRequest) {
		// The request is classified once, and the resulting source ID is used as the key for the
		// bean lookup.
		Long productTypeSource = this.getId(apiRequest);
		try {
			// Any exception from the lookup or the cast is logged and reported as null.
			return (AssetOperationSourceBean) EntityBeanUtil.getTempObject("asset_operation_source", productTypeSource);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Operation source bean cannot be fetched", e);
			return null;
		}
	}
}
