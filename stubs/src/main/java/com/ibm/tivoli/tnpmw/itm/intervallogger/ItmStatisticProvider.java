/*
 * Stand-in for the platform's ITM statistic provider: gives the line an ItmLogger writes each interval
 * and says when there is nothing more to log.
 */
package com.ibm.tivoli.tnpmw.itm.intervallogger;

public interface ItmStatisticProvider {

	String getStatistic(long startTime, long interval);

	boolean complete();
}
