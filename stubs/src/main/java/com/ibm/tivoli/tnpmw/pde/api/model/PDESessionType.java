/*
 * Stand-in for the PDE API of the platform: the kinds of busy
 * hour a session computes.
 */
package com.ibm.tivoli.tnpmw.pde.api.model;

public enum PDESessionType {
	/** clock hours */
	StandardBusyHour,
	/** 60-minute windows starting at each quarter hour */
	SlidingBusyHour15Minute,
	/** 60-minute windows starting at each sample time */
	SlidingBusyHourRaw
}
