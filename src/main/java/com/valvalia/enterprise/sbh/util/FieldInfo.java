package com.valvalia.enterprise.sbh.util;

import com.watchmark.common.expressions.WmEntity;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Describes one field used by the busy hour feature: where it lives (entity, table, column) and
 * how it is classified (peg, UDC, determiner, rollup).
 */
public class FieldInfo 
{

	private boolean isPeg = true; // by default, they are pegs
	private boolean isUDC = false;
	private boolean isSBHUDC = false;
	private boolean determiner = false;
	
	private String uuid = "";

	/**
	 * the fully qualified name of this field
	 *   e.g.:  cell_mn_axc.1 (for a bh determiner field)
	 *   e.g.:  cell.12h.cgi.active_call_attempt (for internal focal entity)
	 */
	private String fieldName = "";
	private String fieldShortName = "";
	
	private String fieldGroup = null;

	/**
	 * the actual column name of this field, e.g.:
	 *    activeCallAttempt
	 *    distinct_value_1 (for a determiner field)
	 */
	private String columnName = "";
	
	/**
	 * the table where this field is
	 */
	private String tableName = "";
	
	/**
	 * If the focal entity is not external, the table_join_key is usually different from
	 * the column name (fieldName).  It is
	 *    /vendorCell/key
	 * 
	 */
	private String tableJoinKey = "";

	private int fieldID = 0;
	
	/**
	 * entity of the table
	 */
	private WmEntity entity = null;
	
	/**
	 * for an external focal entity, there is a set of real traffic tables involved
	 */
	private ArrayList trafficTables = new ArrayList();

	private String aggregation = null;	

	/**
	 *  the focal entity of this field
	 */
	private WmEntity focalEntity = null;
	
	private boolean isRollup = false;
	
	/**
	 * e.g., 'A'
	 */
	private char vendorType = 0;
	
	/**
	 * e.g., 133
	 */
	private int vendorId = -1;
	
	private String dataType = null;
		
	/* pivot-specific */
	
	private String udcSource = null;
	
	
	public FieldInfo(WmEntity entity, String fieldName)
	{
		setEntity(entity);
		setFieldName(fieldName);
	}
	
	public FieldInfo()
	{
		
	}
	
	public int getFieldID()
	{
		return fieldID;
	}
	
	public void setFieldID(int fieldID)
	{
		this.fieldID = fieldID;
	}
	
	public String getFieldName()
	{
		return fieldName;
	}
	
	/**
	 * Sets the field name and derives the short name: the part after the last '.',
	 * with leading non-letter characters stripped.
	 */
	public void setFieldName(String fieldName)
	{
		this.fieldName = fieldName;
		
		// index > 0 rather than >= 0, so a name whose only '.' is the first character keeps the
		// whole name, dot included, before the stripping loop below removes it.
		int index = this.fieldName.lastIndexOf(".");
		if(index > 0)
		{
			this.fieldShortName = this.fieldName.substring(index+1, this.fieldName.length());
		}
		else
		{
			this.fieldShortName = this.fieldName;
		}
		
		// Strips leading digits, punctuation and '_' so the short name starts with a letter. For
		// "cell_mn_axc.1" the part after the dot is "1", which strips to an empty string.
		while(fieldShortName.length() > 0 && !Character.isLetter(fieldShortName.charAt(0)))
		{
			fieldShortName = fieldShortName.substring(1, fieldShortName.length());	
		}
	}

	public String getColumnName()
	{
		return columnName;
	}

	public void setColumnName(String columnName)
	{
		this.columnName = columnName;
	}

	public WmEntity getEntity()
	{
		return entity;
	}

	public void setEntity(WmEntity entity)
	{
		this.entity = entity;
	}
	

	public String getTableName()
	{
		return tableName;
	}

	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

	public String getUuid()
	{
		return uuid;
	}

	public void setUuid(String uuid)
	{
		this.uuid = uuid;
		// Setting the uuid also overwrites the column name, so any setColumnName call must come
		// after setUuid to survive.
		setColumnName(uuid);
	}

	public int getVendorId()
	{
		return vendorId;
	}

	public void setVendorId(int vendorId)
	{
		this.vendorId = vendorId;
	}

	public String getTableJoinKey()
	{
		return tableJoinKey;
	}

	public void setTableJoinKey(String tableJoinKey)
	{
		this.tableJoinKey = tableJoinKey;
	}

	public String getFieldShortName()
	{
		return this.fieldShortName;
	}
	
