/*
 * Exports busy hour definitions as XML, or their values as CSV, either to one named file or to one
 * file per matching definition in a directory. execute dispatches on mode: "definition" goes to
 * exportDefinition, "value" goes to exportValue, and any other mode logs and throws. When dirName
 * is set, both exports check that it exists and is a directory, list the definitions matching the
 * search key and write one file per definition. Otherwise fileName is required and the search key
 * names the single definition. Value export also maps scope to an interval and builds a period
 * from the dates.
 */
package com.valvalia.enterprise.sbh.model.tasks;

import com.valvalia.enterprise.sbh.SBHSession;
import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.FileUtil;
import com.valvalia.enterprise.sbh.util.SBHModelException;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDefinitionList;
import com.watchmark.common.exception.LocalizedException;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
* ExportStoredBusyHourTask is a class that implements the export function for busyhour definitions.
* @see com.valvalia.enterprise.sbh.model.tasks.StoredBusyHourTask
*/
public class ExportStoredBusyHourTask extends StoredBusyHourTask
{

    /**
     * Read only when dirName is empty; it then names the single output file.
     */
    private String fileName = "";
    private String dirName = "";
    /**
     * In directory mode this is the key passed to listSBH; in single-file mode it is used directly
     * as the definition name to export.
     */
    private String searchKey = "%";
    private String mode = MODE_DEF;
    public static final String MODE_DEF = "definition";
    public static final String MODE_VALUE = "value";
    /**
     * Compared case-insensitively against the string forms of BusyHourInterval DAILY, WEEKLY and
     * MONTHLY in exportValue; no match fails the value export.
     */
    private String scope = SCOPE_DAILY;
    private String startDate=null;
    private String endDate=null;

    private static final String SCOPE_DAILY = "daily";
    private static final String SCOPE_WEEKLY = "weekly";
    private static final String SCOPE_MONTHLY = "monthly";
    
    public String getFileName()
    {
        return fileName;
    }
    
    public String getDirName()
    {
    	return dirName;
    }
    
    public void setDirName(String dirName)
    {
    	this.dirName = dirName;
    }
    
    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getSearchKey()
    {
        return searchKey;
    }

    public void setSearchKey(String searchKey)
    {
        this.searchKey = searchKey;
    }
    
    public String getMode() 
    {
        return mode;
    }
    
    public void setMode(String mode) 
    {
        this.mode = mode;
    }

    public void execute() throws BuildException 
    {
        // Mode comparison is case-sensitive, so "Definition" or "VALUE" falls through to the error
        // branch.
        if (getMode().equals(MODE_DEF)) 
        {
            exportDefinition();
        } 
        else if (getMode().equals(MODE_VALUE)) 
        {
            exportValue();
        } 
        else 
        {
            String message = buildMessage("sbh.export.notype",new Object[] {getMode()});
            log(message);
            throw new BuildException(message);
        }
    }

    private void exportDefinition() throws BuildException 
    {

        try {
            SBHSession session = getSBHSession();
            // A non-empty directory name takes precedence over fileName; when both are empty, the
            // else branch rejects the request.
            if (this.getDirName() != null && this.getDirName().length() > 0)
            {
            	File directory = new File(this.getDirName());

                // These BuildExceptions are caught by the outer catch below, logged as warnings
                // and rethrown with the same localized message.
                if (!directory.exists())
                {
                    String message = buildMessage("sbh.directory.nonexistant",new Object[] {getDirName()});
                    throw new BuildException(message);
                } 
                else 
                {
                    if (!directory.isDirectory()) 
                    {
                        String message = buildMessage("sbh.directory.notdir",new Object[] {getDirName()});
                        throw new BuildException(message);
                    }
                }
                String message = buildMessage("sbh.export.todir",new Object[] {getSearchKey(),getDirName()});
                log(message);

                // Each listed definition is exported under its own name, so a key matching three
                // definitions produces three files, e.g. dirName/Foo.xml for a definition named
                // Foo.
                BusyHourDefinitionList list =   session.listSBH(1, getSearchKey());
                int count = list.getBusyHourDefinitionCount();
                // An empty result only logs; the task still completes without error.
                if (count == 0)
                    log("Definition(s) not found "+getSearchKey() );
                for (int indx = 0; indx < count; indx++) 
                {
                	BusyHourDefinition def = list.getBusyHourDefinition(indx);
                	String newFileName = this.getDirName()+ "/"+ def.getName() +".xml";
                	// exportSBH returns the exported text, which FileUtil.stringToFile then writes
                	// to the local path.
                	String exportStr = session.exportSBH(1, def.getName(),newFileName);
                	FileUtil.stringToFile(exportStr,newFileName);
                	message = buildMessage("sbh.export.definition",new Object[] {def.getName(),newFileName});
                	log(message);
                }
            } 
            else 
            {
                if (this.getFileName() == null || this.getFileName().length() <= 0) 
                {
                    String message = buildMessage("sbh.cli.nodirorfile", new Object[0]);
                    throw new BuildException(message);
                }
                // Here the search key is passed as the definition name, unlike directory mode,
                // where it goes to listSBH.
                String exportStr = session.exportSBH(1, this.getSearchKey(),getFileName());

                FileUtil.stringToFile(exportStr,this.fileName);
                String message = buildMessage("sbh.export.definition",new Object[] {this.getSearchKey(),getFileName()});
                log(message);
            }

        } catch (Exception e) {
            // Every failure, including the validation BuildExceptions above, ends here and is
            // rethrown as a new BuildException carrying only the localized message.
            log(e.getLocalizedMessage(), Project.MSG_WARN, e);
            throw new BuildException(e.getLocalizedMessage());
        }
    }

