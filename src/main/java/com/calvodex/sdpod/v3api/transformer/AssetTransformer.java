/*
 * Post-processes asset beans after the default transformation in three independent steps. On GET
 * it turns the raw BIOS date into a display value. When the request asks for "is_loaned" it
 * derives that flag from the loan start and end dates, and for entities in the computer hierarchy
 * it chooses an icon path from the operating-system name.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.common.DateTime;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetFieldUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.RegExUtils;

public class AssetTransformer extends DefaultEntityTransformer {
	
	public AssetTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		if(CommonUtil.isValidEntityBeanObject(entityJSON)) {
			// The cast to AllAssetBean happens only after the validity check, so the entity's
			// beans must be of that type.
			AllAssetBean bean = (AllAssetBean) entityJSON;
			if(AssetAPIRequestUtil.isGetOperation()) {
				String biosDate = bean.fetchBiosDate(null);
				if(CommonUtil.isValidStringValue(biosDate)) {
					// Any parse or formatting failure is swallowed, so the bean keeps whatever
					// BIOS date the default transformation left in it.
					try {
						Long biosDateLong = null;
						// Strings longer than ten characters are read as starting with year, month
						// and day digits (characters 0-4, 4-6 and 6-8), rebuilt as yyyy-MM-dd. Two
						// to ten characters are read as month-day-year with slashes turned into
						// dashes.
						if(biosDate.length() > 10) {
							String biosDateFormat = biosDate.substring(0,4) + "-" + biosDate.substring(4,6) + "-" + biosDate.substring(6,8);
							biosDateLong = new Long(DateTime.dateInLong(biosDateFormat,"yyyy-MM-dd"));
						}
						else if(biosDate.length() > 1 && biosDate.length() <= 10) {
							String biosDateFormat = RegExUtils.replaceAll(biosDate,"/","-");
							biosDateLong = new Long(DateTime.dateInLong(biosDateFormat,"MM-dd-yyyy"));
						}
						// A one-character string matches neither branch, so biosDateLong is still
						// null when it is passed here.
						String displayValue = AssetFieldUtil.getDisplayValueFromTimeStamp(biosDateLong);
						bean.setNotNullBiosDate(displayValue);
					}catch(Exception e) {
						//dont use the default biosdate value
					}
				}
			}
			List<String> requiredFields = AssetAPIRequestUtil.getRequiredFields(listInfo);
			// The flag is computed only when the requested fields include it: true if either loan
			// date is valid, false otherwise.
			if(CommonUtil.isValidCollection(requiredFields) && requiredFields.contains("is_loaned")) {
				if(CommonUtil.isValid(bean.getLoanStart()) || CommonUtil.isValid(bean.getLoanEnd())) {
					Boolean isLoaned = true;
					bean.setIsLoaned(isLoaned);
				}
				else {
					Boolean isLoaned = false;
					bean.setIsLoaned(isLoaned);
				}
			}
			
			if(AssetModuleEntityUtil.getInstance().isComputerHierarchy(entity)) {
				String osName = bean.fetchOsName(null);
				String displayValue = this.getOSIcon(osName);
				bean.setNotNullIcon(displayValue);
			}
		}
	}
	
	/**
	 * Returns null for an invalid name. Otherwise it checks lowercase keywords in the order below,
	 * where the first match wins, and falls back to the generic system icon. Because the
	 * vendor-specific checks come before the general "linux" check, a name containing both gets
	 * the vendor icon, and any name containing "mac" gets the apple icon.
	 */
	private String getOSIcon(String osName) {
		String osIcon = null;
		if(CommonUtil.isValidString(osName)) {
			osIcon = "/images/allsystem.svg";
			String lowerCasedOSName = osName.toLowerCase();
			if(lowerCasedOSName.contains("windows") || lowerCasedOSName.contains("microsoft")) {
				osIcon = "/images/windows.svg";
			}
			else if(lowerCasedOSName.contains("red hat")) {
				osIcon = "/images/redhat.svg";
			}
			else if(lowerCasedOSName.contains("ubuntu")) {
				osIcon = "/images/ubuntu.svg";
			}
			else if(lowerCasedOSName.contains("debian")) {
				osIcon = "/images/debian.svg";
			}
			else if(lowerCasedOSName.contains("mac") || lowerCasedOSName.contains("macos")) {
				osIcon = "/images/apple.svg";
			}
			else if(lowerCasedOSName.contains("linux")) {
				osIcon = "/images/linux.svg";
			}
			else if(lowerCasedOSName.contains("sunos")) {
				osIcon = "/images/solaris.svg";
			}
			else if(lowerCasedOSName.contains("centos")) {
				osIcon = "/images/centosicnsmall.svg";
			}
			else if(lowerCasedOSName.contains("opensuse")) {
				osIcon = "/images/opensuse.svg";
			}
			else if(lowerCasedOSName.contains("hp-ux")) {
				osIcon = "/images/hpux.svg";
			}
		}
		return osIcon;
	}

}
