/*
 * Describes one base traffic table that feeds another table for the same entity, as a pair of
 * table names plus a rollup flag and a focal entity. Only the two table names count for equality
 * and hashing, so a set or map holds one context per from/into pair.
 */
package com.valvalia.enterprise.sbh.util;

import com.watchmark.common.expressions.WmEntity;

/**
 * An instance of this class represent a base traffic table that feeds into another
 * traffic table for the same entity.
 * 
 *
 */
public class MergeContext
{
	private String intoTable = null;
	private String fromTable = null;
	private boolean isRollup = false;
	private WmEntity focalEntity = null;
	
	public MergeContext( String intoTable, String fromTable )
	{
		this.intoTable = intoTable;
		this.fromTable = fromTable;
	}
	
	public String getFromTable()
	{
		return this.fromTable;
	}
	
	public void setFromTable(String fromTable)
	{
		this.fromTable = fromTable;
	}
	
	public String getIntoTable()
	{
		return this.intoTable;
	}
	
	public void setIntoTable(String intoTable)
	{
		this.intoTable = intoTable;
	}
	
	public WmEntity getFocalEntity()
	{
		return this.focalEntity;
	}
	
	public void setFocalEntity(WmEntity focalEntity)
	{
		this.focalEntity = focalEntity;
	}
	
	
	public boolean isRollup()
	{
		return this.isRollup;
	}
	
	public void setRollup(boolean isRollup)
	{
		this.isRollup = isRollup;
	}
	
	/**
	 * isRollup and focalEntity are ignored here, so two contexts for the same table pair are equal
	 * even if those differ.
	 */
	public boolean equals( Object o )
	{
		if ( !(o instanceof MergeContext) )
			return false;
		
		MergeContext that = (MergeContext)o;
		
		if ( this.fromTable.equals(that.fromTable) && this.intoTable.equals(that.intoTable) )
			return true;
		
		return false;
	}
	
	
	/**
	 * Equal pairs join to equal strings, which keeps this consistent with equals; ("ab","c") and
	 * ("a","bc") share a hash, but equals still separates them.
	 */
	public int hashCode()
	{
		return (this.intoTable + this.fromTable).hashCode();
	}
}
