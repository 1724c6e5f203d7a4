package com.valvalia.enterprise.sbh.util;

/**
 * Decides which daily busy hour table holds a field.
 */
public interface SBHTableResolver {

	/**
	 * @return the daily busy hour table of the field
	 */
	String resolve(FieldInfo field);
}
