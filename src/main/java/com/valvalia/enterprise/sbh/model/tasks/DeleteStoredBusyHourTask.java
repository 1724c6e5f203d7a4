package com.valvalia.enterprise.sbh.model.tasks;

import com.valvalia.enterprise.sbh.SBHSession;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
* DeleteStoredBusyHourTask is a class that implements a deleting task for stored busyhour definitions.
*/
public class DeleteStoredBusyHourTask extends StoredBusyHourTask
{

    private String searchKey = "";

    public String getSearchKey()
    {
        return searchKey;
    }

    public void setSearchKey(String searchKey)
    {
        this.searchKey = searchKey;
    }

    public void execute() throws BuildException 
    {

    	try {
    		SBHSession session = getSBHSession();
    		// Validate the required field
    		if (this.getSearchKey() == null || this.getSearchKey().length() <= 0) 
    		{
    			// An empty or null key is refused before any deletion request is sent to the
    			// session.
    			String message = buildMessage("sbh.cli.delete.noname", new Object[0]);  // if there is no name to be searched then display error message
    			throw new BuildException(message);
			}
    		this.log(buildMessage("sbh.delete.info",new Object[] {searchKey}));

    		// The search key goes to the session as given, with no trimming or wildcard
    		// substitution.
    		session.deleteSBH(1, getSearchKey());

    	} catch (Exception e) {                    
    		log(e.getLocalizedMessage(), Project.MSG_WARN, e);                    
    		throw new BuildException(e.getLocalizedMessage());
    	}

    }

}
