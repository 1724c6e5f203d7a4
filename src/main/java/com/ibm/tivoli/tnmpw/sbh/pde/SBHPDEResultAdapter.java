package com.ibm.tivoli.tnmpw.sbh.pde;

import com.ibm.tivoli.tnpmw.pde.api.model.PDEField;
import com.ibm.tivoli.tnpmw.pde.api.model.datatypes.PDEStringValue;
import com.ibm.tivoli.tnpmw.pde.api.model.key.PDECompositeKey;
import com.ibm.tivoli.tnpmw.pde.api.result.PDEResult;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDeterminer;
import com.watchmark.common.expressions.WmEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Turns one PDE result group into SBH determiner rows and busy hour value rows. In the result
 * collection, the first entry holds the hours, and each later entry holds one field whose values
 * line up with the hours by index.
 */
public class SBHPDEResultAdapter {

    private static final Log logger = LogFactory.getLog( SBHPDEResultAdapter.class);

    private static final String DAY = "day";
    private static final String INSTANCE_ID = "instance_id";

    private BusyHourDefinition def = null;
    private int defId = -1;
    private int determinerId = -1;

    private SBHPDEFieldHelper fieldHelper = null;
    private SBHFieldValueStorageResolver storageResolver = null;

    public SBHPDEResultAdapter(BusyHourDefinition def, SBHPDEFieldHelper helper, SBHFieldValueStorageResolver storageResolver)
        throws IllegalArgumentException {

        if (def == null)
            throw new IllegalArgumentException("The specified busy hour definition cannot be null");

        if (helper == null)
            throw new IllegalArgumentException("The specified field helper cannot be null");

        this.def = def;
        this.defId = helper.getBusyHourDefinitionId();
        this.determinerId = helper.getDeterminerId();

        this.storageResolver = storageResolver;

        this.fieldHelper = helper;
    }

