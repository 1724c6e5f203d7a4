/*
 * Prints the stored busy hour definitions matching a search key, one entry each, to the Ant log or
 * to a file. execute lists definitions through the session and sorts them by priority and then
 * name via SBHListSorter. Each definition is formatted with getSimpleMsg or, in detail mode, with
 * getDetailedMsg, which appends one status block per BusyHourInterval. ExecuteStoredBusyHourTask
 * reuses execute after setting detail mode.
 */
package com.valvalia.enterprise.sbh.model.tasks;

import com.valvalia.enterprise.sbh.SBHSession;
import com.valvalia.enterprise.sbh.model.sorter.SBHListSorter;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.SBHStatusHelper;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDefinitionList;
import com.valvalia.sbh.LastRun;
import com.valvalia.sbh.Status;
import com.watchmark.common.util.LocalizedMessage;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
* ListStoredBusyHourTask is a class that implements the listing
* function for the stored busyhour definitions.
* @see com.valvalia.enterprise.sbh.model.tasks.StoredBusyHourTask
*/
public class ListStoredBusyHourTask extends StoredBusyHourTask 
{

    public static final String MODE_SIMPLE = "simple";
    public static final String MODE_DETAIL = "detail";
    /**
     * When non-empty, output goes only to this file, replacing its contents, and the
     * per-definition lines are not logged.
     */
    private String fileName = "";  // file the listing is written to
    private String mode = MODE_SIMPLE;
    
    /**
     * Formats every date in the detailed status as day, abbreviated month, four-digit year and
     * 24-hour time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");

    public void execute() throws BuildException 
    {
        PrintStream ostream = null;
        try {
            SBHSession session = getSBHSession();
            // The key is trimmed, and a null or blank key becomes "%" below before listing.
            String searchKey = this.getSearchKey() == null ? null : this.getSearchKey().trim();
            if (this.getFileName() != null && this.getFileName().length() > 0) 
            {
                // The file is opened before listing, so an existing file is truncated even if
                // listing then fails; the finally block closes it.
                ostream = new PrintStream(new FileOutputStream(this.getFileName()));
            }

            if (searchKey == null || searchKey.length() == 0) 
            {
                searchKey = "%";
            }

            BusyHourDefinitionList list = session.listSBH(1,searchKey);

            // Iteration uses the sorted copy, while count is read from the original list, which
            // holds the same number of entries.
            ArrayList<BusyHourDefinition> sortedList = SBHListSorter.sort(list);

            int count = list.getBusyHourDefinitionCount();
            if (count == 0)
                this.log("Definition(s) not found "+searchKey);

            for (BusyHourDefinition def: sortedList) 
            {
                if (ostream != null) {
                    // Detail mode is matched exactly; any other mode, not only "simple", produces
                    // the simple line.
                    if (getMode().equals(ListStoredBusyHourTask.MODE_DETAIL)) {
                        ostream.println(getDetailedMsg(def));
                    }
                    else {
                        ostream.println(getSimpleMsg(def));
                    }

                }
                else 
                {
                    if (this.getMode().equals(MODE_DETAIL)) 
                    {
                        this.log(getDetailedMsg(def));
                    } 
                    else 
                    {
                        this.log(getSimpleMsg(def));
                    }

                }
            }

        } 
        catch (Exception e) 
        {
            log(e.getLocalizedMessage(), Project.MSG_WARN, e);
            throw new BuildException(e.getLocalizedMessage());
        }
        finally
        {
            // Closing in finally releases the file on both success and failure.
            if (ostream != null)
                ostream.close();
        }
    }

    /**
     * Builds a header with name, enabled state and priority, then appends one block per interval
     * in BusyHourInterval's iteration order, using the noinfo message when SBHStatusHelper returns
     * no status.
     */
    private String getDetailedMsg(BusyHourDefinition def) {
        StringBuffer message = new StringBuffer();

        String state = getStateStr(def);

        // Info on the particular busy hour def
        message.append(buildMessage("sbh.definition.simpleinfo", new Object[] {def.getName(), state, Integer.valueOf(def.getBusyHourAttributes().getPriority())}));

        Iterator iter = BusyHourInterval.iterator();
        while (iter.hasNext()) {
            BusyHourInterval currentInterval = (BusyHourInterval) iter.next();
            Status status = SBHStatusHelper.getStatus(currentInterval, def);
            if (status == null) {
                message.append(buildMessage("sbh.execution.noinfo", new Object[] {currentInterval}));

            } else {
                message.append(getDetailedStatus(status));
            }
        }
        return message.toString();

    }
    
    /**
     * Missing first-available, last-available and last-successful dates become the localized
     * sbh.none text. A missing last run leaves start time, duration and result as empty strings,
     * and a run without a start time leaves only that field empty.
     */
    private String getDetailedStatus(Status status) 
    {

        if (status == null) {
            return ("    No information available");
        }

        Date d = status.getFirstAvailable();

        String firstDateStr = "";

        if (d != null) {
            firstDateStr = dateFormat.format(d);
        } else {
            firstDateStr = new LocalizedMessage("sbh.none").getMessage();
        }

        d = status.getLastAvailable();
        String lastDateStr = "";
        
        if (d != null) {
            lastDateStr = dateFormat.format(d);
        } else {
            lastDateStr = new LocalizedMessage("sbh.none").getMessage();
        }

        String lastSuccessful = "";
        d = status.getLastSuccessful();
        if (d != null) {
            lastSuccessful = dateFormat.format(d);
        } else {
            lastSuccessful = new LocalizedMessage("sbh.none").getMessage();
        }

        LastRun lRun = status.getLastRun();

        String lastRunStr = "";

        String duration = "";

        String resultTxt = "";

        if (lRun != null) {

            d = lRun.getStarttime();

            if (d != null) {

                lastRunStr = dateFormat.format(d);
            }

            duration = lRun.getDuration()+"";
            resultTxt = lRun.getResulttxt();

        }

        // The interval shown is looked up from the status's own stored interval value, not taken
        // from the loop in getDetailedMsg.
        return buildMessage("sbh.definition.info.detailed", new Object[] {firstDateStr,lastDateStr,lastRunStr, resultTxt, duration, BusyHourInterval.getEnumeration(status.getInterval()), lastSuccessful,});

    }

    private String getSimpleMsg(BusyHourDefinition def) 
    {
        return buildMessage("sbh.definition.info", new Object[] {def.getName(), this.getStateStr(def), def.getBusyHourAttributes().getPriority()});
    }

    /**
     * A definition is shown as enabled unless the disable flag in its attributes is set.
     */
    private String getStateStr(BusyHourDefinition def) 
    {
        String state = buildMessage("sbh.definition.enabled", new Object[0]);
        if (def.getBusyHourAttributes().getDisable()) 
        {
            state = buildMessage("sbh.definition.disabled", new Object[0]);
        }
        return state;
    }

    public String getMode() 
    {
        return mode;
    }
    
    public void setMode(String mode) 
    {
        this.mode = mode;
    }

    public String getFileName() 
    {
        return fileName;
    }

    
    /**
     * setFileName is used to specify the file name to which the list
     * output can be piped and saved.
     * @param fileName
     */
    public void setFileName(String fileName) 
    {
        this.fileName = fileName;
    }



}
