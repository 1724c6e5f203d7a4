/*
 * Holds the stored busy hour calculator's settings in one shared instance. The settings come from
 * a properties file under the directory named by a system property, plus an optional second file
 * that supplies tablespace names. getInstance builds the instance on first use and rebuilds it
 * whenever the file's modification time is newer than the time recorded at the last load. Both
 * constructors pass their properties to init, which parses each key, fills in defaults and sends
 * numeric values through range-checking setters that throw IllegalArgumentException. The test
 * hooks replace the instance directly, and the properties-based hook also turns off the timestamp
 * check.
 */
package com.valvalia.enterprise.sbh.conf;

import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.watchmark.common.util.LocalizedMessage;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * 
 * Encapsulation for configuration propertiees for Stored Busy Hour calculator
 */
public class SBHConfig {
	/**
	 * Shared instance, replaced by getInstance on reload and by either test hook.
	 */
	private static SBHConfig instance = null;
	/**
	 * When false, getInstance skips the timestamp check and keeps the current instance; only
	 * initializeForTest(Properties, Properties) clears it, and nothing shown sets it back to true.
	 */
	private static boolean lookForFileTimestamp = true;
	/**
	 * init overwrites this from its key, and a missing key gives true, so this initializer only
	 * matters for instances that never ran init.
	 */
	private boolean failOneFailAll = false; 
	private boolean validate;
	private boolean createDailyView = true;
	private boolean createWeeklyView = true;
	private boolean createMonthlyView = true;
	private String executionGrouper = "";
	private int numExecutionThreads = 1;
	/**
	 * Stays 0 when the configuration has no value for it, because the setter accepts only 1 to
	 * 3600 and init skips it for a missing key.
	 */
	private int minimumDataAvailability = 0;
	/**
	 * Late-data recalculation thresholds for the three intervals; their setters keep each one
	 * within 0 to 100.
	 */
	private int minLataDataRecalcDaily =0;	
	private int minLataDataRecalcWeekly=0;
	private int minLataDataRecalcMonthly=0;
	private int entityTableColumns = 0;
	private int mergeValueCount = 0;
	private String DAAccessClass;
	private String dailyTableSpace = null;
	private String weeklyTableSpace = null;
	private String monthlyTableSpace = null;	
	private int kpisPerReport = 0;
	private boolean isPDEEnabled = false;
	private int pdeResultsBatchSize = 100;
	private boolean useDummyPDEResultHandler = false;
	private boolean runDailyOnly = false;
	/**
	 * Null until init runs; after that it is never null, because resolve throws rather than
	 * returning null.
	 */
	private SBHCalculationMode calculationMode = null;
	private SlidingMode slidingMode = null;
	/**
	 * Extra settings passed on as a group; init copies the optional fetch-size key into it under
	 * the same name.
	 */
	private Properties pdeProperties = new Properties();
	private boolean isVendorFilterEnabled =true;
	
	 public  boolean isVendorFilterEnabled() {
		return isVendorFilterEnabled;
	}

	public  void setVendorFilterEnabled(boolean isVendorFilterEnabled) {
		this.isVendorFilterEnabled = isVendorFilterEnabled;
	}

	private boolean isCommitAfterClearTables = true;


	public boolean isCommitAfterClearTables() {
		return isCommitAfterClearTables;
	}

	public  void setCommitAfterClearTables(boolean isCommitAfterClearTables) {
		this.isCommitAfterClearTables = isCommitAfterClearTables;
	}

	public SBHCalculationMode getCalculationMode() {
		return calculationMode;
	}

	public  void setSBHCalculationMode(SBHCalculationMode mode) {
		calculationMode = mode;
	}

	public SlidingMode getSlidingMode() {
		return slidingMode;
	}

	public void setSlidingMode(SlidingMode mode) {
		this.slidingMode = mode;
	}
	
	
	public int getCalculateLateData() {
		return calculateLateData;
	}


	/**
	 * Codes stored in calculateLateData: init maps "enable" to 0, "disable" to 1, and any other
	 * text, including a missing key, to 2.
	 */
	public static int LATEDATE_ENABLED = 0;
	public static int LATEDATE_DISABLED = 1;
	public static int LATEDATE_INDIVIDUAL = 2;
	
	private int calculateLateData = LATEDATE_INDIVIDUAL;

	
	
