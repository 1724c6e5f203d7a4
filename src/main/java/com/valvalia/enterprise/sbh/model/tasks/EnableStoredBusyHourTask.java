package com.valvalia.enterprise.sbh.model.tasks;

import com.valvalia.enterprise.sbh.SBHSession;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
* EnableStoredBusyHourTask is a class that implements the enabling 
* functions for stored busyhour definitions.
*/
public class EnableStoredBusyHourTask extends StoredBusyHourTask
{

    private String searchKey = null;

    public String getSearchKey()
    {
        return searchKey;
    }

    public void setSearchKey(String searchKey)
    {
        this.searchKey = searchKey;
    }

    /**
     * execute workflow
     */
    public void execute() throws BuildException
    {
        try 
        {
        	// Validate the required field
        	if (this.getSearchKey() == null || this.getSearchKey().length() <= 0) 
        	{
        		String message = buildMessage("sbh.cli.enable.noname", new Object[0]);    // if there is no name to be searched then display error message
        		throw new BuildException(message);
        	}

            SBHSession session = getSBHSession();

            log(buildMessage("sbh.enable.info", new Object[] {searchKey}));
            // The completion message is logged only when enableSBH returns normally; on failure
            // only the warning from the catch is logged.
            session.enableSBH(this.getSearchKey());
            log(buildMessage("sbh.enabled.info", new Object[] {searchKey}));
        } catch (Exception e) {
            log(e.getLocalizedMessage(), Project.MSG_WARN, e);
            throw new BuildException(e.getLocalizedMessage());
        }
    }

}
