package com.calvodex.sdpod.v3api.bean;

/**
 * Bean of the entity of the same name; its fields are read through the EntityBeanObject accessors.
 */
public class AssociationTypeBean extends EntityBeanObject {
}
