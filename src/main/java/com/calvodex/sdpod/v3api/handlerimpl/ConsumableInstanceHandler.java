/*
 * Dynamic entity handler for consumables that fixes its base and module entity names and turns off
 * loading fields from the database. Within the consumable module it makes base_consumable_template
 * the parent of every entity except consumable_consumable. It resolves display names only for
 * attachment references.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.entity.SDModule;

import java.util.logging.Logger;

public class ConsumableInstanceHandler extends DynamicEntityHandler {
	/**
	 * An instance field, not static, reached only through its getter and setter.
	 */
	private ConsumableInstanceHandler instanceHandler = null;
	protected static final Logger LOGGER = Logger
			.getLogger(ConsumableInstanceHandler.class.getName());


	public ConsumableInstanceHandler(Entity entity) {
		super(entity);
	}

	public ConsumableInstanceHandler getInstanceHandler() {
		return instanceHandler;
	}

	public void setConsumableInstanceHandler(
			ConsumableInstanceHandler instanceHandler) {
		this.instanceHandler = instanceHandler;
	}

	public String getBaseEntityName() {
		return "base_consumable_template";
	}

	public Entity getModuleEntity() {
		return Entity.getByName("consumable_module");
	}

	@Override
	public String getParentNameForGivenModule(String module, Long moduleId,
			String entityName) {
		// consumable_consumable has no parent, and every other entity in this module gets
		// base_consumable_template.
		if ("consumable".equals(module)) {
			if ("consumable_consumable".equals(entityName)) {
				return null;
			}
			return "base_consumable_template";
		} 
		return super.getParentNameForGivenModule(module, moduleId, entityName);
	}

	/**
	 * Always false, so association fields are not fetched from the database for any module.
	 */
	public boolean fetchAssociationFieldsFromDB(SDModule module) {
		return false;
	}

	@Override
	public boolean fetchFieldsFromDB(String columnNamePattern) {
		return false;
	}
	
	@Override
	protected Object getNameForReferEntity(Object primaryValue, Field field) throws Exception {
		// Only attachment references that are not standalone CRUD resolve a name through the
		// parent class; every other reference returns its raw primary value.
		if (field.getRefEntity().equals(Entity.getByName("attachment")) && !field.isStandaloneCRUD()) {
			return super.getNameForReferEntity(primaryValue, field);
		}
		return primaryValue;
	}
}
