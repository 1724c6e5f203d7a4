/*
 * Manages stored busy hour (SBH) definitions held as XML in the database. Incoming XML is parsed
 * into a BusyHourDefinitionList, and each definition's focal entity, determiner and value fields
 * are checked against the data dictionary. Each definition is stored as one record through
 * SBHDefinitionDAO, then entity tables, views and, optionally, KPI definitions are set up for its
 * fields. Create, update and reprovision share one flow: build one UUID cache and table resolver
 * for the batch, process definitions in order, commit or roll back per definition, and flush the
 * cache in a finally block. Reads parse each stored record back into a model and attach its run
 * status.
 */
package com.valvalia.enterprise.sbh.model;

import com.valvalia.enterprise.sbh.SBHValuesWriter;
import com.valvalia.enterprise.sbh.conf.SBHConfig;
import com.valvalia.enterprise.sbh.model.persist.ConnectionProvider;
import com.valvalia.enterprise.sbh.model.persist.ExportSBHValues;
import com.valvalia.enterprise.sbh.model.persist.SBHDTO;
import com.valvalia.enterprise.sbh.model.persist.SBHDefinitionDAO;
import com.valvalia.enterprise.sbh.model.persist.SBHDefinitionDDL;
import com.valvalia.enterprise.sbh.model.persist.SBHStatusDTO;
import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.EntityTablesMapping;
import com.valvalia.enterprise.sbh.util.FieldHelper;
import com.valvalia.enterprise.sbh.util.FieldInfo;
import com.valvalia.enterprise.sbh.util.SBHAlreadyExistsException;
import com.valvalia.enterprise.sbh.util.SBHDefaultEntityTableCreatorImpl;
import com.valvalia.enterprise.sbh.util.SBHDefaultRolloverTableCounterImpl;
import com.valvalia.enterprise.sbh.util.SBHDefaultTableResolverImpl;
import com.valvalia.enterprise.sbh.util.SBHEntityParser;
import com.valvalia.enterprise.sbh.util.SBHFieldInfoTableColumnAppender;
import com.valvalia.enterprise.sbh.util.SBHModelException;
import com.valvalia.enterprise.sbh.util.SBHNamingUtils;
import com.valvalia.enterprise.sbh.util.SBHNotFoundException;
import com.valvalia.enterprise.sbh.util.SBHUUIDCacheFactory;
import com.valvalia.enterprise.sbh.util.SBHUUIDResolver;
import com.valvalia.sbh.BusyHourAttributes;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDefinitionList;
import com.valvalia.sbh.BusyHourDefinitionType;
import com.valvalia.sbh.BusyHourDeterminer;
import com.valvalia.sbh.BusyHourValue;
import com.valvalia.sbh.BusyHourValues;
import com.valvalia.sbh.LastRun;
import com.valvalia.sbh.Status;
import com.valvalia.sbh.StatusList;
import com.valvalia.sbh.types.RankType;
import com.valvalia.util.uuid.UUIDCache;
import com.valvalia.util.uuid.impl.BusyHourUUIDCache;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.dictionary.WmProspectDictionary;
import com.watchmark.common.expressions.exception.WmEntityNotFoundException;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.LocalizedMessage;
import com.watchmark.common.util.WmSqlUtil;
import com.watchmark.prospect.enterprise.api.datadictionary.DataDictionaryAgentInvoker;
import com.watchmark.prospect.enterprise.api.reportDefClient.handlers.ReportTrendHandler;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.exolab.castor.types.Date;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * The model manager is the core utility class for the SBH Model.
 */
public class SBHModelManager implements SBHModelInterface {

	/**
	 * Converts between XML text and BusyHourDefinitionList models. It is built once in init() and
	 * reused by every parse and serialise call in this class.
	 */
	private SBHXMLModelHandler xmlHandler = null;

	private static final Logger logger = LogHelper.getLogger(SBHModelManager.class);

	// 1 = fail, 2 = ignore, 0 = update
	private int actionIfExists = EXISTS_FAIL;
	/**
	 * Remembers, per traffic table name, whether the dictionary reported it as a secondary-key
	 * table, so validateTables asks the dictionary at most once per table. Entries are only ever
	 * added, so each answer lasts as long as this manager.
	 */
	private HashMap<String, Boolean> secondaryTableMap = null;

	/**
	 * Constructs a new SBHModelManager and initializes it.
	 */
	public SBHModelManager() {
		logger.info("Creating model manager");
		// init() must run before any other call, because every public method uses xmlHandler and
		// validation uses secondaryTableMap.
		init();
	}

	/**
	 * Initialize the model manager.
	 */
	private void init() {
		// The handler is bound to BusyHourDefinitionList, so each string it parses is cast to that
		// type and every stored record is expected to hold a list wrapper around its definition.
		xmlHandler = new SBHXMLModelHandler(BusyHourDefinitionList.class);
		secondaryTableMap = new HashMap<String, Boolean>();
	}

	/**
	 * Parses the XML and hands the list to the list-based updateSBH. The same list object is
	 * returned, with entity and field names rewritten by validation during the update. Castor
	 * marshal and validation failures are logged along with the full XML and rethrown as
	 * sbh.import.file.invalid, with the identifier and the cause as parameters.
	 */
	public BusyHourDefinitionList updateSBH(Connection conn, int userID, String xmlAsString, String identifier)
			throws SBHModelException, SBHNotFoundException, LocalizedException {
		logger.info("Updating the SBH definitions in " + identifier);

		BusyHourDefinitionList busyList = null;
		// Both Castor exception types are folded into one variable, so a single error path builds
		// the message and parameters.
		Exception caughtException = null;
		try {
			busyList = (BusyHourDefinitionList) xmlHandler.stringToModel(xmlAsString);
		} catch (MarshalException e) {
			caughtException = e;
		} catch (ValidationException e) {
			caughtException = e;
		}
		if (caughtException != null) {
			logger.error("Failed to update the stored busy hour definitions in " + identifier, caughtException);
			logger.error(xmlAsString);
			Object[] params = new Object[2];
			params[0] = identifier;
			params[1] = caughtException.getLocalizedMessage();
			logger.error("Invalid SBH definition found in file" + identifier + ". Cause : " + caughtException.getMessage(), caughtException);
			throw new SBHModelException("sbh.import.file.invalid", params, caughtException);
		}
		// Reached only after a successful parse, so busyList is non-null here.
		updateSBH(conn, userID, busyList, identifier);
		return busyList;

	}

	/**
	 * Updates each definition in the list in order. Entity names are first replaced by the
	 * dictionary's spelling. Then one UUID cache covering the whole list and one table resolver
	 * are built and shared by every definition. With failOneFailAll off, each definition is
	 * committed on its own, so a failure rolls back only that definition. With it on, nothing is
	 * committed here, the first failure is rethrown, and committing is left to the caller.
	 */
	public void updateSBH(Connection conn, int userID, BusyHourDefinitionList busyList, String identifier) throws SBHModelException, SBHNotFoundException,
			LocalizedException {

		SBHConfig config = SBHConfig.getInstance();

		List messages = new ArrayList();
		boolean errorOccured = false;

		WmProspectDictionary dictionary = null;
		// This dictionary serves only the name normalisation below. The private updateSBH builds
		// its own dictionary and FieldHelper for each definition.
		dictionary = new WmProspectDictionary(conn);
		// validateBusyHourEntityList first !!!!
		validateBusyHourEntityList(dictionary, busyList);
		// The cache is seeded from the entities the parser returns for the whole list, so one
		// cache serves every definition in the batch.
		SBHEntityParser entityParser = new SBHEntityParser(busyList);
		UUIDCache uuidCache = new BusyHourUUIDCache(conn, entityParser.getEntities());

		// The resolver works from the configured entity table columns. Its table creator uses both
		// this connection and a separate direct connection, and its rollover counter uses this
		// connection.
		SBHDefaultTableResolverImpl tableResolver = new SBHDefaultTableResolverImpl(SBHConfig.getInstance().getEntityTableColumns());
		tableResolver.setEntityTableCreator(SBHDefaultEntityTableCreatorImpl.createNew(conn, ConnectionProvider.getDirectConnection()));
		tableResolver.setRolloverCounter(new SBHDefaultRolloverTableCounterImpl(conn));
		// verifyEntityTables later uses this resolver to give each field its UUID and table name.
		SBHUUIDResolver uuidResolver = new SBHUUIDResolver(uuidCache, tableResolver);

		try {
			BusyHourDefinition[] list = busyList.getBusyHourDefinition();
			for (int indx = 0; indx < list.length; indx++) {
				BusyHourDefinition def = list[indx];
				try {
					updateSBH(conn, userID, def, config, uuidResolver);

					// Committing per definition keeps earlier successes even when a later
					// definition fails.
					if (!config.isFailOneFailAll()) {
						try {
							conn.commit();
							if (logger.isInfoEnabled()) {
								logger.info("SBH Definition [" + def.getName() + "] updated successfully.");
							}
						} catch (SQLException sqle) {
							WmSqlUtil.rollback(conn);
							if (logger.isInfoEnabled()) {
								logger.info("SBH Definition [" + def.getName() + "] was not updated.");
							}
							logger.error("Failed to commit connection [" + sqle.getLocalizedMessage() + "]", sqle);
							// A commit failure is turned into an SBHModelException and handled by
							// the catch below like any other failure of this definition.
							throw new SBHModelException("general.unexpected.error", new Object[] {}, sqle);
						}
					}
				} catch (SBHModelException e) {
					// Rolls back only the uncommitted work of the current definition. With
					// failOneFailAll on, that is everything done so far in this call.
					WmSqlUtil.rollback(conn);
					// if there was only one definition to import then throw the
					// error back so that it shows up in the original
					// logger.
					if (config.isFailOneFailAll() || list.length == 1) {
						throw e;
					}
					// otherwise we will want to get all of the errors so save
					// up the errors and move on
					else {
						// Example: with three definitions where the second fails, the first and
						// third are committed. The loop then ends with one message and parameters
						// identifier, "1", "3".
						errorOccured = true;
						messages.add(e.getLocalizedMessage());
					}
				}
			}
			// Reached only when failOneFailAll is off and more than one definition was given,
			// because otherwise the first failure has already been rethrown.
			if (errorOccured) {
				Object[] params = new Object[3];
				params[0] = identifier;
				params[1] = "" + messages.size();
				params[2] = "" + list.length;
				throw new SBHModelException(messages, "sbh.update.multiple.failed", params);
			}
		} finally {
			// Runs whether the loop finished or threw, so the cache is flushed and closed even
			// after a failure.
			SBHUUIDCacheFactory.flushAndCloseCache(uuidCache);
		}
	}

