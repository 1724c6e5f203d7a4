/*
 * Re-provisions the stored busy hour definitions matching a required search key through the
 * session, logging before and after the call. A not-found result is tolerated only when the key is
 * exactly "%": the task then logs that there was nothing to re-provision and returns normally.
 */
package com.valvalia.enterprise.sbh.model.tasks;

import com.valvalia.enterprise.sbh.SBHSession;
import com.valvalia.enterprise.sbh.util.SBHNotFoundException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class ReProvisionStoredBusyHourTask extends StoredBusyHourTask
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
            if (this.getSearchKey()  ==  null || this.getSearchKey().length() <= 0)
            {
                String message = buildMessage("sbh.cli.reprovision.noname", new Object[0]);
                throw new BuildException(message);
            }

            SBHSession session = getSBHSession();
            log(buildMessage("sbh.reprovision.info", new Object[] {searchKey}));
            session.reProvisionSBH(1, this.getSearchKey());
            log(buildMessage("sbh.reprovisioned.info", new Object[] {searchKey}));

        } catch (Exception e) {


            //if there were no SBH def to reprovision, this shouldn't be considered an error so return normally
            if (e instanceof SBHNotFoundException && "%".equals(searchKey)) 
            {
                log(buildMessage("sbh.nothing.to.reprovision.info", new Object[0]));
                return;
            } else
            {
                // Any other failure, including SBHNotFoundException for a specific name and the
                // empty-key BuildException, is logged as a warning and rethrown as a
                // BuildException.
                log(e.getLocalizedMessage(), Project.MSG_WARN, e);
                throw new BuildException(e.getLocalizedMessage());
            }
        }
    }






}
