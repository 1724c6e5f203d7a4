package com.valvalia.enterprise.sbh.util;

/**
 * Counts the busy hour table variants of each entity table root, so that a full table is followed
 * by a new one.
 */
public interface SBHRolloverTableCounter {

	/**
	 * @return the current variant number of the root, or -1 if the root has none yet
	 */
	int count(String tableRoot);

	/**
	 * Stores the root's current variant number.
	 */
	void update(String tableRoot, int newValue);

	/**
	 * Starts the count for a root that has none yet.
	 */
	void initialize(String tableRoot, int initialValue);

	/**
	 * @return the number of columns of the table
	 */
	int getColumnCount(String tableName);
}
