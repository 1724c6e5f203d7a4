/*
 * Stand-in for the PDE API of the platform: the key of one
 * result group, an entity with named values (instance_id, the entity's key attribute, day).
 */
package com.ibm.tivoli.tnpmw.pde.api.model.key;

import com.ibm.tivoli.tnpmw.pde.api.model.PDEEntity;

import java.util.LinkedHashMap;
import java.util.Map;

public class PDECompositeKey {

	private PDEEntity entity;
	private Map<String, Object> values = new LinkedHashMap<String, Object>();

	public PDECompositeKey(PDEEntity entity) {
		this.entity = entity;
	}

	public PDEEntity getEntity() {
		return entity;
	}

	public void setValue(String attribute, Object value) {
		values.put(attribute, value);
	}

	public Object getValue(String attribute) {
		return values.get(attribute);
	}

	public String toString() {
		return entity + values.toString();
	}
}