	public void setCalculateLateData(int calculateLateData) {
		this.calculateLateData = calculateLateData;
	}

	public int getNumExecutionThreads() {
		return numExecutionThreads;
	}

	public void setNumExecutionThreads(int numExecutionThreads) {
		this.numExecutionThreads = numExecutionThreads;
	}

	public String getExecutionGrouper() {
		return executionGrouper;
	}

	public void setExecutionGrouper(String executionGrouper) {
		this.executionGrouper = executionGrouper;
	}

	/**
	 * Modification time of the config file at the last successful load, or -1 before any load; the
	 * properties-based constructor leaves it unchanged.
	 */
	private static long lastModified = -1;
	/**
	 * Gets the name of the config file
	 * @return the name of the config file
	 */
	public static String getSBHConfigFileName() {
		return SBH_CONFIG_FILE;
	}
	
	/**
	 * Built once when the class loads; if the system property is unset, string concatenation
	 * produces a path beginning with "null".
	 */
	private static final String SBH_CONFIG_FILE = System.getProperty("virtuo.home") + "/conf/storedbusyhour/default.properties";
	
	/**
	 * verfies if the file has changed
	 * @param	fileName	the name of the file to check
	 * @return	true if the file has changed
	 */
	private static boolean hasBeenModified(String fileName) {
		try {
			// File.lastModified returns 0 for a missing file, so after a real load deleting the
			// file does not count as a change. For example, a load recorded at 1000 and an edit at
			// 2000 gives true, and the next getInstance reloads.
			return new File(fileName).lastModified() > lastModified;
		} catch(Exception e) {
			throw new RuntimeException("could not check timestamp for file: " + fileName, e);
		}
	}
	/**
	 * constructor for creating the singleton instance from the config file
	 */
	private SBHConfig() {
	    // Same path as SBH_CONFIG_FILE, built again from the system property at construction time.
	    String fileName = System.getProperty("virtuo.home") + "/conf/storedbusyhour/default.properties";
	    Properties properties = new Properties();
	    try {
	        File f = new File(fileName);
	        try (FileInputStream stream = new FileInputStream(f)) {
	            properties.load(stream);
	        }
	        // The timestamp is recorded only after the file parsed without error, so a failed load
	        // keeps the earlier value and a later getInstance tries again.
	        lastModified = f.lastModified();
		} catch (Exception e) {
			e.printStackTrace();
			// Any read failure becomes an IllegalStateException carrying the path and the original
			// message; the stack trace is printed first.
			throw new IllegalStateException("Failed to load sbh configuration from " + fileName + " " + e.getMessage());
		}
		    
		String vmmFileName = System.getProperty("virtuo.home") + "/conf/vmm/default.properties";
		Properties vmmProperties = new Properties();
		// The VMM file is optional: without it the tablespace names take their defaults.
		File vmmFile = new File(vmmFileName);
		// A missing VMM file is allowed, but a file that exists and cannot be read stops
		// construction.
		if (vmmFile.exists()) {
			try (FileInputStream stream = new FileInputStream(vmmFile)) {
				vmmProperties.load(stream);
			} catch (Exception e) {
				throw new IllegalStateException("Failed to load vmm configuration from " + vmmFileName + " " + e.getMessage());
			}
		}
		
		init(properties, vmmProperties);
	}
	