	public void setFieldShortName(String fieldShortName)
	{
		 this.fieldShortName = fieldShortName;
	}
		

	public boolean isPeg()
	{
		return isPeg;
	}

	public void setPeg(boolean isPeg)
	{
		this.isPeg= isPeg;
	}
	
	public void setDeterminer(boolean determiner)
	{
		this.determiner = determiner;
	}
	
	public boolean isDeterminer()
	{
		return this.determiner;
	}

	public String getAggregation()
	{
		return aggregation;
	}

	public void setAggregation(String aggregation)
	{
		this.aggregation = aggregation;
	}

	public WmEntity getFocalEntity()
	{
		return focalEntity;
	}

	public void setFocalEntity(WmEntity focalEntity)
	{
		this.focalEntity = focalEntity;
	}

	public boolean isRollup()
	{
		return isRollup;
	}

	public void setRollup(boolean isRollup)
	{
		this.isRollup = isRollup;
	}

	/**
	 * e.g., A
	 */
	public char getVendorType()
	{
		return this.vendorType;
	}

	public void setVendorType(char vendorType)
	{
		this.vendorType = vendorType;
	}
	
	/**
	 * possibly multiple traffic tables in the case of an external focal entity
	 * @param trafficTables
	 */
	public void setTrafficTables(ArrayList trafficTables)
	{
		this.trafficTables = trafficTables;
	}
	
	/**
	 * possibly multiple traffic tables in the case of an external focal entity
	 */
	public ArrayList getTrafficTables()
	{
		return this.trafficTables;
	}

	public String getDataType()
	{
		return dataType;
	}

	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}
	
	public boolean isUDC()
	{
		return this.isUDC;
	}
	
	public void setUDC(boolean isUDC)
	{
		this.isUDC = isUDC;
	}

	
	
	public boolean isSBHUDC()
	{
		return isSBHUDC;
	}


	public void setSBHUDC(boolean isSBHUDC)
	{
		this.isSBHUDC = isSBHUDC;
	}


	public void setFieldGroup(String fieldGroup)
	{
		this.fieldGroup = fieldGroup;
	}
	
	public String getFieldGroup()
	{
		return this.fieldGroup;
	}


	public void setUDCSource(String udcSource)
	{
		this.udcSource = udcSource;
	}
	
	public String getUDCSource()
	{
		return this.udcSource;
	}
	
	/**
	 * For testing
	 *
	 */
	public static void main(String[] args)
	{
		FieldInfo info = new FieldInfo();
		String testName = "cell/hhju._&hhj_hhhj;;;;";
		info.setFieldName(testName);
		String shortName = info.getFieldShortName();
		System.out.println(" Short name for " + testName + " is " + shortName );

		testName = "cell/hhju.rxqual";
		info.setFieldName(testName);
		shortName = info.getFieldShortName();
		System.out.println(" Short name for " + testName + " is " + shortName );
	}

	
	
	/**
	 * Equality is by field name plus entity, matching hashCode; both throw NullPointerException
	 * when entity is null, as it is after the no-argument constructor.
	 */
	public boolean equals( Object o )
	{
		if ( !(o instanceof FieldInfo) )
			return false;
		
		FieldInfo that = (FieldInfo)o;
		
		if ( this == that )
			return true;
		
		if ( this.fieldName.equals(that.fieldName) && this.entity.equals(that.entity) )
			return true;
		
		return false;
	}
	
	public int hashCode()
	{
		// Concatenates without a separator, so distinct entity/field pairs can collide on hash;
		// equals still tells them apart.
		return (this.entity.entityName() + this.fieldName).hashCode();
	}
	
	public String prettyPrint()
	{
		StringBuffer sb = new StringBuffer();
		// Needs both focalEntity and entity set, otherwise it throws NullPointerException.
		sb.append("focal entity name=").append(this.focalEntity.entityName());
		sb.append(", entity name=").append(this.entity.entityName());
		sb.append(", field name=").append(this.fieldName);
		sb.append(", table=").append(this.tableName);
		sb.append(", column=").append(this.columnName);
		sb.append(", uuid=").append(this.uuid);
		sb.append(", traffic tables=");
		for ( Iterator it = this.trafficTables.iterator(); it.hasNext(); )
		{
			sb.append(it.next());
			if ( it.hasNext() )
				sb.append(", ");
		}
		return sb.toString();
	}
	
	public String toString()
	{
		return this.entity.entityName() + "." + this.fieldName;
	}
}
