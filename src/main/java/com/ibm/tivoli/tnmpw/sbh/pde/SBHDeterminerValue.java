/*
 * Holds one busy-hour determiner result for an entity: its definition ids, instance id, key, rank,
 * busy hour and value. setHour takes the calendar day of a given date and the hour and minute
 * parsed from a string, and SBHOptimizedBatchExecutor.add binds instance id, key, rank, hour and
 * value into a prepared insert. getInsertSQL and getOracleDate render the same row as literal SQL
 * text instead, and need the definition, entity and hour to be set first.
 */
package com.ibm.tivoli.tnmpw.sbh.pde;

import com.valvalia.sbh.BusyHourDefinition;
import com.watchmark.common.expressions.WmEntity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SBHDeterminerValue
{
	private BusyHourDefinition def = null;
	/**
	 * Set only through setDefId and read only by getInsertSQL; it stays -1 until set.
	 */
	private int sbhId = -1;
	private WmEntity entity = null;
	private int fieldId = -1;
	/**
	 * Written to the BH_NC_ID column by both the literal insert and the executor's prepared
	 * insert.
	 */
	private int instanceId = 0;
	private String key = null;
	private int rank = 0;
	private Date hour = null;
	private Object value = null;

	public SBHDeterminerValue()
	{
		super();
	}

	public BusyHourDefinition getDef()
	{
		return def;
	}

	public void setDef(final BusyHourDefinition def)
	{
		this.def = def;
	}

	public void setDefId(int id)
	{
		sbhId = id;
	}

	public WmEntity getEntity()
	{
		return entity;
	}

	public void setEntity(final WmEntity ent)
	{
		entity = ent;
	}

	public void setFieldId(int id)
	{
		fieldId = id;
	}

	public int getFieldId()
	{
		return fieldId;
	}

	public Date getHour()
	{
		return hour;
	}

	/**
	 * Returns null instead of throwing when the text does not match, so setHour can try another
	 * pattern; DateFormat.parse ignores any text after a match.
	 */
	private Date parseHourAndMinute(final String hour, final String pattern)
	{
		try
		{
			final SimpleDateFormat formatter = new SimpleDateFormat(pattern);
			return formatter.parse(hour);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The hour must be a String or the cast throws ClassCastException. "14:30" matches HH:mm,
	 * while "14" fails it and matches HH, giving 14:00. Given any day, "14:30" yields that day at
	 * 14:30:00.000 in the default time zone.
	 */
	public void setHour(final Date day, final Serializable hour) throws IllegalArgumentException
	{
		Date hourMinute = parseHourAndMinute((String) hour, "HH:mm");
		if (hourMinute == null)
		{
			hourMinute = parseHourAndMinute((String) hour, "HH");
		}

		if (hourMinute == null)
		{
			throw new IllegalArgumentException(
					"the specified hour value could not be parsed:" + hour);
		}

		Calendar parsedCal = Calendar.getInstance();
		parsedCal.setTime(hourMinute);

		Calendar cal = Calendar.getInstance();
		cal.setTime(day);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		cal.clear(Calendar.MINUTE);

		cal.set(Calendar.HOUR_OF_DAY, parsedCal.get(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, parsedCal.get(Calendar.MINUTE));

		this.hour = cal.getTime();
	}

	public int getInstanceId()
	{
		return instanceId;
	}

	public void setInstanceId(final int instanceId)
	{
		this.instanceId = instanceId;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(final String key)
	{
		this.key = key;
	}

	public int getRank()
	{
		return rank;
	}

	public void setRank(final int rank)
	{
		this.rank = rank;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(final Object value)
	{
		this.value = value;
	}

	/**
	 * Formats only down to the hour, so the minutes in the stored hour are dropped; a null hour
	 * makes format throw NullPointerException.
	 */
	public String getOracleDate()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("to_date('")
				.append(new SimpleDateFormat("yyyy-MM-dd HH").format(hour))
				.append("', 'YYYY-MM-DD HH24') ");
		return sb.toString();
	}

	/**
	 * The key is placed between quotes as given, and the determiner field name is emitted as an
	 * SQL comment beside FIELD_ID; a null def or entity throws NullPointerException.
	 */
	public String getInsertSQL()
	{
		StringBuffer sql = new StringBuffer("\nINSERT INTO sbh_busy_hour_daily ")
				.append("\n (SBH_ID, ENTITY_ID, FIELD_ID, BH_NC_ID, BH_KEY, BH_RANK, BH_BUSY_HOUR, BH_VALUE) ")
				.append("\n VALUES(").append(sbhId).append(", ")
				.append("\n ").append(entity.entityId()).append(", ")
				.append("\n ").append(fieldId).append(", /*")
				.append(def.getBusyHourDeterminer().getFieldName()).append(" */")
				.append("\n ").append(instanceId).append(", ")
				.append("\n ").append("'").append(key).append("', ")
				.append("\n ").append(rank).append(", ")
				.append("\n ").append(getOracleDate()).append(", ")
				.append("\n ").append(value).append(")");

		return sql.toString();
	}

	/**
	 * Needs a non-null entity, since entityName is called on it.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("busy hour \n");
		sb.append("--------------------------------------- \n");
		sb.append("- entity =").append(entity.entityName()).append("\n");
		sb.append("- hour=").append(hour).append("\n");
		sb.append("- instance").append(instanceId);
		sb.append("\n");

		return sb.toString();
	}
}
