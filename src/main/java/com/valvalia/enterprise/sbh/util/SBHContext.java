package com.valvalia.enterprise.sbh.util;

import com.valvalia.sbh.BusyHourDefinition;
import com.watchmark.common.expressions.WmEntity;

import java.util.List;

/**
 * What the calculation of one busy hour definition needs: its id and name, the focal entity, the
 * determiner and value fields, the definition itself, and how many ranks are kept.
 */
public class SBHContext
{
    private int sbhId;
    private String name;
    private WmEntity focalEntity;
    private FieldInfo determiner;
    private List values;
    private BusyHourDefinition definition;
    private int rank;

    /**
     * @param values the value fields (FieldInfo), without the determiner
     * @param rank the number of ranks kept per key
     */
    public SBHContext(int sbhId, String name, WmEntity focalEntity, FieldInfo determiner, List values,
                      BusyHourDefinition definition, int rank)
    {
        // Every field is set once here, and there are no setters. values is kept as given, so
        // later changes to that list show through getValues.
        this.sbhId = sbhId;
        this.name = name;
        this.focalEntity = focalEntity;
        this.determiner = determiner;
        this.values = values;
        this.definition = definition;
        this.rank = rank;
    }

    public int getSbhId()
    {
        return sbhId;
    }

    public String getName()
    {
        return name;
    }

    public WmEntity getFocalEntity()
    {
        return focalEntity;
    }

    public FieldInfo getDeterminer()
    {
        return determiner;
    }

    /**
     * @return the value fields (FieldInfo)
     */
    public List getValues()
    {
        return values;
    }

    public BusyHourDefinition getDefinition()
    {
        return definition;
    }

    /**
     * The rank is used as given; nothing here checks that it is positive.
     */
    public int getRank()
    {
        return rank;
    }
}