	/**
	 * Assigns all fields while holding this instance's lock. Parsing errors such as
	 * NumberFormatException propagate and abort construction.
	 */
	private void init(Properties properties, Properties vmmProperties) {
		synchronized (this) {				
			// Only the exact lowercase text "true" enables it; "TRUE" or "yes" gives false.
			String failOnError = properties.getProperty("valvalia.sbh.update.failonefailall", "true");
			if (failOnError.equals("true")) {
				this.failOneFailAll = true;
			}else {
				this.failOneFailAll = false;
			}
			
			String prop = properties.getProperty("valvalia.sbh.update.validate", "true");
			if (prop.equals("true")) {
				this.validate = true;
			}else {
				this.validate = false;
			}
			
			// Compared case-sensitively, so "Enable" falls through to the individual setting.
			prop = properties.getProperty("valvalia.sbh.calculatelatedata","individual");
			if (prop.equals("enable")) {
				this.calculateLateData = LATEDATE_ENABLED;
			} else if (prop.equals("disable")) {
				this.calculateLateData = LATEDATE_DISABLED;
			} else {
				this.calculateLateData = LATEDATE_INDIVIDUAL;
			}
						
			prop = properties.getProperty("valvalia.sbh.grouper", "");
			this.executionGrouper = prop;

			prop = properties.getProperty("valvalia.sbh.numthreads", "1");
			// Parsed without trimming, so a value with surrounding spaces such as " 4" throws
			// NumberFormatException.
			this.numExecutionThreads = Integer.valueOf(prop).intValue();
			
			// Without the key the minimum keeps its default of 0, which the setter would refuse.
			prop = properties.getProperty("valvalia.sbh.minimum.data.availability");
			if (prop != null) {
				// The value is trimmed and must be 1 to 3600, otherwise the setter throws.
				setMinimumDataAvailability(Integer.valueOf(prop.trim()));
			}
			
			prop = properties.getProperty("valvalia.sbh.latedata.threshold.daily", "0");			
			// A missing key becomes 0, which the setter accepts; values must be 0 to 100.
			setMinLataDataRecalcDaily(Integer.valueOf(prop.trim()));
			
			prop = properties.getProperty("valvalia.sbh.latedata.threshold.weekly", "0");			
			setMinLataDataRecalcWeekly(Integer.valueOf(prop.trim()));			

			prop = properties.getProperty("valvalia.sbh.latedata.threshold.monthly", "0");			
			setMinLataDataRecalcMonthly(Integer.valueOf(prop.trim()));			
			
			prop = properties.getProperty("sbh.datavailaccess.class", "com.valvalia.enterprise.sbh.service.DataAvailabilityAccessImpl");			
			this.DAAccessClass = prop;
			
			prop = properties.getProperty("valvalia.sbh.entity.table.columns", "300");			
			// The default of 300 lies inside the setter's 5 to 1000 range.
			setEntityTableColumns(Integer.valueOf(prop.trim()));			
			
			// No default is given for this key, so the configuration must supply a value from 1 to
			// 900.
			prop = properties.getProperty("valvalia.sbh.kpis.per.report");
			setKpisPerReport(Integer.valueOf(prop.trim()));			
			
			prop = properties.getProperty("valvalia.sbh.merge.values", "300");			
			// The default of 300 lies inside the setter's 5 to 900 range.
			setMergeValueCount(Integer.valueOf(prop.trim()));			
			
			prop = vmmProperties.getProperty("valvalia.vmm.tablespace.dbhdata", "TRAFFIC_SMALL");			
			// Tablespace names are trimmed and default to the same name for all three intervals
			// when the VMM file or key is absent.
			setDailyTableSpace(prop.trim());			
			
			prop = vmmProperties.getProperty("valvalia.vmm.tablespace.wbhdata", "TRAFFIC_SMALL");			
			setWeeklyTableSpace(prop.trim());			
			
			prop = vmmProperties.getProperty("valvalia.vmm.tablespace.mbhdata", "TRAFFIC_SMALL");			
			setMonthlyTableSpace(prop.trim());			
			
			prop = properties.getProperty("com.ibm.tivoli.tnpmw.sbh.pde.enable");
			if (prop != null) {
				// Boolean.valueOf gives true only for "true" in any letter case; any other text
				// gives false. A missing key keeps the field's initial value.
				setPDEEnabled(Boolean.valueOf(prop));
			}
			
			prop = properties.getProperty("com.ibm.tivoli.tnpmw.sbh.pde.results.batchsize");
			if (prop != null) {
				// Not range-checked and not trimmed; a missing key keeps the default of 100.
				setPdeResultsBatchSize(Integer.valueOf(prop));
			}
						
			prop = properties.getProperty("com.ibm.tivoli.tnpmw.sbh.pde.results.do.nothing");
			if (prop != null) {
				setUseDummyPDEResultHandler(Boolean.valueOf(prop));
			}
			
			prop = properties.getProperty("com.ibm.tivoli.tnpmw.sbh.pde.daily.only");
			if (prop != null) {
				setRunDailyOnly(Boolean.valueOf(prop));
			}
			
			prop = properties.getProperty("com.ibm.tivoli.tnpmw.sbh.busyhourmode");			
			// The key is required: resolve throws for null or unknown text, which aborts
			// construction.
			calculationMode = SBHCalculationMode.resolve(prop);
			
			prop = properties.getProperty("com.ibm.tivoli.tnpmw.sbh.slidingmode");			
			// Also required, with the same failure for null or unknown text.
			slidingMode = SlidingMode.resolve(prop);
			
			prop = properties.getProperty("com.ibm.tivoli.tnpmw.sbh.pde.vendor.filter");
			if (prop != null) {
				setVendorFilterEnabled(Boolean.valueOf(prop));
			}
			
			
			prop = properties.getProperty("com.ibm.tivoli.tnpmw.sbh.commit.after.clear.tables");
			if (prop != null) {
				setCommitAfterClearTables(Boolean.valueOf(prop));
			}
						
			// optional PDE accessor fetch size, passed on as a PDE property
			prop = properties.getProperty("com.ibm.tivoli.tnpmw.sbh.pde.accessor.fetchsize");
			if (prop != null) {
				// Passed on unparsed, as the raw string.
				setPDEProperty("com.ibm.tivoli.tnpmw.sbh.pde.accessor.fetchsize", prop);
			}
			
		}// end sync 
	}

