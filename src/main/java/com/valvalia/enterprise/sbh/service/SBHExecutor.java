/*
 * Runs a list of busy-hour definitions in parallel and blocks until they finish. execute splits
 * the list into groups with the configured sorter, or with FocalEntitySorter when none loads. It
 * then submits one SBHExecutionTask per group to a fixed-size thread pool; definitions in a group
 * run one after another on one thread. A shared SBHTaskListener counts tasks down as they complete
 * and wakes the caller at zero. When ITM is enabled, a background logger thread reports
 * completions through a stat provider shared by all tasks.
 */
package com.valvalia.enterprise.sbh.service;

import com.ibm.tivoli.tnpmw.itm.intervallogger.ItmLogger;
import com.ibm.tivoli.tnpmw.itm.util.ItmHelper;
import com.valvalia.enterprise.sbh.conf.SBHConfig;
import com.valvalia.enterprise.sbh.itm.SBHCompletionStatProvider;
import com.valvalia.enterprise.sbh.model.SBHModelManager;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDefinitionList;
import com.valvalia.sbh.BusyHourDefinitionType;
import com.watchmark.common.logging.LogHelper;

import java.util.Iterator;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jboss.util.threadpool.BasicThreadPool;
import org.jboss.util.threadpool.Task;

public class SBHExecutor 
{
	/**
	 * Created on the first getInstance call and returned on later calls.
	 */
	static SBHExecutor sbhExecutor = null;
	
	public static SBHExecutor getInstance()
	{
		if( sbhExecutor == null )
			sbhExecutor = new SBHExecutor();
		return sbhExecutor;
	}
	
    /**
     * Countdown of unfinished group tasks, started at the number of groups.
     */
    private class SBHTaskListener implements TaskListener
	{
		int numTasksRunning = 0;
		
		public SBHTaskListener( int numTasks  )
		{
			numTasksRunning = numTasks;
		}

		public void taskFinshed(Task task)
		{
			synchronized( this )
			{
				numTasksRunning--;
				// Wakes the waiter only when the last task finishes; earlier completions just
				// decrement.
				if( numTasksRunning == 0 )
					notify();
			}
		}
		
		public void waitForTasks()
		{
			synchronized( this )
			{
				// A wake before a minute just rechecks the count, but a wait that lasts longer
				// than a minute ends waiting even with tasks still running, so execute can return
				// before every group is done.
				while( numTasksRunning > 0 )
				{
				    long start = System.currentTimeMillis();
					try
					{
						wait( 60000 );
			            long end = System.currentTimeMillis(); 
			            
			            //if a single wait took longer than a minute, we give up waiting.
			            if( end -start > 1 * 60 * 1000 )
			                 return;
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
						// keep the interrupt for the caller and stop waiting
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
		}
	}
	
	private BasicThreadPool threadPool = null;
	
	SBHSorter sbhExecutionGrouper = null;
	
    private static final Logger logger = LogHelper.getLogger( SBHExecutor.class ) ;

	public SBHExecutor()
	{ 
		threadPool = new BasicThreadPool();
		SBHConfig config = SBHConfig.getInstance();
		
		int numThreads = config.getNumExecutionThreads();
		
        logger.info( "The number of parallel executions will be " + numThreads );		
        
        // Minimum and maximum are both the configured count, so 4 gives exactly four workers and
        // at most four groups run at once.
        threadPool.setMinimumPoolSize(numThreads);
        threadPool.setMaximumPoolSize(numThreads);
        sbhExecutionGrouper = SBHSorterFactory.getSorter();
        
        if( sbhExecutionGrouper == null )
        {
        	logger.info( "No sorter specified. SBH executions will now be randomly executed by the Thread pool" );
        }
		
	}
	
	public void execute( SBHModelManager modelManager , BusyHourDefinitionList bhList, ExecutionContext context )
	{
		ItmLogger itmLogger = null;
		SBHCompletionStatProvider statProvider = null;
		
		ItmHelper itmHelper = new ItmHelper();
		if( context.isItmEnabled() && (new ItmHelper().isEnabled()) )
		{
			int executableCount = 0;
			int size = bhList.getBusyHourDefinitionCount();
			for( int i = 0; i < size; i++ )
			{
				BusyHourDefinitionType def = bhList.getBusyHourDefinition( i );
				// Disabled definitions are left out of the stat provider's expected total.
				if( !def.getBusyHourAttributes().isDisable() )
					executableCount++;
			}
			statProvider = new SBHCompletionStatProvider( executableCount );
			itmLogger = new ItmLogger( itmHelper.getSBHCompletionLogFile(), itmHelper.getSBHCompletionInterval() );
			itmLogger.setStatProvider( statProvider );
			new Thread( itmLogger ).start();
		}
		
		TreeMap groupMap = null;
		if( sbhExecutionGrouper != null )
		    groupMap = sbhExecutionGrouper.groupSBHs( bhList );
		else
		{
			// Used when no sorter class could be loaded from configuration.
			groupMap = new FocalEntitySorter().groupSBHs( bhList );
		}
		
		// Returns without starting tasks or waiting.
		if( groupMap == null || groupMap.size() == 0 )
	    {
		    logger.info( "execute() No definitions to execute" );
		    return;
	    }
		
		Iterator it = groupMap.keySet().iterator();
		// The count is fixed before any task is submitted, so a task finishing early cannot bring
		// it to zero too soon.
		SBHTaskListener listener = new SBHTaskListener( groupMap.size() );
	    while( it.hasNext() )
		{
			Object key = it.next();
			BusyHourDefinitionList list = ( BusyHourDefinitionList )groupMap.get( key );
		
		    // The task name lists the group's definition names; for example, A and B give " (  A
		    // B )".
		    String taskName = " ( ";
		    for( int i = 0; i < list.getBusyHourDefinitionCount(); i++ )
		    {
		    	BusyHourDefinition bhDef = list.getBusyHourDefinition( i );
		    	taskName += " " + bhDef.getName() + " ";
		    }
		    taskName += ")";
		    
		    logger.info( "execute() key entry = " + key + " bh list: " + taskName );	
		    
			SBHExecutionTask task = new SBHExecutionTask( modelManager, taskName, list, context, statProvider );
			task.setTaskListener( listener );
			threadPool.runTask( task ); 
		}
	    // Blocks the caller until every group task reports completion, a wait passes a minute, or
	    // the thread is interrupted.
	    listener.waitForTasks();
	}
}
