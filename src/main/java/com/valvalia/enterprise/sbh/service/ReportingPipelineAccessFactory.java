/*
 * Builds a fresh ReportingPipelineAccess on every call by reflection, using the class named in the
 * sbh.reportingaccess.class system property or ReportingPipelineAccessImpl by default; any failure
 * is rethrown as IllegalStateException naming the class.
 */
package com.valvalia.enterprise.sbh.service;

public class ReportingPipelineAccessFactory
{
	private static final String SYS_VAR_RPACCESS_CLASS = "sbh.reportingaccess.class";
	
	public static synchronized ReportingPipelineAccess getInstance()
	{
		String clName = System.getProperty( SYS_VAR_RPACCESS_CLASS, 
				"com.valvalia.enterprise.sbh.service.ReportingPipelineAccessImpl" );
		
		try
		{
			return ( ReportingPipelineAccess ) Class.forName( clName ).newInstance();
		}
		catch ( Exception e )
		{
		    throw new IllegalStateException( "Failed to instatiate " + clName );
		}
	}
}
