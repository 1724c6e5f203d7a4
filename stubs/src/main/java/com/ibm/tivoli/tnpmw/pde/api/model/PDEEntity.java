/*
 * Stand-in for the PDE API of the platform: the entity of a
 * result key.
 */
package com.ibm.tivoli.tnpmw.pde.api.model;

public class PDEEntity {

	private String name;

	public PDEEntity(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}
}