    /**
     * 
     * This method determines if the determiner values from the database
     * are indeed true determiner values or normal field values - results
     * that contain the apparent determiner entity-attribute combination.
     *  
     * @param key the composite key of the results
     * @param determiner the field to check against the definition's determiner
     * @return true if the field is the determiner for the key's focal entity
     */
    private boolean isDeterminer(PDECompositeKey key, PDEField determiner) {
        // A field counts as the determiner only when its name, its entity and the key's focal
        // entity all match the definition. All three comparisons ignore letter case.
        String keyEntity = key.getEntity().getName();
        String defFocalEntity = def.getFocalEntity();

        BusyHourDeterminer determinerObj = def.getBusyHourDeterminer();

        // Throws NullPointerException if the definition has no determiner or no focal entity.
        return determinerObj.getFieldName().equalsIgnoreCase( determiner.getName()) &&
               determinerObj.getEntity().equalsIgnoreCase( determiner.getEntity()) &&
               defFocalEntity.equalsIgnoreCase( keyEntity);        
    }
    
    
    /**
     * 
     * Creates a determiner values collection based on the given results.
     * 
     * @throws IllegalArgumentException if the hour and value result sizes don't match
     * @throws RuntimeException
     */
    public Collection createSBHDeterminerValues(PDECompositeKey key, PDEResult hours, Collection results)
        throws IllegalArgumentException, RuntimeException {

        // skip time, take next value
        Iterator it = results.iterator();
        // The first entry is the hour column, which the caller passes in separately as hours. The
        // collection must hold at least two entries, otherwise next() throws.
        it.next();

        // next field
        PDEResult values = (PDEResult) it.next();

        // Callers get an empty list, never null, when no determiner rows apply.
        ArrayList determinerValues = new ArrayList();

        // is this a determiner or just a regular field that has the same entity-attribute combination as
        // the determiner's?
        if (!isDeterminer(key, values.getField())) {
            // no, the determiner values are not needed
            return determinerValues;
        }

        // result size doesn't match
        if (hours.size() != values.size()) {

            // if the ignored results size is not empty then there's a problem
            if (values.size() != 0)
                throw new IllegalArgumentException(
                    "hour and values results size mismatch (hours=" + hours.size() + ", values=" + values.size() +
                        ")");
            else {
                // yes, its the determiner the ignored results are empty
                return determinerValues;
            }
        }

        // The instance id may arrive as any number type or as a string. Converting its text
        // through Double accepts both "7" and "7.0", and the result is truncated to 7.
        Object instanceId = key.getValue( INSTANCE_ID);

        // look up the focal entity by the key's entity name
        WmEntity focalEntity = fieldHelper.getEntity( key.getEntity().getName());
        // The entity key is read from the key attribute named by the focal entity's FDN attribute.
        // It must be a String, or the cast throws ClassCastException.
        String entityKey = (String) key.getValue( focalEntity.getFdnAttr());
        Date day = (Date) key.getValue( DAY);
        int instanceIdValue = new Double( instanceId.toString()).intValue();

        // ok, create the sbh values
        for (int i = 0; i < hours.size(); i++) {

            // This call's return value is discarded, so the line has no effect on the rows built.
            values.getField();
            Object value = values.getValueAt(i);
            // A null determiner value at rank i is skipped, but the later rows still keep their
            // own rank i + 1. This leaves a gap in the ranks, for example 1, 3.
            if (value == null) continue;

            SBHDeterminerValue info = new SBHDeterminerValue();

            info.setDef( def);
            info.setDefId(defId);

            // field id of the determiner's entity-attribute combination
            info.setFieldId( determinerId);
            info.setEntity( focalEntity);
            info.setInstanceId( instanceIdValue);

            info.setKey( entityKey);

            // determiners are written from 1 to n and not 0 to n-1
            info.setRank( i + 1);

            info.setHour( day, hours.getValueAt(i));
            info.setValue( value);

            determinerValues.add( info);
        }

        return determinerValues;
    }
    
    
	/**
	 * Creates a busy hour values collection based on the given results.
	 * 
	 * @throws IllegalArgumentException
	 * @throws RuntimeException
	 */
	public Collection createSBHFieldValues(PDECompositeKey key, PDEResult hours, Collection results)
		throws IllegalArgumentException, RuntimeException
	{
		Collection sbhValues = new ArrayList();

        // skip time, take next value
        Iterator it = results.iterator();
        // Same layout as in createSBHDeterminerValues: entry 0 is the hours, and field columns
        // start at entry 1.
        it.next();

        // next field
        PDEResult first = (PDEResult) it.next();

        // is this a determiner or just a regular field that has the same entity-attribute combination as
        // the determiner's?
        boolean ignoreFirstField = isDeterminer( key, first.getField());
        
        // if its the determiner and there are only 2 items (hour and determiner) there are
        // no busy hour values to create
        if (ignoreFirstField && (results.size() == 2)) {
            // With only hours and determiner present, no value fields remain to store.
            return sbhValues;   
        }

        Object instanceId = key.getValue( INSTANCE_ID);

        // look up the focal entity by the key's entity name
        WmEntity focalEntity = fieldHelper.getEntity( key.getEntity().getName());
        String entityKey = (String) key.getValue( focalEntity.getFdnAttr());
        Date day = (Date) key.getValue( DAY);
        int instanceIdValue = new Double( instanceId.toString()).intValue();

        // ok, create the sbh values
		for (int i = 0; i < hours.size(); i++) {
			SBHFieldValue sbhValue = new SBHFieldValue();

			sbhValue.setDef( def);
            sbhValue.setEntity( focalEntity);
	        sbhValue.setInstanceId( instanceIdValue);
            sbhValue.setKey( entityKey);

			Serializable hour = hours.getValueAt(i);
			// PDE can mark a missing hour with its NULL string value rather than Java null. Both
			// forms skip that rank, and no row is written for it.
			if((hour != null) && (!PDEStringValue.NULL.toStringValue().equals(hour))) {
				sbhValue.setHour(day, hour);
			} else {
				logger.debug("createSBHFieldValues() - ignoring null busy hour for " + entityKey);
				continue;
			}

			// skip time, take first PDE field
			Iterator fieldIt = results.iterator();
            // A fresh iterator is needed for each hour index, because every field column is read
            // at position i.
            fieldIt.next();

            // the first field is the determiner, do not include in the busy hour values
            if (ignoreFirstField)
                fieldIt.next();
            
			while(fieldIt.hasNext()) {
				// get next field
				PDEResult result = (PDEResult) fieldIt.next();
				// Every non-determiner value must be numeric, otherwise the cast throws
				// ClassCastException. A null value is passed on as is.
				Number value = (Number) result.getValueAt(i);

				// add the result to the busy hour value group using the field's storage configuration
				sbhValue.addBusyHourValue( storageResolver.getStorageFor( result.getField()), value);

            }

			// Rows that end up with no stored values are dropped.
			if (!sbhValue.isEmpty())
				sbhValues.add( sbhValue);
		}

		return sbhValues;
	}
    
}
