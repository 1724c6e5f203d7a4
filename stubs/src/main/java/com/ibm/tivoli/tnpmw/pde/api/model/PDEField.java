/*
 * Stand-in for the Performance Data Engine (PDE) API of the platform:
 * a field (KPI) named by its entity and field name.
 */
package com.ibm.tivoli.tnpmw.pde.api.model;

public interface PDEField {

	/**
	 * The entity name, exactly as given.
	 */
	String getEntity();

	/**
	 * The field name, exactly as given.
	 */
	String getName();
}