	/**
	 * Same parsing path as the string form of updateSBH, but it delegates to the list-based
	 * createSBH. The returned list may carry names normalised during creation.
	 */
	public BusyHourDefinitionList createSBH(Connection conn, int userID, String xmlAsString, String identifier) throws SBHModelException,
			SBHAlreadyExistsException, LocalizedException {

		logger.info("Creating the SBH definitions in " + identifier);

		BusyHourDefinitionList busyList = null;
		Exception caughtException = null;
		try {
			busyList = (BusyHourDefinitionList) xmlHandler.stringToModel(xmlAsString);
		} catch (MarshalException e) {
			caughtException = e;
		} catch (ValidationException e) {
			caughtException = e;
		}
		if (caughtException != null) {
			logger.error("Failed to create the stored busy hour definitions in " + identifier, caughtException);
			logger.error(xmlAsString);
			Object[] params = new Object[2];
			params[0] = identifier;
			params[1] = caughtException.getLocalizedMessage();
			throw new SBHModelException("sbh.import.file.invalid", params, caughtException);
		}
		createSBH(conn, userID, busyList, identifier);
		return busyList;
	}

	/**
	 * Creates each definition in order, sharing one dictionary, FieldHelper, DDL helper, DAO, UUID
	 * cache and resolver across the batch. How a name that is already live is handled depends on
	 * actionIfExists. Commit, rollback and error collection follow the same rules as the
	 * list-based updateSBH.
	 */
	public void createSBH(Connection conn, int userID, BusyHourDefinitionList busyList, String identifier) throws SBHModelException,
			SBHAlreadyExistsException, LocalizedException {

		SBHConfig config = SBHConfig.getInstance();
		BusyHourDefinitionType[] list = busyList.getBusyHourDefinition();

		List messages = new ArrayList();
		boolean errorOccured = false;

		WmProspectDictionary dictionary = null;
		FieldHelper helper = null;
		try {
			// Setup fails before anything is validated or written. Both SQLException and
			// WmDictionaryException map to sbh.dictionary.helper.failed with the parameter
			// "create".
			dictionary = new WmProspectDictionary(conn);
			helper = new FieldHelper(conn, dictionary);
		} catch (SQLException sqle) {
			throw new SBHModelException("sbh.dictionary.helper.failed", new Object[] { "create" }, sqle);
		} catch (WmDictionaryException wde) {
			throw new SBHModelException("sbh.dictionary.helper.failed", new Object[] { "create" }, wde);
		}

		// The DDL helper and DAO are built once and passed into the private createSBH for every
		// definition in the loop.
		SBHDefinitionDDL definitionDDL = new SBHDefinitionDDL(conn, dictionary, helper);
		SBHDefinitionDAO definitionDAO = new SBHDefinitionDAO(conn);

		// VALIDATE THE LIST FIRST!!!!
		validateBusyHourEntityList(dictionary, busyList);
		SBHEntityParser entityParser = new SBHEntityParser(busyList);
		UUIDCache uuidCache = new BusyHourUUIDCache(conn, entityParser.getEntities());

		SBHDefaultTableResolverImpl tableResolver = new SBHDefaultTableResolverImpl(SBHConfig.getInstance().getEntityTableColumns());
		tableResolver.setEntityTableCreator(SBHDefaultEntityTableCreatorImpl.createNew(conn, ConnectionProvider.getDirectConnection()));
		tableResolver.setRolloverCounter(new SBHDefaultRolloverTableCounterImpl(conn));
		SBHUUIDResolver uuidResolver = new SBHUUIDResolver(uuidCache, tableResolver);

		try {
			// list holds the same array object that validateBusyHourEntityList edits below, so the
			// loop sees the normalised entity names.
			for (int indx = 0; indx < list.length; indx++) {
				BusyHourDefinitionType def = list[indx];
				try {
					// Each definition is looked up, validated, stored and provisioned. See the
					// private createSBH for the existing-record rules.
					createSBH(conn, dictionary, config, helper, definitionDAO, definitionDDL, userID, def, uuidResolver);
					if (!config.isFailOneFailAll()) {
						try {
							logger.debug("createSBH() committing: " + def.getName());
							conn.commit();
							if (logger.isInfoEnabled()) {
								logger.info("SBH Definition [" + def.getName() + "] provisioned successfully.");
							}
						} catch (SQLException sqle) {
							WmSqlUtil.rollback(conn);
							if (logger.isInfoEnabled()) {
								logger.info("SBH Definition [" + def.getName() + "] was not provisioned.");
							}
							logger.error("Failed to commit connection [" + sqle.getLocalizedMessage() + "]", sqle);
							throw new SBHModelException("general.unexpected.error", new Object[] {}, sqle);
						}
					}

				} catch (SBHModelException e) {
					// As in updateSBH, only the current definition's uncommitted work is rolled
					// back when failOneFailAll is off.
					WmSqlUtil.rollback(conn);
					// if there was only one definition to import then throw the
					// error back so that it shows up in the original
					// logger.
					if (config.isFailOneFailAll() || list.length == 1) {
						throw e;
					}
					// otherwise we will want to get all of the errors so save
					// up the errors and move on
					else {
						errorOccured = true;
						messages.add(e.getLocalizedMessage());
					}
				}
			}
			if (errorOccured) {
				Object[] params = new Object[3];
				params[0] = identifier;
				params[1] = "" + messages.size();
				params[2] = "" + list.length;
				// Uses the key sbh.create.multiple.failed but the same three parameters as the
				// update path: identifier, failure count, total.
				throw new SBHModelException(messages, "sbh.create.multiple.failed", params);
			}
		} finally {
			SBHUUIDCacheFactory.flushAndCloseCache(uuidCache);
		}
	}

