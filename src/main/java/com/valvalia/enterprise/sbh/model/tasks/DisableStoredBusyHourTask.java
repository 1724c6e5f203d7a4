package com.valvalia.enterprise.sbh.model.tasks;

import com.valvalia.enterprise.sbh.SBHSession;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
* DisableStoredBusyHourTask is a class that implements the disabling
*  functions for stored busyhour definitions.
*/
public class DisableStoredBusyHourTask extends StoredBusyHourTask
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
        try {
        	// Validate the required field
        	if (this.getSearchKey() == null || this.getSearchKey().length() <= 0) 
        	{
        		String message = buildMessage("sbh.cli.disable.noname", new Object[0]); // if there is no name to be searched then display error message
        		throw new BuildException(message);
        	}
        	SBHSession session = getSBHSession();

        	log(buildMessage("sbh.disable.info", new Object[] {searchKey}));
        	// The completion message is logged only when disableSBH returns normally; on failure
        	// only the warning from the catch is logged.
        	session.disableSBH(this.getSearchKey());
        	log(buildMessage("sbh.disabled.info", new Object[] {searchKey}));
        	
        } catch (Exception e) {
            log(e.getLocalizedMessage(), Project.MSG_WARN, e);
            throw new BuildException(e.getLocalizedMessage());
        }
    }

}
