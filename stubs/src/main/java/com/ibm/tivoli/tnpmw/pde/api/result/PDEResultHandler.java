/*
 * Stand-in for the PDE API of the platform: receives the result
 * groups of a run, then complete() once.
 */
package com.ibm.tivoli.tnpmw.pde.api.result;

import com.ibm.tivoli.tnpmw.pde.api.model.key.PDECompositeKey;

import java.util.Collection;

public interface PDEResultHandler {

	/**
	 * One result group: the busy hours column first, then one column per field.
	 */
	void handle(PDECompositeKey key, Collection results);

	/**
	 * Called once after the last group.
	 */
	void complete();
}
