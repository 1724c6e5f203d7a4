package com.valvalia.enterprise.sbh.service;

import org.jboss.util.threadpool.Task;

/**
 * Told by an SBH execution task when it has finished.
 */
public interface TaskListener {

	/**
	 * Receives only the task itself; no result or failure is passed with it.
	 */
	void taskFinshed(Task task);
}