    private void exportValue() throws BuildException 
    {

        try

        {
            SBHSession session = getSBHSession();



            // Preset to daily, but each branch below either assigns it or throws, so the preset
            // never decides the interval.
            int scopeInt = BusyHourInterval.DAILY.getOrdinal();

            log("Scope ="+getScope());
            
            
            // The interval is carried as its ordinal and turned back into a BusyHourInterval with
            // getEnumeration in valuesToFile.
            if (getScope().equalsIgnoreCase(BusyHourInterval.DAILY.toString())) {

                scopeInt = BusyHourInterval.DAILY.getOrdinal();

            } else if (getScope().equalsIgnoreCase(BusyHourInterval.WEEKLY.toString())) {

                scopeInt = BusyHourInterval.WEEKLY.getOrdinal();

            } else if (getScope().equalsIgnoreCase(BusyHourInterval.MONTHLY.toString())) {

                scopeInt = BusyHourInterval.MONTHLY.getOrdinal();

            } else {

                String message = buildMessage("sbh.export.timescope.invalid",new Object[] {getScope()});
                throw new BuildException(message);
            }
            
            // The period is built once, before any file checks, so date problems reported by
            // buildTimeScope fail the task before the directory is examined.
            SBHPeriod timescope = buildTimeScope(getStartDate(), getEndDate());



            if (this.getDirName() != null && this.getDirName().length() > 0) {

                File directory = new File(this.getDirName());
                if (!directory.exists()) {

                    String message = buildMessage("sbh.directory.nonexistant",new Object[] {getDirName()});
                    throw new BuildException(message);
                } else {
                    if (!directory.isDirectory()) {
                        String message = buildMessage("sbh.directory.notdir",new Object[] {getDirName()});
                        throw new BuildException(message);
                    }
                }

                String message = buildMessage("sbh.export.value.todir",new Object[] {getSearchKey(),getDirName()});
                log(message);

                // Unlike definition export, an empty listing here logs nothing beyond the earlier
                // message and writes no files.
                BusyHourDefinitionList list = session.listSBH(1, getSearchKey());

                int count = list.getBusyHourDefinitionCount();

                for (int indx = 0; indx < count; indx++) {
                    BusyHourDefinition def = list.getBusyHourDefinition(indx);

                    // One CSV per definition, named after it; e.g. definition Foo in directory
                    // /tmp gives /tmp/Foo.csv.
                    String newFileName = this.getDirName()+ "/"+ def.getName() +".csv";

                    this.valuesToFile(session, def.getName(), newFileName, scopeInt,timescope);
                }

            } else {

                if (this.getFileName() == null || this.getFileName().length() <= 0) {
                    String message = buildMessage("sbh.cli.nodirorfile", new Object[0]);
                    throw new BuildException(message);
                }

                this.valuesToFile(session, this.getSearchKey(), this.getFileName(), scopeInt,timescope);
            }

        } catch (Exception e) {
            log(e.getLocalizedMessage(), Project.MSG_WARN, e);
            throw new BuildException(e.getLocalizedMessage());
        }
    }

    /**
     * Passes a new SBHValuesWriterImpl to exportSBHValue as the sink for the values. The first
     * write to it replaces the file's contents and later writes append. The success message is
     * logged only after exportSBHValue returns.
     */
    private void valuesToFile(SBHSession session,String sbhName,String fileName,int scopeInt, SBHPeriod timescope)
    throws SBHModelException, IOException, LocalizedException 
    {
        session.exportSBHValue(1,sbhName,
                BusyHourInterval.getEnumeration(scopeInt),
                timescope,
                new SBHValuesWriterImpl(fileName));

        String message = buildMessage("sbh.export.values",new Object[] {sbhName,fileName});
        log(message);

    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

}
