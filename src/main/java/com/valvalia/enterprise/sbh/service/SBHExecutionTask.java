/*
 * Work item for the JBoss thread pool that computes one group of busy-hour definitions in sequence
 * through a fresh SBHServiceManager. A failure in one definition is logged and the loop moves on.
 * The optional stat provider is told of every definition, whether or not it succeeded. When the
 * pool reports completion, the task tells its listener, which is how SBHExecutor counts finished
 * groups; setTaskListener must therefore be called before the task is handed to the pool.
 */
package com.valvalia.enterprise.sbh.service;

import com.valvalia.enterprise.sbh.itm.SBHCompletionStatProvider;
import com.valvalia.enterprise.sbh.model.SBHModelManager;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDefinitionList;
import com.watchmark.common.logging.LogHelper;

import org.apache.log4j.Logger;
import org.jboss.util.threadpool.Task;

public class SBHExecutionTask implements Task
{
    BusyHourDefinitionList SBHs ;
    
    String description;
    
    private static final Logger logger = LogHelper.getLogger( SBHExecutionTask.class ) ;    
    
    private ExecutionContext context;
    
    private TaskListener listener;
    
    private SBHModelManager modelManager ;
    
	private SBHCompletionStatProvider statProvider = null;

    
    public SBHExecutionTask( SBHModelManager modelManager , String description , BusyHourDefinitionList SBHs,
    		ExecutionContext context, SBHCompletionStatProvider statProvider )
    {
        this.SBHs = SBHs ;
        this.description = description; 
        this.modelManager = modelManager ;
        // Required up front because execute reads its period for every definition.
        if( context == null )
        	throw new IllegalStateException( "Context is null" );
        this.context = context;
        this.statProvider = statProvider;
    }
    
    public void setTaskListener( TaskListener listener )
    {
        this.listener = listener;
    }
    
    public void accepted( long id )
    {
    }
    
    /**
     * The only place the listener is signalled; execute itself never notifies it.
     */
    public void completed( long id, Throwable throwable )
    {
    	listener.taskFinshed( this );
    }
    
    public void execute()
    {
        SBHServiceManager serviceManager = null;		 
        try
        {
            // Inside the outer try, so a failure building the manager is logged and the finally
            // still runs with serviceManager left null.
            serviceManager = new SBHServiceManager( modelManager );
            
            BusyHourDefinition[] bhDefs = SBHs.getBusyHourDefinition() ;
            
            logger.info(Thread.currentThread().toString() + " Starting task " + description );
            
            for( int i = 0; i < bhDefs.length; i ++ )
            {
                try
                {
                    BusyHourDefinition bhDef = bhDefs[ i ];
                    logger.info(Thread.currentThread().toString() + " " + description 
                    	+ ", starting SBH calculation for " + bhDef.getName() );
                    // Every definition in the group uses the same period from the shared context.
                    serviceManager.runSBH( bhDef, context.getPeriod() );
                    logger.info(Thread.currentThread().toString() + " " + description 
                    		+ " finished succesfully for SBH " 
                    	+ bhDef.getName() );
                }
                catch( Exception e )
                {
                    logger.info(Thread.currentThread().toString() +  " Error ocurred in  " + description, e );
                    //And we should continue ...
                }
				// Counted after each definition, including failed ones, so a group of 3 with one
				// failure still adds 3 completions.
				if( statProvider != null )
				{
                    statProvider.addCompletion();
				}
            }
	    }
	    catch( Exception e )
	    {
	        logger.info( Thread.currentThread().toString() +  " Error ocurred in  " + description , e );
	    }
	    finally
	    {
	    	// Released once for the whole group, after all definitions, whether they succeeded or
	    	// not.
	    	if( serviceManager != null )
	    	    serviceManager.release();
	    }
        logger.info( Thread.currentThread().toString() +  " Finished " + description  );
    }
    
    public long getCompletionTimeout()
    {
        return 0 ;
    }
    
    public int getPriority()
    {
        return 0;
    }
    
    public long getStartTimeout()
    {
        return 0 ;
    }
    
    public int getWaitType()
    {
        return 0;
    }
    
    public void rejected( long id, Throwable throwable )
    {
    }
    public void started( long id )
    {
    }
    
    public void stop()
    {
    }
}