	/**
	 * Streams the computed busy hour values of one named definition to callBack. The definition is
	 * looked up by name, and an empty result raises SBHNotFoundException. Value fields are grouped
	 * by entity, and one SELECT is built and run per group, each wrapped so the writer sees the
	 * group's name. Any failure after the cache is created becomes sbh.export.values.failed, and
	 * the cache is flushed and closed in every case.
	 */
	public void exportSBHValue(Connection conn, int userID, String sbhName, BusyHourInterval interval, SBHPeriod timeScope, SBHValuesWriter callBack)
			throws SBHModelException {

		BusyHourDefinitionList list = listSBH(conn, userID, sbhName);
		// listSBH either throws or returns a non-null list, so only the empty case needs checking.
		if (list.getBusyHourDefinition().length <= 0) {
			throw new SBHNotFoundException(sbhName);
		}
		WmProspectDictionary dictionary = null;
		FieldHelper helper = null;
		try {
			dictionary = new WmProspectDictionary(conn);
			helper = new FieldHelper(conn, dictionary);
		} catch (SQLException sqle) {
			throw new SBHModelException("sbh.dictionary.helper.failed", new Object[] { "export values" }, sqle);
		} catch (WmDictionaryException wde) {
			throw new SBHModelException("sbh.dictionary.helper.failed", new Object[] { "export values" }, wde);
		}

		SBHDefinitionDDL definitionDDL = new SBHDefinitionDDL(conn, dictionary, helper);
		SBHDefinitionDAO definitionDAO = new SBHDefinitionDAO(conn);

		// Only the first definition returned for sbhName is exported.
		BusyHourDefinition def = list.getBusyHourDefinition(0);

		WmEntity focal = null;
		// A focal entity the dictionary cannot resolve ends the export before the cache is
		// created, under sbh.export.values.failed.
		try {
			// If the focal entity is not found, the export fails.
			focal = dictionary.findEntity(def.getFocalEntity());
		} catch (WmDictionaryException wmde) {
			logger.error(wmde);
			throw new SBHModelException("sbh.export.values.failed", new Object[] { sbhName, wmde.getLocalizedMessage() }, wmde);
		}
		logger.info("Exporting the SBH values for " + sbhName);

		// Unlike create and update, this cache comes from the factory and is built for this single
		// definition.
		UUIDCache uuidCache = SBHUUIDCacheFactory.createCache(conn, def);

		try {
			List fields = helper.getAllBhValueFields(def);
			SBHFieldInfoTableColumnAppender tableColAppender = new SBHFieldInfoTableColumnAppender(conn, uuidCache);
			// Table and column information is added to the fields here, before any SELECT is built
			// from them.
			tableColAppender.appendTableColumnInformation(def, fields);
			Map entityFields = new HashMap();
			// With no value fields, the focal entity still gets an empty list, so one SELECT is
			// run for it. Otherwise fields are bucketed by entity name: fields on entities A, A
			// and B give one group of two and one group of one.
			if (fields.size() == 0) {
				entityFields.put(def.getFocalEntity(), new ArrayList());
			} else {
				int size = fields.size();
				for (int i = 0; i < size; i++) {
					FieldInfo field = (FieldInfo) fields.get(i);
					List entityFieldList = (List) entityFields.get(field.getEntity().entityName());
					if (entityFieldList == null) {
						entityFieldList = new ArrayList();
						entityFields.put(field.getEntity().entityName(), entityFieldList);
					}
					entityFieldList.add(field);
				}
			}
			Iterator iter = entityFields.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				List fieldList = (List) entry.getValue();

				String select = definitionDDL.getSelectStatement(sbhName, fieldList, interval, timeScope, focal, def.getRollup());
				// In a rollup definition every group is reported under the focal entity's name.
				// Otherwise each group is reported under its own entity name.
				String name = def.getRollup() ? focal.entityName() : entry.getKey().toString();
				ExportSBHValues cB = new ExportSBHValues(callBack, name);

				definitionDAO.exportView(select, sbhName, interval, timeScope, conn, cB);
			}
		} catch (Exception e) {
			// The catch takes any Exception, so runtime failures from the appender, DDL, DAO or
			// writer also become sbh.export.values.failed.
			logger.error("Failed to export the SBH values for " + sbhName, e);
			throw new SBHModelException("sbh.export.values.failed", new Object[] { sbhName, e.getLocalizedMessage() }, e);
		} finally {
			SBHUUIDCacheFactory.flushAndCloseCache(uuidCache);
		}
	}

	/**
	 * Serialises every stored definition matching searchKey into one XML string. Each definition
	 * first goes through validateSBH with updateField true, so field names take the dictionary's
	 * spelling and peg fields get their TP field IDs in the output. Validation errors are only
	 * logged and never stop the export. No match raises SBHNotFoundException, and serialisation
	 * failures become sbh.search.error.
	 */
	public String exportSBH(Connection conn, int userID, String searchKey, String identifier) throws SBHModelException {
		logger.info("Exporting the SBH definitions that match [" + searchKey + "] to the file [" + identifier + "]");
		String retStr = "";

		SBHConfig config = SBHConfig.getInstance();
		BusyHourDefinitionList list = listSBH(conn, userID, searchKey);
		WmProspectDictionary dictionary = null;
		FieldHelper helper = null;
		try {
			dictionary = new WmProspectDictionary(conn);
			helper = new FieldHelper(conn, dictionary);
		} catch (SQLException sqle) {
			throw new SBHModelException("sbh.dictionary.helper.failed", new Object[] { "export" }, sqle);
		} catch (WmDictionaryException wde) {
			throw new SBHModelException("sbh.dictionary.helper.failed", new Object[] { "export" }, wde);
		}

		// simply validate the entities. This will allow us to get all of the
		// TP_FIELD_IDs.
		for (int indx = 0; indx < list.getBusyHourDefinitionCount(); indx++) {
			BusyHourDefinitionType def = list.getBusyHourDefinition(indx);
			try {
				// With updateField true a field-name mismatch is not an error; the dictionary's
				// name simply replaces the stored one in def.
				validateSBH(conn, dictionary, config, helper, def, true);
			} catch (SBHModelException e) {
				logger.error("While validating a SBH model " + def.getName() + "on export ", e);
			}
		}

		Exception caughtException = null;
		// This check comes after validation, so with no match the loop above does nothing and the
		// exception follows.
		if (list.getBusyHourDefinition().length <= 0) {
			throw new SBHNotFoundException(searchKey);
		}
		try {
			// Marshals the definitions as edited by validation, not the raw stored text.
			retStr = xmlHandler.modelToString(list);
		} catch (ValidationException e) {
			caughtException = e;
		} catch (MarshalException e) {
			caughtException = e;
		} catch (IOException e) {
			caughtException = e;
		}
		if (caughtException != null) {
			logger.info("Failed to export the SBH definitions that match [" + searchKey + "] to the file [" + identifier + "]", caughtException);
			throw new SBHModelException("sbh.search.error", new Object[] { searchKey, caughtException.getLocalizedMessage() },
					caughtException);
		}
		return retStr;

	}

	/**
	 * Reads every record matching searchKey and parses its XML, which may hold at most one
	 * definition. Each definition gets its lastUpdated attribute from the record and its daily,
	 * weekly and monthly run status, and all are returned in a new list. The list is empty, not
	 * null, when nothing matches. A null DAO result or a record with several definitions throws an
	 * unwrapped IllegalStateException. SQL and Castor failures become sbh.search.error.
	 */
	public BusyHourDefinitionList listSBH(Connection conn, int userID, String searchKey) throws SBHModelException {
		logger.info("Searching for SBH definitions matching searchKey " + searchKey);

		BusyHourDefinitionList returnedList = null;
		Exception caughtException = null;

		SBHDefinitionDAO definitionDAO = new SBHDefinitionDAO(conn);
		try {
			List list = definitionDAO.selectSBHDefinitions(searchKey, conn);
			if (list == null) {
				throw new IllegalStateException("readSBHDefinitions returned a null  list");
			}
			Iterator it = list.iterator();
			returnedList = new BusyHourDefinitionList();
			while (it.hasNext()) {
				SBHDTO info = (SBHDTO) it.next();
				// Each record is parsed on its own, so one malformed record fails the whole
				// search.
				BusyHourDefinitionList singleDefList = (BusyHourDefinitionList) xmlHandler.stringToModel(info.getSbhDefinition());
				if (singleDefList.getBusyHourDefinitionCount() > 1) {
					throw new IllegalStateException("Expected to find only one definition stored in the clob for each SBH");
				}
				BusyHourDefinition singleDef = singleDefList.getBusyHourDefinition(0);
				// The stored XML must carry BusyHourAttributes here. setDefaults adds them for
				// every definition written by this class's create and update paths.
				singleDef.getBusyHourAttributes().setLastUpdated(new org.exolab.castor.types.Date(info.getLastUpdated()));
				populateStatus(singleDef, info);
				returnedList.addBusyHourDefinition(singleDef);
			}
		} catch (SQLException e) {
			caughtException = e;
		} catch (ValidationException e) {
			caughtException = e;
		} catch (MarshalException e) {
			caughtException = e;
		}
		if (caughtException != null) {
			logger.error("Failed to search for " + searchKey, caughtException);
			throw new SBHModelException("sbh.search.error", new Object[] { searchKey, caughtException.getLocalizedMessage() },
					caughtException);
		}
		return returnedList;

	}

	/**
	 * Returns the definition recorded for the last run of sbhName, or null when the DAO returns
	 * null or an empty string. The stored text has the same list-wrapped shape as definitions and
	 * may hold at most one entry. SQL and Castor errors map to sbh.search.error.
	 */
	public BusyHourDefinition getLastRunDef(Connection conn, int userID, String sbhName) throws SBHModelException {
		logger.info("Searching for last run definition for SBH " + sbhName);

		BusyHourDefinition lastRunDef = null;
		Exception caughtException = null;

		SBHDefinitionDAO definitionDAO = new SBHDefinitionDAO(conn);
		try {
			String lastRunDefStr = definitionDAO.getLastRunDef(sbhName, conn);
			// An empty string is treated the same as no last run.
			if (lastRunDefStr != null && lastRunDefStr.length() > 0) {
				BusyHourDefinitionList singleDefList = (BusyHourDefinitionList) xmlHandler.stringToModel(lastRunDefStr);
				if (singleDefList.getBusyHourDefinitionCount() > 1) {
					throw new IllegalStateException("Expected to find only one definition stored in the clob for each SBH");
				}
				lastRunDef = singleDefList.getBusyHourDefinition(0);
			}
		} catch (SQLException e) {
			caughtException = e;
		} catch (ValidationException e) {
			caughtException = e;
		} catch (MarshalException e) {
			caughtException = e;
		}
		if (caughtException != null) {
			logger.error("Failed to search for " + sbhName, caughtException);
			throw new SBHModelException("sbh.search.error", new Object[] { sbhName, caughtException.getLocalizedMessage() },
					caughtException);
		}
		return lastRunDef;

	}

	/**
	 * Wraps lastRunDef in a one-element list, so the stored text has the shape getLastRunDef
	 * parses, then writes it through the DAO. Failures are reported under sbh.search.error.
	 * Nothing is committed here.
	 */
	public void updateLastRunDef(Connection conn, int userID, String sbhName, BusyHourDefinition lastRunDef) throws SBHModelException {
		logger.info("Updating the last run definition for  SBH " + sbhName);

		Exception caughtException = null;

		SBHDefinitionDAO definitionDAO = new SBHDefinitionDAO(conn);
		try {
			BusyHourDefinitionList singleDefList = new BusyHourDefinitionList();
			singleDefList.addBusyHourDefinition(lastRunDef);
			// Serialising before calling the DAO means an invalid model fails without touching the
			// store.
			String defStr = xmlHandler.modelToString(singleDefList);

			definitionDAO.updateLastRunDef(sbhName, defStr, conn);
		} catch (SQLException e) {
			caughtException = e;
		} catch (ValidationException e) {
			caughtException = e;
		} catch (MarshalException e) {
			caughtException = e;
		} catch (IOException e) {
			caughtException = e;
		}
		if (caughtException != null) {
			logger.error("Failed to update the last run definition for  SBH " + sbhName, caughtException);
			throw new SBHModelException("sbh.search.error", new Object[] { sbhName, caughtException.getLocalizedMessage() },
					caughtException);
		}
	}

	public void deleteSBH(Connection conn, int userID, String sbhName) throws SBHModelException, SBHNotFoundException {
		// do both hard and soft deletes of an sbh with the specified name so we
		// can be sure there are not multiple entries remaining
		// to this sbh.
		deleteSBH(conn, userID, sbhName, true);
		// Either pass raises SBHNotFoundException if a record it selected deletes zero rows. A
		// pass that selects nothing deletes nothing and returns normally.
		deleteSBH(conn, userID, sbhName, false);
	}

	/**
	 * Runs only the soft pass. createSBH can later undelete a record marked this way if the
	 * identifiers match.
	 */
	public void softDeleteSBH(Connection conn, int userID, String sbhName) throws SBHModelException, SBHNotFoundException {
		deleteSBH(conn, userID, sbhName, true);
	}

	/**
	 * Selects the records matching searchKey. For each one it parses the definition, unprovisions
	 * its KPIs when KPI provisioning is on, and deletes it. A soft delete is keyed by name plus
	 * the identifier from getSBHIdentifier; a hard delete uses the name only. SQL and Castor
	 * errors map to sbh.delete.failed, and nothing is committed here.
	 */
	private void deleteSBH(Connection conn, int userID, String searchKey, boolean softDelete) throws SBHModelException, SBHNotFoundException {

		logger.debug("deleteSBH() search: " + searchKey + " soft delete? " + softDelete);
		SBHDefinitionDAO definitionDAO = new SBHDefinitionDAO(conn);
		try {

			// The third argument is "N" for the soft pass and "Y" for the hard pass, so each pass
			// selects a different set of records.
			List list = definitionDAO.selectSBHDefinitions(searchKey, conn, softDelete ? "N" : "Y");
			if (list != null) {
				Iterator it = list.iterator();
				while (it.hasNext()) {
					SBHDTO info = (SBHDTO) it.next();
					BusyHourDefinitionList singleDefList = (BusyHourDefinitionList) xmlHandler.stringToModel(info.getSbhDefinition());
					if (singleDefList.getBusyHourDefinitionCount() > 1) {
						throw new IllegalStateException("Expected to find only one definition stored in the clob for each SBH");
					}

					BusyHourDefinition bhDefinition = singleDefList.getBusyHourDefinition(0);
					logger.info("deleteSBH() soft delete of " + info.getSbhName());
					// delete any KPI definitions that were created by the SBH
					// as well.
					if (false == SBHConfig.getInstance().isKPIProvisioningDisabled()) {
						logger.debug("deleteSBH(): remove KPIs for: " + bhDefinition.getName());
						SBHKPIProvisioner kpiProvisioner = new SBHKPIProvisioner(conn);
						kpiProvisioner.unprovisionKPIs(bhDefinition);
					}

					// Computed the same way createSBH computes the identifier it compares against
					// a soft-deleted record.
					String sbhIdentifier = getSBHIdentifier(bhDefinition);

					int deleteCount = 0;
					if (softDelete) {
						// also need to pass in the SBH_IDENTIFIER so we can
						// make sure to mark only one identifer with a given
						// name as soft deleted
						deleteCount = definitionDAO.softDeleteSBHDefinition(info.getSbhName(), conn, sbhIdentifier);
					} else {
						deleteCount = definitionDAO.deleteSBHDefinition(info.getSbhName(), conn);
					}
					// A record that was just selected but deletes zero rows is reported as not
					// found, which stops any remaining records in this pass.
					if (deleteCount <= 0) {
						throw new SBHNotFoundException(info.getSbhName());
					}
				}
			}

			// let's schedule Dictionary Agent to run to ensure KPI definitions
			// removed are stopped running.
			if (false == SBHConfig.getInstance().isKPIProvisioningDisabled()) {
				// A failure to start the dictionary agent is logged as a warning and does not fail
				// the delete.
				try {
					new DataDictionaryAgentInvoker(conn).runDictionaryAgent();
				} catch (LocalizedException le) {
					LocalizedMessage msg = new LocalizedMessage("sbh.dictionary.agent.run.failed", new String[] { le.getLocalizedMessage() });
					logger.warn(msg.getMessage());
				}
			}
			
			// let's schedule Dictionary Agent to run to ensure KPI definitions removed are stopped running.
			
			if(false == SBHConfig.getInstance().isKPIProvisioningDisabled()){
				try {
					new DataDictionaryAgentInvoker(conn).runDictionaryAgent();
				} catch (LocalizedException le) {
					LocalizedMessage msg = new LocalizedMessage("sbh.dictionary.agent.run.failed", new String[]{ le.getLocalizedMessage() });
					logger.warn(msg.getMessage());
				}
			}
			
		} catch (SQLException e) {
			logger.error("Failed to delete SBH " + searchKey, e);
			throw new SBHModelException("sbh.delete.failed", new Object[] { searchKey, e.getLocalizedMessage() }, e);
		} catch (ValidationException e) {
			logger.error("Failed to delete SBH " + searchKey, e);
			throw new SBHModelException("sbh.delete.failed", new Object[] { searchKey, e.getLocalizedMessage() }, e);
		} catch (MarshalException e) {
			logger.error("Failed to delete SBH " + searchKey, e);
			throw new SBHModelException("sbh.delete.failed", new Object[] { searchKey, e.getLocalizedMessage() }, e);
		}
	}

	/**
	 * Changes one setting in every definition matching searchKey and writes each back. "enable"
	 * sets the enabled flag and its inverse as the disable attribute. "priority" parses an
	 * integer. Any other parameter name changes nothing, but each record is still re-serialised
	 * and updated. No match raises SBHNotFoundException, which, like every exception here, is
	 * wrapped as sbh.set.parameter.failed. Nothing is committed.
	 */
	public void setSBHParameter(Connection conn, String searchKey, String parameter, String value) throws SBHModelException, SBHNotFoundException {
		logger.debug("setSBHParameter() for " + searchKey + " parameter " + parameter + " to " + value);
		SBHDefinitionDAO definitionDAO = new SBHDefinitionDAO(conn);
		try {
			List list = definitionDAO.selectSBHDefinitions(searchKey, conn);
			if (list == null || list.isEmpty()) {
				throw new SBHNotFoundException(searchKey);
			}
			Iterator it = list.iterator();
			while (it.hasNext()) {
				SBHDTO sbhDTO = (SBHDTO) it.next();
				BusyHourDefinitionList bhdList = (BusyHourDefinitionList) xmlHandler.stringToModel(sbhDTO.getSbhDefinition());
				if (bhdList.getBusyHourDefinitionCount() > 1) {
					throw new SBHModelException("sbh.definition.xml.malformed", new Object[] { searchKey }, new IllegalStateException());
				}
				BusyHourDefinition bhd = bhdList.getBusyHourDefinition(0);
				if (parameter.equals("enable")) {
					// Boolean.parseBoolean accepts only a case-insensitive "true". So "TRUE" gives
					// enabled true and disable false, while "yes" gives enabled false and disable
					// true.
					Boolean enabled = Boolean.parseBoolean(value);
					bhd.setEnabled(enabled);
					bhd.getBusyHourAttributes().setDisable(!enabled);
				}

				if (parameter.equals("priority")) {
					// A non-numeric value throws NumberFormatException, which the catch below
					// wraps.
					bhd.getBusyHourAttributes().setPriority(Integer.parseInt(value));
				}

				String bhdXML = xmlHandler.modelToString(bhdList);
				sbhDTO.setSbhDefinition(bhdXML);

				// The updated DTO keeps the name and other fields read from the store; only its
				// definition text is replaced.
				definitionDAO.updateSBHDefinition(sbhDTO, conn);
			}
		} catch (Exception e) {
			logger.error("Failed to set SBH parameter " + searchKey + " type " + parameter, e);
			throw new SBHModelException("sbh.set.parameter.failed", new Object[] { searchKey, parameter, e.getLocalizedMessage() },
					e);
		}
	}

	/**
	 * Rebuilds tables, views and KPIs for every stored definition matching searchKey by running
	 * the private updateSBH on each. Unlike the public update, each definition is always committed
	 * on its own, whatever failOneFailAll says. A failure is thrown at once only when exactly one
	 * definition matched; otherwise messages are collected and reported together as
	 * sbh.reprovision.multiple.failed.
	 */
	public void reProvisionSBH(Connection conn, int userID, String searchKey) throws SBHModelException, SBHNotFoundException, LocalizedException {
		// refresh the tables and views.
		SBHConfig config = SBHConfig.getInstance();
		SBHDefinitionDAO definitionDAO = new SBHDefinitionDAO(conn);
		try {
			List list = definitionDAO.selectSBHDefinitions(searchKey, conn);
			if (list == null || list.isEmpty()) {
				throw new SBHNotFoundException(searchKey);
			}
			BusyHourDefinitionList busyList = new BusyHourDefinitionList();
			Iterator it = list.iterator();
			while (it.hasNext()) {
				SBHDTO sbhDTO = (SBHDTO) it.next();
				BusyHourDefinitionList bhdList = (BusyHourDefinitionList) xmlHandler.stringToModel(sbhDTO.getSbhDefinition());
				// Here a record must hold exactly one definition, so an empty record is rejected
				// as well.
				if (bhdList.getBusyHourDefinitionCount() != 1) {
					throw new SBHModelException("sbh.definition.xml.malformed", new Object[] { searchKey }, new IllegalStateException());
				}

				BusyHourDefinition bhDefinition = bhdList.getBusyHourDefinition(0);
				busyList.addBusyHourDefinition(bhDefinition);
			}

			SBHEntityParser entityParser = new SBHEntityParser(busyList);
			UUIDCache uuidCache = new BusyHourUUIDCache(conn, entityParser.getEntities());

			SBHDefaultTableResolverImpl tableResolver = new SBHDefaultTableResolverImpl(SBHConfig.getInstance().getEntityTableColumns());
			tableResolver.setEntityTableCreator(SBHDefaultEntityTableCreatorImpl.createNew(conn, ConnectionProvider.getDirectConnection()));
			tableResolver.setRolloverCounter(new SBHDefaultRolloverTableCounterImpl(conn));
			SBHUUIDResolver uuidResolver = new SBHUUIDResolver(uuidCache, tableResolver);
			BusyHourDefinition[] bhDefinitions = busyList.getBusyHourDefinition();

			List messages = new ArrayList();
			boolean errorOccured = false;

			try {
				for (int i = 0; i < bhDefinitions.length; i++) {
					try {
						// The stored definition is passed as the update. Its focal entity and
						// determiner are compared against the first stored match for its name.
						updateSBH(conn, userID, bhDefinitions[i], config, uuidResolver);

						if (logger.isDebugEnabled()) {
							logger.debug("reProvisionSBH() commiting: " + bhDefinitions[i].getName());
						}

						// Committed unconditionally after each definition.
						conn.commit();
						if (logger.isInfoEnabled()) {
							logger.info("SBH Definition [" + bhDefinitions[i].getName() + "] reprovisioned successfully.");
						}
					} catch (SQLException sqle) {
						// The private updateSBH wraps its own SQL errors, so this catch mainly
						// sees commit failures, reported as general.database.error.
						WmSqlUtil.rollback(conn);
						if (logger.isInfoEnabled()) {
							logger.info("SBH Definition [" + bhDefinitions[i].getName() + "] was not reprovisioned.");
						}
						logger.error("Failed to commit connection [" + sqle.getLocalizedMessage() + "]", sqle);
						SBHModelException sme = new SBHModelException("general.database.error",
								new String[] { sqle.getLocalizedMessage() }, sqle);
						if (bhDefinitions.length == 1) {
							throw sme;
						} else {
							// otherwise we will want to get all of the errors
							// so save
							// up the errors and move on
							errorOccured = true;
							messages.add(sme.getLocalizedMessage());
						}
					} catch (SBHNotFoundException e) {
						// Handled exactly like the general SBHModelException case below: roll
						// back, then rethrow if this is the only definition, else record the
						// message.
						WmSqlUtil.rollback(conn);
						if (logger.isInfoEnabled()) {
							logger.info("SBH Definition [" + bhDefinitions[i].getName() + "] was not reprovisioned, " + e.getLocalizedMessage()

							);
						}
						// if there was only one definition to import then throw
						// the
						// error back so that it shows up in the original
						// logger.
						if (bhDefinitions.length == 1) {
							throw e;
						} else {
							// otherwise we will want to get all of the errors
							// so save
							// up the errors and move on
							errorOccured = true;
							messages.add(e.getLocalizedMessage());
						}
					} catch (SBHModelException e) {
						WmSqlUtil.rollback(conn);
						if (logger.isInfoEnabled()) {
							logger.info("SBH Definition [" + bhDefinitions[i].getName() + "] was not reprovisioned, " + e.getLocalizedMessage()

							);
						}
						// if there was only one definition to import then throw
						// the
						// error back so that it shows up in the original
						// logger.
						if (bhDefinitions.length == 1) {
							throw e;
						} else {
							// otherwise we will want to get all of the errors
							// so save
							// up the errors and move on
							errorOccured = true;
							messages.add(e.getLocalizedMessage());
						}
					}

				}
				if (errorOccured) {
					Object[] params = new Object[2];
					// Example: two of five definitions failing gives parameters "2" and "5".
					// Unlike create and update, there is no identifier parameter.
					params[0] = String.valueOf(messages.size());
					params[1] = String.valueOf(bhDefinitions.length);
					throw new SBHModelException(messages, "sbh.reprovision.multiple.failed", params);
				}
			} finally {
				SBHUUIDCacheFactory.flushAndCloseCache(uuidCache);
			}
		} catch (SQLException e) {
			// These outer catches cover the initial select and XML parsing, before any definition
			// is reprovisioned.
			logger.error("Failed to re-provision SBH " + searchKey, e);
			throw new SBHModelException("sbh.reprovision.failed", new Object[] { searchKey, e.getLocalizedMessage() }, e);
		} catch (ValidationException e) {
			logger.error("Failed to re-provision SBH " + searchKey, e);
			throw new SBHModelException("sbh.reprovision.failed", new Object[] { searchKey, e.getLocalizedMessage() }, e);
		} catch (MarshalException e) {
			logger.error("Failed to re-provision SBH " + searchKey, e);
			throw new SBHModelException("sbh.reprovision.failed", new Object[] { searchKey, e.getLocalizedMessage() }, e);
		}
	}

	/**
	 * Checks one definition against the dictionary and returns its determiner's FieldInfo followed
	 * by its value fields. These steps also rewrite entity names, field names and, for peg fields,
	 * TP field IDs in def. An SBHModelException is rethrown only when config.isValidate() is on;
	 * otherwise it is logged and the fields gathered so far are returned. Dictionary and SQL
	 * errors are always wrapped as sbh.validation.failed.
	 */
	private List validateSBH(Connection conn, WmProspectDictionary dictionary, SBHConfig config, FieldHelper helper, BusyHourDefinitionType def,
			boolean updateField) throws SBHModelException {
		String focalEntityName = def.getFocalEntity();
		String sbhName = def.getName();
		ArrayList fields = new ArrayList();

		Exception caughtException = null;
		try {
			// need to do this check first since the below checks will only have
			// names, nto UUIDs
			// verify that the focal entity exists and fix the name in case the
			// case is off.
			try {
				// Resolving the focal entity first puts the dictionary's spelling into def, so
				// later lookups that read def.getFocalEntity() use the canonical name.
				WmEntity entity = dictionary.findEntity(focalEntityName);
				def.setFocalEntity(entity.entityName());
				focalEntityName = entity.entityName();
			} catch (WmEntityNotFoundException e) {
				logger.warn("Failed to validate the SBH definition" + def.getName() + " Focal entity not found " + focalEntityName);
				throw new SBHModelException("sbh.validation.focal.nonexistant", new Object[] { sbhName, focalEntityName }, null);
			}

			// SBH name should not start or end with "." or contain ","
			validateDefName(sbhName);
			// Determiner before values, so the returned list always starts with the determiner
			// field when validation succeeds.
			validateDeterminer(dictionary, helper, sbhName, def, fields, updateField);
			validateBusyValues(dictionary, helper, sbhName, def, fields, updateField);

		} catch (WmDictionaryException e) {
			caughtException = e;
		} catch (SQLException e) {
			caughtException = e;
		} catch (SBHModelException e) {
			logger.error("Validation failed for: " + sbhName, e);
			if (config.isValidate()) {
				throw e;
			} else {
				logger.info("Not validating Stored busy Hour definition. Validation is turned off");
			}
		}

		if (caughtException != null) {
			logger.info("Failed to validate the SBH definition" + def.getName(), caughtException);
			throw new SBHModelException("sbh.validation.failed", new Object[] { sbhName, caughtException.getLocalizedMessage() }, caughtException);
		}
		return fields;

	}

	/**
	 * Example: "a.b" passes, while ".ab", "ab." and "a,b" are each rejected with
	 * sbh.validation.def.field.invalid.
	 */
	private void validateDefName(String sbhName) throws SBHModelException {
		if (sbhName.startsWith(".") || sbhName.endsWith(".") || sbhName.contains(",")) {
			logger.error(" SBH name " + sbhName + " is an invalid string. May start or end with a dot or contain a separator. This is not supported ");
			throw new SBHModelException("sbh.validation.def.field.invalid", new Object[] { sbhName }, null);
		}
	}

	/**
	 * Replaces the focal, determiner and value entity names in each definition with the names the
	 * dictionary returns. Values are visited only when a determiner is present. A dictionary error
	 * is logged and ends the walk, leaving later names as given, and no exception reaches the
	 * caller.
	 */
	private void validateBusyHourEntityList(WmProspectDictionary dictionary, BusyHourDefinitionList list) {

		try {

			Enumeration e1 = list.enumerateBusyHourDefinition();
			while (e1.hasMoreElements()) {
				BusyHourDefinition d = (BusyHourDefinition) e1.nextElement();

				String entityName = dictionary.findEntity(d.getFocalEntity()).entityName();
				d.setFocalEntity(entityName);
				// Value entities are visited only inside this branch, so a definition without a
				// determiner keeps its value entity names unchanged.
				if (d.getBusyHourDeterminer() != null) {
					entityName = dictionary.findEntity(d.getBusyHourDeterminer().getEntity()).entityName();
					d.getBusyHourDeterminer().setEntity(entityName);
					BusyHourValues values = d.getBusyHourValues();
					if (values != null && values.getBusyHourValueCount() > 0) {
						Enumeration e2 = values.enumerateBusyHourValue();
						while (e2.hasMoreElements()) {
							BusyHourValue v = (BusyHourValue) e2.nextElement();
							entityName = dictionary.findEntity(v.getEntity()).entityName();
							v.setEntity(entityName);
						}
					}
				}
			}

		} catch (WmDictionaryException e) {
			logger.error("validateBusyHourEntityList() - error validating entity");
		}
	}

	/**
	 * Resolves the focal and determiner entities, then finds the determiner field through
	 * FieldHelper, passing true as the last argument where value lookups pass false. It checks the
	 * field group and its tables, marks the field as the determiner, and writes the canonical
	 * entity name, the peg TP field ID and the field name back into def.
	 */
	private void validateDeterminer(WmProspectDictionary dictionary, FieldHelper helper, String sbhName, BusyHourDefinitionType def, ArrayList fields,
			boolean updateField) throws WmDictionaryException, SBHModelException, SQLException {
		String determinerEntity = def.getBusyHourDeterminer().getEntity();
		String determinerField = def.getBusyHourDeterminer().getFieldName();

		String determinerFieldUUID = def.getBusyHourDeterminer().getTpFieldId();
		WmEntity entity = null;
		try {
			entity = dictionary.findEntity(def.getFocalEntity());
			def.setFocalEntity(entity.entityName());
		} catch (WmEntityNotFoundException e) {
			logger.warn("Failed to validate the SBH definition" + def.getName() + " Busy Hour focal entity not found " + determinerEntity);
			throw new SBHModelException("sbh.validation.determiner.nonexistant", new Object[] { sbhName, determinerEntity }, null);
		}

		try {
			entity = dictionary.findEntity(determinerEntity);
			def.getBusyHourDeterminer().setEntity(entity.entityName());
			determinerEntity = entity.entityName();
		} catch (WmEntityNotFoundException e) {
			logger.warn("Failed to validate the SBH definition" + def.getName() + " Determiner entity not found " + determinerEntity);
			throw new SBHModelException("sbh.validation.determiner.nonexistant", new Object[] { sbhName, determinerEntity }, null);
		}

		// The field lookup receives both the name and the TP field UUID from the definition,
		// either of which may be empty.
		FieldInfo detField = helper.findField(determinerField, determinerFieldUUID, entity, def.getFocalEntity(), def.getRollup(), true);
		if (detField == null) {
			String nameToPrint = determinerField;
			// When the name is null or empty, the UUID is shown in the message instead.
			if (determinerField == null || determinerField.length() == 0) {
				nameToPrint = determinerFieldUUID;
			}
			logger.warn("Failed to validate the SBH definition [" + def.getName() + "]. Determiner field not found " + nameToPrint);
			throw new SBHModelException("sbh.validation.determiner.field.nonexistant", new Object[] { sbhName, nameToPrint, determinerEntity }, null);
		}
		validateFieldGroup(detField, dictionary);
		// Make sure we are not using secondary key tables!!!
		validateTables(detField, sbhName, dictionary);
		detField.setDeterminer(true);
		// Only peg fields get the looked-up UUID written back as the TP field ID; other field
		// groups keep whatever the definition supplied.
		if (detField.isPeg()) {
			def.getBusyHourDeterminer().setTpFieldId(detField.getUuid());
		}

		// With updateField false a differing name fails validation; with true, the dictionary's
		// name replaces it.
		def.getBusyHourDeterminer()
				.setFieldName(validateFieldName(sbhName, determinerEntity, determinerField, determinerFieldUUID, detField, updateField));
		fields.add(detField);
	}

	/**
	 * A definition with no values element is valid and contributes no value fields. Each value's
	 * entity and field are resolved and checked the same way as the determiner, and a field
	 * appearing twice raises sbh.validation.busyvalue.field.duplicate. Value fields are added to
	 * fields only after all of them pass, so a failure leaves fields holding just the determiner.
	 */
	private void validateBusyValues(WmProspectDictionary dictionary, FieldHelper helper, String sbhName, BusyHourDefinitionType def, ArrayList fields,
			boolean updateField) throws WmDictionaryException, SBHModelException, SQLException {
		// check the daily values
		BusyHourValues bhValues = def.getBusyHourValues();
		if (bhValues == null) {
			logger.info("There are no values defined for " + sbhName);
			return;
		}
		ArrayList valueFields = new ArrayList();
		BusyHourValue[] values = bhValues.getBusyHourValue();
		for (int indx = 0; indx < values.length; indx++) {
			BusyHourValue value = values[indx];
			String kpiEntity = value.getEntity();
			String kpiField = value.getFieldName();
			String kpiFieldUUID = value.getTpFieldId();
			WmEntity busyEntity = null;
			try {
				busyEntity = dictionary.findEntity(kpiEntity);
				values[indx].setEntity(busyEntity.entityName());
				kpiEntity = busyEntity.entityName();
			} catch (WmEntityNotFoundException e) {
				logger.info("Failed to validate the SBH definition" + def.getName() + " Busy value entity not found " + kpiEntity);
				throw new SBHModelException("sbh.validation.busyvalue.entity.nonexistant", new Object[] { sbhName, kpiEntity }, null);
			}
			// Same lookup as for the determiner but with false as the last argument.
			FieldInfo busyField = helper.findField(kpiField, kpiFieldUUID, busyEntity, def.getFocalEntity(), def.getRollup(), false);
			if (busyField == null) {
				logger.info("Failed to validate the SBH definition" + def.getName() + ". Busy value field not found " + kpiField);
				String nameToPrint = kpiField;
				if (kpiField == null || kpiField.length() == 0) {
					nameToPrint = kpiFieldUUID;
				}
				throw new SBHModelException("sbh.validation.busyvalue.field.nonexistant", new Object[] { sbhName, nameToPrint, kpiEntity }, null);
			}
			validateFieldGroup(busyField, dictionary);
			// Make sure we are not using secondary key tables!!!
			validateTables(busyField, sbhName, dictionary);

			if (busyField.isPeg()) {
				value.setTpFieldId(busyField.getUuid());
			}
			value.setFieldName(validateFieldName(sbhName, kpiEntity, kpiField, kpiFieldUUID, busyField, updateField));
			// contains relies on FieldInfo.equals, so what counts as a duplicate is decided there.
			// The check runs after the field name has been written back to value.
			if (valueFields.contains(busyField)) {
				throw new SBHModelException("sbh.validation.busyvalue.field.duplicate", new Object[] { sbhName, busyField.getFieldName() }, null);
			}
			valueFields.add(busyField);

		}
		// The order of value fields matches their order in the definition.
		fields.addAll(valueFields);
	}

	/**
	 * Accepts only fields in the PEG, PCALC or UDC groups; any other group, including null, is
	 * rejected. A UDC is further rejected when isSBHUDC() is true or when ReportTrendHandler lists
	 * any trend function for it. A dictionary error during that lookup is reported as the same
	 * forecasting rejection.
	 */
	private void validateFieldGroup(FieldInfo field, WmProspectDictionary dictionary) throws SBHModelException {
		String fieldGroup = field.getFieldGroup();
		if (!("PEG".equals(fieldGroup) || ("PCALC".equals(fieldGroup) || ("UDC".equals(fieldGroup))))) {
			throw new SBHModelException("sbh.validation.field.group.invalid", new Object[] { field.getFieldName() }, null);
		}
		if ("UDC".equals(fieldGroup)) {
			if (field.isSBHUDC()) {
				throw new SBHModelException("sbh.validation.field.group.invalid.sbh.udc", new Object[] { field.getFieldName() }, null);
			}
			try {
				// Any non-empty trend function list is enough to reject the UDC.
				if (ReportTrendHandler.getTrendFunctionList(dictionary, field.getEntity(), field.getFieldName(), true).size() != 0) {
					throw new SBHModelException("sbh.validation.field.group.invalid.forecasting.udc", new Object[] { field.getFieldName() }, null);
				}
			} catch (WmDictionaryException de) {
				logger.error("Error checking for forecasting UDCs");
				throw new SBHModelException("sbh.validation.field.group.invalid.forecasting.udc", new Object[] { field.getFieldName() }, null);
			}
		}
	}

	/**
	 * Returns the dictionary's name for the field. The comparison ignores case, so a case-only
	 * difference passes silently, and a null or empty definition name always takes the stored
	 * name. A real mismatch throws sbh.validation.failed unless updateField is true. Example:
	 * definition "calls" against stored "Calls" returns "Calls"; definition "calls" against stored
	 * "drops" fails with updateField false and returns "drops" with true.
	 */
	private String validateFieldName(String sbhName, String defEntity, String defFieldName, String defFieldUUID, FieldInfo storedField, boolean updateField)
			throws SBHModelException {
		String simpleName = storedField.getFieldName();
		if (!simpleName.equalsIgnoreCase(defFieldName)) {
			if (defFieldName != null && defFieldName.length() > 0) {
				if (!updateField) {
					String defEntityStr = new LocalizedMessage("sbh.field.info", defEntity, defFieldName, defFieldUUID).getMessage();
					String dataBaseStr = new LocalizedMessage("sbh.field.info", defEntity, storedField.getFieldName(), defFieldUUID).getMessage();
					String message = new LocalizedMessage("sbh.field.mismatch", defEntityStr, dataBaseStr).getMessage();
					logger.info(message);
					throw new SBHModelException("sbh.validation.failed", new Object[] { sbhName, message }, null);
				}
				// else its fine. the stored field name is returned and
				// written out later
				logger.info("Updating fieldName from " + defFieldName + " to " + simpleName);
			}

		}
		return simpleName;
	}

	/**
	 * helper method to make sure that the tables from which this field is
	 * retrieved do not contain a secondary key column.
	 * 
	 * @param field
	 * @param sbhName
	 * @throws SBHModelException
	 */
	private void validateTables(FieldInfo field, String sbhName, WmProspectDictionary dictionary) throws SBHModelException {
		boolean isSecondaryKeyTable = false;
		// Every traffic table the field draws from is checked, and the first secondary-key table
		// stops the loop.
		ArrayList<String> trafficTables = field.getTrafficTables();
		try {
			java.util.Iterator<String> iter = trafficTables.iterator();
			while (iter.hasNext()) {
				String table = iter.next();

				// Uses the cached answer when present; otherwise the dictionary is asked once and
				// its answer stored.
				if (secondaryTableMap.containsKey(table))
					isSecondaryKeyTable = secondaryTableMap.get(table).booleanValue();
				else {
					isSecondaryKeyTable = dictionary.isSecondaryKeyTable(table);
					secondaryTableMap.put(table, isSecondaryKeyTable);
				}

				// The message names both the field and the offending table.
				if (isSecondaryKeyTable)
					throw new SBHModelException("sbh.validation.failed", new Object[] { sbhName, "[Field: " + field.getFieldName()
							+ " is based on a table: " + table + " containing secondary keys which is not supported]" }, null);
			}
		} catch (WmDictionaryException de) {
			// Dictionary errors become sbh.execution.exception, keeping only the message text as a
			// parameter.
			logger.error("validateTables() failed: " + de.getMessage());
			throw new SBHModelException("sbh.execution.exception", new Object[] { de.getMessage() }, null);
		}
	}

	/**
	 * Formats a determiner through the sbh.field.info message as entity, field name and TP field
	 * ID, for use as an error parameter.
	 */
	private String determinerToString(BusyHourDeterminer determiner) {
		return new LocalizedMessage("sbh.field.info", determiner.getEntity(), determiner.getFieldName(), determiner.getTpFieldId()).getMessage();
	}

	/**
	 * Builds a fresh StatusList with one Status for each daily, weekly and monthly status the DTO
	 * has, in that order, replacing any list already on def. Example: a record with only daily and
	 * monthly status yields two entries.
	 */
	private void populateStatus(BusyHourDefinitionType def, SBHDTO info) {
		StatusList statusList = new StatusList();
		if (info.getDailyStatus() != null) {
			Status daily = new Status();
			populateRunTypeStatus(def, info.getDailyStatus(), daily);
			statusList.addStatus(daily);
		}
		if (info.getWeeklyStatus() != null) {
			Status weekly = new Status();
			populateRunTypeStatus(def, info.getWeeklyStatus(), weekly);
			statusList.addStatus(weekly);
		}
		if (info.getMonthlyStatus() != null) {
			Status monthly = new Status();
			populateRunTypeStatus(def, info.getMonthlyStatus(), monthly);
			statusList.addStatus(monthly);
		}
		def.setStatusList(statusList);
	}

	/**
	 * Copies the interval and any non-null first-available, last-available and last-success
	 * values. It then builds a LastRun: start time and duration only when a start time exists, the
	 * result always, and the result text only when present.
	 */
	private void populateRunTypeStatus(BusyHourDefinitionType def, SBHStatusDTO statusDTO, Status status) {
		if (statusDTO == null) {
			return;
		}
		status.setInterval(statusDTO.getInterval());
		if (statusDTO.getFirstAvail() != null) {
			status.setFirstAvailable(statusDTO.getFirstAvail());
		}
		if (statusDTO.getLastAvail() != null) {
			status.setLastAvailable(statusDTO.getLastAvail());
		}
		if (statusDTO.getLastSuccessRun() != null) {
			status.setLastSuccessful(statusDTO.getLastSuccessRun());
		}
		// A LastRun is attached even when the record has no start time, so callers always find one
		// on each status.
		LastRun lastRun = new LastRun();
		if (statusDTO.getLastRunStart() != null) {
			lastRun.setStarttime(statusDTO.getLastRunStart());
			lastRun.setDuration(statusDTO.getLastRunSecs());
		}
		// Concatenation with an empty string turns the result into text, whatever its type.
		lastRun.setResult("" + statusDTO.getResult());
		if (statusDTO.getResultTxt() != null) {
			lastRun.setResulttxt(statusDTO.getResultTxt());
		}
		status.setLastRun(lastRun);
	}

	/**
	 * Decides whether two determiners name the same field. TP field IDs are compared, ignoring
	 * case, only when both are non-empty, and a mismatch returns false. Then entities must be both
	 * null (equal) or both non-null and exactly equal, and field names must be both null or equal.
	 * Example: IDs "ab" and "AB" with the same entity and field compare equal; equal entities with
	 * one field name null give false.
	 */
	private boolean compareDeterminers(BusyHourDeterminer det1, BusyHourDeterminer det2) {
		logger.debug("compareDeterminers() " + toString(det1) + " and " + toString(det2));

		if (det1.getTpFieldId() != null && det1.getTpFieldId().length() > 0) {
			if (det2.getTpFieldId() != null && det2.getTpFieldId().length() > 0) {
				if (!det1.getTpFieldId().equalsIgnoreCase(det2.getTpFieldId())) {
					logger.debug("compareDeterminers(): tp fields ids are not equal");
					return false;
				}
			}
		}

		// Two null entities count as equal without looking at field names.
		if (det1.getEntity() == null && det2.getEntity() == null) {
			return true;
		}
		if (det1.getEntity() != null && det2.getEntity() != null) {
			if (!det1.getEntity().equals(det2.getEntity())) {
				return false;
			}
			if (det1.getFieldName() == null && det2.getFieldName() == null) {
				return true;
			}
			if (det1.getFieldName() != null && det2.getFieldName() != null) {
				if (!det1.getFieldName().equals(det2.getFieldName())) {
					return false;
				}
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Debug form entity.field, [tpFieldId]; null parts print as "null" through string
	 * concatenation.
	 */
	private String toString(BusyHourDeterminer determiner) {
		return determiner.getEntity() + "." + determiner.getFieldName() + ", [" + determiner.getTpFieldId() + "]";
	}

	/**
	 * Replaces one stored definition after checking its focal entity and determiner against the
	 * stored copy; these are the values getSBHIdentifier hashes. The new definition is then
	 * validated with updateField false, given defaults, serialised and written. Entity tables,
	 * views and, optionally, KPIs are then aligned with its fields. A missing stored copy raises
	 * SBHNotFoundException. I/O, SQL, Castor and dictionary errors become sbh.update.failed.
	 * Nothing is committed here.
	 */
	private void updateSBH(Connection conn, int userID, BusyHourDefinitionType def, SBHConfig config, SBHUUIDResolver uuidResolver)

	throws SBHModelException, SBHNotFoundException {
		Exception caughtException = null;
		WmProspectDictionary dictionary = null;
		FieldHelper helper = null;
		try {
			dictionary = new WmProspectDictionary(conn);
			helper = new FieldHelper(conn, dictionary);
		} catch (SQLException sqle) {
			throw new SBHModelException("sbh.dictionary.helper.failed", new Object[] { "update" }, sqle);
		} catch (WmDictionaryException wde) {
			throw new SBHModelException("sbh.dictionary.helper.failed", new Object[] { "update" }, wde);
		}
		SBHDefinitionDAO definitionDAO = new SBHDefinitionDAO(conn);
		// The cast needs def to be a BusyHourDefinition instance; every caller passes elements
		// taken from a BusyHourDefinitionList.
		BusyHourDefinition updateDef = (BusyHourDefinition) def;
		String name = updateDef.getName();
		try {
			// Only the first stored match for the name is compared against.
			BusyHourDefinitionList existingBusyList = listSBH(conn, userID, name);
			if (existingBusyList == null || existingBusyList.getBusyHourDefinitionCount() <= 0) {
				throw new SBHNotFoundException(name);
			}
			BusyHourDefinition existingDef = existingBusyList.getBusyHourDefinition(0);
			String existFocal = existingDef.getFocalEntity();
			String updateFocal = updateDef.getFocalEntity();
			// The comparison is exact and case-sensitive.
			if (!existFocal.equals(updateFocal)) {
				logger.error("Failed to update SBH " + name + ". The focal entity has changed.");
				throw new SBHModelException("sbh.validation.focal.changed", new Object[] { name, existFocal, updateFocal }, null);
			}
			BusyHourDeterminer existDet = existingDef.getBusyHourDeterminer();
			BusyHourDeterminer updateDet = updateDef.getBusyHourDeterminer();
			if (!compareDeterminers(existDet, updateDet)) {
				logger.error("Failed to update SBH " + name + ". The determiner has changed.");
				throw new SBHModelException("sbh.validation.determiner.changed",
						new Object[] { name, determinerToString(updateDet), determinerToString(existDet) }, null);
			}

			// Validation runs after the identity checks, so a changed focal entity or determiner
			// is reported as such rather than as a field error.
			List fields = validateSBH(conn, dictionary, config, helper, updateDef, false);
			// Defaults are filled in before serialising, so the stored XML always carries
			// attributes, a rank count, a first-required date, and the disable and late-data
			// flags.
			setDefaults(updateDef);
			BusyHourDefinitionList busyList = new BusyHourDefinitionList();
			busyList.addBusyHourDefinition(updateDef);
			String definition = xmlHandler.modelToString(busyList);
			SBHDTO info = new SBHDTO();
			info.setSbhDefinition(definition);
			info.setSbhName(name);
			info.setUserID(userID);
			// The record is written before tables are verified. The shown callers roll back on
			// failure, which also discards this write.
			definitionDAO.updateSBHDefinition(info, conn);
			SBHDefinitionDDL definitionDDL = new SBHDefinitionDDL(conn, dictionary, helper);
			verifyEntityTables(conn, dictionary, updateDef, fields, definitionDDL, uuidResolver);

			// KPIs are provisioned only after tables and views exist for the fields.
			if (false == SBHConfig.getInstance().isKPIProvisioningDisabled()) {
				verifySBHKPIs(conn, def, fields);
				// let's schedule Dictionary Agent to run to ensure KPI
				// definitions added are started.
				try {
					new DataDictionaryAgentInvoker(conn).runDictionaryAgent();
				} catch (LocalizedException le) {
					LocalizedMessage msg = new LocalizedMessage("sbh.dictionary.agent.run.failed", new String[] { le.getLocalizedMessage() });
					logger.warn(msg.getMessage());
				}
			}
		} catch (IOException e) {
			caughtException = e;
		} catch (SQLException e) {
			caughtException = e;
		} catch (ValidationException e) {
			caughtException = e;
		} catch (MarshalException e) {
			caughtException = e;
		} catch (WmDictionaryException wde) {
			caughtException = wde;
		}

		if (caughtException != null) {
			logger.error("Failed to update SBH " + name, caughtException);
			throw new SBHModelException("sbh.update.failed", new Object[] { updateDef.getName(), caughtException.getLocalizedMessage() },
					caughtException);
		}

	}

	/**
	 * Creates one definition. A live record with the same name is handled by actionIfExists: fail
	 * with SBHAlreadyExistsException, skip, or take the update path. Otherwise the definition is
	 * validated, defaulted, serialised and stored: as a new record, or over a soft-deleted one,
	 * undeleted when identifiers match and deleted then recreated when they differ. Tables, views
	 * and optional KPIs are verified afterwards, and failures become sbh.import.create.failed.
	 */
	private void createSBH(Connection conn, WmProspectDictionary dictionary, SBHConfig config, FieldHelper helper, SBHDefinitionDAO definitionDAO,
			SBHDefinitionDDL definitionDDL, int userID, BusyHourDefinitionType def, SBHUUIDResolver uuidResolver)
			throws SBHModelException, SBHAlreadyExistsException {
		Exception caughtException = null;
		String sbhName = def.getName();
		try {
			// A record may be returned even when it is soft-deleted; isDeleted() tells the two
			// cases apart below.
			SBHDTO existingInfo = definitionDAO.selectSBHDefinition(sbhName, conn);
			if (existingInfo != null && !existingInfo.isDeleted()) {
				// Under ignore or update the method returns early, so validation and storage below
				// run only when there is no live record.
				if (actionIfExists == EXISTS_FAIL) {
					throw new SBHAlreadyExistsException(existingInfo.getSbhName());
				} else {
					if (actionIfExists == EXISTS_IGNORE) {
						logger.info(sbhName + " Already exists but action if exists is set to ignore");
						return;
					}
					if (actionIfExists == EXISTS_UPDATE) {
						logger.info(sbhName + " Already exists but action if exists is set to update. So we will attempt to update it");
						updateSBH(conn, userID, def, config, uuidResolver);
						return;
					}
				}
			}
			// Creation validates with updateField false, so a field name that disagrees with the
			// dictionary is an error rather than being rewritten.
			List fields = validateSBH(conn, dictionary, config, helper, def, false);
			setDefaults((BusyHourDefinition) def);
			BusyHourDefinitionList busyList = new BusyHourDefinitionList();
			busyList.addBusyHourDefinition((BusyHourDefinition) def);
			String definition = xmlHandler.modelToString(busyList);
			SBHDTO info = new SBHDTO();
			info.setSbhDefinition(definition);
			info.setSbhName(sbhName);
			info.setUserID(userID);
			// Reaching here with a non-null record means that record was soft-deleted.
			if (existingInfo == null) {
				// now safe to just create again
				definitionDAO.createSBHDefinition(info, conn);
			} else {
				// only undelete if the SBH Identifiers match
				String newSBHIdentifier = getSBHIdentifier((BusyHourDefinition) def);
				// A soft-deleted SBH with the same focal entity and determiner hashes to the same
				// identifier and is undeleted. Changing any of those changes the hash inputs, so
				// unless hashes collide the old record is removed for good.
				if (newSBHIdentifier.equals(existingInfo.getSBHIdentifier())) {
					logger.info("createSBH() soft deleted version of sbh " + sbhName + " with same identifier key - undeleting to rebind");
					definitionDAO.undeleteSBHDefinition(info, conn);
				} else {
					logger.info("createSBH() soft deleted version of sbh " + sbhName + " with different identifier key - delete and recreate");
					// if the identifiers do not match they we want this to be
					// treated as a completely different sbh so delete the old
					// one permanently and create the new one
					definitionDAO.deleteSBHDefinition(sbhName, conn);
					definitionDAO.createSBHDefinition(info, conn);
				}
			}
			// Tables and views are verified after the record is written, within the same
			// uncommitted transaction.
			verifyEntityTables(conn, dictionary, (BusyHourDefinition) def, fields, definitionDDL, uuidResolver);
			if (false == SBHConfig.getInstance().isKPIProvisioningDisabled()) {
				verifySBHKPIs(conn, def, fields);

				// let's schedule Dictionary Agent to run to ensure KPI
				// definitions added are started.
				try {
					new DataDictionaryAgentInvoker(conn).runDictionaryAgent();
				} catch (LocalizedException le) {
					LocalizedMessage msg = new LocalizedMessage("sbh.dictionary.agent.run.failed", new String[] { le.getLocalizedMessage() });
					logger.warn(msg.getMessage());
				}

			}
		} catch (IOException e) {
			caughtException = e;
		} catch (SQLException e) {
			caughtException = e;
		} catch (ValidationException e) {
			caughtException = e;
		} catch (MarshalException e) {
			caughtException = e;
		} catch (WmDictionaryException wmde) {
			caughtException = wmde;
		}

		if (caughtException != null) {
			logger.error("Failed to create SBH " + def.getName() + " " + caughtException.getMessage(), caughtException);
			throw new SBHModelException("sbh.import.create.failed", new Object[] { def.getName(), caughtException.getLocalizedMessage() },
					caughtException);
		}
		logger.info("Done with create");
	}

	/**
	 * Reloads run status for def from the store and replaces its status list in place; the
	 * definition text itself is not reread.
	 */
	public void refreshSBHHistory(Connection conn, int userID, BusyHourDefinition def) throws SBHModelException {
		if (logger.isInfoEnabled())
			logger.info("Refreshing SBH history");
		SBHDefinitionDAO definitionDAO = new SBHDefinitionDAO(conn);
		String name = def.getName();
		try {
			// The DTO is used only for its status parts.
			SBHDTO dto = definitionDAO.refreshSBHHistory(name, conn);
			populateStatus(def, dto);
		} catch (SQLException sqle) {
			logger.error("Failed to get updated history for " + name, sqle);
			throw new SBHModelException("sbh.refresh.history.error", new Object[] { name, sqle.getLocalizedMessage() }, sqle);
		}
	}

	/**
	 * For each field, resolves its UUID and table. Unless the field is a non-rollup peg field, it
	 * records the table under the field's focal entity and adds the column to the daily table and
	 * its weekly and monthly counterparts where missing. After all fields, the resolver is flushed
	 * and views are created over the collected entity-to-table mapping.
	 */
	private void verifyEntityTables(Connection conn, WmProspectDictionary dictionary, BusyHourDefinition def, List fields, SBHDefinitionDDL definitionDDL,
			SBHUUIDResolver uuidResolver) throws SQLException, WmDictionaryException, SBHModelException {

		HashMap entityTables = new HashMap();

		int size = fields.size();
		for (int i = 0; i < size; i++) {
			FieldInfo field = (FieldInfo) fields.get(i);

			// For non-rollup fields the focal entity is replaced temporarily; it is restored at
			// the end of each iteration.
			WmEntity originalFocalEntity = field.getFocalEntity();

			if (field.isRollup() == false) {
				// set the focal entity within so we do not have to pass this
				// around everywhere.
				field.setFocalEntity(field.getEntity());
			}

			// Assign a UUID and TableName to the field
			uuidResolver.resolve(field);

			WmEntity entity = field.getFocalEntity();
			// Per the log message, non-rollup peg fields do not map to an entity table column;
			// every other field does.
			if (field.isPeg() && field.isRollup() == false) {
				if (logger.isDebugEnabled()) {
					logger.debug("field " + field.prettyPrint() + " does not map to entity table column");
				}
			} else {
				List fieldEntityTableNames = new ArrayList();
				String dbhTable = field.getTableName();
				fieldEntityTableNames.add(dbhTable);
				// Mappings are keyed by entity name, so fields of one entity share one
				// EntityTablesMapping whose table list grows as fields are added.
				EntityTablesMapping mapping = (EntityTablesMapping) entityTables.get(entity.entityName());
				if (mapping == null) {
					mapping = new EntityTablesMapping(entity);
					entityTables.put(entity.entityName(), mapping);
				}
				mapping.addTables(fieldEntityTableNames);

				// Example: a daily table T yields three checks, on T, convertToWBH(T) and
				// convertToMBH(T), and each table gets the column added if it is absent.
				List sbhTableNames = new ArrayList();
				sbhTableNames.add(dbhTable);
				sbhTableNames.add(SBHNamingUtils.convertToWBH(dbhTable));
				sbhTableNames.add(SBHNamingUtils.convertToMBH(dbhTable));

				int tables = sbhTableNames.size();
				for (int j = 0; j < tables; j++) {
					String sbhTableName = (String) sbhTableNames.get(j);
					// Concatenation with an empty string passes the column name as text.
					if (definitionDDL.verifyFieldExists(sbhTableName, "" + field.getColumnName()) == false) {
						logger.info("While creating view for SBH " + def.getName() + " found field " + field.getFieldName() + " of table " + sbhTableName
								+ " does not exist.");
						definitionDDL.addField(sbhTableName, field);
					}
				}
			}
			// Restored for every field, including peg fields that skipped the table work.
			field.setFocalEntity(originalFocalEntity);
		}

		// The resolver is flushed once, after every field has been resolved and before the views
		// are created.
		uuidResolver.flush();
		definitionDDL.createEntityViews(conn, entityTables);
	}

	/**
	 * A null or empty field list skips provisioning. Otherwise all fields, determiner first when
	 * they come from validateSBH, are handed to SBHKPIProvisioner as an array.
	 */
	private void verifySBHKPIs(Connection conn, BusyHourDefinitionType bhDefinition, List fields) throws SBHModelException {
		if (fields == null || fields.size() == 0) {
			// --> prevent runtime NPE
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("SBHModelManager.verifySBHKPIs(" + "BusyHourDefinitionType [" + bhDefinition.getName() + "], " + "FieldInfo x " + fields.size()
					+ ")...");
		}

		SBHKPIProvisioner kpiProvisioner = new SBHKPIProvisioner(conn);
		kpiProvisioner.provisionKPIs(bhDefinition, (FieldInfo[]) fields.toArray(new FieldInfo[fields.size()]));
		if (logger.isDebugEnabled()) {
			logger.debug("SBHModelManager.verifySBHKPIs() finished.");
		}
	}

	/**
	 * Drops the daily, weekly and monthly views for sbhName in that order. interval tracks the
	 * current step, so a failure names the view that could not be dropped, and views already
	 * dropped stay dropped.
	 */
	private void deleteViews(SBHDefinitionDDL definitionDDL, int userID, String sbhName) throws SBHModelException {
		BusyHourInterval interval = BusyHourInterval.DAILY;
		try {
			definitionDDL.deleteView(sbhName, interval);
			interval = BusyHourInterval.WEEKLY;
			definitionDDL.deleteView(sbhName, interval);
			interval = BusyHourInterval.MONTHLY;
			definitionDDL.deleteView(sbhName, interval);
		} catch (SQLException e) {
			logger.error("Failed to delete SBH views for " + sbhName, e);
			throw new SBHModelException("sbh.create.view.failed", new Object[] { interval, sbhName, e.getLocalizedMessage() }, e);
		}

	}

	/**
	 * Fills in missing attributes in place: an attributes object, a rank count of
	 * RankType.VALUE_1, a first-required date, disable false and calculate-late-data true. Values
	 * already present are kept.
	 */
	private void setDefaults(BusyHourDefinition def) {
		BusyHourAttributes attrs = def.getBusyHourAttributes();
		if (attrs == null) {
			attrs = new BusyHourAttributes();
			def.setBusyHourAttributes(attrs);
		}

		if (attrs.getRankCount() == null) {
			attrs.setRankCount(RankType.VALUE_1);// 1
		}
		// A date whose century and year are both 0 is treated as unset, the same as null.
		if (attrs.getFirstRequired() == null
				|| ((attrs.getFirstRequired().getCentury() == 0) && (attrs.getFirstRequired()
						.getYear() == 0))) {
			// The default is midnight on the first day of the current month in the default time
			// zone. A call at 14:30 on any day yields 00:00:00.000 on the 1st of that month.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.DAY_OF_MONTH, 1);

			attrs.setFirstRequired(new Date(cal.getTimeInMillis()));
		}

		// The has-checks tell an unset flag apart from one explicitly set to false.
		if (!attrs.hasDisable()) {
			attrs.setDisable(false);
		}

		if (!attrs.hasCalculateLateData()) {
			attrs.setCalculateLateData(true);
		}
	}

	/**
	 * Sets how createSBH treats a live record with the same name. The value is expected to be
	 * EXISTS_FAIL, EXISTS_IGNORE or EXISTS_UPDATE, and it applies to every later create call on
	 * this manager.
	 */
	public void setActionIfExists(int actionID) {
		this.actionIfExists = actionID;
	}

	/*
	 * The SBHIdentifer key is determined by a hash value against the SBH Focal
	 * entity(string value), the Determiner entity(string value and hashcode),
	 * Determiner field(string value and hashcode) and the hashcode of the
	 * field's UUID value if present. If any of the values used in the hashcode
	 * change we should treat the SBH as a completely seperate definition.
	 */
	public String getSBHIdentifier(BusyHourDefinition sbhDefinition) {

		// The focal entity, determiner entity and determiner field name must all be non-null,
		// since hashCode is called on each.
		BusyHourDeterminer determiner = sbhDefinition.getBusyHourDeterminer();

		String hashKey = "";
		// The hash codes are joined with "-" into a string such as "h1-h2-h3". The result is that
		// string's own hash code as decimal text, which may be negative.
		hashKey = hashKey + sbhDefinition.getFocalEntity().hashCode() + "-" + determiner.getEntity().hashCode();
		hashKey = hashKey + "-" + determiner.getFieldName().hashCode();
		// A null TP field ID leaves its part out of the key.
		if (determiner.getTpFieldId() != null) {
			hashKey = hashKey + "-" + determiner.getTpFieldId().hashCode();
		}

		return hashKey.hashCode() + "";
	}

}
