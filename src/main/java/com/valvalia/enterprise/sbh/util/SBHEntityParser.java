/*
 * Walks every busy-hour definition once, in the constructor, and collects the entity names it
 * involves. These are the focal entity, the determiner's entity and, when a determiner is present,
 * the entity of each busy-hour value. Names are kept once each, in order of first appearance.
 */
package com.valvalia.enterprise.sbh.util;

import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDefinitionList;
import com.valvalia.sbh.BusyHourValue;
import com.valvalia.sbh.BusyHourValues;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Parses an SBH XML doc to get a list of all unique entities for which the
 * SBH feature will derive traffic data.
 */
public class SBHEntityParser
{
	private List entities = new ArrayList();
	
	public SBHEntityParser( BusyHourDefinitionList list )
	{
		for ( Enumeration e1 = list.enumerateBusyHourDefinition();
				e1.hasMoreElements(); )
		{
			BusyHourDefinition d = (BusyHourDefinition)e1.nextElement();
			add( d.getFocalEntity() );
			// Busy-hour values are read only inside this branch, so their entities are skipped
			// when a definition has no determiner.
			if ( d.getBusyHourDeterminer() != null )
			{
				add( d.getBusyHourDeterminer().getEntity() );
				BusyHourValues values = d.getBusyHourValues();
				if ( values != null && values.getBusyHourValueCount() > 0 )
				{
					for ( Enumeration e2 = values.enumerateBusyHourValue();
							e2.hasMoreElements(); )
					{
						BusyHourValue v = (BusyHourValue)e2.nextElement();
						add( v.getEntity() );
					}
				}
			}
		}
	}
	
	/**
	 * The contains check makes each add linear in the list size but keeps first-seen order.
	 */
	private void add( String e )
	{
		if ( !entities.contains(e) )
		{
			entities.add(e);
		}
	}
	
	/**
	 * The internal list is returned directly, so changes by a caller show up in this parser.
	 */
	public List getEntities()
	{
		return entities;
	}
	
}
