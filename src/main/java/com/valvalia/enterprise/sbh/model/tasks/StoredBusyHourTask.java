package com.valvalia.enterprise.sbh.model.tasks;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.enterprise.sbh.SBHSession;
import com.valvalia.enterprise.sbh.SBHSessionHome;
import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.watchmark.common.util.LocalizedMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.naming.Context;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.jboss.naming.NamingContextFactory;

/**
 * Base class for the stored busy hour Ant tasks. It holds the JNDI and user settings, looks up the
 * remote session, handles logging, and parses date ranges.
 */
public abstract class StoredBusyHourTask extends Task
{

    /**
     * When false, messages go to standard out instead of the Ant log and the class logger.
     */
    boolean runningInAnt=true;
	
    String urlJNDI;
    String userName = "";

    private CTLogger logger = LoggingManager.getLogger(StoredBusyHourTask.class);
    
    /**
     * sets userName field.
     * @param userName The UserName to set.
     */
    public void setUserName( String userName )
    {
        this.userName = userName;
    }
    
	/**
	 * "Gets" searchKey field.
	 * 
	 * @return Returns the searchKey.
	 */
	public String getSearchKey() {
		return searchKey;
	}

	/**
	 * Sets searchKey field.
	 * 
	 * @param searchKey The searchKey to set.
	 */
	public void setSearchKey(String searchKey) {
		this.searchKey = searchKey;
	}

	/**
	 * Declared with the same name as the subclass's own field, so a subclass field hides this one
	 * and the two setters write to separate variables.
	 */
	protected String searchKey = "";

    public void setJndiURL(String url)
    {
        this.urlJNDI = url;
    }
    
    public String getJndiURL() {
        return urlJNDI;
    }

    /**
     * Creates a new remote session on every call, looked up through JBoss naming at the configured
     * JNDI URL.
     */
    protected SBHSession getSBHSession() throws Exception {
		NamingContextFactory fact = new NamingContextFactory();
		Hashtable table = new Hashtable();

		// JNDI properties
		log("Retrieving connection to SBHModelSession on " + getJndiURL(),Project.MSG_DEBUG);
		table.put("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces");
		table.put("java.naming.provider.url", getJndiURL());
		Context context = fact.getInitialContext(table);

		SBHSessionHome home = (SBHSessionHome) context.lookup("SBHSessionHome");
		return home.create();
	}
    
    /**
     * Logs the msg
     */
    public void log( String msg)
    {
      // Plain messages are logged at warning level so that they show in default Ant output.
      if ( runningInAnt )
      {
        super.log(msg, Project.MSG_WARN );
        logger.debug1(msg);
      }
      else
        System.out.println( msg );
    }
    /**
     * Logs the msg with the specified level.
     */
    public void log( String msg, int level )
    {
      if ( runningInAnt )
      {
        super.log(msg, level);
        logger.debug1(msg);
      }
      else
        System.out.println( msg );
    }
    
	/**
	 * Logs and Exception with the specified level
	 */
	public void log( String msg, int level, Exception e )
	{
		log(msg,level);
		StringWriter strWriter = new StringWriter();
		PrintWriter p = new PrintWriter(strWriter);
		e.printStackTrace(p);
		// The stack trace goes out at verbose level, so it is only visible when Ant runs
		// verbosely.
		log(strWriter.toString(),Project.MSG_VERBOSE);
	}
	
	/**
	 * Builds the localized message for the given message id
	 * and parameters and returns the formatted string.
	 */
	protected String buildMessage(String messageId, Object[] params) {
		return new LocalizedMessage(messageId, params).getMessage();
	}
	
    /**
     * @return Returns the runningInAnt.
     */
    public boolean isRunningInAnt() {
        return runningInAnt;
    }
    /**
     * @param runningInAnt The runningInAnt to set.
     */
    public void setRunningInAnt(boolean runningInAnt) {
        this.runningInAnt = runningInAnt;
    }    
    
	/**
	 * Creates a period by taking the start and the end date strings
	 * ,  normalises it and creates a timescope.
	 *
     * @param startStr the String representing the start date.
     * @param endStr the String representing the end date.
     * @return a <code>SBHPeriod</code> representing the local peroid.
     */
	public static SBHPeriod buildTimeScope(String startStr,String endStr) {
		SBHPeriod timescope = null;
		Date start = null;
		Date end = null;
		SimpleDateFormat dFormat = new SimpleDateFormat ("dd/MM/yy");
		dFormat.setLenient(false);
		
		// One date without the other is an error; both or neither is fine.
		if(defined(startStr) && !defined(endStr) 
			|| !defined(startStr) && defined(endStr) ){
			throw new BuildException("Start and End date must be supplied together");
		}
		
		if(defined(startStr) && defined(endStr)){		
			try{
				start = dFormat.parse(startStr);
			}catch(ParseException pe){
				throw new BuildException("Wrong format for date, " + startStr + " should be in " + dFormat.toPattern() + " format.");
			}
			
			try{
				end = dFormat.parse(endStr);
			}catch(ParseException pe){
				throw new BuildException("Wrong format for date, " + endStr + " should be in " + dFormat.toPattern() + " format.");
			}
	
			if(end.before(start)) throw new BuildException ("End Date is before Start Date");
	
			timescope = SBHPeriod.getNormalisedPeriod(start,end);
		}
		return timescope;
	}

	/**
	 * True for a non-null, non-empty string. Whitespace counts as defined.
	 */
	private static boolean defined(String value) {
		boolean defined = false;
		
		if(value != null && !value.equalsIgnoreCase(""))
			defined = true;
		
		return defined;
	}  
	
	public static void main(String args[]) {
		ListStoredBusyHourTask task = new ListStoredBusyHourTask();

		task.setSearchKey("we*jjk_*");
	}
}
