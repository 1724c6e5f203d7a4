/*
 * Groups the storage targets of a busy-hour definition's field values. The constructor walks each
 * value and asks the helper for its table, column and focal entity. For each table-plus-attribute
 * key it stores one descriptor in byTable and adds every later column with that key to it. byField
 * maps each field to the descriptor built for it, which holds only that field's column but has the
 * same hash key as the grouped one.
 */
package com.ibm.tivoli.tnmpw.sbh.pde;

import com.ibm.tivoli.tnpmw.pde.api.model.PDEField;
import com.ibm.tivoli.tnpmw.pde.api.model.impl.DefaultPDEFieldImpl;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourValue;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class SBHFieldValueStorageResolver
{
	private Map<String, SBHFieldValueStorageDescriptor> byTable = 
	    new HashMap<String, SBHFieldValueStorageDescriptor>();
	
	private Map<String, SBHFieldValueStorageDescriptor> byField =
	    new HashMap<String, SBHFieldValueStorageDescriptor>();
	
	public SBHFieldValueStorageResolver(final SBHPDEFieldHelper helper, 
			                          final BusyHourDefinition def)
	{
		// With no busy-hour values, both maps stay empty, so every getStorageFor call throws.
		if (def.getBusyHourValues() == null)
		{
			return;
		}
		
		Enumeration e = def.getBusyHourValues().enumerateBusyHourValue();
		while(e.hasMoreElements())
		{
			BusyHourValue val = (BusyHourValue) e.nextElement();	
			PDEField field = 
				new DefaultPDEFieldImpl(val.getEntity(), val.getFieldName());
			SBHPDEFieldStorageSettings settings = helper.getStorageSettings(field);
			SBHFieldValueStorageDescriptor desc = 
				new SBHFieldValueStorageDescriptor(settings.getTable(), 
					                             settings.getFocalEntity().getFdnAttr());
			desc.addColumn(settings.getColumn());
			if (!byTable.containsKey(desc.hashKey()))
			{
				byTable.put(desc.hashKey(), desc);
			}
			else
			{
				byTable.get(desc.hashKey()).addColumn(settings.getColumn());
			}

			byField.put(keyForField(field), desc);
		}
	}

	/**
	 * Plain concatenation of the entity's string form and the field name.
	 */
	private String keyForField(final PDEField field)
	{
		return field.getEntity() + field.getName();
	}

	/**
	 * Returns the map's live values view, which holds one grouped descriptor per table and
	 * attribute.
	 */
	public Collection getStorageDescriptors() 
	{
	    return byTable.values();
	}

	public SBHFieldValueStorageDescriptor getStorageFor(final PDEField field)
	{
		String key = keyForField(field);
		if (!byField.containsKey(key))
		{
			throw new RuntimeException("field " + field + " is unknown in storage map: " +
		                               byField.entrySet());
		}
		return byField.get(key);
	}
}
