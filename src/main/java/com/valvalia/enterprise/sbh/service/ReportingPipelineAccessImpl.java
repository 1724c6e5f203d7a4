/*
 * Runs busy-hour reports through the report service on the connection given to init. init must
 * come first because it also reads the first day of the week that every report context is built
 * with. calculateBusyHour runs one report over one period with plain fields. calculateSBHValues
 * runs one report over several periods, with fields bound to column names, and may ask for
 * timestamps. Both treat a "report.nodata" failure as success and both clear the firstReport flag
 * that reset sets again, so only the first completed run after a reset can add timestamps.
 */
package com.valvalia.enterprise.sbh.service;

import com.valvalia.enterprise.sbh.util.FieldInfo;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.prospect.common.dao.GetStartOfWeekDAO;
import com.watchmark.prospect.enterprise.api.reportDefClient.WmBusyHour;
import com.watchmark.prospect.enterpriseRP.api.ReportContext;
import com.watchmark.prospect.enterpriseRP.api.ReportException;
import com.watchmark.prospect.enterpriseRP.api.ReportService;
import com.watchmark.prospect.enterpriseRP.api.ReportServiceFactory;
import com.watchmark.prospect.enterpriseRP.impl.ReportContextImpl;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ReportingPipelineAccessImpl implements ReportingPipelineAccess 
{ 
    private Connection conn = null;
    
    /**
     * Stays -1 until init has run.
     */
    int firstDayOfWeek = -1;
    
    /**
     * This indicates whether this is the first report run since the last reset,
     * so that timestamps only get added by the first report
     */
    private boolean firstReport = true;
    
    private static final Logger logger = LogHelper.getLogger(ReportingPipelineAccessImpl.class);


    ReportingPipelineAccessImpl()
    {
        
    }
    
    public void init( Connection conn )
    {
        this.conn = conn;
        
        firstDayOfWeek = GetStartOfWeekDAO.execute( conn );
    }
    
    public void calculateSBHValues( String entity, List kpis, List periods, 
    		WmBusyHour determiner )
    {
        ReportServiceFactory reportServiceFactory = new  ReportServiceFactory();
        ReportService reportService = reportServiceFactory.createServiceInstance();
        ReportContext context = reportService.getNewReportContext( conn, entity, 
                "h", firstDayOfWeek );
        context.setType( "report_context_sbh_value" );
        
        ReportContextImpl contextImpl = ( ReportContextImpl ) context;
        // True only for the first run since construction or reset; a run that follows
        // calculateBusyHour also gets false, since that method clears the flag too.
        contextImpl.setAddTimestamps( firstReport );
    	contextImpl.getDetails().setBusyHour( determiner );
        
		Iterator kpiIterator = kpis.iterator();
		while( kpiIterator.hasNext() )
        {
			FieldInfo kpi = ( FieldInfo ) kpiIterator.next();
			// Unlike calculateBusyHour, each field here also carries its column name.
			contextImpl.addSBHVField( kpi.getEntity().entityName(), kpi.getFieldName(), kpi.getVendorType(),
        			kpi.getColumnName() );
        }

        int size = periods.size();
        // One interval per SBHPeriod, in list order.
        for( int i = 0; i < size; i++ )
        {
        	SBHPeriod period = ( SBHPeriod ) periods.get(i);
        	context.addInterval( period.getStart(), period.getEnd() );
        }

        try
        {
        	reportService.run( context );
        }
        catch ( ReportException re )
        {
        	// A report without data is not treated as an error
        	if( re.getCause() instanceof LocalizedException )
        	{
        		LocalizedException le = ( LocalizedException ) re.getCause();
        		// Only the report.nodata key is swallowed; any other key, or a cause of another
        		// type, is rethrown and leaves firstReport unchanged. ReportException must be
        		// unchecked, as no throws clause is declared.
        		if( !le.getKey().equals( "report.nodata" ))
        			throw re;
        	}
        	else
        		throw re;
        }
        
        firstReport = false;
    }

    public void calculateBusyHour(  String entity, List kpis, 
            SBHPeriod period, WmBusyHour determiner )
    {
        ReportServiceFactory reportServiceFactory = new  ReportServiceFactory();
        ReportService reportService = reportServiceFactory.createServiceInstance();
        ReportContext context = reportService.getNewReportContext( conn, entity, 
                "h", firstDayOfWeek );
        context.setType( "report_context_sbh" );
        
        ReportContextImpl contextImpl = ( ReportContextImpl ) context;
    	contextImpl.getDetails().setBusyHour( determiner );
       
		Iterator kpiIterator = kpis.iterator();
		while( kpiIterator.hasNext() )
        {
			FieldInfo kpi = ( FieldInfo ) kpiIterator.next();
 
			context.addField( kpi.getEntity().entityName(), kpi.getFieldName(), kpi.getVendorType() );
        }
        
        // A single period, so exactly one interval.
        context.addInterval( period.getStart(), period.getEnd() );
        
        try
        {
        	reportService.run( context );
        }
        catch ( ReportException re )
        {
        	// A report without data is not treated as an error
        	if( re.getCause() instanceof LocalizedException )
        	{
        		LocalizedException le = ( LocalizedException ) re.getCause();
        		if( !le.getKey().equals( "report.nodata" ))
        			throw re;
        	}
        	else
        		throw re;
        }
        
        // Cleared even though this method never adds timestamps, so a later calculateSBHValues
        // will not add them until reset.
        firstReport = false;
    }
    
    public void reset()
    {
        // Call between batches so the next calculateSBHValues adds timestamps again.
        firstReport = true;
    }
}
