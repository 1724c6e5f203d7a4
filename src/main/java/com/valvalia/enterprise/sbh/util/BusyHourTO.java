package com.valvalia.enterprise.sbh.util;

import com.watchmark.common.logging.LogHelper;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Holds one candidate or chosen busy hour for an entity instance, with the determiner value and
 * any extra KPI values keyed by caller-chosen objects.
 */
public class BusyHourTO implements Comparable
{
    /**
     * entityName - is the String containing the name of the entity
     */
    private String entityName = null;
    
    /**
     * Instance Id - the unique instanceId of this entity.
     */
    private int instanceId = -1;
    
    /**
     * busy hour value.
     */
    private double value;
    private HashMap bhValues = new HashMap();

    /**
     * If this BusyHourTO is a BH, hour is the actual hour-string as yyyy-MM-dd HH
     */
    private String hour = null;
    private Timestamp tstamp = null;

    /**
     * FieldId of the determiner field.
     */
    private String fieldId = null;

    /**
     * Format to parse the hour-string.
     */
    private final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH");

    /**
     * Field logger.
     */
    private static final Logger logger = LogHelper.getLogger(BusyHourTO.class);

    /**
     * Constructor for BusyHourTO.
     * @param instanceId - the instance Id of the busy hour.
     * @param entityName - the NC/NE Entity Name
     * @param hour - a string indicating one hour (YYYY-MM-DD HH)
     */
    public BusyHourTO(int instanceId, String entityName, String hour) throws SBHExecutionException
    {
        this.instanceId = instanceId;
        this.entityName = entityName;
        setHour(hour);
    }

    /**
     * Method getInstanceId. - the instance id of this object
     * @return int - possible values and interpretation is implementation
     */
    public int getInstanceId()
    {
        return instanceId;
    }

    /**
     * Method setInstanceId - setting of the instance
     * @param instanceId int - new instance id
     */
    public void setInstanceId(int instanceId)
    {
        this.instanceId = instanceId;
    }

    /**
     * Method getEntityName - string name of the entity
     * @return String - the name of the NC/NE entity.
     */
    public String getEntityName()
    {
        return entityName;
    }

    /**
     * Method setEntityName - setting of the entity name
     * @param entityName String
     */
    public void setEntityName(String entityName)
    {
        this.entityName = entityName;
    }

    /**
     * Method getFieldId.
     * @return String
     */
    public String getFieldId()
    {
        return fieldId;
    }

    /**
     * Method setFieldId.
     * @param fieldId String
     */
    public void setFieldId(String fieldId)
    {
        this.fieldId = fieldId;
    }

    /**
     * Method getHour - the hour the result refers to.
     * @return String - see the format
     */
    public String getHour()
    {
        return hour;
    }

    /**
     * Method setHour.
     * @param hour String
     */
    public void setHour(String hour) throws SBHExecutionException
    {
        try
        {
            // The timestamp is parsed from the hour string.
            tstamp = new Timestamp(formatter.parse(hour).getTime());
        }
        catch (ParseException pe)
        {
            logger.error(pe);
            // A hour string that does not match "yyyy-MM-dd HH" fails instead of leaving the
            // timestamp out of step.
            throw new SBHExecutionException(pe);
        }
        this.hour = hour;
    }

    /**
     * Method getTstamp.
     * @return Timestamp
     */
    public Timestamp getTstamp()
    {
        return tstamp;
    }

    public double getValue()
    {
        return value;
    }

    public void setValue(double value)
    {
        this.value = value;
    }
    public HashMap getBhValues()
    {
        return bhValues;
    }

    public void setBhValues(HashMap bhValues)
    {
        // A null map is ignored so bhValues is never null and addBHValue cannot fail.
        if (bhValues == null)
        {
            return;
        }
        this.bhValues = bhValues;
    }

    public void addBHValue(Object key, Object value)
    {
        bhValues.put(key, value);
    }

    /**
     * This object is compared based on the busy hour value in descending
     * order.
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object o)
    {
        // Comparing against any other type throws, so mixed collections cannot be sorted.
        if (!(o instanceof BusyHourTO))
        {
            throw new RuntimeException();
        }
        BusyHourTO that = (BusyHourTO)o;
        // Operands are reversed to sort by value in descending order; Double.compareTo places NaN
        // as the greatest value, so NaN sorts first.
        return Double.valueOf(that.value).compareTo(Double.valueOf(this.value));
    }

    /**
     * Method toString.
     * @return String
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return new StringBuffer().append(instanceId)
                .append(", ").append(entityName)
                .append(", ").append(hour)
                .append(", ").append(value)
                .toString();
    }
} // ~ end class file: com.valvalia.enterprise.sbh.util.BusyHourTO.java
