/*
 * Serves as the session-bean front for busy-hour definitions: creating, updating, exporting,
 * listing, deleting, enabling, disabling, re-provisioning and running them. Each data method takes
 * a direct connection from ConnectionProvider, hands it to the shared SBHModelManager, and
 * releases it in a finally block. Methods that write commit only after the manager returns, and
 * roll back on SQLException or SBHModelException. Read methods never commit. The two runSBH
 * methods first load the definitions, release the connection, and only then pass the list to the
 * SBHExecutor singleton. setSystemProperty changes JVM-wide properties, limited to a fixed
 * allow-list.
 */
package com.valvalia.enterprise.sbh;

import com.valvalia.enterprise.sbh.model.SBHModelManager;
import com.valvalia.enterprise.sbh.model.persist.ConnectionProvider;
import com.valvalia.enterprise.sbh.service.DataAvailabilityAccessImpl;
import com.valvalia.enterprise.sbh.service.ExecutionContext;
import com.valvalia.enterprise.sbh.service.SBHExecutor;
import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.SBHAlreadyExistsException;
import com.valvalia.enterprise.sbh.util.SBHModelException;
import com.valvalia.enterprise.sbh.util.SBHNotFoundException;
import com.valvalia.sbh.BusyHourDefinitionList;
import com.watchmark.common.ejb.AbstractStatelessSessionBean;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.logging.LogHelper;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class SBHSessionBean extends AbstractStatelessSessionBean implements SBHSession {

	private static final long serialVersionUID = 6710676308802493368L;

	/**
	 * Every call on this bean instance uses this manager, and runSBH also passes it to the
	 * executor. init replaces it with a new instance.
	 */
	private SBHModelManager	modelManager	= null;

	/** the system properties that setSystemProperty may set: the time taken as now and late data */
	private static final List<String> SETTABLE_PROPERTIES = Arrays.asList(DataAvailabilityAccessImpl.TEST_NOW_PROPERTY_NAME,
			"test.sbh.loadlatedata");

	/**
	 * Both the constructor and ejbCreate call init, so the manager exists as soon as the bean is
	 * built and is replaced again when ejbCreate runs.
	 */
	public SBHSessionBean() {	
		init();
	}
	
	public void ejbCreate() {
		init();
	}

	@Override
	public void ejbRemove() {
		super.ejbRemove();
	}
	
	private void init() {
		modelManager = new SBHModelManager();
	}
	
	private static final Logger	logger	= LogHelper.getLogger(SBHSessionBean.class);

    /**
     * Returns the list the manager builds from the XML. An SQLException is logged and rethrown as
     * SBHModelException with key general.unexpected.error and no arguments. An SBHModelException
     * is rethrown unchanged. Both cases roll back first. Other exception types are not caught, so
     * they skip the rollback, though the finally block still releases the connection.
     */
    public BusyHourDefinitionList updateSBH(int userID, String xmlAsString, String identifier) throws LocalizedException, SBHModelException, RemoteException {
        Connection conn = null;
        BusyHourDefinitionList list = null;
        try {
            // If getting the connection throws, conn is still null, which is why rollback checks
            // for null.
            conn = ConnectionProvider.getDirectConnection();
            list = modelManager.updateSBH(conn, userID, xmlAsString, identifier);
            // The commit comes only after the manager returns normally, so a partial update is
            // never made durable.
            conn.commit();
        } catch (SQLException sqle) {
            rollback(conn);
            _logger.error("Failed to commit connection [" + sqle.getLocalizedMessage() + "]", sqle);
            throw new SBHModelException("general.unexpected.error", new Object[]{
            }, sqle);
        } catch (SBHModelException sbhme) {
            rollback(conn);
            throw sbhme;
        } finally {
            ConnectionProvider.releaseConnection(conn);
		}
        return list;
    }

    /**
     * Same transaction pattern as the XML variant, but it takes an already-built definition list
     * and returns nothing.
     */
    public void updateSBH(int userID, BusyHourDefinitionList busyList, String identifier) throws SBHModelException, SBHNotFoundException, LocalizedException, RemoteException {
        Connection conn = null;
        try {
            conn = ConnectionProvider.getDirectConnection();
            modelManager.updateSBH(conn, userID, busyList, identifier);
            conn.commit();
        } catch (SQLException sqle) {
            rollback(conn);
            _logger.error("Failed to commit connection [" + sqle.getLocalizedMessage() + "]", sqle);
            throw new SBHModelException("general.unexpected.error", new Object[]{
            }, sqle);
        } catch (SBHModelException sbhme) {
            rollback(conn);
            throw sbhme;
        } finally {
            ConnectionProvider.releaseConnection(conn);
		}
    }

    /**
     * The XML is turned into definitions and stored. The resulting list is returned only after the
     * commit succeeds.
     */
    public BusyHourDefinitionList createSBH(int userID, String xmlAsString, String identifier) throws SBHModelException, SBHAlreadyExistsException, LocalizedException, RemoteException {
        Connection conn = null;
        BusyHourDefinitionList list = null;
        try {
            conn = ConnectionProvider.getDirectConnection();
            list = modelManager.createSBH(conn, userID, xmlAsString, identifier);
            conn.commit();
        } catch (SQLException sqle) {
            rollback(conn);
            _logger.error("Failed to commit connection [" + sqle.getLocalizedMessage() + "]", sqle);
            throw new SBHModelException("general.unexpected.error", new Object[]{
            }, sqle);
        } catch (SBHModelException sbhme) {
            rollback(conn);
            throw sbhme;
        } finally {
            ConnectionProvider.releaseConnection(conn);
		}
        
        return list;
    }

    /**
     * Object variant of createSBH, with the same commit and rollback rules.
     */
    public void createSBH(int userID, BusyHourDefinitionList busyList, String identifier) throws SBHModelException, RemoteException, SBHAlreadyExistsException, LocalizedException {
        Connection conn = null;

        try {
            conn = ConnectionProvider.getDirectConnection();
            modelManager.createSBH(conn, userID, busyList, identifier);
            conn.commit();
        } catch (SQLException sqle) {
            rollback(conn);
            _logger.error("Failed to commit connection [" + sqle.getLocalizedMessage() + "]", sqle);
            throw new SBHModelException("general.unexpected.error", new Object[]{
            }, sqle);
        } catch (SBHModelException sbhme) {
            rollback(conn);
            throw sbhme;
        } finally {
            ConnectionProvider.releaseConnection(conn);
        }
    }

    /**
     * Read-only, so nothing is committed. Because the return sits inside try, finally releases the
     * connection only after the export string has been built.
     */
    public String exportSBH(int userID, String searchKey, String identifier) throws SBHModelException, RemoteException, LocalizedException {
        Connection conn = null;
        
        try {
            conn = ConnectionProvider.getDirectConnection();
            return modelManager.exportSBH(conn, userID, searchKey, identifier);
        }catch (SBHModelException sbhme){
            rollback(conn);
            throw sbhme;
        }finally {
            ConnectionProvider.releaseConnection(conn);
        }
    }
    
    
    /**
     * The connection stays open until the manager returns, so it is held for every write the
     * manager makes to callBack.
     */
    public void exportSBHValue(int userID, String searchKey, BusyHourInterval interval, SBHPeriod timeScope, SBHValuesWriter callBack) throws SBHModelException, RemoteException, LocalizedException {
        Connection conn = null;
        
        try {
            conn = ConnectionProvider.getDirectConnection();
            modelManager.exportSBHValue(conn, userID, searchKey, interval, timeScope, callBack);
        }catch (SBHModelException sbhme){
            rollback(conn);
            throw sbhme;
        }finally {
            ConnectionProvider.releaseConnection(conn);
        }
    }
    
    /**
     * Read-only lookup with no commit. Returns null only if the manager returns null.
     */
    public BusyHourDefinitionList listSBH(int userID, String searchKey) throws SBHModelException, LocalizedException {
		Connection conn = null;
		BusyHourDefinitionList bhdList = null;
		try {
			conn = ConnectionProvider.getDirectConnection();
			bhdList = modelManager.listSBH(conn, userID, searchKey);
		} catch (SBHModelException sbhme) {
            rollback(conn);
			throw sbhme;
        } finally {
			ConnectionProvider.releaseConnection(conn);
		}		
		
		return bhdList;
	}
    
    /**
     * Calls softDeleteSBH rather than a hard delete. An SQLException is reported under
     * sbh.delete.failed with the search key and driver message as arguments.
     */
    public void deleteSBH(int userID, String searchKey) throws SBHModelException, SBHNotFoundException, RemoteException, LocalizedException {
        Connection conn = null;
        try {
            conn = ConnectionProvider.getDirectConnection();
            modelManager.softDeleteSBH(conn, userID, searchKey);
            conn.commit();
        } catch (SQLException sqle) {
            rollback(conn);
            throw new SBHModelException("sbh.delete.failed", new Object[]{searchKey, sqle.getLocalizedMessage()}, sqle);
        } catch (SBHModelException sbhme) {
            rollback(conn);
            throw sbhme;
        } finally {
            ConnectionProvider.releaseConnection(conn);
        }
    }

	/**
	 * Forwards straight to the manager without opening a connection.
	 */
	public void setActionIfExists(int actionID) throws RemoteException {
		modelManager.setActionIfExists(actionID);
	}
    
    /**
     * Loads definitions with user 0 and the search key "%". The connection is released before the
     * executor runs, so no connection is held while they execute.
     */
    public void runSBH() throws RemoteException, LocalizedException, SBHModelException {
    	BusyHourDefinitionList bhList = null; 
        Connection conn = null;
        try {
            conn = ConnectionProvider.getDirectConnection();
            bhList = modelManager.listSBH(conn, 0, "%");
        } catch (SBHModelException sbhme) {
            rollback(conn);
            throw sbhme;
        } finally {
            ConnectionProvider.releaseConnection(conn);
        }
        
        // A null list skips execution entirely without error.
        if (bhList != null) {
            ExecutionContext context = new ExecutionContext();
            context.setRunDaily(true);
            context.setRunWeekly(true);
            context.setRunMonthly(true);
            // A null period is passed to the executor as is.
            context.setPeriod(null);
            context.setItmEnabled(true);
            SBHExecutor.getInstance().execute(modelManager, bhList, context);
        }    	
    }

    /**
     * Unlike the no-argument run, this never calls setItmEnabled, so that flag keeps whatever
     * default ExecutionContext gives it.
     */
    public void runSBH(String sbhName, SBHPeriod period) throws RemoteException, LocalizedException, SBHModelException {
        BusyHourDefinitionList bhList = null;
        Connection conn = null;
        try {
            conn = ConnectionProvider.getDirectConnection();
            bhList = modelManager.listSBH(conn, 0, sbhName);
        } catch (SBHModelException sbhme) {
            rollback(conn);
            throw sbhme;
        } finally {
            ConnectionProvider.releaseConnection(conn);
        }

        if (bhList != null) {
            ExecutionContext context = new ExecutionContext();
			context.setRunDaily(true);
			context.setRunWeekly(true);
			context.setRunMonthly(true);
            context.setPeriod(period);
            SBHExecutor.getInstance().execute(modelManager, bhList, context);
        }
    }	
    
    /**
     * Sets the "enable" parameter to the string "true". disableSBH is the mirror, writing "false"
     * and using its own error key.
     */
    public void enableSBH(String searchKey) throws SBHModelException, SBHNotFoundException, RemoteException, LocalizedException {
        Connection conn = null;
        try {
            conn = ConnectionProvider.getDirectConnection();
            modelManager.setSBHParameter(conn, searchKey, "enable", "true");
            conn.commit();
        } catch (SQLException sqle) {
            rollback(conn);
            throw new SBHModelException("sbh.enable.failed", new Object[]{searchKey, sqle.getLocalizedMessage()}, sqle);
        } catch (SBHModelException sbhme) {
            rollback(conn);
            throw sbhme;
        } finally {
            ConnectionProvider.releaseConnection(conn);
        }
    }
    
	/**
	 * Generic form of enable and disable. The failure message carries the search key, the
	 * parameter type and the SQL message.
	 */
	public void setSBHParameter(String searchKey, String type, String value) throws SBHModelException, SBHNotFoundException, RemoteException, LocalizedException  {
		Connection conn = null;
		try {
            conn = ConnectionProvider.getDirectConnection();
			modelManager.setSBHParameter(conn, searchKey, type, value);
			conn.commit();
		}catch (SQLException sqle) {
            rollback(conn);
			throw new SBHModelException("sbh.set.parameter.failed", new Object[]{ searchKey, type, sqle.getLocalizedMessage()}, sqle);
        } catch (SBHModelException sbhme) {
            rollback(conn);
			throw sbhme;
		} finally {
			ConnectionProvider.releaseConnection(conn);
		}
	}
    
    public void disableSBH(String searchKey) throws SBHModelException, SBHNotFoundException, RemoteException, LocalizedException {
        Connection conn = null;
        try {
            conn = ConnectionProvider.getDirectConnection();
			modelManager.setSBHParameter(conn, searchKey, "enable", "false");
            conn.commit();
        } catch (SQLException sqle) {
            rollback(conn);
			throw new SBHModelException("sbh.disable.failed", new Object[]{ searchKey, sqle.getLocalizedMessage()}, sqle);
        } catch (SBHModelException sbhme) {
            rollback(conn);
            throw sbhme;
        } finally {
            ConnectionProvider.releaseConnection(conn);
        }
    }
    
    /**
     * Same transaction pattern. Failures are reported under sbh.reprovision.failed with the search
     * key.
     */
    public void reProvisionSBH(int userID, String searchKey) throws SBHModelException, SBHNotFoundException, RemoteException, LocalizedException {
        Connection conn = null;
        try {
            conn = ConnectionProvider.getDirectConnection();
			modelManager.reProvisionSBH(conn, userID, searchKey);
            conn.commit();
        } catch (SQLException sqle) {
            rollback(conn);
			throw new SBHModelException("sbh.reprovision.failed", new Object[]{ searchKey, sqle.getLocalizedMessage()}, sqle);
        } catch (SBHModelException sbhme) {
            rollback(conn);
            throw sbhme;
        } finally {
            ConnectionProvider.releaseConnection(conn);
        }
    }
    
    /**
     * System properties are shared across the whole JVM, so a change here affects every bean and
     * thread in that JVM, not just this instance.
     */
    public void setSystemProperty(String propertyName, String value) throws RemoteException {
    	// Only the test properties that a run reads may be set; a null value clears the property,
    	// System.setProperty throws for null.
    	if (!SETTABLE_PROPERTIES.contains(propertyName))
    		throw new RemoteException("The system property " + propertyName + " cannot be set");
    	if (value == null)
    		System.clearProperty(propertyName);
    	else
    		System.setProperty(propertyName, value);
    }
    
    /**
     * The null check covers a failed connection acquisition. Any SQLException from the rollback
     * itself is discarded, so the caller still throws the exception that triggered it.
     */
    private void rollback(Connection conn) {
        if (conn != null) {
            try {
            	conn.rollback();
            } catch(SQLException sqle) {}
        }
    }
}
