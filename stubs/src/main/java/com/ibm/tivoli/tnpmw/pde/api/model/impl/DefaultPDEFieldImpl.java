/*
 * Stand-in for the PDE API of the platform: the plain field
 * implementation, holding the entity and field name exactly as given.
 */
package com.ibm.tivoli.tnpmw.pde.api.model.impl;

import com.ibm.tivoli.tnpmw.pde.api.model.PDEField;

public class DefaultPDEFieldImpl implements PDEField {

	private String entity;
	private String name;

	public DefaultPDEFieldImpl(String entity, String name) {
		this.entity = entity;
		this.name = name;
	}

	public String getEntity() {
		return entity;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return entity + "." + name;
	}
}
