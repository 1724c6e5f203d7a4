/*
 * Imports busy hour definitions from XML files into the store through the session. execute first
 * maps mode ("overwrite", "fail" or "ignore") to the session's action for existing definitions. It
 * then reads either the single fileName or every file included by the nested fileset and calls
 * createSBH with each file's text and path. A non-empty fileName wins over a fileset; with
 * neither, or with a fileset matching no files, the task fails.
 */
package com.valvalia.enterprise.sbh.model.tasks;

import com.valvalia.enterprise.sbh.SBHSession;
import com.valvalia.enterprise.sbh.model.SBHModelInterface;
import com.valvalia.enterprise.sbh.util.FileUtil;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;

public class ImportStoredBusyHourTask extends StoredBusyHourTask
{
    public static final String EXISTS_UPDATE = "overwrite";
    public static final String EXISTS_FAIL = "fail";
    public static final String EXISTS_IGNORE = "ignore";

    private String fileName = "";  // file to be imported
    private FileSet fileSet = null;
    /**
     * Default "fail"; a value other than the three constants matches no branch, so the session's
     * action is left unchanged.
     */
    private String mode = EXISTS_FAIL; 

    /**
     * Only the last nested fileset is kept; each call replaces the previous one.
     */
    public void addFileSet(FileSet fileset) {
        this.fileSet = fileset;
    }

    /**
     * execute workflow
     */
    public void execute() throws BuildException {
        this.log("Starting import");
        try {
            SBHSession session = getSBHSession();

            if (mode.equals(EXISTS_UPDATE))
                session.setActionIfExists(SBHModelInterface.EXISTS_UPDATE);

            if (mode.equals(EXISTS_FAIL))
                session.setActionIfExists(SBHModelInterface.EXISTS_FAIL);

            if (mode.equals(EXISTS_IGNORE))
                session.setActionIfExists(SBHModelInterface.EXISTS_IGNORE);


            if (this.getFileName()  !=  null && this.getFileName().length() > 0) {  // if filename is provided as a parameter

                log(buildMessage("sbh.import.fromfile",new Object[] {this.fileName}));

                String xmlAsString = FileUtil.fileToString(getFileName());

                session.createSBH(1, xmlAsString, getFileName());


            }
            else if (this.fileSet != null) {

                DirectoryScanner scanner = fileSet.getDirectoryScanner(getProject());

                String[] files = scanner.getIncludedFiles();


                // Failing before the loop means no definition is created when the fileset matches
                // nothing.
                if (files.length == 0){

                    String message = buildMessage("sbh.import.emptydir",new Object[]{fileSet.getDir(getProject())});
                    throw new BuildException(message);
                }
                // Files are imported one at a time; a failure on one file stops the loop, and
                // files already passed to createSBH are not rolled back here.
                for (int indx = 0; indx < files.length; indx++) {

                    // Included file names are relative to the scanner's base directory, so they
                    // are joined to its absolute path.
                    String file = scanner.getBasedir().getAbsolutePath() + "/" + files[indx];


                    log(buildMessage("sbh.import.fromfile",new Object[] {file}));
                    String xmlAsString = FileUtil.fileToString(file);

                    session.createSBH(1, xmlAsString, file);

                }

            }
            else {
            	// no directory or file provided to import
            	String message = buildMessage("sbh.cli.nodirorfile", new Object[0]);
                throw new BuildException(message);
            }

        } catch (Exception e) {
            log(e.getLocalizedMessage(), Project.MSG_WARN, e);
            // Unlike the other tasks, the rethrown BuildException carries getMessage rather than
            // the localized message.
            throw new BuildException(e.getMessage());
        }
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * getFileName is used to return the name of the file to be imported.
     */
    public String getFileName() {
        return fileName;
    }


    /**
     * setFileName is used to set the name of the file to be imported.
     *
     * @param fileName
     */
    public void setFileName(String fileName) {



        this.fileName = fileName;
    }

}
