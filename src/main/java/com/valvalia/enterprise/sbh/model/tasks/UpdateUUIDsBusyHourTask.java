/*
 * Ant task that connects to an Oracle database and uses UpdateService to rewrite UUIDs in three
 * groups: PEG/PCALC (techpack), UDC and SBH. It then logs how many fields were updated in each
 * group. execute calls updateUUIDs, which gets a connection through getConnection. getConnection
 * builds the data source lazily in setupDataSource and keeps it in a field for later calls. The
 * dbConnection setter must be called before execute, because setupDataSource reads dbConnection
 * without a null check.
 */
package com.valvalia.enterprise.sbh.model.tasks;

import com.comnitel.ant.CTTask;
import com.comnitel.config.ConfigurationManagerFactory;
import com.comnitel.config.spi.ConfigurationManager;
import com.comnitel.config.url.URLPropertiesConfiguration;
import com.valvalia.util.uuid.impl.UpdateService;
import com.watchmark.common.util.WmSqlUtil;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.tools.ant.BuildException;

public class UpdateUUIDsBusyHourTask extends CTTask{

    /**
     * Stays false unless setSchema gets a non-empty value; Boolean.valueOf yields true only for
     * "true" in any letter case.
     */
    private boolean createSchema = false;
    
    public void setSchema( String schema )
    {
        if ( schema != null && schema.length() > 0 )
            this.createSchema = Boolean.valueOf( schema ).booleanValue();
    }
    
    
    public void execute()
    {
    	try
        {
    		// The list holds exactly three Integers in the order techpack, UDC, SBH, which the
    		// indexes 0, 1 and 2 below rely on.
    		List results = updateUUIDs( createSchema );
            StringBuffer output=new StringBuffer();
            
            output.append( results.get(0) ).append( " PEG/PCALC field(s) were updated" ).append( "\n" );
            output.append( results.get(1) ).append( " UDC field(s) were updated" ).append( "\n" );
            output.append( results.get(2) ).append( " SBH field(s) were updated" ).append( "\n" );
            
            log( output.toString());
        }
        catch (Exception e)
        {
            // Failures from updateUUIDs arrive wrapped in a RuntimeException; its message is
            // printed to standard output and rethrown as a BuildException so that Ant fails the
            // target.
            String message=e.getLocalizedMessage();
            System.out.println(message);
            throw new BuildException(message);
        }
    }
    
    public List updateUUIDs( boolean createSchema ) throws RemoteException
    {
        java.sql.Connection c = null;
        List results=new ArrayList();
        try
        {
            c = getConnection();

            UpdateService s = new UpdateService( c );
            s.setAutoCommit( false );
            // With createSchema set, the SBH schema is dropped and recreated before any update
            // runs, and constraints are applied only after all three updates have succeeded.
            if ( createSchema )
            {
                s.dropSBHSchema();
                s.createSBHSchema();
            }
            results.add( new Integer(s.updateTechpackUUIDs()));
            results.add( new Integer(s.updateUDCUUIDs()));
            results.add( new Integer(s.updateSBHUUIDs()));
            if ( createSchema )
                s.applySBHConstraints();
        }
        catch ( Exception e )
        {
            throw new RuntimeException( e.getMessage(), e );
        }
        finally
        {
            // Runs on success and on failure, so the connection is handed to
            // WmSqlUtil.closeConnection either way.
            WmSqlUtil.closeConnection( c );
        }
        return results;
    }
    
    
	private String dbConnection = null;
	/**
	 * Built once by setupDataSource and reused, so a later change to dbConnection has no effect on
	 * an existing data source.
	 */
	private OracleDataSource dataSource = null;
    
	/**
	 * Creates an instance of UpdateUUIDsBusyHourTask
	 */
	public UpdateUUIDsBusyHourTask() {
		super();
	}
    
	/**
	 * Called by Ant on initialisation; nothing needs to be set up here.
	 */
	public void init() {
	    //Just to keep ANT happy.
	}
	
	public void setDbConnection(String dbConnection)
	{
		this.dbConnection = dbConnection;
	}
	
	public Connection getConnection()
	{
	    Connection connection = null;
		try
		{
			setupDataSource();
			connection = dataSource.getConnection();
		}
		catch(SQLException ex)
		{
			// SQLException from setup or connect becomes a BuildException carrying only the
			// message text.
			throw new BuildException("Unable to get a connection:" + ex.getMessage());
		}
		return connection;		
	}

	private void setupDataSource() throws SQLException
	{
		if(dataSource != null ) return;
		
		Properties props=null;
		ConfigurationManager cm = ConfigurationManagerFactory.getInstance();
		URLPropertiesConfiguration conf = null;
		String url=null;
		String user=null;
		String password=null;
		
		// A value starting with "jdbc:" is used as the URL itself; user and password stay null, so
		// the data source gets no credentials.
		if (dbConnection.startsWith("jdbc:"))
		{
			url = dbConnection;
		}
		else
		{
            try
            {
	        	// Any other value is treated as the name of a "dbconnection" configuration entry;
	        	// a lookup error becomes a BuildException with the cause attached.
	        	conf = (URLPropertiesConfiguration)cm.lookup( "dbconnection", dbConnection );
				props = conf.getProperties();
            }
            catch ( Exception e )
            {
                throw new BuildException("Error accessing dbconnection \"" + dbConnection + "\"", e);
            }
            
            if(conf == null)
            {
                throw new BuildException("Could not find dbconnection \"" + dbConnection + "\"");
            }

            // Missing properties default to empty strings; for example host "h", port "1521" and
            // sid "db1" give "jdbc:oracle:thin:@h:1521:db1".
            url = "jdbc:oracle:thin:@" + props.getProperty("com.comnitel.dbconnection.host", "") 
        			+ ":" + props.getProperty("com.comnitel.dbconnection.port", "")
        			+ ":" + props.getProperty("com.comnitel.dbconnection.sid","");
			user = props.getProperty("com.comnitel.dbconnection.user",""); 
			password = props.getProperty("com.comnitel.dbconnection.password","");			
		}

		dataSource = new OracleDataSource();  
       	dataSource.setURL(url);
        if(user != null) dataSource.setUser(user);
		if(password != null) dataSource.setPassword(password);
       
	}    
}
