/*
 * Stand-in for the platform's ElapsedTimer: a named stopwatch, running from construction, that
 * adds up the time between start and stop and gives a rate for a count.
 */
package com.ibm.tivoli.tnpmw.common.util.timer;

public class ElapsedTimer {

	private final String name;
	private long elapsed = 0;
	private long startedAt;
	private boolean running = true;
	private long count = 0;

	public ElapsedTimer(String name) {
		this.name = name;
		this.startedAt = System.currentTimeMillis();
	}

	/**
	 * Starts the timer again; time already measured is kept.
	 */
	public void start() {
		if (!running) {
			startedAt = System.currentTimeMillis();
			running = true;
		}
	}

	public void stop() {
		if (running) {
			elapsed += System.currentTimeMillis() - startedAt;
			running = false;
		}
	}

	/**
	 * Sets the number of items handled in the measured time.
	 */
	public void setCount(long count) {
		this.count = count;
	}

	private long getElapsed() {
		return running ? elapsed + System.currentTimeMillis() - startedAt : elapsed;
	}

	public String toString() {
		long millis = getElapsed();
		String rate = millis > 0 ? String.valueOf(count * 1000 / millis) : "-";
		return name + ", " + millis + " ms, " + count + " items, " + rate + " items/s";
	}
}
