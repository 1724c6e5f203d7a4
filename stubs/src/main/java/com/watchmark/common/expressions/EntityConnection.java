/*
 * Stand-in for the platform data dictionary's connection between two entities: the NC path from the child
 * up to just below the parent.
 */
package com.watchmark.common.expressions;

import com.watchmark.common.expressions.nc.WmNCField;

public class EntityConnection {

	private final WmNCField[] path;

	public EntityConnection(WmNCField[] path) {
		this.path = path;
	}

	/**
	 * The child's NC field first. Each field's column holds the key of the next field's entity; the last one
	 * holds the parent's key.
	 */
	public WmNCField[] getPath() {
		return path;
	}
}