	/*
	 * 
	 * Helper method for junit test setup. This allows the use of mock instances
	 * populated from test properties; the config file timestamp is no longer checked.
	 */
	public static void initializeForTest(Properties properties, Properties vmmProperties) {
		// The flag is cleared before the instance is built, and lastModified stays as it was, so
		// later getInstance calls return this test instance unchanged.
		lookForFileTimestamp = false;
		instance = new SBHConfig(properties, vmmProperties);
		System.out.println("SBHConfig initialized for test");
	}
	
	/*
	 * 
	 * Helper method for junit test setup. Re-reads the configuration from the config file.
	 */
	public static void initializeForTest() {
		// Loads from the real file and records its timestamp; lookForFileTimestamp keeps whatever
		// value it already has.
		instance = new SBHConfig();
	}
	
	 // do not set lastModified
	private SBHConfig(Properties properties,Properties vmmProperties) {
		// Reads neither file and leaves lastModified unchanged.
		init(properties, vmmProperties);
	}

	/**
	 * helper method to get a reference to the configuration
	 * @return the SBHConfig instance
	 */
	public static synchronized SBHConfig getInstance(){
		// Short-circuit order matters: when the flag is false the file is not consulted at all. If
		// a rebuild throws, the assignment does not happen and the previous instance stays in
		// place for the next call.
		if (instance == null || (lookForFileTimestamp && hasBeenModified(getSBHConfigFileName()))) {
			instance = new SBHConfig(); 
		}
		return instance;
	}

    /**
     * Method checks to see if any of the units fail the update the update fails
     * @return fail one fail all
     */
    public boolean isFailOneFailAll() {
        return failOneFailAll;
    }

    /**
     * Sets the fail one fail all flag
     * @param failoneFailAll the fail one fail all check
     */
    public void setFailOneFailAll(boolean failoneFailAll) {
        this.failOneFailAll = failoneFailAll;
    }

    /**
     * Flags if the inputs are validated
     */
    public boolean isValidate() {
        return validate;
    }

    /**
     * Flags is the inputs are validated
     * @param validate the validation flag
     */
    public void setValidate(boolean validate) {
        this.validate = validate;
    }
    
    public boolean isCreateDailyView() {
        return createDailyView;
    }
    public void setCreateDailyView(boolean createDailyView) {
        this.createDailyView = createDailyView;
    }
    
    public boolean isCreateMonthlyView() {
        return createMonthlyView;
    }
    public void setCreateMonthlyView(boolean createMonthlyView) {
        this.createMonthlyView = createMonthlyView;
    }
    
    public boolean isCreateWeeklyView() {
        return createWeeklyView;
    }
    public void setCreateWeeklyView(boolean createWeeklyView) {
        this.createWeeklyView = createWeeklyView;
    }
	public int getMinimumDataAvailability() {
		return minimumDataAvailability;
	}
	
