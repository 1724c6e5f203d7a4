/*
 * Stand-in for the platform name mangler's persistence: the names mangled in a context, kept between runs.
 */
package com.valvalia.util.mangler;

import java.util.Map;

public interface ManglingPersister {

	/** @return the persisted names of the context, full name to mangled name */
	Map<String, String> load(String context) throws PersistenceException;

	/** Adds names (full name to mangled name) to the context. */
	void save(String context, Map<String, String> names) throws PersistenceException;

	/** Removes every name of the context. */
	void clear(String context) throws PersistenceException;
}
