/*
 * Returns the name of a dynamic entity's template entity, or null when the entity or its template
 * is null.
 */
package com.calvodex.sdpod.v3api.entity;

public class EntityUtil {

	public static String getTemplateEntityName(DynamicEntity entity) {
		if (entity != null) {
			Entity templateEntity = entity.getTemplateEntity();
			if (templateEntity != null) {
				return templateEntity.getName();
			}
		}
		return null;
	}
}
