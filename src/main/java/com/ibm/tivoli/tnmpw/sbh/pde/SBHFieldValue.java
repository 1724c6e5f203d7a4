/*
 * Extends a determiner value with a list of storage descriptors, each a copy of a shared
 * descriptor that carries one field value; getBusyHourValues returns the live list.
 */
package com.ibm.tivoli.tnmpw.sbh.pde;

import java.util.ArrayList;
import java.util.List;

public class SBHFieldValue extends SBHDeterminerValue
{
	private List<SBHFieldValueStorageDescriptor> bhValues = new ArrayList<SBHFieldValueStorageDescriptor>();

	public List<SBHFieldValueStorageDescriptor> getBusyHourValues()
	{
		return bhValues;
	}

	public void addBusyHourValue(final SBHFieldValueStorageDescriptor desc,
			final Number value)
	{
		// The descriptor passed in keeps its own value; only the copy holds the new one.
		bhValues.add(desc.cloneWithValue(value));
	}

	public boolean isEmpty()
	{
		return bhValues.isEmpty();
	}
}
