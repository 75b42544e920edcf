package com.calvodex.servicedesk.utils;

/**
 * The category of a module by its category name.
 */
public class CustomModuleCategoryUtil {

    public static Long getEntityCategoryID(String categoryName) throws Exception {
        return CustomModuleUtil.getCategoryId(categoryName);
    }
}
