/*
 * Loads the execution grouper named in SBHConfig by reflection and returns a new instance per
 * call. It returns null when the name is missing, shorter than two characters, or fails to load or
 * cast, and SBHExecutor treats null as no sorter.
 */
package com.valvalia.enterprise.sbh.service;

import com.valvalia.enterprise.sbh.conf.SBHConfig;
import com.watchmark.common.logging.LogHelper;

import org.apache.log4j.Logger;

public class SBHSorterFactory
{
    private static final Logger logger = LogHelper.getLogger( FocalEntitySorter.class );
    
    public static SBHSorter getSorter()
    {
        SBHConfig config = SBHConfig.getInstance();
        String grouperStr = config.getExecutionGrouper();
        
        if( grouperStr != null && grouperStr.length() > 1 )
        {
            try
            {
            	return ( SBHSorter ) Class.forName( grouperStr ).newInstance();
            }
            catch ( Exception e )
            {
                logger.error( "Failed to create grouper class" + grouperStr, e );
                return null;
            }
        }
        else
        {
            logger.info( "No grouper class defined" + grouperStr );
            return null;
        }

    }
}