	public int getMinLataDataRecalcDaily() {
		return minLataDataRecalcDaily;
	}
	public void setMinLataDataRecalcDaily(int minLataDataRecalcDaily) {
		// Inclusive range 0 to 100: 100 is accepted and 101 or -1 throws, with the interval named
		// in the message.
		if (minLataDataRecalcDaily < 0 || minLataDataRecalcDaily > 100) {
			LocalizedMessage message = 
        		new LocalizedMessage("sbh.config.invalid.recalc",
                               new Object[] {BusyHourInterval.DAILY,new Integer(minLataDataRecalcDaily)}
                               ); //$NON-NLS-1$
			throw new IllegalArgumentException(message.getMessage());
		}  

		this.minLataDataRecalcDaily=minLataDataRecalcDaily;
	}
	
	public int getMinLataDataRecalcMonthly() {
		return minLataDataRecalcMonthly;
	}

	public void setMinLataDataRecalcMonthly(int minLataDataRecalcMonthly) {
		if (minLataDataRecalcMonthly < 0 || minLataDataRecalcMonthly > 100) {
			LocalizedMessage message = 
        		new LocalizedMessage("sbh.config.invalid.recalc",
                               new Object[] {BusyHourInterval.MONTHLY,new Integer(minLataDataRecalcMonthly)}
                               ); //$NON-NLS-1$
			throw new IllegalArgumentException(message.getMessage());
		}  

		this.minLataDataRecalcMonthly=minLataDataRecalcMonthly;
	}

	public int getMinLataDataRecalcWeekly() {
		return minLataDataRecalcWeekly;
	}

	public void setMinLataDataRecalcWeekly(int minLataDataRecalcWeekly) {
		if (minLataDataRecalcWeekly < 0 || minLataDataRecalcWeekly > 100) {
			LocalizedMessage message = 
        		new LocalizedMessage("sbh.config.invalid.recalc",
                               new Object[] {BusyHourInterval.WEEKLY,new Integer(minLataDataRecalcWeekly)}
                               ); //$NON-NLS-1$
			throw new IllegalArgumentException(message.getMessage());
		}  

		this.minLataDataRecalcWeekly=minLataDataRecalcWeekly;
	}

	public void setMinimumDataAvailability(int minimum) {
		// Inclusive range 1 to 3600: zero and negatives throw, as does 3601.
		if(minimum > 3600 || minimum <= 0) {
			LocalizedMessage message = 
		        		new LocalizedMessage("sbh.config.invalid.minimum",
		                               new Object[] {new Integer(minimum)}
		                               ); //$NON-NLS-1$
		        throw new IllegalArgumentException(message.toString());			
		}
		
		this.minimumDataAvailability = minimum;
	}
	
	public String getDAAccessClass() {
		return DAAccessClass;
	}

	public void setDAAccessClass(String accessClass) {
		this.DAAccessClass = accessClass;
	}

	public int getMergeValueCount() {
		return mergeValueCount;
	}

	public void setMergeValueCount(int mergeValueCount) {
		// Inclusive range 5 to 900: 4 and 901 throw.
		if(mergeValueCount > 900 || mergeValueCount < 5) {
			LocalizedMessage message = 
		        		new LocalizedMessage("sbh.config.invalid.mergecount",
		                               new Object[] {new Integer(mergeValueCount)}
		                               ); //$NON-NLS-1$
		        throw new IllegalArgumentException(message.toString());			
		}
		this.mergeValueCount = mergeValueCount;
	}

	
	public int getKpisPerReport() {
		return kpisPerReport;
	}
	public void setKpisPerReport(int kpisPerReport) {
		// Inclusive range 1 to 900: 0 and 901 throw.
		if(kpisPerReport > 900 || kpisPerReport < 1) {
			LocalizedMessage message = 
		        		new LocalizedMessage("sbh.config.invalid.kpisperreport",
		                               new Object[] {new Integer(kpisPerReport)}
		                               ); //$NON-NLS-1$
		        throw new IllegalArgumentException(message.toString());			
		}
		this.kpisPerReport = kpisPerReport;
	}
	
	public int getEntityTableColumns() {
		return entityTableColumns;
	}

	public void setEntityTableColumns(int entityTableColumns) {
		// Inclusive range 5 to 1000: 4 and 1001 throw.
		if(entityTableColumns > 1000 || entityTableColumns < 5) {
			LocalizedMessage message = 
		        		new LocalizedMessage("sbh.config.invalid.entitycols",
		                               new Object[] {new Integer(entityTableColumns)}
		                               ); //$NON-NLS-1$
		        throw new IllegalArgumentException(message.toString());			
		}
		this.entityTableColumns = entityTableColumns;
	}
	
