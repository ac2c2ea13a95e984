/*
 * Immutable value holding one sub-check outcome: a pass flag, the summary line shown on the status
 * page and an error message, all fixed in the constructor.
 */
package com.vallevo.projectutil.healthchecker;

public class DefaultHealthCheckResult implements HealthCheckResult {

	private boolean ok;
	private String summary;
	private String errorMessage;
	
	/**
	 * Any argument may be null; the checks in this package always pass null for the error message.
	 */
	public DefaultHealthCheckResult(boolean ok, String summary, String errorMessage) {
		this.ok = ok;
		this.summary = summary;
		this.errorMessage = errorMessage;
	}

	/* @see com.vallevo.projectutil.healthchecker.HealthCheckResult#wasOK()
	 */
	@Override
	public boolean wasOK() {
		return ok;
	}

	/* @see com.vallevo.projectutil.healthchecker.HealthCheckResult#getSubTaskSummary()
	 */
	@Override
	public String getSubTaskSummary() {
		return summary;
	}

	/* @see com.vallevo.projectutil.healthchecker.HealthCheckResult#getErrorMessage()
	 */
	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

}
