/*
 * Runs the stored busy hour definitions named by the search key over a period, then lists them in
 * detail. It opens a session and hands the test.now and test.sbh.loadlatedata values to the
 * session as system properties. It then builds the period from the start and end dates and calls
 * runSBH. Finally it delegates to the inherited listing in detail mode, so the output shows each
 * definition's status after the run.
 */
package com.valvalia.enterprise.sbh.model.tasks;

import com.valvalia.enterprise.sbh.SBHSession;
import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.watchmark.common.util.LocalizedMessage;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
* ExecuteStoredBusyHourTask is a class that implements the execute task for stored 
* BusyHour instances.
*/
@SuppressWarnings("unused")
public class ExecuteStoredBusyHourTask extends ListStoredBusyHourTask 
{
    private String startDate = null;
    private String endDate = null;
    String testnow;
    String testLateData;

    public void setNow(String now) 
    {
        testnow = now;
    }

    public String getEndDate() 
    {
        return endDate;
    }

    public void setEndDate(String endDate) 
    {
        this.endDate = endDate;
    }

    public String getStartDate() 
    {
        return startDate;
    }

    public void setStartDate(String startDate) 
    {
        this.startDate = startDate;
    }

    public void setSearchKey(String searchKey)
    {
        super.setSearchKey(searchKey);
    }

    public void execute() throws BuildException 
    {
        SBHSession session = null;

        // Session failures are reported with the sbh.connection.error message, kept apart from run
        // failures, which are caught below.
        try 
        {
            session = getSBHSession();
        } catch (Exception e) {
            String message = new LocalizedMessage("sbh.connection.error", e.getLocalizedMessage()).getMessage();
            log(message, Project.MSG_WARN, e);
            throw new BuildException(message);
        }

        try 
        {
            session.setSystemProperty("test.now", testnow);
            session.setSystemProperty("test.sbh.loadlatedata", testLateData);
            log(new LocalizedMessage("sbh.exectask.list", getSearchKey()).getMessage());
            SBHPeriod period = buildTimeScope(getStartDate(), getEndDate());
            session.runSBH(getSearchKey(), period);

        } catch (Exception e) {
            log(e.getLocalizedMessage(), Project.MSG_WARN, e);
            throw new BuildException(e.getLocalizedMessage());
        }

        // Reached only if the run did not throw; forcing detail mode overrides any mode set on the
        // task before the listing runs.
        super.setMode(ListStoredBusyHourTask.MODE_DETAIL);
        super.execute();

    }

	public String getTestLateData() {
		return testLateData;
	}

	public void setTestLateData(String testLateData) {
		this.testLateData = testLateData;
	}

}
