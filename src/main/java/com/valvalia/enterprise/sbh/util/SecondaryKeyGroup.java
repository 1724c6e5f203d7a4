package com.valvalia.enterprise.sbh.util;

import java.util.HashSet;
import java.util.Set;

/**
 * The secondary keys of a traffic table. Two groups are equal when they hold equal keys, in any
 * order.
 */
public class SecondaryKeyGroup {

	private final Set keys = new HashSet();

	public void add(SecondaryKey key) {
		keys.add(key);
	}

	public boolean equals(Object o) {
		return o instanceof SecondaryKeyGroup && keys.equals(((SecondaryKeyGroup) o).keys);
	}

	public int hashCode() {
		// A set's hash ignores order, matching equals. A key added after the group goes into a
		// hash set changes its hash.
		return keys.hashCode();
	}
}
