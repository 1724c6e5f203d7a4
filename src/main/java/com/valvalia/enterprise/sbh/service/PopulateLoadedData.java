/*
 * Command-line tool that records a load window for one table in DA_LOADED_TABLES and can then
 * multiply that table's rows in the window by ten. main parses flags into the setters, then calls
 * update. update opens an Oracle connection and inserts the record, looking up the table and
 * entity ids by table name. When columns are given, it then runs a single UPDATE over those
 * columns. dataStart and dataEnd must be set before update, because both are formatted straight
 * into the SQL; loadedTime falls back to the current time.
 */
package com.valvalia.enterprise.sbh.service;

import com.comnitel.util.FastTokenizer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.jdbc.pool.OracleDataSource;

public class PopulateLoadedData 
{
    /**
     * Four-digit-year pattern that matches the 'DD/MM/YYYY HH24:MI' mask in the SQL. main parses
     * input with a two-digit-year pattern and this one re-renders the parsed dates, so "25/07/07
     * 08:00" is written as "25/07/2007 08:00".
     */
    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        
    String tableName = null;
    
    /**
     * Column names to scale; a null or empty list skips the UPDATE, which is how -noupdate works.
     */
    List columns = null;
    
    Date dataStart = null;
    
    Date dataEnd = null;
    
    Date loadedTime = null;
    
    public String usage()
    {
        return "Usage: populate_loaded_data -table <table_name> [-columns <column_list> | -noupdate ] \n" +
               "      -datastart <start_time_of_data> -dataend <end_time_of_data>\n" +
               "      -loadedtime <load_time_of_data>\n\n" +
               "   table_name: The name of the traffic table\n" +
               "   column_list: comma separated list of the fields in the traffic table to update\n" +
               "   start_time_of_data: The start of the loaded data\n" + 
               "   end_time_of_data: The end of the loaded data\n" + 
               "   load_time_of_data: The time we will pretend the data was loaded at\n\n" + 
               "   All dates should be in the format:\n" + 
               "   dd/mm/yy hh:mm (and surrounded by quotes)\n" + 
               "     e.g \"25/07/07 08:00\"";
    }
        
    public List getColumns()
    {
        return columns;
    }
    
    public void setColumns( List columns )
    {
        this.columns = columns;
    }
    
    public Date getDataStart()
    {
        return dataStart;
    }
    
    public void setDataStart( Date dataStart )
    {
        this.dataStart = dataStart;
    }
    
    public Date getDataEnd()
    {
        return dataEnd;
    }
    
    public void setDataEnd( Date dataEnd )
    {
        this.dataEnd = dataEnd;
    }
    
    public Date getLoadedTime()
    {
        return loadedTime;
    }
    
    public void setLoadedTime( Date loadedTime )
    {
        this.loadedTime = loadedTime;
    }
    
    public String getTableName()
    {
        return tableName;
    }
    
    public void setTableName( String tableName )
    {
        this.tableName = tableName;
    }
    
