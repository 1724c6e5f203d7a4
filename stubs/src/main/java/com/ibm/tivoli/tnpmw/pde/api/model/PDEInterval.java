/*
 * Stand-in for the PDE API of the platform: a time interval
 * (the session's LCM interval).
 */
package com.ibm.tivoli.tnpmw.pde.api.model;

public class PDEInterval {

	private int seconds;

	public PDEInterval(int seconds) {
		this.seconds = seconds;
	}

	public int getSeconds() {
		return seconds;
	}

	public String toString() {
		return seconds + "s";
	}
}
