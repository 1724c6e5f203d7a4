package com.valvalia.enterprise.sbh.model.tasks;

import com.valvalia.enterprise.sbh.SBHSession;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * Ant task that sets a single parameter on a stored busy hour; the only parameter type accepted is
 * "priority", with a value from 1 to 99.
 */
public class SetParameterStoredBusyHourTask extends StoredBusyHourTask {

	private String searchKey = null;
	private String paramType = null;
	private String paramValue = null;

	/**
	 * "Gets" searchKey field.
	 * 
	 * @return Returns the searchKey.
	 */
	public String getSearchKey() {
		return searchKey;
	}

	/**
	 * Sets searchKey field.
	 * 
	 * @param searchKey The searchKey to set.
	 */
	public void setSearchKey(String searchKey) {
		this.searchKey = searchKey;
	}

	/**
	 * Sets the paramType field.
	 *
	 * @param paramType the paramType to set.
	 */
	public void setParamType(String paramType) {
		this.paramType = paramType;
	}

	/**
	 * Sets the paramValue field.
	 *
	 * @param paramValue the paramValue to set.
	 */
	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}

	/**
	 * Validation failures are only logged and the task returns without throwing, so the build
	 * carries on; a blank searchKey, or any failure during the session call, fails the build
	 * instead.
	 */
	public void execute() throws BuildException {
		// Validate Params
		if (!validate())
			return;

		try {

			if ((searchKey != null) && (searchKey.length() > 0)) {
				SBHSession session = super.getSBHSession();

				// Set the parameter
				session.setSBHParameter(searchKey, paramType, paramValue);

				log(buildMessage("sbh.cli.param.set", new Object[] { searchKey, paramType, paramValue }));
			} else {
				String message = buildMessage("sbh.cli.noname", new Object[] {});

				throw new BuildException(message);
			}

		} catch (Exception e) {
			log(e.getLocalizedMessage(), Project.MSG_WARN, e);
			throw new BuildException(e.getLocalizedMessage());
		}
	}

	private boolean validate() {
		boolean isValid = true;

		// Stays -1 when parsing fails, so the range check below also fails and logs a second
		// message for the same value.
		int priority = -1;
		try {
			priority = Integer.parseInt(paramValue);
		} catch (NumberFormatException e) {
			log(buildMessage("sbh.cli.param.error", new Object[] { "Priority parameter cannot be parsed", paramValue }));
			isValid = false;
		}

		// A null paramType is reported as a wrong type.
		if (!"priority".equals(paramType)) {
			log(buildMessage("sbh.cli.param.error", new Object[] { "Parameter type must be priority", paramType }));
			isValid = false;
		}

		// Only values 1 to 99 are accepted; for example "0" and "100" are rejected, while "99"
		// passes.
		if ((priority <= 0) || (priority > 99)) {
			log(buildMessage("sbh.cli.param.error", new Object[] { "Priority must be between 1 and 99", paramValue }));
			isValid = false;
		}

		return isValid;
	}
}
