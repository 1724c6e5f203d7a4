/*
 * Carries one SBH definition between the database and its callers. SBHDefinitionDAO copies the
 * sbh_definition columns into it and then passes it to SBHHistoryDAO.readHistory with the same
 * connection. Apart from field access, it only parses the deleted flag from text and builds a
 * toString line. Its fields are mutable and have no synchronization.
 */
package com.valvalia.enterprise.sbh.model.persist;

import com.watchmark.common.logging.LogHelper;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Container class for holding SBH information
 */
public class SBHDTO {
	@SuppressWarnings("unused")
	private static final Logger logger =  LogHelper.getLogger(SBHDTO.class);
    private String sbhName = "" ;
    private String sbhDefinition = "";
    /**
     * A value of -1 in userID or sbhID means the field was never set from a row. A DTO built by
     * refreshSBHHistory keeps these defaults, with name "" and id -1.
     */
    private int userID = -1 ;
    private long sbhID  = -1;
    private Object sbhModel;
	private boolean enabled = false;
	private java.util.Date lastUpdated;
    /**
     * The status fields stay null until a setter fills them, so callers must check each period for
     * null before use.
     */
    private SBHStatusDTO dailyStatus = null;
    private SBHStatusDTO weeklyStatus = null;
    private SBHStatusDTO monthlyStatus = null;
    private boolean isDeleted = false;
	
    private String sbhIdentifier = null;
 

    public String getSbhName() {

        return sbhName;
    }

    /**
     * @param sbhName acts as the unique identification
     */
    public void setSbhName(String sbhName) {

        this.sbhName = sbhName;
    }

    public String getSbhDefinition() {

        return sbhDefinition;
    }

    public void setSbhDefinition(String sbhDefinition) {

        this.sbhDefinition = sbhDefinition;
    }

    public long getSbhID() {

        return sbhID;
    }

    public void setSbhID(long sbhID) {

        this.sbhID = sbhID;
    }

    public int getUserID() {

        return userID;
    }

    public void setUserID(int userID) {

        this.userID = userID;
    }

    public Object getSbhModel() {

        return this.sbhModel;
    }



    public void setSbhModel(Object sbhModel) {

        this.sbhModel = sbhModel;
    }

    public boolean isEnabled() {

		return enabled;
	}

	public void setEnabled(boolean enabled) {

		this.enabled = enabled;
	}

	public java.util.Date getLastUpdated() {

		return lastUpdated;
	}

	public void setLastUpdated(java.util.Date lastUpdated) {

		this.lastUpdated = lastUpdated;
	}

	public SBHStatusDTO getDailyStatus() {

		return dailyStatus;
	}

	public void setDailyStatus(SBHStatusDTO dailyStatus) {

		this.dailyStatus = dailyStatus;
	}
	
	public SBHStatusDTO getMonthlyStatus() {

		return monthlyStatus;
	}

	public void setMonthlyStatus(SBHStatusDTO monthlyStatus) {

		this.monthlyStatus = monthlyStatus;
	}

	public SBHStatusDTO getWeeklyStatus() {

		return weeklyStatus;
	}

	public void setWeeklyStatus(SBHStatusDTO weeklyStatus) {

		this.weeklyStatus = weeklyStatus;
	}
	
	public void setIsDeleted(boolean deleted) {
		this.isDeleted = deleted;
	}
	
	/**
	 * Matches the database flag without regard to case, so "Y" and "y" give true and "N" or any
	 * other text gives false. A null flag throws NullPointerException.
	 */
	public void setIsDeleted(String flag) {
		this.isDeleted = flag.equalsIgnoreCase("Y");
	}

	public boolean isDeleted() {
		return this.isDeleted;
	}
	
	public void setSBHIdentifier(String identifier) {
		this.sbhIdentifier = identifier;
	}
	
	public String getSBHIdentifier() {
		return this.sbhIdentifier;
	}	

	/**
	 * With name Daily, id 7 and no identifier, this gives "Daily, id: 7, identifier: null, is
	 * deleted? false".
	 */
	public String toString() {
		return this.sbhName + ", id: " + this.sbhID + ", identifier: " +
				this.sbhIdentifier + ", is deleted? " + this.isDeleted;
	}
}
