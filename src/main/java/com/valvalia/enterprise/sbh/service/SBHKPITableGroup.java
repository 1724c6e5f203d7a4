/*
 * Key object for grouping by a set of tables. Two groups are equal when they hold the same tables,
 * whatever the order or repetition, and hashCode is built from the same set so equal groups hash
 * alike. main shows this by filing KPIs in a HashMap under six groups, of which only four are
 * distinct.
 */
package com.valvalia.enterprise.sbh.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SBHKPITableGroup
{
	/**
	 * Held as given; changing the list while the group is a hash key changes its hash and
	 * equality.
	 */
	private List tables = null;
	
	public SBHKPITableGroup( List tables )
	{
		this.tables = tables;
	}
	
	public List getTables()
	{
		return tables;
	}

	public void setTables( List tables )
	{
		this.tables = tables;
	}


    public boolean equals( Object o )
    {
        if( o == null )
            return false;
        if (!(o instanceof SBHKPITableGroup))
            return false;
        SBHKPITableGroup that = (SBHKPITableGroup ) o ;
        if ( this == that )
            return true ;
        
        // equal when each group contains every table of the other, regardless of order
        int size = tables.size();
        
        // Two containment passes: [A, B] equals [B, A, A] but not [A].
        for( int i = 0; i < size; i++ )
        {
        	if( !that.tables.contains( tables.get( i ) ) )
        		return false;
        }
        
        int otherSize = that.tables.size();
        
        for( int i = 0; i < otherSize; i++ )
        {
        	if( !tables.contains( that.tables.get( i ) ) )
        		return false;
        }
        
        return true;
    }
    
    
    public int hashCode()
    {
    	// Hash of the distinct tables, so [A, B] and [B, A, A] hash alike, matching equals.
    	return new HashSet( tables ).hashCode();
    }
    
    public String toString()
    {
    	return tables.toString();
    }
    
    /**
     * Demo: group3 and group4 both hold A, B, C, so KPI3 and KPI4 share one list; group1 and
     * group5 both hold A, so KPI1 and KPI5 share one. The printed map has four keys.
     */
    public static void main( String[] args )
    {
    	List tables1 = new ArrayList();
    	tables1.add( "A" );
    	SBHKPITableGroup group1 = new SBHKPITableGroup( tables1 );
    	
    	List tables2 = new ArrayList();
    	tables2.add( "A" );
    	tables2.add( "B" );
    	SBHKPITableGroup group2 = new SBHKPITableGroup( tables2 );
  
    	List tables3 = new ArrayList();
    	tables3.add( "A" );
    	tables3.add( "B" );
    	tables3.add( "C" );
    	SBHKPITableGroup group3 = new SBHKPITableGroup( tables3 );
    	
    	List tables4 = new ArrayList();
    	tables4.add( "A" );
    	tables4.add( "B" );
    	tables4.add( "C" );
    	SBHKPITableGroup group4 = new SBHKPITableGroup( tables4 );
    	
    	List tables5 = new ArrayList();
    	tables5.add( "A" );
    	SBHKPITableGroup group5 = new SBHKPITableGroup( tables5 );
    	
    	List tables6 = new ArrayList();
    	tables6.add( "D" );
    	SBHKPITableGroup group6 = new SBHKPITableGroup( tables6 );
    	
    	HashMap map = new HashMap();
    	
    	// Get-or-create, repeated below for each group.
    	List tableList = ( List )map.get( group1 );
    	if( tableList == null )
    	{
    		tableList = new ArrayList();
    		map.put( group1 , tableList );
    	}
    	tableList.add( "KPI1" );
    	
    	tableList = ( List )map.get( group2 );
    	if( tableList == null )
    	{
    		tableList = new ArrayList();
    		map.put( group2 , tableList );
    	}
    	tableList.add( "KPI2" );
    	
    	tableList = ( List )map.get( group3 );
    	if( tableList == null )
    	{
    		tableList = new ArrayList();
    		map.put( group3 , tableList );
    	}
    	tableList.add( "KPI3" );

    	tableList = ( List )map.get( group4 );
    	if( tableList == null )
    	{
    		tableList = new ArrayList();
    		map.put( group4 , tableList );
    	}
    	tableList.add( "KPI4" );
    	
    	tableList = ( List )map.get( group5 );
    	if( tableList == null )
    	{
    		tableList = new ArrayList();
    		map.put( group5 , tableList );
    	}
    	tableList.add( "KPI5" );
    	
    	tableList = ( List )map.get( group6 );
    	if( tableList == null )
    	{
    		tableList = new ArrayList();
    		map.put( group6 , tableList );
    	}
    	tableList.add( "KPI6" );
    	
    	System.out.println( map );
 
    }
}
