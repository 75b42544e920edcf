/*
 * Before a child entity of an asset is added or updated, it copies the parent asset's operation
 * details into the child's last-operation fields. It also sets the operation source from the
 * request. When the request comes from a scan, it fills the last-scan fields as well and stamps
 * the scan time. It then adds a success or failure time according to the parent's operation
 * status. Bulk completion is handed to AssetSubListener unchanged.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.bean.AssetSubEntityBean;
import com.calvodex.sdpod.v3api.utils.AssetOperationSourceEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetOperationStatusEntityUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.logging.Logger;

public class AssetSubEntityListener extends AssetSubListener {
	private static final Logger LOGGER = Logger.getLogger(AssetSubEntityListener.class.getName());
	
	@Override
	@EntityListener.ListenerEvents({@EntityListener.ListenerEvent(eventType = EventType.DELETE, policyType = EntityListener.PolicyType.ALL),
    		@EntityListener.ListenerEvent(eventType = EventType.UPDATE, policyType = EntityListener.PolicyType.ALL),
    		@EntityListener.ListenerEvent(eventType = EventType.ADD, policyType = EntityListener.PolicyType.ALL)})
	public void bulkCompletionEvent(EntityEvent event) throws Exception {
		super.bulkCompletionEvent(event);
	}

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		super.beforeDBEvent(event);
		// The parent asset comes from the request's navigation info, not from the event.
		AllAssetBean parentBean = (AllAssetBean) event.request.navigationInfo.getParentBean();
		AssetSubEntityBean newBean = (AssetSubEntityBean) event.new_beanobj;
		if (EntityOperation.ADD.equals(event.request.operation) || EntityOperation.UPDATE.equals(event.request.operation)) {
			AssetOperationSourceEntityUtil operationSourceEntityUtil = new AssetOperationSourceEntityUtil();
			newBean.setLastModifiedSource(operationSourceEntityUtil.fetchAssetOperationSourceBean(event.request));
			newBean.setNotNullLastOperationTriggeredBy(parentBean.fetchOperationTriggeredBy(null));
			newBean.setNotNullLastDataSourceInfo(parentBean.fetchDataSourceInfo(null));
			newBean.setNotNullLastOperationStatus(parentBean.fetchOperationStatus(null));
			newBean.setNotNullLastOperationStatusCode(parentBean.fetchOperationStatusCode(null));
			newBean.setNotNullHistoryDescription(parentBean.fetchHistoryDescription(null));

			// Scan fields are filled only when the operation source is a scan.
			if (AssetOperationSourceEntityUtil.getInstance().fromScan(event.request)) {
				newBean.setNotNullLastScanStatus(parentBean.fetchOperationStatus(null));
				// Times are current epoch milliseconds, taken separately for each field, so they
				// can differ slightly.
				newBean.setLastScanTime(System.currentTimeMillis());
				newBean.setNotNullLastScanStatusCode(parentBean.fetchOperationStatusCode(null));
				newBean.setNotNullLastScanTriggeredBy(parentBean.fetchOperationTriggeredBy(null));
				newBean.setNotNullLastScanDataSourceInfo(parentBean.fetchDataSourceInfo(null));
				newBean.setNotNullLastScanHistoryDescription(parentBean.fetchHistoryDescription(null));

				// The parent's status is checked for success first; a status that is neither
				// success nor failure sets neither time.
				if (CommonUtil.isValidBoolean(AssetOperationStatusEntityUtil.getInstance().getIsSuccess(parentBean.fetchOperationStatus(null),null))) {
					newBean.setNotNullLastScanSuccessTriggeredBy(parentBean.fetchOperationTriggeredBy(null));
					newBean.setNotNullLastScanSuccessDataSourceInfo(parentBean.fetchDataSourceInfo(null));
					newBean.setLastScanSuccessTime(System.currentTimeMillis());
				} else if (CommonUtil.isValidBoolean(AssetOperationStatusEntityUtil.getInstance().getIsFailure(parentBean.fetchOperationStatus(null),null))) {
					newBean.setLastScanFailureTime(System.currentTimeMillis());
				}
			}
		}
	}
	
}
