/*
 * Collects the outcome of one check run: sub-results appended through addResult, the elapsed time,
 * and an exception message if the run failed.
 */
package com.vallevo.projectutil.healthchecker;

import java.util.ArrayList;
import java.util.Collection;

public class HealthCheckTaskResultSet implements ResultCollector {
	
	/**
	 * -1 until the run that owns this set finishes.
	 */
	private long lastResponseTime=-1;
	private String lastException=null;
	private Collection<HealthCheckResult> results=new ArrayList<HealthCheckResult>();

	public long getLastResponseTime() {
		return lastResponseTime;
	}

	public void setLastResponseTime(long lastResponseTime) {
		this.lastResponseTime = lastResponseTime;
	}

	public String getLastException() {
		return lastException;
	}

	public void setLastException(String lastException) {
		this.lastException = lastException;
	}

	public Collection<HealthCheckResult> getResults() {
		return results;
	}

	public void setResults(Collection<HealthCheckResult> results) {
		this.results = results;
	}

	/* @see com.vallevo.projectutil.healthchecker.ResultCollector#addResult(com.vallevo.projectutil.healthchecker.HealthCheckResult)
	 */
	@Override
	public void addResult(HealthCheckResult result) {		
		results.add(result);
	}

	/**
	 * True when every result passed, including when there are no results. An exception message is
	 * checked separately by the caller.
	 */
	public boolean wasOk() {
		for(HealthCheckResult result : results) {
			if(!result.wasOK())
				return false;
		}		
		return true;
	}

}
