/*
 * Contract between two sides: the scheduler, which calls launchCheck with the current time, and
 * the status page, which reads each check's label, timing, counters and newest results.
 */
package com.vallevo.projectutil.healthchecker;

import java.util.Collection;

public interface HealthCheckTask {
	
	long getNextSchedule();
	
	void launchCheck(long time);
	
	boolean isWaiting();
	
	String getLabel();
	
	String getLink();		
	
	Collection<HealthCheckResult> getLastResults();
	
	boolean wasOk();
	
	long getLastSchedule();
	
	long getLastResponseTime();
	
	int getMissedSchedules();
	
	String getLastException();
	
	int getDoneSchedules();
	
	int getErrorCount();

}
