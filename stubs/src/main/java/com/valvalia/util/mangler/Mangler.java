/*
 * Stand-in for the platform name mangler: gives each name of a context a short identifier, unique within the
 * context (ignoring case), and the same one for the same name as long as the context's names are loaded
 * from and saved to a ManglingPersister.
 */
package com.valvalia.util.mangler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Mangler {

	private final DefaultSmasher smasher;
	private final boolean ignoreCase;

	/** Per context, full name (upper-cased when ignoring case) to mangled name. */
	private final Map<String, Map<String, String>> contexts = new HashMap<String, Map<String, String>>();

	/** Per context, the names mangled since the last save. */
	private final Map<String, Map<String, String>> updates = new HashMap<String, Map<String, String>>();

	/**
	 * @param ignoreCase whether names differing only in case are the same name
	 * @param option2 an option of the platform mangler that has no effect here
	 * @param option3 an option of the platform mangler that has no effect here
	 */
	public Mangler(DefaultSmasher smasher, boolean ignoreCase, boolean option2, boolean option3) {
		this.smasher = smasher;
		this.ignoreCase = ignoreCase;
	}

	/** Replaces what is known of the context by its persisted names. */
	public void load(String context, ManglingPersister persister) throws PersistenceException {
		Map<String, String> names = new HashMap<String, String>();
		for (Map.Entry<String, String> name : persister.load(context).entrySet()) {
			names.put(key(name.getKey()), name.getValue());
		}
		contexts.put(context, names);
		updates.remove(context);
	}

	boolean isLoaded(String context) {
		return contexts.containsKey(context);
	}

	/** Forgets the context and deletes its persisted names. */
	public void clearPersistence(String context, ManglingPersister persister) throws PersistenceException {
		persister.clear(context);
		contexts.remove(context);
		updates.remove(context);
	}

	/** Persists the names mangled since they were last saved, in every context. */
	public void saveUpdates(ManglingPersister persister) throws PersistenceException {
		for (Iterator<String> it = updates.keySet().iterator(); it.hasNext();) {
			String context = it.next();
			persister.save(context, updates.get(context));
			it.remove();
		}
	}

	/** Persists the names of one context mangled since they were last saved. */
	void save(String context, ManglingPersister persister) throws PersistenceException {
		Map<String, String> names = updates.remove(context);
		if (names != null) {
			persister.save(context, names);
		}
	}

	/**
	 * @return the name's identifier in the context, at most maxLength characters
	 */
	public String mangle(String context, String name, int maxLength) {
		return mangle(context, name, name, maxLength);
	}

	/**
	 * @return the identifier in the context of the name known by key, made from name
	 */
	String mangle(String context, String key, String name, int maxLength) {
		Map<String, String> names = contexts.get(context);
		if (names == null) {
			names = new HashMap<String, String>();
			contexts.put(context, names);
		}
		String mangled = names.get(key(key));
		if (mangled == null) {
			String base = smasher.smash(name, maxLength);
			mangled = base;
			for (int n = 2; isTaken(names, mangled); n++) {
				String suffix = "_" + n;
				mangled = base.substring(0, Math.min(base.length(), maxLength - suffix.length())) + suffix;
			}
			names.put(key(key), mangled);
			Map<String, String> newNames = updates.get(context);
			if (newNames == null) {
				newNames = new HashMap<String, String>();
				updates.put(context, newNames);
			}
			newNames.put(key(key), mangled);
		}
		return mangled;
	}

	private static boolean isTaken(Map<String, String> names, String mangled) {
		for (String used : names.values()) {
			if (used.equalsIgnoreCase(mangled)) {
				return true;
			}
		}
		return false;
	}

	private String key(String name) {
		return ignoreCase ? name.toUpperCase() : name;
	}
}
