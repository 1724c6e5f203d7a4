package com.ibm.tivoli.tnmpw.sbh.pde;

import com.ibm.tivoli.tnpmw.pde.api.model.PDESession;
import com.ibm.tivoli.tnpmw.pde.api.model.PDESessionType;
import com.valvalia.enterprise.sbh.conf.SBHConfig;
import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.valvalia.sbh.BusyHourAttributes;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourValue;
import com.valvalia.sbh.BusyHourValues;
import com.valvalia.sbh.types.CalculationType;
import com.valvalia.sbh.types.DeterminerType;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * An instance of <code>{@link SBHPDESessionAdapter}</code> is used to translate busy hour
 * definition objects to a busy hour request to PDE. Obviously this is done via
 * the use of the API exposed by PDESession.
 */
public class SBHPDESessionAdapter {

    private static final Logger logger = Logger.getLogger( SBHPDESessionAdapter.class);
    
    private PDESession session = null;
    private BusyHourDefinition busyHourDefinition = null;
    private SBHPeriod busyHourPeriod = null;

    /**
     * Creates a new adapter instance for the specified session, busy hour definition
     * and period.
     */
    public SBHPDESessionAdapter(PDESession session, BusyHourDefinition bhDef, SBHPeriod period)
        throws IllegalArgumentException {

        if (bhDef == null)
            throw new IllegalArgumentException("the specified busy hour definition cannot be null");

        if (session == null)
            throw new IllegalArgumentException("the specified PDE session cannot be null");

        if (period == null)
            throw new IllegalArgumentException("the specified sbh period cannot be null");
        
        this.session = session;
        busyHourDefinition = bhDef;
        busyHourPeriod = period;
    }

    /**
     * Adapts the busy hour definition to a corresponding PDE session request and
     * in addition applies any configured SBH parameters.
     *
     * @throws RuntimeException if any error occurs while adapting the busy hour definition
     */
    public void adapt()
        throws RuntimeException {

        // basic information start off with
        session.setDates( busyHourPeriod.getStart(), busyHourPeriod.getEnd());
        // The focal entity is used both as the cluster entity and as the focal entity of the
        // request.
        session.setClusterEntity( busyHourDefinition.getFocalEntity());
        session.setDeterminer( busyHourDefinition.getBusyHourDeterminer().getEntity(), busyHourDefinition.getBusyHourDeterminer().getFieldName());
        session.setFocalEntity( busyHourDefinition.getFocalEntity());

        // set the fields
        BusyHourValues busyHourValues = busyHourDefinition.getBusyHourValues();
        if (busyHourValues != null) {
            for (Enumeration e = busyHourValues.enumerateBusyHourValue(); e.hasMoreElements();) {
                BusyHourValue value = (BusyHourValue) e.nextElement();
                // The fields are added in the definition's enumeration order. The result adapter
                // relies on the same column order when it walks the results.
                session.addField( value.getEntity(), value.getFieldName());
            }
        }

        // aggregation group by hour
        session.setTimeGroupBy("HOUR");

        // disable rollup if needed
        session.setDisabledRollup( !busyHourDefinition.getRollup());

        // set the minimum amount of data availability
        session.setMeasurementSeconds( SBHConfig.getInstance().getMinimumDataAvailability());

        // set the determiner method and ranking value
        if (busyHourDefinition.getDeterminerType() != null && busyHourDefinition.getDeterminerType().equals( DeterminerType.MIN))
            session.setDeterminerMethod("MIN");
        else // default to MAX
            session.setDeterminerMethod("MAX");

        // When there is no rank count, no determiner rank is set and PDE's own default applies.
        BusyHourAttributes attrs = busyHourDefinition.getBusyHourAttributes();
        if (attrs != null && attrs.getRankCount() != null) {
            // the determiner rank is the rank count type value plus 1
            session.setDeterminerRank( attrs.getRankCount().getType() + 1);
        }

        session.setProviderProperties( SBHConfig.getInstance().getPDEProperties());
        // This call must come after setProviderProperties, because setting the calculation mode
        // only adds the session type.
        adaptSBHCalculationMode( busyHourDefinition, session);
    }

    /**
     * Depending on the current sbh calculation mode ({@link com.valvalia.enterprise.sbh.conf.SBHConfig})
     * this method updates the specified PDE session's report type parameter.
     */
    protected static void adaptSBHCalculationMode(BusyHourDefinition bhDefinition, PDESession session) {
        SBHConfig config = SBHConfig.getInstance();
        SBHConfig.SBHCalculationMode calculationMode = config.getCalculationMode();
        SBHConfig.SlidingMode slidingMode = config.getSlidingMode();

        // If the configured mode matches none of the three branches, this stays null and is passed
        // to setSessionType as null.
        PDESessionType pdeReportType = null;

        if (calculationMode == SBHConfig.SBHCalculationMode.NONSLIDING) {

            // simple case, report sbh's in standard mode
            pdeReportType = PDESessionType.StandardBusyHour;

        } else if (calculationMode == SBHConfig.SBHCalculationMode.SLIDING) {

            // more complex, check the alternate sliding busy hour mode
            if (slidingMode == SBHConfig.SlidingMode.FIFTEEN_MINUTE)
                pdeReportType = PDESessionType.SlidingBusyHour15Minute;
            else
                pdeReportType = PDESessionType.SlidingBusyHourRaw;

        } else if (calculationMode == SBHConfig.SBHCalculationMode.INDIVIDUAL) {

            // respect the definition's calculation type - if absent default to non-sliding mode
            BusyHourAttributes bhAttributes = bhDefinition.getBusyHourAttributes();
            // A definition with no attributes is treated as non-sliding. Note that
            // getBusyHourCalculationType could still return null, and null also falls through to
            // standard mode.
            CalculationType calcType = CalculationType.NONSLIDING;
            if (bhAttributes != null)
                calcType = bhAttributes.getBusyHourCalculationType();

            // followed by the sliding type
            if (CalculationType.SLIDING.equals( calcType)) {

                // Any sliding mode other than FIFTEEN_MINUTE, including null, selects raw sliding.
                if (slidingMode == SBHConfig.SlidingMode.FIFTEEN_MINUTE)
                    pdeReportType = PDESessionType.SlidingBusyHour15Minute;
                else
                    pdeReportType = PDESessionType.SlidingBusyHourRaw;

            } else {
                pdeReportType = PDESessionType.StandardBusyHour;
            }

        }

        logger.info( "adaptSBHCalculationMode() busy hour: " + bhDefinition.getName() + " calculation mode " + pdeReportType);
        session.setSessionType( pdeReportType);
    }
}
