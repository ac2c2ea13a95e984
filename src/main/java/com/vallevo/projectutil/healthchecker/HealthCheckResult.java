/*
 * Contract for one sub-check outcome: whether it passed, its summary line and an error message.
 */
package com.vallevo.projectutil.healthchecker;

public interface HealthCheckResult {
	
	public abstract boolean wasOK();
	
	public abstract String getSubTaskSummary();
	
	public abstract String getErrorMessage();

}
