/*
 * Stand-in for the report definition client's busy hour: which busy hour a report works with. Here it
 * names a stored busy hour definition and how its determiner is ranked: the determiner's vendor, how
 * many ranks are kept, whether the largest (MAX) or the smallest (MIN) value wins, and the measurement
 * seconds an hour needs to be a candidate. The determiner itself is the report's field.
 */
package com.watchmark.prospect.enterprise.api.reportDefClient;

import java.io.Serializable;

public class WmBusyHour implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String vendorName;
	private final int rank;
	private final boolean max;
	private final int minimumSeconds;

	public WmBusyHour(String name, String vendorName, int rank, boolean max, int minimumSeconds) {
		this.name = name;
		this.vendorName = vendorName;
		this.rank = rank;
		this.max = max;
		this.minimumSeconds = minimumSeconds;
	}

	/** The name of the stored busy hour definition. */
	public String getName() {
		return name;
	}

	/** The vendor of the determiner, "Neutral" for a vendor-neutral one. */
	public String getVendorName() {
		return vendorName;
	}

	/** The number of ranks kept. */
	public int getRank() {
		return rank;
	}

	/** True when the largest value is the busiest, false when the smallest is. */
	public boolean isMax() {
		return max;
	}

	/** The measurement seconds an hour needs to be a candidate. */
	public int getMinimumSeconds() {
		return minimumSeconds;
	}
}