	public String getDailyTableSpace() {
		return dailyTableSpace;
	}

	public void setDailyTableSpace(String dailyTableSpace) {
		this.dailyTableSpace = dailyTableSpace;
	}


	public String getMonthlyTableSpace() {
		return monthlyTableSpace;
	}

	public void setMonthlyTableSpace(String monthlyTableSpace) {
		this.monthlyTableSpace = monthlyTableSpace;
	}

	public String getWeeklyTableSpace() {
		return weeklyTableSpace;
	}

	public void setWeeklyTableSpace(String weeklyTableSpace) {
		this.weeklyTableSpace = weeklyTableSpace;
	}

	public boolean isPDEEnabled() {
		return isPDEEnabled;
	}

	public void setPDEEnabled(boolean enabled) {
		this.isPDEEnabled = enabled;
	}

	public int getPdeResultsBatchSize() {
		return pdeResultsBatchSize;
	}

	public void setPdeResultsBatchSize(int pdeResultsBatchSize) {
		// Any int is stored, including zero or negative values.
		this.pdeResultsBatchSize = pdeResultsBatchSize;
	}

	public boolean isUseDummyPDEResultHandler() {
		return useDummyPDEResultHandler;
	}

	public void setUseDummyPDEResultHandler(boolean useDummyPDEResultHandler) {
		this.useDummyPDEResultHandler = useDummyPDEResultHandler;
	}

	public boolean isRunDailyOnly() {
		return runDailyOnly;
	}

	public void setRunDailyOnly(boolean runDailyOnly) {
		this.runDailyOnly = runDailyOnly;
	}

	static public enum SBHCalculationMode {
		SLIDING,
		NONSLIDING,
		INDIVIDUAL;
		
		/**
		 * Matching ignores case, so "Sliding" and "SLIDING" both give SLIDING. Null matches
		 * nothing, because equalsIgnoreCase(null) is false, and so it throws.
		 */
		public static SBHCalculationMode resolve(String mode) {
			if ("sliding".equalsIgnoreCase(mode)) {
				return SLIDING;
			}else if ("nonsliding".equalsIgnoreCase(mode)) {
				return NONSLIDING;
			}else if ("individual".equalsIgnoreCase(mode)) {
				return INDIVIDUAL;
			}else {
				throw new IllegalArgumentException("Cannot resolve mode "+mode+" supported modes are sliding, nonsliding or individual");
			}
		}

		/**
		 * True only for SLIDING; NONSLIDING and INDIVIDUAL both return false.
		 */
		public boolean isGlobalSliding() {
			return (this == SLIDING);
		}
		
		public boolean isIndividual() {
			return (this == INDIVIDUAL);
		}
	}

	static public enum SlidingMode {
		FIFTEEN_MINUTE,
		RAW;
		
		/**
		 * Accepts "15minute" or "raw", ignoring case; null or any other text throws
		 * IllegalArgumentException.
		 */
		public static SlidingMode resolve(String mode) {
			if ("15minute".equalsIgnoreCase(mode)) {
				return FIFTEEN_MINUTE;
			}else if ("raw".equalsIgnoreCase(mode)) {
				return RAW;
			}else {
				throw new IllegalArgumentException("Cannot resolve mode "+mode+" supported modes are fifteen minute, raw");
			}
		}
	}
	
	/**
	 * Not read from any file; it stays false unless the setter changes it.
	 */
	private boolean disableKPIProvisioning = false;
	public boolean isKPIProvisioningDisabled() {
		return disableKPIProvisioning;
	}

	/**
	 *  Enables or disables KPI provisioning.
	 */
	public void setDisableKPIProvisioning(boolean disable) {
		this.disableKPIProvisioning = disable;
	}

	public void setPDEProperty(String property, String val) {
		// Properties.setProperty rejects a null key or value with a NullPointerException.
		pdeProperties.setProperty(property, val);
	}
	
	/**
	 * Returns the field itself rather than a copy, so changes made by callers are seen by every
	 * user of this instance.
	 */
	public Properties getPDEProperties() {
		return pdeProperties;
	}
}
