package com.valvalia.enterprise.sbh.model;

import com.valvalia.enterprise.sbh.SBHValuesWriter;
import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.SBHAlreadyExistsException;
import com.valvalia.enterprise.sbh.util.SBHModelException;
import com.valvalia.enterprise.sbh.util.SBHNotFoundException;
import com.valvalia.sbh.BusyHourDefinitionList;
import com.watchmark.common.exception.LocalizedException;

import java.io.FileNotFoundException;
import java.rmi.RemoteException;
import java.sql.Connection;

/**
 * <P>The SBHModelInterface interface represents all the services
 * provided to handle Busy Hour definitions from the stored XML
 * document or the database.</P>
 */

public interface SBHModelInterface
{ 
    
    /** Pass ACTION as Update, if the SBH exists. */
	public static final int EXISTS_UPDATE = 0;
	/** Pass ACTION as ReturnFail, if the SBH exists. */
	public static final int EXISTS_FAIL = 1;	
	/** Pass ACTION as Ignore, if the SBH exists. */
	public static final int EXISTS_IGNORE = 2;

	
	/**
	 * This method updates the busy hour definition based on the action type.
	 * If the SBH does not exist, it is created.
	 *
     * @param conn The database connection used to execute the database operations.
	 * @param bhDefs The busy hour definition to be updated.
	 * @throws SBHModelException Thrown when an error occurs updating the definitions.
	 * @throws SBHNotFoundException Thrown when no matching definition is found.
	 * @throws LocalizedException Thrown when there is a localized error condition.
 	 * @see SBHModelInterface
	 */
	public void updateSBH (
		Connection conn,
		int actionType, 
		BusyHourDefinitionList bhDefs,
		String userName) 
		throws SBHModelException, SBHNotFoundException, LocalizedException;

	/**
	 * This method updates a busy hour definition from one stored in the database.
	 * If the SBH does not exist, it is created. The method uses a filter that
	 * supports wildcards to retrieve the definitions
	 *
     * @param conn The database connection used to store the definitions..
	 * @param bhFilter - A definition filter.
	 * @return BusyHourDefinitionList
	 * @throws SBHModelException Thrown when an error occurs creating the definitions.
	 * @throws SBHNotFoundException Thrown when no matching definition is found.
	 * @throws LocalizedException Thrown when there is a localized error condition.
 	 * @see SBHModelInterface
	 */
	public BusyHourDefinitionList updateSBH (
		Connection conn,
		int actionType, 
		String bhFilter,
		String userName) 
		throws SBHModelException, SBHNotFoundException, LocalizedException;
	
	
	/**
	 * This method creates the database definition from an declared object
	 * defining the busy hours.
	 *
     * @param conn The database connection used to execute the database operations.
	 * @param actionType Input parameter specifying the action typewhen the busy
	 * hour definition already exists. Values can be:
	 * SBHModelInterface.EXISTS_UPDATE, SBHModelInterface.EXISTS_FAIL
	 * @param bhDefs - declared busy hour definitions.
	 * @throws SBHModelException Thrown when an error occurs creating the definitions.
	 * @throws SBHAlreadyExistsException Thrown when the definition exists in the database,
	 * and the ACTION is ReturnFail.
	 * @throws LocalizedException Thrown when there is a localized error condition.
 	 * @see SBHModelInterface
	 */
	public void createSBH (
		Connection conn,
		int actionType, 
		BusyHourDefinitionList bhDefs,
		String userName) 
		throws FileNotFoundException, SBHModelException, 
		SBHAlreadyExistsException, LocalizedException;
	
	
	/**
	 * This method creates a busy hour definition from a definition stored in the database.
	 * If the SBH does not exist, it is created. The method uses a filter that
	 * supports wildcards to retrieve the definitions and returns an xml string
	 * declaring the definition.
	 *
	 * @param conn The database connection used to store the definitions..
	 * @param actionType Input parameter specifying the action typewhen the busy
	 * hour definition already exists. Values can be:
	 * SBHModelInterface.EXISTS_UPDATE, SBHModelInterface.EXISTS_FAIL
	 * @param bhFilter - A definition filter.
	 * @param userName - LM user name.
	 * @throws SBHModelException Thrown when an error occurs creating the definitions.
	 * @throws RemoteException Thrown when the xbean runtime encounters an error.
	 * @throws LocalizedException Thrown when there is a localized error condition. 
 	 * @see SBHModelInterface
	 */	
	public BusyHourDefinitionList createSBH (
		Connection conn,
		int actionType, 
		String bhFilter,
		String userName) 
		throws SBHModelException, RemoteException, LocalizedException;
	
	
	
	/**
	 * This method exports the busy hour definitions from the database to an export file.
	 *
	 * @param conn The database connection used to store the definitions..
	 * @param bhFilter - A definition filter.
	 * @param userName - LM user name.
	 * @throws SBHModelException Thrown when an error occurs creating the definitions.
	 */	
	public String exportSBH(
		Connection conn,
		int filterType,
		String bhFilter,
		String userName) throws SBHModelException;
	
	
	
	/**
	 * <p>Exports data from the database for a specified period based on the
	 * busy hour definition. The method uses the input period and determines
	 * the table or tables from which to retrieve the data.</p>
	 * @param conn The database connection used to store the definitions..
	 * @throws SBHModelException Thrown when an error occurs creating the definitions.
	 */
	public void exportSBHValue (
		Connection conn,
		int fileType,
		String filename,
		BusyHourInterval bhIntvl,
		SBHPeriod sbhPeriod,
		SBHValuesWriter data) throws SBHModelException;
	
	
	/**
	 * <p>Returns a list of the busy hour definitions stored in the 
	 * database model.</p>
	 * @param conn The database connection used to store the definitions..
	 * @param bhFilter - A definition filter.
	 * @throws SBHModelException Thrown when an error occurs creating the definitions.
 	 * @see SBHModelInterface
	 */
	public BusyHourDefinitionList listSBH (
		Connection conn,
		int bhFilterType,
		String bhFilter) throws SBHModelException;

	/**
	 * <p>Deletes the definition from the database. This
	 * physically deletes the row containing the busy hour definition.</p>
	 * 
	 * @param bhFilter The busy hour definition name to be deleted.
     * @param conn The database connection used to delete the data.
	 * @throws SBHModelException Thrown when an error occurs deleting the definitions.
	 * @throws SBHNotFoundException Thrown when no matching definition is found.
 	 * @see SBHModelInterface
	 */
	public void deleteSBH (
		Connection conn,
		int filtertype,
		String bhFilter) throws SBHModelException, SBHNotFoundException;
	

	/**
	 * <p>Soft deletes the definition from the database. This
	 * flags the busy hour definition as deleted, but does not delete
	 * any definition data from the database.</p>
	 * 
	 * @param conn The database connection used to delete the data.
	 * @param bhName The busy hour definition name to be soft deleted.
	 * @throws SBHModelException Thrown when an error occurs deleting the definitions.
	 * @throws SBHNotFoundException Thrown when no matching definition is found.
 	 * @see SBHModelInterface
	 */
	public void softDeleteSBH (
	    Connection conn,
	    int filtertype,
	    String bhName) throws SBHModelException, SBHNotFoundException;
	
	/**
	 * Sets the action flag. Several of the update/delete operations
	 * allow the user to select an action based on the existence of the
	 * busy hour. This allows the user to select a value for the action flag
	 * when it is set.
	 * 
	 * @param action An action value.
     * @see SBHModelInterface
 	 */
	public void setActionIfExists(int action);
}
