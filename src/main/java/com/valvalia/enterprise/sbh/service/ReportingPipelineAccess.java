package com.valvalia.enterprise.sbh.service;

import com.watchmark.prospect.enterprise.api.reportDefClient.WmBusyHour;

import java.sql.Connection;
import java.util.List;

/**
 * Calculates busy hours and their values through the report service, for KPIs that are not pegs.
 */
public interface ReportingPipelineAccess {

	/**
	 * Sets the connection the reports run on.
	 */
	void init(Connection conn);

	/**
	 * Calculates the busy hours of entity for one period, ranked by the determiner.
	 */
	void calculateBusyHour(String entity, List kpis, SBHPeriod period, WmBusyHour determiner);

	/**
	 * Calculates the values of the kpis (FieldInfos) at the busy hours of the periods (SBHPeriods).
	 */
	void calculateSBHValues(String entity, List kpis, List periods, WmBusyHour determiner);

	/**
	 * Starts a new series of reports: the next value report adds the busy hour timestamps again.
	 */
	void reset();
}
