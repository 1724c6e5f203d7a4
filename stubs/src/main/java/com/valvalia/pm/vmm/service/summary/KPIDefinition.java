/*
 * Stand-in for the platform KPI (VMM) dictionary service's KPI definition: a field's id, entity and full
 * name as stored in the dictionary.
 */
package com.valvalia.pm.vmm.service.summary;

public class KPIDefinition {

	private final long id;
	private final String entity;
	private final String unparsedFullName;

	public KPIDefinition(long id, String entity, String unparsedFullName) {
		this.id = id;
		this.entity = entity;
		this.unparsedFullName = unparsedFullName;
	}

	public long getId() {
		return id;
	}

	public String getEntity() {
		return entity;
	}

	public String getUnparsedFullName() {
		return unparsedFullName;
	}
}
