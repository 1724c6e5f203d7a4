/*
 * Stand-in for the platform's KPI column name mangler: gives each KPI (entity and full name) of a context, such
 * as a busy hour table or a view, a column alias of at most 30 characters, unique within the context, kept in
 * the ManglingPersister. getColumnAlias(es) save a new alias at once; generateKPIColumnAliases leaves that to
 * save(context).
 */
package com.valvalia.util.mangler;

public class FieldNameMangler {

	private static final int MAX_ALIAS_LENGTH = 30;

	private final ManglingPersister persister;
	private final Mangler mangler;

	/**
	 * @param ignoreCase whether KPI names differing only in case are the same KPI
	 * @param option2 an option of the platform mangler that has no effect here
	 * @param option3 an option of the platform mangler that has no effect here
	 */
	public FieldNameMangler(ManglingPersister persister, boolean ignoreCase, boolean option2, boolean option3) {
		this.persister = persister;
		this.mangler = new Mangler(new DefaultSmasher(true, false), ignoreCase, option2, option3);
	}

	/** @return the alias of the KPI in the context (also set on the description) */
	public String getColumnAlias(KPIColumnDesc desc, String context) {
		getColumnAliases(new KPIColumnDesc[] { desc }, context);
		return desc.getAlias();
	}

	/** Sets the alias of each KPI in the context. */
	public void getColumnAliases(KPIColumnDesc[] descs, String context) {
		try {
			generateKPIColumnAliases(descs, context);
			save(context);
		} catch (PersistenceException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Sets the alias of each KPI in the context; new aliases are kept until {@link #save(String)}. */
	public void generateKPIColumnAliases(KPIColumnDesc[] descs, String context) throws PersistenceException {
		if (!mangler.isLoaded(context)) {
			mangler.load(context, persister);
		}
		for (int i = 0; i < descs.length; i++) {
			String key = descs[i].getEntityName() == null ? descs[i].getFullName()
					: descs[i].getEntityName() + "." + descs[i].getFullName();
			descs[i].setAlias(mangler.mangle(context, key, descs[i].getFullName(), MAX_ALIAS_LENGTH));
		}
	}

	/** Persists the context's new aliases. */
	public void save(String context) throws PersistenceException {
		mangler.save(context, persister);
	}
}