    public void update() throws SQLException
    {
        // The database host comes from this system property; the port, database name and user are
        // fixed below.
        String hostname = System.getProperty("comnitel.env.HOSTNAME");
		
        // Defaulting here also stores the time in the field, so a second update on the same object
        // reuses the first call's load time.
        if( loadedTime == null )
        {
        	loadedTime = new Date();
        }
        
        Connection conn = null;
        try
        {
            OracleDataSource ds = new OracleDataSource();
            ds.setDriverType("thin");
            ds.setServerName(hostname);
            ds.setPortNumber(1521);
            ds.setDatabaseName("vtdb");
            ds.setUser("app_user");
            ds.setPassword("<PASSWORD>");
            
            conn = ds.getConnection();
            
            // Both placeholders take the table name, used to look up its TABLE_ID and ENTITY_ID;
            // the three dates are inlined through formatter and the last column is always 30. If
            // no WMD_DICT_TABLE row matches, each scalar subquery yields NULL.
            String loaded_tables_sql = 
                "INSERT INTO DA_LOADED_TABLES VALUES (" + 
                "(SELECT TABLE_ID FROM WMD_DICT_TABLE WHERE TABLE_NAME = ?)," + 
                "(SELECT ENTITY_ID FROM WMD_DICT_TABLE WHERE TABLE_NAME = ?)," + 
                "'Key'," + 
                "to_date('" + formatter.format( dataStart ) + "', 'DD/MM/YYYY HH24:MI')," + 
                "to_date('" + formatter.format( dataEnd ) + "', 'DD/MM/YYYY HH24:MI')," + 
                "to_date('" + formatter.format( loadedTime ) + "', 'DD/MM/YYYY HH24:MI')," + 
                "30" + 
                ")";

            PreparedStatement insertStmt = conn.prepareStatement( loaded_tables_sql );
            insertStmt.setString( 1, tableName );
            insertStmt.setString( 2, tableName );
            System.out.println( loaded_tables_sql );
            // Under JDBC's default auto-commit this insert is committed before the UPDATE runs, so
            // a failing UPDATE leaves the new DA_LOADED_TABLES row in place.
            insertStmt.executeUpdate();
            insertStmt.close();
            
            if( columns != null && columns.size() > 0 )
            {
                // For columns [a, b] on table T this builds "UPDATE T SET a = (a * 10) , b = (b *
                // 10) WHERE tstamp >= ... AND tstamp < ...".
                StringBuffer buffer = new StringBuffer( "UPDATE " );
                buffer.append( tableName ).append( " SET " );
                
                int size = columns.size();
                for( int i = 0; i < size; i++ )
                {
                    if( i != 0 )
                    {
                        buffer.append( ", " );
                    }
                    buffer.append( columns.get( i ) ).append( " = (" ).
                           append( columns.get( i ) ).append( " * 10) " );
                }
                
                // The window is half-open: rows stamped exactly at dataEnd are left unchanged.
                buffer.append( "WHERE tstamp >= to_date('" + formatter.format( dataStart ) + "', 'DD/MM/YYYY HH24:MI')" +
	                            " AND tstamp < to_date('" + formatter.format( dataEnd ) +   "', 'DD/MM/YYYY HH24:MI')" );
    
                System.out.println( buffer.toString() );
    
                Statement stmt = conn.createStatement();
                stmt.executeUpdate( buffer.toString() );
                stmt.close();
            }
        }
        finally
        {
            // Runs on success and failure alike, so the connection is released on every path that
            // opened it.
            if( conn != null )
                conn.close();
        }
    }
    
    /**
     * Arguments are read as flag/value pairs in any order. The count check allows 7 to 10, so
     * besides the three required flags (six words), one of -noupdate, -columns or -loadedtime must
     * be present; for example, "-table T -datastart A -dataend B -noupdate" is 7. An unknown word
     * prints usage and stops without touching the database. Any exception, including a flag given
     * last with no value or a date that fails to parse, prints its trace and exits with status 1.
     */
    public static void main( String[] args )
    {
        try
        {
            PopulateLoadedData loader = new PopulateLoadedData();
            
            // Two-digit-year pattern, matching the usage text.
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy HH:mm");
            
            int argCount = args.length;
            if( argCount < 7 || argCount > 10 )
            {
                System.out.println( loader.usage() );
                return;
            }
                            
            for( int argNum = 0; argNum < argCount; argNum++ )
            {
                if( args[ argNum ].equals( "-table" ))
                {            
                	argNum++;
                    loader.setTableName( args[ argNum ] );
                }
                else if( args[ argNum ].equals( "-columns" ) )
                {
                	argNum++;
                    String cols = args[ argNum ];
                    FastTokenizer tokenizer = new FastTokenizer( "," );
                    loader.setColumns( tokenizer.parse( cols ) );
                }
                else if ( args[ argNum ].equals( "-noupdate" ))
                {
                    // Stores an empty list, so update runs only the insert; if -columns also
                    // appears, whichever flag comes later wins, since each one calls the same
                    // setter.
                    loader.setColumns( new ArrayList() );
                }
                else if ( args[ argNum ].equals( "-loadedtime" ))
                {
                    argNum++;
                    loader.setLoadedTime( formatter.parse( args[ argNum ] ) );
                }
                else if ( args[ argNum ].equals( "-datastart" ))
                {
                    argNum++;
                    loader.setDataStart( formatter.parse( args[ argNum ] ) );
                }
                else if ( args[ argNum ].equals( "-dataend" ))
                {
                    argNum++;
                    loader.setDataEnd( formatter.parse( args[ argNum ] ) );
                }
                else
                {
                    System.out.println( loader.usage() );
                    return;
                }
            }
            loader.update();
        }
        catch( Exception e )
        {
                e.printStackTrace();
                System.exit( 1 );
        }
    }
}
