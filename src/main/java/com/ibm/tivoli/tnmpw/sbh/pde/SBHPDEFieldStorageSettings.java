package com.ibm.tivoli.tnmpw.sbh.pde;

import com.ibm.tivoli.tnpmw.pde.api.model.PDEField;
import com.watchmark.common.expressions.WmEntity;

/**
 * An instance of <code>{@link SBHPDEFieldStorageSettings}</code> simply points to a PDE Field and its
 * corresponding SBH storage configuration (ie. temporary table name). It also has the
 * notion of SBH Field Group.
 */
public class SBHPDEFieldStorageSettings {

	/**
	 * The PDE Field whose values are to be stored
	 */
	private PDEField field = null;

	/**
     * The WmEntity associated with the above field.
     */
    private WmEntity entity = null;

	/**
     * The WmEntity corresponding to the focal entity of the report.
     */
    private WmEntity focalEntity = null;
    
	/**
	 * The actual name of the temporary SBH table the above field's values
	 * will be stored in.
	 */
	private String table = null;

	/**
	 * The name of the column corresponding to the above field.
	 */
	private String column = null;

    /**
     * At most one of these three flags is true at a time, because setGroup assigns all three
     * together.
     */
    private boolean isPeg = false;
    private boolean isPCalc  = false;
    private boolean isUDC = false;

	/**
	 * Creates a new storage settings instance for the specified data.
	 */
	public SBHPDEFieldStorageSettings(PDEField field, WmEntity entity)
	{
		// Table, column, group and focal entity start unset (null or false) and are filled in
		// through setters.
		this.field = field;
        this.entity  = entity;
	}

    
	/**
	 * Sets the storage group name, which is one of UDC, PEG or PCALC
	 * (case-insensitive); any other value, including null, clears all groups.
	 */
	public void setGroup(String group)
	{
		// Each flag is reassigned on every call, so a later call replaces the earlier group
		// instead of adding to it.
		isUDC = "UDC".equalsIgnoreCase( group);
        isPeg = "PEG".equalsIgnoreCase( group);
        isPCalc = "PCALC".equalsIgnoreCase( group);
	}



	/**
	 * Sets the column name pointing to this object's field.
	 */
	public void setColumn(String col)
	{
		column = col;
	}

	public PDEField getField()
	{
		return field;
	}

	public String getColumn()
	{
		return column;
	}

    /**
     * True only when the last setGroup call was given "PCALC" in any letter case.
     */
    public boolean isPCalc()
    {
        return isPCalc;
    }
    
    public boolean isPeg()
    {
        return isPeg;
    }
    
    public boolean isUDC()
    {
        return isUDC;
    }
    
    
	/**
	 * Returns the name of the temporary SBH table the above field's values
	 * will be stored in.
	 */
	public String getTable()
	{
		return table;
	}


	/**
	 * Sets the name of the temporary SBH table the above field's values
	 * will be stored in.
	 */
	public void setTable(String table)
	{
		this.table = table;
	}

    public WmEntity getEntity()
    {
        return entity;
    }
    
    
	/**
	 * Stays null until setFocalEntity is called; the constructor never sets it.
	 */
	public WmEntity getFocalEntity() 
	{
		return focalEntity;
	}

	public void setFocalEntity(WmEntity focalEntity) 
	{
		this.focalEntity = focalEntity;
	}
    
}
