package com.valvalia.enterprise.sbh;

import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.SBHAlreadyExistsException;
import com.valvalia.enterprise.sbh.util.SBHModelException;
import com.valvalia.enterprise.sbh.util.SBHNotFoundException;
import com.valvalia.sbh.BusyHourDefinitionList;
import com.watchmark.common.exception.LocalizedException;

import java.io.FileNotFoundException;
import java.rmi.RemoteException;

/**
 * Busy hour (SBH) operations for system-defined and user-defined view types.
 */
public interface SBHSession {    
    /**
     * This method performs SBH on all the Enabled Busy hour Definitions.
     * 
     * @throws RemoteException
     */    
    void runSBH() throws RemoteException, LocalizedException, SBHModelException;

    /**
     * This method performs SBH on the specified definition.
     * @param sbhName
     * @param period
     * 
     * @throws SBHModelException
     * @throws RemoteException
     */
    void runSBH(String sbhName, SBHPeriod period) throws RemoteException,
            LocalizedException, SBHModelException;

    /**
     * This method updates the specified SBH to the specified BusyHour 
     * Defintions.
     * 
     * @param viewType
     * @param bhd
     * @param sbhName
     * @throws RemoteException
     * @throws SBHModelException 
     */
    void updateSBH(int viewType, BusyHourDefinitionList bhd, String sbhName )
            throws SBHModelException, SBHNotFoundException, 
            LocalizedException, RemoteException;

    /**
     * Update an SBH with the specified ID read from file. 
     * 
     * @param viewType
     * @param sbhID
     * @param fileName
     * @return the SBH updated
     * @throws RemoteException
     * @throws SBHModelException
     */
    BusyHourDefinitionList updateSBH(int viewType, String sbhID, 
            String fileName) throws SBHModelException, SBHNotFoundException,
            LocalizedException, SBHModelException, RemoteException;
    
    /**
     * This method creates the busy hour definitions, SBH, as defined in the specified 
     * file within the provided view type.
     * @param viewType
     * @param sbhID
     * @param fileName
     * @throws RemoteException
     * @throws SBHModelException
     * @throws SBHAlreadyExistsException
     * @throws LocalizedException
     */
    BusyHourDefinitionList createSBH(int viewType, String sbhID, 
            String fileName) throws SBHModelException, RemoteException, 
            LocalizedException,
            SBHAlreadyExistsException;

    /**
     * Create an SBH as defined in the specified BusyHourDefinitionList into
     * the given user view type.
     *  
     * @param viewType
     * @param bhdList
     * @param sbhName
     * @throws FileNotFoundException
     * @throws RemoteException
     * @throws SBHModelException
     * @throws SBHAlreadyExistsException
     * @throws LocalizedException
     */
    void createSBH(int viewType, BusyHourDefinitionList bhdList, 
            String sbhName) throws FileNotFoundException, SBHModelException,
            RemoteException, SBHAlreadyExistsException, LocalizedException;
    
    /**
     * This method exports the view with the specified ID to the specified fileName
     * 
     * @param viewType
     * @param sbhID
     * @param fileName
     * @throws RemoteException
     * @throws SBHModelException
     */
    String exportSBH(int viewType, String sbhID, String fileName) throws SBHModelException, 
            RemoteException, LocalizedException;
    
    /**
     * Writes the busy hour values of the given SBH for one interval and period to exportStream.
     */
    void exportSBHValue(int viewType, String sbhID, 
    		BusyHourInterval rptGrpType,  SBHPeriod period, 
    		SBHValuesWriter exportStream) throws SBHModelException, 
    		RemoteException, LocalizedException;
    /**
     * Lists the specified sbh.
     * @param viewType
     * @param sbhID
     * @return body of SBH
     * @throws RemoteException
     * @throws SBHModelException
     */
    BusyHourDefinitionList listSBH(int viewType, String sbhID) throws 
            SBHModelException, RemoteException, LocalizedException;

    
    /**
     * Delete a user defined  sbh.
     * @param viewType
     * @param sbhID
     */
    void deleteSBH(int viewType, String sbhID) 
            throws SBHModelException, SBHNotFoundException, 
            RemoteException, LocalizedException;
    
    /**
     * Set an action to take effect in all SBH sessions
     * if busy hour config files exist.
     * @param action
     */
    void setActionIfExists(final int action) throws RemoteException;
    
    /**
     * Enables the specified SBH.
     *
     * @param sbhGuid
     */
    void enableSBH(String sbhGuid) throws SBHModelException, SBHNotFoundException,
    		RemoteException, LocalizedException;        
    
    /**
     * Disables the specified SBH.
     * 
     * @param sbhGuid
     */
    void disableSBH(String sbhGuid) throws SBHModelException, SBHNotFoundException,
    		RemoteException, LocalizedException;    
        
    /**
     * reProvision an Enabled Master busy hour View
     * 
     * @param viewType
     * @param sbhID
     */
    void reProvisionSBH(int viewType, String sbhID) throws SBHModelException, 
    		SBHNotFoundException, RemoteException, LocalizedException;   
    
    /**
     * Sets a named system property on the session side. The valid names and values are determined
     * by the implementation.
     */
    void setSystemProperty(String prop, String value) throws RemoteException;
    
    /**
     * Sets one named parameter on the SBH with the given ID. An unknown ID is reported through
     * SBHNotFoundException.
     */
    void setSBHParameter(String sbhID, String param, String value) throws SBHModelException, SBHNotFoundException, RemoteException, LocalizedException;
}
